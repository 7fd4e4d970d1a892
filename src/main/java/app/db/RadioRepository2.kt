/*
 * Serves as a single shared repository over the RadioRepository DAO. It turns the DAO's observable
 * radio, track and alarm queries into search results and cached LiveData lists. The search methods
 * combine a DAO flow with the shared searchQuery from AppSettings and run a filter and sort on the
 * dispatcher each time either one emits, returning ordered sets. The get methods for radio and
 * track lists create one LiveData per list on first call and cache it in a field. The matching
 * sort methods then reorder that cached list to follow a search result, so the get call must come
 * first or the sort does nothing.
 */
package app.db

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import app.alarm2.Alarm
import app.alarm2.RadioRecord
import app.alarm2.TrackEntity
import timber.log.Timber
import app.radios.MinimalRadio
import app.radios.RadioNameAndId
import app.radios.RadioSloganAndWebsite
import app.radios.SearchRadio
import app.radios.DetailedRadio
import app.settings.AppSettings
import app.util.OwnStringUtils
import com.seldefen.haitiradios.track.Track
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn

/**
 * Built only through getOrCreate; dispatcher defaults to Dispatchers.Default, and every filter and
 * each search flow's upstream runs on it.
 */
class RadioRepository2 private constructor(
    private val appDao: RadioRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    companion object {
        @Volatile
        private var INSTANCE: RadioRepository2? = null

        /**
         * Uses double-checked locking on the companion: the volatile read skips the lock once
         * INSTANCE is set, and the second check inside synchronized stops two threads from both
         * creating an instance. After the first call the appDao argument is ignored and the
         * existing instance is returned.
         */
        fun getOrCreate(appDao: RadioRepository): RadioRepository2 {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RadioRepository2(appDao).also { INSTANCE = it }
            }
        }
    }

    /**
     * These five caches stay null until their get method runs; each sort method returns without
     * effect while its cache is null or has no value yet.
     */
    private var allRadiosSorted: MutableLiveData<List<MinimalRadio>>? = null
    private var favoriteRadios: MutableLiveData<List<MinimalRadio>>? = null
    private var recentRadios: MutableLiveData<List<MinimalRadio>>? = null
    private var recentTracks: MutableLiveData<List<Track>>? = null
    private var favoriteTracks: MutableLiveData<List<Track>>? = null

    private fun sortRadiosByRank(list: List<SearchRadio>): List<SearchRadio> {
        // Sorts by most likes first and breaks ties by cleansedName ascending, e.g. (5,"b"),
        // (5,"a"), (9,"c") sort as c, a, b.
        val comparator = compareByDescending<SearchRadio> { it.likes }.thenBy { it.cleansedName }
        return list.sortedWith(comparator)
    }

    private fun sortRadiosByDateClicked(list: List<SearchRadio>): List<SearchRadio> {
        // Newest click first; a radio whose dateClicked throws on access is ranked as 0.
        val comparator = compareByDescending<SearchRadio> { try {it.dateClicked} catch (e: Exception) { 0 } }
        return list.sortedWith(comparator)
    }

    private fun sortTracksByRecency(list: List<Track>): Set<Track> {
        val comparator = compareByDescending<Track> { it.timestamp }
        // toSet keeps the sorted order, and equal tracks collapse to their first occurrence.
        return list.sortedWith(comparator).toSet()
    }

    /**
     * Matching is case-sensitive because contains is called without ignoreCase. When nothing
     * matches, the query loses its first character and the search runs again, e.g. "xkiss" with no
     * hits retries as "kiss". A query of one character or less is returned unfiltered, so the
     * recursion always ends.
     */
    private fun applyFilterAndSort(list: List<SearchRadio>, query: String): Set<SearchRadio> {
        if (query.isBlank() || query.length <= 1) {
            Timber.d("Timber: repo: calling applyFilterAndSort")
            return sortRadiosByRank(list).toSet()
        }

        // Step 2: Get radios matching the full query in the cleansedName
        val fullMatchCleansedNameRadios = list.filter { it.cleansedName.contains(query) }
        // Excludes name matches, so a radio is never counted both as a name match and as a content
        // match.
        val fullMatchKeywordRadios = list.filter { !fullMatchCleansedNameRadios.contains(it) && it.content.contains(query) }

        // otherRadios below still holds name matches whose content lacks the query; the final
        // toSet drops those second copies, so each such radio keeps its earlier name-match
        // position.
        if(fullMatchCleansedNameRadios.isEmpty() && fullMatchKeywordRadios.isEmpty()) {
            // Raised only when that fallback runs; searchAllRadios lowers it before each search.
            // Posted, as this runs off the main thread where setting the value throws.
            AppSettings.getInstance().noExactMatch.postValue(true)
            // nothing found, drop a character and retry
            return applyFilterAndSort(list, query.drop(1))
        }

        // Step 3: Get all radios whose content does not match the query
        val otherRadios = list.filter { !it.content.contains(query) }

        // Step 4: Combine the lists in the desired order: name matches, content matches, then others
        val combinedRadios = sortRadiosByRank(fullMatchCleansedNameRadios) +
                sortRadiosByRank(fullMatchKeywordRadios) +
                sortRadiosByRank(otherRadios)

        // Return the combined set in that order
        return combinedRadios.toSet()
    }

    /**
     * Works like applyFilterAndSort but uses two groups ordered by dateClicked. It matches against
     * content and cleansedName joined into one string, so a query can also match across their
     * boundary. There is no retry with a shorter query when nothing matches.
     */
    private fun applyFavoritesAndRecentsFilter(list: List<SearchRadio>, query: String): Set<SearchRadio> {
        Timber.d("Timber: repo: calling applyFavoritesAndRecentsFilter")
        // Queries of one character or less are treated as empty and only sorted.
        if (query.isBlank() || query.length <= 1) {
            return sortRadiosByDateClicked(list).toSet()
        }

        // Step 2: Split radios by whether content plus cleansedName contains the query
        val matching = list.filter { (it.content + it.cleansedName).contains(query) }
        val others = list.filter { !(it.content + it.cleansedName).contains(query) }

        // Step 3: Combine the lists in the desired order: matches, then others
        val combinedRadios = sortRadiosByDateClicked(matching) + sortRadiosByDateClicked(others)

        // Return the combined set in that order
        return combinedRadios.toSet()
    }

    /**
     * These wrappers run the plain filters inside withContext(dispatcher); the search flows call
     * them from their combine lambdas.
     */
    private suspend fun applyFilterAndSortSuspend(list: List<SearchRadio>, query: String) = withContext(dispatcher) {
        applyFilterAndSort(list, query)
    }

    private suspend fun applyMainSafeTrackFilterSuspend(list: List<Track>, query: String) = withContext(dispatcher) {
        Timber.d("Timber: repo: calling applyMainSafeTrackFilterAndSort")
        applyTrackFilter(list, query)
    }

    private suspend fun applyFavoritesAndRecentsSuspend(list: List<SearchRadio>, query: String) = withContext(dispatcher) {
        applyFavoritesAndRecentsFilter(list, query)
    }

    /**
     * Matches case-sensitively on the string from getData and puts matches first, then the rest,
     * each newest first. Both parts are sets, so + forms their union and keeps the matches' order
     * ahead of the others.
     */
    private fun applyTrackFilter(list: List<Track>, query: String): Set<Track> {
        Timber.d("Timber: repo: calling applyTrackFilter")
        if (query.isBlank() || query.length <= 1) {
            return sortTracksByRecency(list)
        }

        // Step 2: Get tracks whose data contains the query
        val matchingTracks = list.filter { it.getData().contains(query) }

        val others = list.filter { !it.getData().contains(query) }

        if(matchingTracks.isEmpty()) {
            // Same drop-one-character retry as for radios, but noExactMatch is not touched.
            return applyTrackFilter(list, query.drop(1))
        }
        // Step 3: Combine the lists in the desired order: matches, then others
        return sortTracksByRecency(matchingTracks) + sortTracksByRecency(others)

    }

    fun searchAllRadios(): Flow<Set<SearchRadio>> {
        Timber.d("Timber: repo: calling searchAllRadios")
        // Re-filters whenever either the stored radios or the query emits. distinctUntilChanged
        // drops results equal to the previous set in the same order (here and below).
        return combine(
            appDao.observeAllSearchRadios(),
            AppSettings.getInstance().searchQuery
        ) { radios, query ->
            Timber.d("Timber: repo: searchQuery update: %s", query)
            // If this false and the fallback's true are both posted before the main thread runs,
            // LiveData delivers only the last posted value.
            AppSettings.getInstance().noExactMatch.postValue(false)
            // Set equality ignores order, so the distinctUntilChanged below compares lists;
            // otherwise a result that only reorders the same radios would be dropped.
            applyFilterAndSortSuspend(radios, query)
        }.flowOn(dispatcher).distinctUntilChanged { a, b -> a.toList() == b.toList() }
    }

    /**
     * Favorites go through applyFavoritesAndRecentsFilter, so they keep click-date order and are
     * never retried with a shorter query.
     */
    fun searchFavoriteRadios(): Flow<Set<SearchRadio>> {
        Timber.d("Timber: repo: calling searchFavoriteRadios")
        return combine(
            appDao.observeFavoriteSearchRadios(),
            AppSettings.getInstance().searchQuery
        ) { radios, query ->
            applyFavoritesAndRecentsSuspend(radios, query)
        }.flowOn(dispatcher).distinctUntilChanged { a, b -> a.toList() == b.toList() }
    }

    /**
     * Uses the same DAO flow as getFavoriteTracks, but yields a filtered set instead of the cached
     * LiveData.
     */
    fun searchFavoriteTracks(): Flow<Set<Track>> {
        Timber.d("Timber: repo: calling searchFavoriteTracks")
        return combine(
            appDao.observeFavoriteTracks(),
            AppSettings.getInstance().searchQuery
        ) { tracks, query ->
            applyMainSafeTrackFilterSuspend(tracks, query)
        }.flowOn(dispatcher).distinctUntilChanged { a, b -> a.toList() == b.toList() }
    }

    /**
     * Applies the same filter as searchFavoriteRadios to the recent radios flow.
     */
    fun searchRecentRadios(): Flow<Set<SearchRadio>> {
        Timber.d("Timber: repo: calling searchRecentRadios")

        return combine(
            appDao.observeRecentSearchRadios(),
            AppSettings.getInstance().searchQuery
        ) { radios, query ->
            applyFavoritesAndRecentsSuspend(radios, query)
        }.flowOn(dispatcher).distinctUntilChanged { a, b -> a.toList() == b.toList() }
    }

    fun searchRecentTracks(): Flow<Set<Track>> {
        Timber.d("Timber: repo: calling searchRecentTracks")
        return combine(
            appDao.observeRecentTracks(),
            AppSettings.getInstance().searchQuery
        ) { tracks, query ->
            applyMainSafeTrackFilterSuspend(tracks, query)
        }.flowOn(dispatcher).distinctUntilChanged { a, b -> a.toList() == b.toList() }
    }

    /**
     * Created once from the DAO flow and then reused; asLiveData collects that flow only while the
     * LiveData has active observers.
     */
    fun getAllRadiosSorted(): LiveData<List<MinimalRadio>> {
        Timber.d("Timber: repo: calling allRadiosSortedFlow")
        if( allRadiosSorted == null) {
            allRadiosSorted =  appDao.observeAllRadios().asLiveData() as MutableLiveData<List<MinimalRadio>>
        }
        return allRadiosSorted!!
    }

    fun getRecentTracks(): LiveData<List<Track>> {
        Timber.d("Timber: repo: calling getRecentTracks")
        if( recentTracks == null) {
            recentTracks =  appDao.observeRecentTracks().asLiveData() as MutableLiveData<List<Track>>
        }
        return recentTracks!!
    }

    /**
     * Reorders the cached list to follow searchRadiosOrdered by id. Ids missing from the cache are
     * skipped, and cached radios absent from the set are dropped, e.g. cache [A,B,C] with order
     * {C,X,A} becomes [C,A]. Setting value needs the main thread, and the next emission from the
     * DAO flow replaces this order.
     */
    fun sortAllRadios(searchRadiosOrdered: Set<SearchRadio>) {
        val newMap = allRadiosSorted?.value?.associateBy { it.id } ?: return
        // order the old list
        allRadiosSorted?.value = searchRadiosOrdered.map { newMap[it.id] }.filterNotNull()
        Timber.d("Timber: repo: radio sort done")
    }

    /**
     * distinctUntilChanged compares whole lists by equality, so an unchanged alarm list is not
     * emitted again.
     */
    fun getAlarmsFlow(): Flow<List<Alarm>> {
        return appDao.observeAlarms().flowOn(dispatcher).distinctUntilChanged()
    }

    suspend fun updateAllRadios(newRadios: List<RadioRecord>) {
        Timber.d("Timber: repo: calling updateAllRadios")
        appDao.replaceRadios(newRadios)
    }

    suspend fun setRadioFavored(radioId: String, isFavored: Boolean) {
        appDao.setRadioFavored(radioId, isFavored)
    }

    fun getRadioStateFlow(id: String): Flow<DetailedRadio?> {
        return appDao.observeDetailedRadio(id)
    }

    fun getFavoriteRadios(): LiveData<List<MinimalRadio>> {
        Timber.d("Timber: repo: calling getFavoriteRadios")
        if(favoriteRadios == null) {
            favoriteRadios =  appDao.observeFavoriteRadios().asLiveData() as MutableLiveData<List<MinimalRadio>>
        }
        return favoriteRadios!!
    }

    fun getFavoriteTracks(): LiveData<List<Track>> {
        Timber.d("Timber: repo: calling getFavoriteTracks")
        if( favoriteTracks == null) {
            favoriteTracks =  appDao.observeFavoriteTracks().asLiveData() as MutableLiveData<List<Track>>
        }
        return favoriteTracks!!
    }

    suspend fun getAllRadios() : List<MinimalRadio> {
        Timber.d("Timber: repo: calling getAllRadios suspended")
        return appDao.loadRadios()
    }

    suspend fun getAllTracks(): List<Track> {
        return appDao.getAllTracks()
    }

    /**
     * Does the same id-based reordering as sortAllRadios, on the favorite radios cache.
     */
    fun sortFavoriteRadios(favoriteRadiosOrdered: Set<SearchRadio>) {
        val favoriteRadiosMap = favoriteRadios?.value?.associateBy { it.id } ?: return
        favoriteRadios?.value = favoriteRadiosOrdered.map { favoriteRadiosMap[it.id] }.filterNotNull()
        Timber.d("Timber: repo: favorite radio sort done")
    }

    /**
     * Does the same reordering for the favorite tracks cache, keyed by track id.
     */
    fun sortFavoriteTracks(favoriteTracksOrdered: Set<Track>) {
        val favoriteTracksMap = favoriteTracks?.value?.associateBy { it.id } ?: return
        favoriteTracks?.value = favoriteTracksOrdered.map { favoriteTracksMap[it.id] }.filterNotNull()
        Timber.d("Timber: repo: favorite tracks sort done")
    }

    fun getSloganAndWebsite(id: String): RadioSloganAndWebsite? {
        return appDao.findSloganAndWebsiteById(id)
    }

    /**
     * first() suspends until the DAO flow emits once, returns that value and stops collecting.
     */
    suspend fun getDistinctRadioById(id: String): MinimalRadio? {
        Timber.d("Timber: repo: calling getDistinctRadioById")
        return appDao.observeRadio(id).first()
    }

    /**
     * Returns null until getAllRadiosSorted has created its cache. After that, the mapped LiveData
     * follows each new list, including orders set by sortAllRadios.
     */
    fun getRadioNames(): LiveData<List<RadioNameAndId>>? {
        Timber.d("Timber: repo: calling getRadioNameAndIdFlow")
        return allRadiosSorted?.map {
            it.map { it.toRadioNameAndId() }
        }
    }

    fun getRecentRadios(): LiveData<List<MinimalRadio>> {
        Timber.d("Timber: repo: calling getRecentRadios")
        if( recentRadios == null) {
            recentRadios =  appDao.observeRecentRadios().asLiveData() as MutableLiveData<List<MinimalRadio>>
        }
        return recentRadios!!
    }

    /**
     * Does the same id-based reordering on the recent radios cache.
     */
    fun sortRecentRadios(recentRadiosOrdered: Set<SearchRadio>) {
        val recentRadiosMap = recentRadios?.value?.associateBy { it.id } ?: return
        recentRadios?.value = recentRadiosOrdered.map { recentRadiosMap[it.id] }.filterNotNull()
        Timber.d("Timber: repo: recent radio sort done")
    }

    /**
     * Does the same reordering on the recent tracks cache.
     */
    fun sortRecentTracks(recentTracksOrdered: Set<Track>) {
        val recentTracksMap = recentTracks?.value?.associateBy { it.id } ?: return
        recentTracks?.value = recentTracksOrdered.map { recentTracksMap[it.id] }.filterNotNull()
        Timber.d("Timber: repo: recent tracks sort done")
    }

    /**
     * Stores the current epoch milliseconds as a string through updateRadioDateClicked. Any
     * exception is logged with its cause and not rethrown.
     */
    suspend fun insertRecentRadio(radioId: String) {
        try {
            Timber.d("Timber: repo: calling insertRecentRadio")
            val dateAccessed = System.currentTimeMillis().toString()
            appDao.updateRadioDateClicked(radioId, dateAccessed)
        } catch (
            e: Exception
        ) {
            Timber.d("Timber: repo: could not update recent radio: %s", e.cause)
        }
    }

    // Removing an alarm goes through the DAO's DELETE (deleteAlarm).
    suspend fun removeAlarm(alarm: Alarm) = this.appDao.deleteAlarm(alarm)
    suspend fun updateAlarm(alarm: Alarm) = this.appDao.updateAlarm(alarm)
    suspend fun insertAlarm(alarm: Alarm) = this.appDao.insertAlarm(alarm)
    /**
     * Makes the same DAO call as removeAlarm.
     */
    suspend fun deleteAlarm(alarm: Alarm) = this.appDao.deleteAlarm(alarm)
    suspend fun updateTrack(track: TrackEntity) = this.appDao.updateTrack(track)


    /**
     * A track with an empty artist or title is never stored. It is also skipped when
     * areTracksIdentical judges it the same as the first element of the cached recent tracks. That
     * check runs only once getRecentTracks has created the cache and the cache holds a value.
     */
    suspend fun insertTrack(track: TrackEntity) {
        if(track.artist.isNotEmpty() && track.title.isNotEmpty()) {
            try {
                // check whether the previous track is identical
                val previousTracks = recentTracks?.value
                if (!previousTracks.isNullOrEmpty() && previousTracks.isNotEmpty()) {
                    val lastTrack = previousTracks.first()
                    Timber.d(
                        "Timber: repo: previous track: %s, track: %s",
                        lastTrack.artist + "-" + lastTrack.title,
                        track.artist + "-" + track.title
                    )
                    if (OwnStringUtils.getInstance().areTracksIdentical(
                            track.artist,
                            lastTrack.artist,
                            track.title,
                            lastTrack.title
                        )
                    ) {
                        return
                    }
                }
            } catch (e: Exception) { Timber.e(e) }

            // An exception during the comparison is logged, and the insert still goes ahead.
            Timber.d("Timber: repo: inserting track: %s", track)
            appDao.insertTrack(track)
        }
    }
}
