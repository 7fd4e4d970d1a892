/*
 * Supplies ViewModelProvider with AudioPlayerViewModel instances that share the repository passed
 * in, which may be null.
 */
package app.audio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.db.RadioRepository2

class AudioPlayerViewModelFactory(private val repository: RadioRepository2?) :
    ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so each request yields an AudioPlayerViewModel cast to T.
        return AudioPlayerViewModel(repository) as T
    }
}
