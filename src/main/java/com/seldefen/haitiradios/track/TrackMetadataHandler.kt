/*
 * Turns stream metadata from the player into the app's current track. The "artist - title" text is
 * split and compared with the current track in AppSettings. If it is new, it is stored in the
 * database, published to AppSettings and shown in the notification. Unless album cover download is
 * switched off, a TrackMetadataFetcher lookup then starts, and its listener rebuilds the track
 * from iTunes data and updates the same database row. readDownloadAlbumCoverFromSharedPref loads
 * that switch, and database work runs on Dispatchers.IO inside the caller's scope.
 */
package com.seldefen.haitiradios.track

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.database.AppDatabase
import app.alarm2.TrackEntity
import entity.asDomainModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.playback.notification.NotificationHelper
import com.google.android.exoplayer2.metadata.Metadata
import app.db.RadioRepository2
import app.settings.AppSettings
import timber.log.Timber
import app.util.OwnStringUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import com.google.android.exoplayer2.MediaMetadata

class TrackMetadataHandler {

    /**
     * build track entity from itunes metadata and the original track
     */
    private fun buildDBTrack(iTunesTrack: ITunesTrack, track: Track?): TrackEntity {
        val originalArtist: String = track?.artist ?: ""
        // iTunes names of two characters or fewer count as missing, so the stream's value is kept;
        // for example, an iTunes artist "ab" falls back to track.artist.
        val artistName = if ((iTunesTrack.artistName != null)
            && (iTunesTrack.artistName.length > 2)
        ) {
            OwnStringUtils.getInstance().capitalizeWords(iTunesTrack.artistName)
        } else {
            originalArtist
        }

        val originalTitle: String = track?.title ?: ""
        val trackName = if ((iTunesTrack.trackName != null)
            && (iTunesTrack.trackName.length > 2)
        ) {
            OwnStringUtils.getInstance().capitalizeWords(iTunesTrack.trackName)
        } else {
            originalTitle
        }

        val dateInApi = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dateOut = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())

        // Only strings longer than ten characters are parsed, and only their first ten characters
        // are read as yyyy-MM-dd before being reformatted in the locale's long style. A string of
        // exactly ten characters gives an empty date.
        val releaseDate = if ((iTunesTrack.releaseDate != null) && (iTunesTrack.releaseDate.length > 10)) {
            val rawDate: String = iTunesTrack.releaseDate.substring(0, 10)
            val date = dateInApi.parse(rawDate)
            if (date != null) dateOut.format(date) else ""
        } else ""

