/*
 * Lets the ViewModel provider build a RecentRadiosViewModel around one repository, which may be
 * null.
 */
package app.radios2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.db.RadioRepository2

class RecentRadiosViewModelFactory(
    private val repository: RadioRepository2?
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so every request gets this view model cast to T.
        return RecentRadiosViewModel(repository) as T
    }
}
