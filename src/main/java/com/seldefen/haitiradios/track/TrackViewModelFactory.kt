package com.seldefen.haitiradios.track

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.db.RadioRepository2

class TrackViewModelFactory(private val repository: RadioRepository2?) : ViewModelProvider.Factory {
    /**
     * Always builds a TrackViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return TrackViewModel(repository) as T
    }
}
