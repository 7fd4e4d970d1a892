/*
 * Keeps startup-radio and album-cover settings in one private shared-preferences file and
 * publishes the restored startup radio through LiveData. Every write runs in viewModelScope on the
 * IO dispatcher and uses apply, so callers return before the data is stored. The startup radio is
 * stored as Gson JSON under one key. saveRadioById fills that key from the repository,
 * disablePlayOnStartup clears it, and restoreRadio reads it back, or looks a radio up by id
 * instead when one is given. The album-cover flag is changed in the AppSettings singleton at once
 * and persisted afterwards.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.viewModelScope
import app.db.RadioRepository2
import app.radios.MinimalRadio
import app.radios.RadioNameAndId
import com.google.gson.Gson
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.TrackMetadataHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class SettingsViewModel(private val repository: RadioRepository2?) : ViewModel() {

    private fun openPreferences(context: Context, fileNameRes: Int): SharedPreferences =
        context.getSharedPreferences(
            context.getString(fileNameRes),
            Context.MODE_PRIVATE
        )

    private fun openBackupPreferences(context: Context) =
        context.getSharedPreferences(
            context.getString(R.string.sharedpref_filename_backupped),
            Context.MODE_PRIVATE
        )

    /**
     * Putting null in SharedPreferences removes the key, so a later restoreRadio without an id
     * reads null and publishes no radio.
     */
    fun disablePlayOnStartup(context: Context) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                Timber.d("Timber: settingsVM: disabling play on startup")
                openPreferences(context, R.string.sharedpref_filename_backupped)
                    .edit()
                    .putString(context.getString(R.string.sharedpref_key_play_radio_startup), null)
                    .apply()
            }
        }
    }

    fun saveRadioById(context: Context, radioId: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // With no repository or no matching radio, nothing is written and the previously
                // stored startup radio stays in place.
                val radio = repository?.getDistinctRadioById(radioId) ?: return@withContext
                try {
                    openBackupPreferences(context)
                        .edit()
                        .putString(
                            context.getString(R.string.sharedpref_key_play_radio_startup),
                            Gson().toJson(
                                radio
                            )
                        ).apply()
                } catch (e: Exception) {
                    Timber.e("Timber: SettingsVM: error: %s", e)
                }
                Timber.d("Timber: SettingsVM: Saved to shared preferences: %s", radio.name)
            }
        }
    }

    private val startupRadio: MutableLiveData<MinimalRadio?> =
        MutableLiveData<MinimalRadio?>()

    /**
     * Exposes the same mutable instance, so code outside the ViewModel can also set the value.
     */
    val startupRadioLiveData: MutableLiveData<MinimalRadio?> get() = startupRadio

    fun toggleAlbumCoverDownload(context: Context, scope: LifecycleCoroutineScope) {
        // A null value counts as off, so the first toggle turns the download on.
        val currentValue = AppSettings.getInstance().albumCoverDownload.value == true
        AppSettings.getInstance().albumCoverDownload.value = !currentValue
        // a quick download + update to show to user
        if (!currentValue) {
            val currentTrack = AppSettings.getInstance().currentTrack.value
            if (currentTrack != null) {
                TrackMetadataHandler().collectExtraMetadata(context, scope, currentTrack, true)
            }
        }
        // background update to store
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                Timber.d("Timber: settingsVM: updating album cover download to %s", !currentValue)
                openPreferences(context, R.string.sharedpref_filename_backupped)
                    .edit()
                    .putBoolean(
                        context.getString(R.string.sharedpref_key_download_album_cover),
                        !currentValue
                    )
                    .apply()
            }
        }
    }

    fun restoreRadio(context: Context, nameAndId: RadioNameAndId?) {
        viewModelScope.launch {
            if (nameAndId != null) {
                withContext(Dispatchers.IO) {
                    val radio = repository?.getDistinctRadioById(nameAndId.id)
                    // LiveData values are set on the main thread, so the result is handed back
                    // from IO before assigning; a null repository yields null here.
                    withContext(Dispatchers.Main) {
                        startupRadio.value = radio
                    }
                }
            } else {
                withContext(Dispatchers.IO) {
                    val json = openPreferences(context, R.string.sharedpref_filename_backupped).getString(
                        context.getString(R.string.sharedpref_key_play_radio_startup),
                        null
                    )
                    // Gson returns null for a null string, so a cleared or never-saved startup
                    // radio becomes null in the LiveData.
                    val radio = Gson().fromJson(json, MinimalRadio::class.java)
                    withContext(Dispatchers.Main) {
                        startupRadio.value = radio
                    }
                }
            }
        }
    }
}