        val id: String = track?.id ?: ""
        val collectionName: String = iTunesTrack.collectionName ?: ""
        val artworkUrl100: String = iTunesTrack.artworkUrl100 ?: ""
        val timestamp: String = track?.timestamp ?: ""
        // The id and timestamp come from the original track, so the entity refers to the same
        // track that processNewTrack inserted.
        return TrackEntity(
            id,
            trackName,
            artistName,
            collectionName,
            releaseDate,
            artworkUrl100,
            false,
            true,
            timestamp,
        )
    }

    /**
     * provide local repository db
     */
    private fun getRepo(context: Context): RadioRepository2 {
        val database = AppDatabase.getDatabase(context.applicationContext)
        return RadioRepository2.getOrCreate(database.stationDao())
    }

    private fun convertMetadataToList(metadata: Metadata): List<String>? {
        // Empty metadata yields null, which processNewMetadata treats as nothing to do.
        if (metadata.length() < 1) {
            return null
        }

        val metadataBuilder = MediaMetadata.Builder()
        // Only the first metadata entry is read for the title.
        metadata.get(0).populateMediaMetadata(metadataBuilder)

        // ARTIST NAME AND SONG NAME
        val titleParts: List<String>? = metadataBuilder.build().title?.split("-")
        return if (titleParts.isNullOrEmpty()) {
            null
        } else {
            // A title without any hyphen gives a single part and is rejected, because no artist
            // can be separated from it.
            if (titleParts.size == 1) {
                null
            } else {
                titleParts
            }
        }
    }

    /**
     * get track from metadata
     */
    private fun getTrackFromMetadata(context: Context, metaList: List<String>): Track {
        FirebaseAnalytics.getInstance(context).logEvent("song_title_present", null)
        // Each new stream title gets a fresh random id, so two plays of the same song become
        // separate rows.
        val id = UUID.randomUUID().toString()
        // Part 0 is taken as the artist and part 1 as the title, both trimmed.
        val title = metaList[1].trim()
        val artist = metaList[0].trim()
        return Track(id, title, artist, "", "", "")
    }

    /**
     * check if metadata is old then what is already present
     */
    private fun isMetadataOld(metaList: List<String>): Boolean {
        // A trailing or leading hyphen, as in "Artist -", leaves an empty part, and such metadata
        // is ignored as old.
        return if (metaList[0].isEmpty() || metaList[1].isEmpty()) {
            true
        } else {
            // When there is no current track yet, both comparisons fail, so the metadata counts as
            // new.
            metaList[0].trim() == AppSettings.getInstance().currentTrack.value?.artist &&
                    metaList[1].trim() == AppSettings.getInstance().currentTrack.value?.title
        }
    }

    /**
     * add listener which handles incoming data
     */
    private inner class TrackMetadataListener(private val scope: LifecycleCoroutineScope, private val context: Context)
        : TrackMetadataFetcher.MetadataListener {

        // here we are sure we got new track data
        // we are updating the existing db entry or create it
        override fun onMetadataFound(trackResponse: ITunesTrack, originalTrack: Track) {
            Timber.d("Timber: TrackViewModel: found metadata")
            // The iTunes names, album, date and artwork replace the stream values, while the id is
            // kept from the original track.
            val dbTrack = buildDBTrack(trackResponse, originalTrack)
            // The database write is launched without waiting, so AppSettings and the notification
            // are updated before the row may be stored.
            scope.launch { updateTrack(context, dbTrack) }
            FirebaseAnalytics.getInstance(context).logEvent("song_iTunes_metadata_found", null)
            val newTrack = dbTrack.asDomainModel()
            // Posted, as this runs on OkHttp's callback thread
            AppSettings.getInstance().currentTrack.postValue(newTrack)

            // The notification is refreshed with the enriched track, which can now include
            // artwork.
            NotificationHelper.get().updateForTrack(context, newTrack)
        }

        // here we are sure that no itunes metadata are found
        // we are updating the existing track in db or create the track with the available metadata
        override fun onMetadataNotFound(track: Track?) {
            Timber.d("Timber: TrackViewModel: no metadata found")
            // With an empty iTunes track, buildDBTrack keeps the stream's artist and title and
            // leaves album, date and artwork empty.
            val dbTrack = buildDBTrack(ITunesTrackFactory.emptyITunesTrack(), track)
            scope.launch { updateTrack(context, dbTrack) }
        }
    }

    /**
     * update the db entry
     */
    private suspend fun updateTrack(context: Context, dbTrack: TrackEntity) {
        withContext(Dispatchers.IO) {
            // The repository is looked up through the application context on each call, so a
            // short-lived context is not held.
            getRepo(context).updateTrack(dbTrack)
        }
    }

    private fun metadataCollectorListener(scope: LifecycleCoroutineScope, context: Context): TrackMetadataListener {
        return TrackMetadataListener(scope, context)
    }

    /**
     * collect extra metadata for the new found track
     */
    internal fun collectExtraMetadata(
        context: Context,
        scope: LifecycleCoroutineScope,
        track: Track,
        fromTesting: Boolean = false
    ) {
        // Only an explicit false stops the lookup; a null value, meaning the preference has not
        // been read yet, still lets it run, and fromTesting bypasses the check.
        if ((AppSettings.getInstance().albumCoverDownload.value == false) && !fromTesting) {
            return
        }
        Timber.d("Timber: TrackViewModel: gathering metadata")

        // Tracks already marked metaCollected are skipped, so the lookup is not repeated for them.
        if (!track.metaCollected) {
            scope.launch {
                // A new fetcher is created for each lookup, with a listener bound to the same
                // scope and context.
                TrackMetadataFetcher().getTrackMetadata(
                    scope,
                    metadataCollectorListener(scope, context),
                    track
                )
            }
        }
    }

    private fun processNewTrack(scope: LifecycleCoroutineScope, context: Context, track: Track) {
        scope.launch {
            withContext(Dispatchers.IO) {
                getRepo(context).insertTrack(track.asDatabaseModel(false))
            }
        }

        // This uses a direct value assignment, unlike the postValue in the listener, so this
        // method is expected to run on the main thread.
        AppSettings.getInstance().currentTrack.value = track

        // notification update
        NotificationHelper.get().updateForTrack(context, track)

        Timber.d("Timber: audioplayerservice: extractTrackInfo: artist: ")
        Timber.d(AppSettings.getInstance().currentTrack.value?.artist)
        Timber.d("Timber: audioplayerservice: extractTrackInfo: title:")
        Timber.d(AppSettings.getInstance().currentTrack.value?.title)
    }

    /**
     * get the track from metadata
     */
    fun processNewMetadata(
        context: Context,
        scope: LifecycleCoroutineScope,
        metadata: Metadata
    ) {
        // Any exception while parsing or storing is logged and dropped, leaving the current track
        // unchanged from that point.
        try {
            val metaList = convertMetadataToList(metadata)
            if (metaList == null) {
                return
            }

            Timber.d("Timber: trackmeta: brand new metadata: %s", metaList.toString())
            // Repeated metadata for the same song stops here, so the database, notification and
            // lookup are not triggered again.
            if (isMetadataOld(metaList)) {
                return
            }
            val newTrack: Track = getTrackFromMetadata(context, metaList)
            processNewTrack(scope, context, newTrack)

            // update track with additional data
            collectExtraMetadata(context, scope, newTrack)
        } catch(e: Exception) {
            Timber.d("Could not process metadata")
        }
    }

    fun readDownloadAlbumCoverFromSharedPref(context: Context, scope: CoroutineScope) {
        // Once a value is loaded, later calls return at once and the preference is read only while
        // the setting is still null.
        if (AppSettings.getInstance().albumCoverDownload.value != null) {
            return
        }

        scope.launch {
            withContext(Dispatchers.IO) {
                val sharedPref = context.getSharedPreferences(
                    context.getString(R.string.sharedpref_filename_backupped),
                    Context.MODE_PRIVATE
                )
                // A missing key defaults to true, so album covers are downloaded unless the user
                // turned it off.
                val result = sharedPref.getBoolean(
                    context.getString(R.string.sharedpref_key_download_album_cover),
                    true
                )
                // If the scope was cancelled during the read, the result is dropped instead of
                // being published.
                ensureActive()
                // The value is set on the main thread because it is a direct assignment.
                withContext(Dispatchers.Main) {
                    AppSettings.getInstance().albumCoverDownload.value = result
                }
            }
        }
    }
}
