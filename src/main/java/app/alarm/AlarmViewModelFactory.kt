package app.alarm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.db.RadioRepository2

/**
 * Returns an AlarmViewModel over the repository for whatever class is asked for, so it suits
 * AlarmViewModel lookups only.
 */
class AlarmViewModelFactory(private val repository: RadioRepository2?) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AlarmViewModel(repository) as T
    }
}
