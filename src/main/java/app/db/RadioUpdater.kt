/*
 * Keeps one shared updater whose start method compares the Remote Config version with the one
 * stored in shared preferences to decide whether to fetch a new station list. When it does, it
 * raises databaseUpdating, reads the node once, and on the IO dispatcher parses each non-blank
 * line as a JSON NetworkRadio, maps it and passes the list to updateAllRadios. The version is
 * saved and the listener called only after that succeeds; databaseUpdating is lowered in either
 * outcome.
 */
package app.db

import android.content.Context
import app.backend.RemoteConfig
import app.settings.AppSettings
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.seldefen.haitiradios.R
import com.google.firebase.database.ktx.database
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.NetworkRadio
import network.NetworkRadioMapper
import timber.log.Timber

/**
 * Replaces the station list when Remote Config names a radioVersion other than the stored one.
 * The list comes from the Realtime Database node "radiostations", in the line format of
 * assets/radiostations.txt.
 */
class RadioUpdater private constructor() {

    interface Listener {
        fun onRadiosUpdated()
    }

    /**
     * Only one listener at a time; setListener replaces any earlier one.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun clearListener() {
        listener = null
    }

    fun start(context: Context, repository: RadioRepository2?, scope: CoroutineScope) {
        val prefs = context.getSharedPreferences(context.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE)
        val key = context.getString(R.string.sharedpref_key_radio_version)
        val version = RemoteConfig.getOrCreateInstance().radioVersion
        // A missing stored version counts as "1". Example: stored "3" and remote "4" start an
        // update, while remote "3" or a blank value returns at once.
        if (repository == null || version.isBlank() || version == prefs.getString(key, "1")) return
        Timber.d("Timber: radio updater: updating radios to version %s", version)
        AppSettings.getInstance().databaseUpdating.postValue(true)
        Firebase.database.getReference("radiostations").get().addOnCompleteListener { task ->
            scope.launch(Dispatchers.IO) {
                try {
                    // A failed fetch gives null, so nothing is written, the version stays unsaved
                    // and the next start tries again.
                    val lines = if (task.isSuccessful) task.result.getValue(String::class.java) else null
                    if (lines != null) {
                        // A line Gson cannot parse throws inside the try, so the whole list is
                        // dropped rather than written in part.
                        repository.updateAllRadios(lines.lines().filter { it.isNotBlank() }.map {
                            NetworkRadioMapper.asDatabaseModel(Gson().fromJson(it, NetworkRadio::class.java))
                        })
                        prefs.edit().putString(key, version).apply()
                        // The listener is read when this runs, so one cleared before the update
                        // finishes is not called.
                        withContext(Dispatchers.Main) { listener?.onRadiosUpdated() }
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
                AppSettings.getInstance().databaseUpdating.postValue(false)
            }
        }
    }

    companion object {
        @Volatile
        private var instance: RadioUpdater? = null

        /**
         * Double-checked locking: the volatile field lets later calls skip the lock once the
         * instance exists.
         */
        fun getInstance(): RadioUpdater {
            return instance ?: synchronized(this) {
                instance ?: RadioUpdater().also { instance = it }
            }
        }
    }
}
