/*
 * Creates a SettingsViewModel sharing the supplied repository for any requested class, casting it
 * unchecked to that type.
 */
package app.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.db.RadioRepository2

class SettingsViewModelFactory(private val repository: RadioRepository2?) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return SettingsViewModel(repository) as T
    }
}
