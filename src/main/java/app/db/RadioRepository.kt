package app.db

import androidx.room.Dao
import androidx.room.Transaction
import app.alarm2.Alarm
import app.alarm2.RadioRecord
import app.alarm2.TrackEntity
import app.radios.DetailedRadio
import app.radios.MinimalRadio
import app.radios.RadioSloganAndWebsite
import app.radios.SearchRadio
import com.seldefen.haitiradios.track.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * Station, track and alarm tables. RadioDao is its hand-kept Room implementation, so the SQL of
 * each member is written there.
 */
@Dao
interface RadioRepository {

    /**
     * Replaces the station list. Clearing the radio table would drop favourites, recents and
     * (by the foreign key cascade) alarms, so these are carried over for the stations that stay.
     */
    @Transaction
    suspend fun insertRadios(items: List<RadioRecord>) {
        val favored = loadRadios().filter { it.favored }.map { it.id }.toSet()
        val clicked = observeCategoryList().first().associate { it.id to it.dateClicked }
        val alarms = observeTrackEntries().first()
        clearRadios()
        insertRadioList(items.map { it.copy(favored = it.id in favored, dateClicked = clicked[it.id]) })
        alarms.filter { alarm -> items.any { it.id == alarm.radio } }.forEach { updateTrack(it) }
    }

    suspend fun clearRadios()

    suspend fun setRadioSelected(id: String, selected: Boolean)

    suspend fun updateRadioName(id: String, dateClicked: String)

    suspend fun insertRadio(minimalRadio: TrackEntity)

    suspend fun updateRadio(track: TrackEntity)

    /** INSERT OR REPLACE of an alarm. */
    suspend fun updateTrack(alarm: Alarm)

    /** UPDATE of a stored alarm. */
    suspend fun insertTrack(alarm: Alarm)

    /** DELETE of an alarm. */
    suspend fun deleteTrack(track: Alarm)

    suspend fun loadRadios(): List<MinimalRadio>

    suspend fun getAllTracks(): List<Track>

    fun insertRadioList(radios: List<RadioRecord>)

    fun findTrackById(id: String): RadioSloganAndWebsite?

    fun observeRadioList(): Flow<List<MinimalRadio>>

    fun observeRadios(): Flow<List<MinimalRadio>>

    fun observeFavorites(): Flow<List<MinimalRadio>>

    fun observeRadioById(id: String): Flow<MinimalRadio?>

    fun observeTrackById(id: String): Flow<DetailedRadio?>

    fun observeTrackList(): Flow<List<Track>>

    fun observeTracks(): Flow<List<Track>>

    fun observeTrackEntries(): Flow<List<Alarm>>

    fun observeCategories(): Flow<List<SearchRadio>>

    fun observeCategoryList(): Flow<List<SearchRadio>>

    fun observeGenres(): Flow<List<SearchRadio>>

    fun observeRadio(id: String): Flow<MinimalRadio?> = observeRadioById(id).distinctUntilChanged()

    fun observeDetailedRadio(id: String): Flow<DetailedRadio?> = observeTrackById(id).distinctUntilChanged()
}
