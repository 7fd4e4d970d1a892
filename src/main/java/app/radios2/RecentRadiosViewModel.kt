package app.radios2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import app.db.RadioRepository2
import app.radios.MinimalRadio
import app.radios.SearchRadio

/**
 * A null repository is allowed: radios is then null and sort updates are ignored.
 */
class RecentRadiosViewModel(
    private val repository: RadioRepository2?
) : ViewModel() {

    val radios: LiveData<List<MinimalRadio>>? = repository?.getRecentRadios()
    /**
     * The repository's search order as LiveData; without a repository it holds an empty set.
     */
    val recentSearchOrder: LiveData<Set<SearchRadio>> = repository?.searchRecentRadios()?.asLiveData()
        ?: MutableLiveData<Set<SearchRadio>>(emptySet())

    /**
     * Passes the new search order of the recent radios to the repository.
     */
    fun updateRecentSearchOrder(recentRadiosSearchOrder: Set<SearchRadio>) {
        repository?.sortRecentRadios(recentRadiosSearchOrder)
    }
}
