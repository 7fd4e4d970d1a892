/*
 * Builds a FavoritesViewModel with the given repository whatever class is requested; the unchecked
 * cast means it only suits requests for that class.
 */
package app.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.db.RadioRepository2

class FavoritesViewModelFactory(private val repository: RadioRepository2?) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return FavoritesViewModel(repository = repository) as T
    }
}
