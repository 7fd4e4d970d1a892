/*
 * Builds a RadiosViewModel around the given repository, which may be null, whatever ViewModel
 * class is requested.
 */
package app.radios

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.db.RadioRepository2

class RadioViewModelFactory(
    private val repository: RadioRepository2?
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return RadiosViewModel(repository) as T
    }
}
