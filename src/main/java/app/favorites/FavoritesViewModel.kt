/*
 * Holds the favorite radios LiveData, fetched from the repository once at construction, and a
 * search-order stream created on first request; with a null repository the radios stay null and
 * the search order is a fixed empty set.
 */
package app.favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import app.db.RadioRepository2
import app.radios.MinimalRadio
import app.radios.SearchRadio

class FavoritesViewModel(private val repository: RadioRepository2?) : ViewModel() {
    private var favoriteRadios: LiveData<List<MinimalRadio>>? = null
    private var favoriteRadiosSearchOrderData: LiveData<Set<SearchRadio>>? =
        null

    init {
        favoriteRadios = repository?.getFavoriteRadios()
    }

    fun getFavoriteRadios(): LiveData<List<MinimalRadio>>? {
        return favoriteRadios
    }

    fun getFavoriteRadiosSearchOrder(): LiveData<Set<SearchRadio>> {
        if (favoriteRadiosSearchOrderData == null) {
            // Built once per view model and cached, so every observer shares one LiveData
            // converted from the repository's flow.
            favoriteRadiosSearchOrderData =
                repository?.searchFavoriteRadios()?.asLiveData()
                    ?: MutableLiveData(emptySet())
        }

        return favoriteRadiosSearchOrderData!!
    }

    fun setFavoriteRadiosSearchOrder(favoriteRadiosSearchOrder: Set<SearchRadio>) {
        repository?.sortFavoriteRadios(favoriteRadiosSearchOrder)
    }
}
