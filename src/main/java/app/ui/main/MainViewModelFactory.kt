/*
 * Hands MainViewModel the repository given at construction, which may be null; the unchecked cast
 * holds only when MainViewModel is the class requested.
 */
package app.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.db.RadioRepository2

class MainViewModelFactory(private val repository: RadioRepository2?) : ViewModelProvider.Factory {
    /**
     * Always builds a MainViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return MainViewModel(repository) as T
    }
}
