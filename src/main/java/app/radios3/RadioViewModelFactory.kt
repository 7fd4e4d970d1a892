/*
 * Builds the radio picker's view model around the repository given at construction, which may be
 * null; the unchecked cast holds only when RadioViewModel is the class requested.
 */
package app.radios3

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.db.RadioRepository2

class RadioViewModelFactory(private val repository: RadioRepository2?) : ViewModelProvider.Factory {
    /**
     * Always builds an app.radios3.RadioViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return RadioViewModel(repository) as T
    }
}
