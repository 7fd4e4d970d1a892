/*
 * Keeps track favorites, the recent and favorite track lists and the lyrics-unlocked flag in step
 * across the repository, a backed-up shared-preferences file and the AppSettings live data.
 * Favoring a track flips its flag on a copy, pushes that copy into the current-track live data
 * when the ids match, then writes it to the database and to a JSON map of favorites in
 * preferences. The same preferences map restores favorites: updateMissingTrackFavorites inserts
 * every stored favorite whose id the database lacks. The list getters build their LiveData lazily,
 * and a notification is only sent after initialize has stored a context.
 */
package com.seldefen.haitiradios.track

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.alarm2.TrackEntity
import app.db.RadioRepository2
import app.playback.notification.NotificationHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.seldefen.haitiradios.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.lang.ref.WeakReference
import app.settings.AppSettings

/**
 * The repository may be null, in which case every repository call does nothing and the list
 * getters return null.
 */
class TrackViewModel(private val repo: RadioRepository2?): ViewModel() {
    private var favoriteTracks: LiveData<List<Track>>? = null
    private var recentTracks: LiveData<List<Track>>? = null
    //TODO: Find a better way to not do this
    var recentTracksSearchResult: LiveData<Set<Track>> = MutableLiveData(setOf())
    /**
     * Both search results start as empty sets and are replaced the first time the matching getter
     * runs, so observers attached earlier keep watching the old empty LiveData.
     */
    var favoriteTracksSearchResult: LiveData<Set<Track>> = MutableLiveData(setOf())
    /**
     * Held weakly so the view model does not keep the context alive; once it is collected,
     * notifications stop until initialize runs again.
     */
    private var weakContext: WeakReference<Context?> = WeakReference(null)
    /**
     * Set only after the restore loop finishes, so a second call made while the first is still
     * running launches another pass.
     */
    private var updatedMissingTrackFavorites = false

    private fun getSharedPref(context: Context): SharedPreferences {
        return context.getSharedPreferences(context.getString(R.string.sharedpref_filename_backupped), Context.MODE_PRIVATE)
    }

    private fun readLyricsSettingsFromSharedPref(context: Context) {
        Timber.d("Timber: TrackViewModel: reading lyrics settings")
        val showLyrics = getSharedPref(context)
            .getBoolean(context.getString(R.string.sharedpref_key_lyrics_unlocked), false)
        // The caller runs this on the IO dispatcher, so the live data write hops back to Main;
        // comparing first avoids notifying observers when nothing changed.
        viewModelScope.launch {
            ensureActive()
            withContext(Dispatchers.Main) {
                AppSettings.getInstance().lyricsUnlocked.let {
                    if (it.value != showLyrics) {
                        it.value = showLyrics
                    }
                }
            }
        }
    }

    private fun sendTrackChangeNotification(track: Track) {
        weakContext.get()?.let { context ->
            NotificationHelper.get().updateForTrack(context, track)
        }
    }

    fun clearCurrentTrack() {
        Timber.d("Timber: TrackViewModel: clearing current track")
        AppSettings.getInstance().currentTrack.value = TrackMapper.emptyTrack()
    }

    /**
     * Flips favored on a copy, leaving the caller's track flag as it was; a null track yields null
     * and favor then returns early.
     */
    private fun toggleFavorite(track: Track?): Track? =
            track?.copy()?.also {
                it.favored = !(it.favored)
            }

    fun favor(track: Track?, context: Context) {
        Timber.d("Timber: TrackViewModel: favoring track")
        val currentTrack =  (toggleFavorite(track)) ?: return

        // Update the current track if it is the one being favored
        updateCurrentStateTrack(currentTrack)

        Timber.d(
                "Timber: TrackViewModel: favoring track: %s - %s",
                currentTrack.artist,
                currentTrack.title)

        // Database first, then preferences, in order within one coroutine; unfavoring a track
        // stores favored false and removes it from the preferences map.
        viewModelScope.launch {
            // Update the database
            updateTrack(TrackMapper.asDatabaseModel(currentTrack, currentTrack.favored))

            // Update the shared prefs
            updateSharedPrefTrackFavorites(currentTrack, context)
        }
    }

    /**
     * If the repository is null, favoriteTracks stays null, so every later call tries again and
     * resets the search result to an empty set.
     */
    internal fun getFavoriteTracks(): LiveData<List<Track>>? {
        if (favoriteTracks == null) {
            favoriteTracks = repo?.getFavoriteTracks()
            favoriteTracksSearchResult = repo?.searchFavoriteTracks()?.asLiveData()
                    ?: MutableLiveData(setOf())
        }
        return favoriteTracks
    }

    internal fun getRecentTracks(): LiveData<List<Track>>? {
        if (recentTracks == null) {
            recentTracks = repo?.getRecentTracks()
            recentTracksSearchResult = repo?.searchRecentTracks()?.asLiveData()
                    ?: MutableLiveData(setOf())
        }
        return recentTracks
    }

