package app.radios2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.db.RadioRepository2
import app.radios.MinimalRadio
import app.radios.SearchRadio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null repository is allowed: radios is then null and sort updates are ignored.
 */
class RecentRadiosViewModel(
    private val repository: RadioRepository2?
) : ViewModel() {

    val radios: LiveData<List<MinimalRadio>>? = repository?.getRecentRadios()
    /**
     * Reassigned by init once the repository flow is converted; until then, and without a
     * repository, it holds an empty set.
     */
    var recentSearchOrder: LiveData<Set<SearchRadio>> = MutableLiveData(emptySet())

    init {
        viewModelScope.launch { // Launch a coroutine in the ViewModel Scope
            withContext(Dispatchers.IO) { // Perform the conversion on an IO thread
                recentSearchOrder = repository?.searchRecentRadios()?.asLiveData()
                    ?: MutableLiveData<Set<SearchRadio>>(emptySet())
            }
        }
    }

    /**
     * Passes the new search order of the recent radios to the repository.
     */
    fun updateRecentSearchOrder(recentRadiosSearchOrder: Set<SearchRadio>) {
        repository?.sortRecentRadios(recentRadiosSearchOrder)
    }
}
