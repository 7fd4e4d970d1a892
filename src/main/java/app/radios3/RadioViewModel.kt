package app.radios3

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.db.RadioRepository2
import app.radios.RadioNameAndId

/**
 * The radios to pick from when a radio is selected (alarm, play on startup).
 */
class RadioViewModel(repository: RadioRepository2?) : ViewModel() {
    val radioNames: LiveData<List<RadioNameAndId>>? = repository?.getRadioNames()
}
