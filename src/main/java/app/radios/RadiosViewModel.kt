/*
 * Tracks the radio list, the selected radio, a detail state for one radio, and favorite flags, and
 * mirrors favorites into a backup SharedPreferences list. Toggling a favorite flips the current
 * radio in the UI, writes the repository, and then rewrites the backup from the stored value.
 * syncFavorites goes the other way and re-favors repository radios whose ids are in the backup.
 * initialize must run first, because it registers this class for RadioUpdater callbacks and
 * supplies the context that onRadiosUpdated needs to restart syncing.
 */
package app.radios

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcelable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import app.db.RadioRepository2
import app.db.RadioUpdater
import app.settings.AppSettings
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.seldefen.haitiradios.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.lang.ref.WeakReference

class RadiosViewModel(private val repository: RadioRepository2?) :
    ViewModel(), RadioUpdater.Listener {

    /**
     * Starts as Success(null) until observeCurrentRadio emits, and is exposed read-only as the
     * DetailResult supertype.
     */
    private val mutableRadioState = MutableStateFlow<DetailResult.Success>(DetailResult.Success(null))
    val currentRadioState: StateFlow<DetailResult>
        get() = mutableRadioState

    /**
     * An opaque value kept across UI recreation through the getter and setter; nothing here reads
     * its contents.
     */
    private var savedState: Parcelable? = null

    private var allRadiosData: LiveData<List<MinimalRadio>>? = null

    val allRadios: LiveData<List<MinimalRadio>>?
        get() {
            // Fetched on first access only; with a null repository it stays null and the next
            // access tries again.
            if (allRadiosData == null) {
                allRadiosData = repository?.getAllRadiosSorted()
            }
            return allRadiosData
        }

    /**
     * True from the launch of a sync until that sync finishes or bails out, so overlapping
     * syncFavorites calls return early.
     */
    private var syncStarted = false

    /**
     * Held weakly so this ViewModel does not keep the context alive; once it is cleared,
     * onRadiosUpdated skips syncing.
     */
    private var appContextRef = WeakReference<Context?>(null)

    val selectedRadio = MutableLiveData<RadioNameAndId?>()

    fun initialize(context: Context) {
        this.appContextRef = WeakReference(context)
        // Pairs with clearListener in onCleared so the updater stops calling back into a cleared
        // ViewModel.
        RadioUpdater.getInstance().setListener(this)
    }

    /**
     * @param radioId Id of the radio to select; may be null or blank.
     * @param playerServiceRadioId Fallback radio id used when radioId is null or blank.
     */
    fun restoreRadioSelection(radioId: String?, playerServiceRadioId: String?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Example: radioId "" and playerServiceRadioId "42" found in the repository gives
                // selectedRadio ("42", its name); if "42" is not found, both values are set to
                // null.
                if (radioId.isNullOrBlank()) {
                    val fallbackRadio = if (playerServiceRadioId != null) {
                        repository?.getDistinctRadioById(playerServiceRadioId)
                    } else null
                    val fallbackSelected = if (fallbackRadio != null && playerServiceRadioId != null) {
                        RadioNameAndId(playerServiceRadioId, fallbackRadio.name)
                    } else null
                    // Switches back to Main before assigning LiveData values, since the lookup ran
                    // on IO.
                    withContext(Dispatchers.Main) {
                        selectedRadio.value = fallbackSelected
                        AppSettings.getInstance().currentRadio.value = fallbackRadio
                    }
                } else {
                    val radio = repository?.getDistinctRadioById(radioId)
                    val selected = radio?.let { RadioNameAndId(it.id, it.name) }
                    withContext(Dispatchers.Main) {
                        selectedRadio.value = selected
                        AppSettings.getInstance().currentRadio.value = radio
                    }
                }
            }
        }
    }

    override fun onRadiosUpdated() {
        // Clears both guards so the syncFavorites call below is not skipped after the radio data
        // changed.
        syncStarted = false
        AppSettings.getInstance().setFavoritesSynced(false)
        val context = appContextRef.get()
        if (context != null) {
            syncFavorites(context)
        }
    }

    override fun onCleared() {
        super.onCleared()
        RadioUpdater.getInstance().clearListener()
    }

    fun getSavedState(): Parcelable? = savedState
    fun setSavedState(state: Parcelable?) {
        savedState = state
    }

    private var currentRadioJob: Job? = null

    fun observeCurrentRadio(radioId: String) {
        // Cancelling the old job stops the previous flow from overwriting the state after a newer
        // radio is requested.
        currentRadioJob?.cancel()
        currentRadioJob = viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Each call replaces the collector of the call before.
                repository?.getRadioStateFlow(radioId)?.collect { radio ->
                    mutableRadioState.value = DetailResult.Success(radio)
                }
            }
        }
    }

    fun setFavorite(context: Context, radioId: String, isFavorite: Boolean) {
        Timber.d("Timber: RadiosViewModel: favoring radio id: %s", radioId)
        // Flips the current radio in the UI before the database write completes.
        toggleCurrentFavorite(radioId)
        FirebaseAnalytics.getInstance(context).logEvent("favored_radio", null)
        viewModelScope.launch {
            try {
                // isFavorite is the state before the tap, so the stored value is its inverse: true
                // stores false. Exceptions from the write or the backup update are swallowed, and
                // the UI flip stays in place.
                withContext(Dispatchers.IO) { repository?.setRadioFavored(radioId, !isFavorite) }
                updateFavoriteRadios(context, radioId)
            } catch (e: Exception) {
                // Failures are ignored
            }
        }
    }

    private fun toggleCurrentFavorite(radioId: String) {
        Timber.d("Timber: RadiosViewModel: toggleCurrentRadioFavoriteState for id: %s", radioId)
        val radio = AppSettings.getInstance().currentRadio.value
        if (radio?.id == radioId) {
            // Update the UI favorite states for the current radio
            AppSettings.getInstance().currentRadio.value?.let {
                // Mutates the held object, then reassigns it so the holder receives the change.
                it.favored = !it.favored
                AppSettings.getInstance().currentRadio.value = it
            }
        }
    }

    private suspend fun updateFavoriteRadios(context: Context, radioId: String) {
        withContext(Dispatchers.IO) {
            ensureActive()
            // Reads the radio back from the repository, so the backup follows the stored flag; a
            // missing radio leaves the backup untouched.
            val radio = repository?.getDistinctRadioById(radioId) ?: return@withContext

            val backupPreferences = getBackupPreferences(context)
            val favoriteRadios = readFavoriteRadios(context, backupPreferences)

            // Changes the list only when it disagrees with the flag, so ids are never duplicated.
            // Example: backup ["7"] with radio "9" now favored becomes ["7", "9"].
            if (radio.favored && !favoriteRadios.contains(radioId)) {
                favoriteRadios.add(radioId)
            } else if (!radio.favored && favoriteRadios.contains(radioId)) {
                favoriteRadios.remove(radioId)
            }

            Timber.d("Timber: RadiosViewModel: Favorite radios: %s", favoriteRadios)

            // Stores the list through its toString form; apply commits asynchronously.
            backupPreferences.edit()
                .putString(context.getString(R.string.sharedpref_key_favorite_radios), favoriteRadios.toString())
                .apply()
        }
    }

    fun syncFavorites(context: Context) {
        // Returns early if favorites are already synced or a sync is running.
        if (AppSettings.getInstance().isFavoritesSynced() || syncStarted) return

        val sharedPrefs = getBackupPreferences(context)
        syncStarted = true

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val favoritesFromBackup = readFavoriteRadios(context, sharedPrefs)
                // Uses the radio list only if the getter has already created it; otherwise it
                // returns before marking anything as synced, and a later call syncs.
                val completeList = allRadiosData?.asFlow()?.first() ?: run { syncStarted = false; return@withContext }

                Timber.d("Timber: RadiosViewModel: Favorite radios: %s", favoritesFromBackup)

                // Restore missing favorites
                favoritesFromBackup.forEach { id ->
                    val radio = completeList.find { it.id == id && !it.favored }
                    if (radio != null) {
                        // Ends the loop by throwing if viewModelScope was cancelled mid-sync.
                        ensureActive()
                        try {
                            repository?.setRadioFavored(radio.id, true)
                        } catch (e: Exception) {
                            // Failures are ignored
                        }
                    }
                }

                // Mark sync as complete
                AppSettings.getInstance().setFavoritesSynced(true)
                // Clearing the flag after setting favorites synced means later calls stop at the
                // synced check instead.
                syncStarted = false
            }
        }
    }

    private fun getBackupPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(
            context.getString(R.string.sharedpref_filename_backupped),
            Context.MODE_PRIVATE
        )

    private fun readFavoriteRadios(
        context: Context,
        prefs: SharedPreferences
    ): MutableList<String> {
        return try {
            val json = prefs.getString(
                context.getString(R.string.sharedpref_key_favorite_radios),
                "[]"
            ) ?: "[]"
            // A missing key reads as "[]" and gives an empty list; any parse failure also yields
            // an empty mutable list.
            Gson().fromJson(json, object : TypeToken<MutableList<String>>() {}.type)
        } catch (e: Exception) {
            mutableListOf()
        }
    }
}