    /**
     * Only the first live context is kept; later calls are ignored until that reference is
     * cleared.
     */
    fun initialize(context: Context) {
        if (weakContext.get() == null) {
            weakContext = WeakReference(context)
        }
    }

    fun readShowLyricsStateFromSharedPref(context: Context) {
        // If in-memory value is already set. We don't need to check shared preferences
        if (AppSettings.getInstance().lyricsUnlocked.value != null) {
            return
        }

        // Start reading lyrics unlocked setting as well
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                readLyricsSettingsFromSharedPref(context)
            }
        }
    }

    fun unlockShowLyrics(context: Context) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                Timber.d("Timber: TrackViewModel: unlocking show lyrics")
                // apply writes to disk in the background; the in-memory flag is set right after on
                // Main without waiting for it.
                getSharedPref(context).edit()
                    .putBoolean(context.getString(R.string.sharedpref_key_lyrics_unlocked), true)
                    .apply()
            }

            // Update in-memory value
            withContext(Dispatchers.Main) {
                AppSettings.getInstance().lyricsUnlocked.let {
                    if (it.value != true) {
                        it.value = true
                    }
                }
            }

        }
    }

    private fun updateCurrentStateTrack(track: Track) {
        // Update in runtime settings..
        val currentTrackLiveData = AppSettings.getInstance().currentTrack

        // With the current track id "a", favoring track "b" changes nothing here and sends no
        // notification.
        if (currentTrackLiveData.value?.id == track.id) {
            currentTrackLiveData.value = track
            sendTrackChangeNotification(track)
        }
    }

    private suspend fun updateTrack(track: TrackEntity) =
        withContext(Dispatchers.IO) {
            repo?.updateTrack(track)
        }

    fun updateRecentTracksOrder(recentTracksSearchOrder: Set<Track>) {
        // The set's iteration order is handed to the repository unchanged.
        repo?.sortRecentTracks(recentTracksSearchOrder)
    }

    fun updateFavoriteTracksOrder(favoriteTracksSearchOrder: Set<Track>) {
        repo?.sortFavoriteTracks(favoriteTracksSearchOrder)
    }

    private fun getSharedPrefTrackFavorites(context: Context): HashMap<String, Track> {
        val prefs = context.getSharedPreferences(
                context.getString(R.string.sharedpref_filename_backupped),
                Context.MODE_PRIVATE
        )
        // A missing key falls back to "{}", and unparsable JSON is caught, so both give an empty
        // map.
        return try {
            Gson().fromJson(
                    prefs.getString(
                            context.getString(R.string.sharedpref_key_favorite_tracks),
                            "{}"
                    ) ?: "{}",
                    object : TypeToken<HashMap<String, Track>>() {}.type
            )
        } catch (ex: Exception) {
            HashMap<String, Track>()
        }
    }

    private suspend fun updateSharedPrefTrackFavorites(track: Track, context: Context) {
        withContext(Dispatchers.IO) {
            ensureActive()
            val favoriteTracks = getSharedPrefTrackFavorites(context)

            // Adds only when favored and absent and removes only when unfavored and present; any
            // other case leaves the map as it was, though it is still written back.
            if (track.favored && !favoriteTracks.containsKey(track.id)) {
                favoriteTracks[track.id] = track
            } else if (!track.favored && favoriteTracks.containsKey(track.id)) {
                favoriteTracks.remove(track.id)
            }

            Timber.d("Timber: TrackViewModel: Favorite tracks: %s", favoriteTracks)

            // Store in the backed-up shared preferences file
            context.getSharedPreferences(
                    context.getString(R.string.sharedpref_filename_backupped),
                    Context.MODE_PRIVATE
            ).edit()
                .putString(
                        context.getString(R.string.sharedpref_key_favorite_tracks),
                        Gson().toJson(favoriteTracks)
                )
                .apply()

        }
    }

    fun updateMissingTrackFavorites(context: Context) {
        // Don't run the update if we have run it once for this model
        if (updatedMissingTrackFavorites) {
            return
        }

        // Add missing tracks
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val favoriteTracks = getSharedPrefTrackFavorites(context)

                Timber.d("Timber: TrackViewModel: Favorite tracks: %s", favoriteTracks)

                // A null repository makes databaseTracks null, and the check below then treats
                // every stored favorite as missing, though the insert also does nothing.
                val databaseTracks = repo?.getAllTracks()
                favoriteTracks
                    .forEach { (id, track) ->
                        if (databaseTracks?.none { it.id == id } != false) {
                            Timber.d(
                                "Timber: TrackViewModel: favoring extra track: %s",
                                track.artist + " - " + track.title
                            )
                            // Checked before each insert, so clearing the view model stops the
                            // loop partway.
                            ensureActive()
                            repo?.insertTrack(
                                TrackMapper.asDatabaseModel(track, true)
                            )
                        }
                    }
                updatedMissingTrackFavorites = true
            }
        }
    }
}
