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
    suspend fun replaceRadios(items: List<RadioRecord>) {
        val favored = loadRadios().filter { it.favored }.map { it.id }.toSet()
        val clicked = observeRecentSearchRadios().first().associate { it.id to it.dateClicked }
        val alarms = observeAlarms().first()
        clearRadios()
        insertRadioList(items.map { it.copy(favored = it.id in favored, dateClicked = clicked[it.id]) })
        alarms.filter { alarm -> items.any { it.id == alarm.radio } }.forEach { insertAlarm(it) }
    }

    suspend fun clearRadios()

    suspend fun setRadioFavored(id: String, favored: Boolean)

    suspend fun updateRadioDateClicked(id: String, dateClicked: String)

    suspend fun insertTrack(track: TrackEntity)

    suspend fun updateTrack(track: TrackEntity)

    /** INSERT OR REPLACE of an alarm. */
    suspend fun insertAlarm(alarm: Alarm)

    /** UPDATE of a stored alarm. */
    suspend fun updateAlarm(alarm: Alarm)

    /** DELETE of an alarm. */
    suspend fun deleteAlarm(alarm: Alarm)

    suspend fun loadRadios(): List<MinimalRadio>

    suspend fun getAllTracks(): List<Track>

    fun insertRadioList(radios: List<RadioRecord>)

    fun findSloganAndWebsiteById(id: String): RadioSloganAndWebsite?

    fun observeRecentRadios(): Flow<List<MinimalRadio>>

    fun observeFavoriteRadios(): Flow<List<MinimalRadio>>

    fun observeAllRadios(): Flow<List<MinimalRadio>>

    fun observeRadioById(id: String): Flow<MinimalRadio?>

    fun observeDetailedRadioById(id: String): Flow<DetailedRadio?>

    fun observeRecentTracks(): Flow<List<Track>>

    fun observeFavoriteTracks(): Flow<List<Track>>

    fun observeAlarms(): Flow<List<Alarm>>

    fun observeFavoriteSearchRadios(): Flow<List<SearchRadio>>

    fun observeRecentSearchRadios(): Flow<List<SearchRadio>>

    fun observeAllSearchRadios(): Flow<List<SearchRadio>>

    fun observeRadio(id: String): Flow<MinimalRadio?> = observeRadioById(id).distinctUntilChanged()

    fun observeDetailedRadio(id: String): Flow<DetailedRadio?> = observeDetailedRadioById(id).distinctUntilChanged()
}
