/*
 * Tests the station database and RadioRepository2 on Robolectric's SQLite. On first open the
 * database is prefilled with twelve stations from the radiostations.txt asset in the background,
 * so each test first polls until all twelve are there. The tests cover favourites, recents, search
 * order and the noExactMatch flag, alarms, a direct list replacement, and a RadioUpdater run
 * triggered by a cached remote radioVersion. Repository calls run in runBlocking on
 * Dispatchers.IO, and values the app posts to the main looper are read only after idling it. After
 * each test the database is closed and both singletons' static fields are cleared, so the next
 * test opens anew.
 */
package app.db

import android.content.Context
import android.os.Looper
import app.backend.RemoteConfig
import app.alarm2.Alarm
import app.settings.AppSettings
import com.google.gson.Gson
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.database.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.NetworkRadio
import network.NetworkRadioMapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/** The station database as the app opens it: AppDatabase.getDatabase and RadioRepository2. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StationDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Opens the database and waits for the background prefill from the asset. */
    private suspend fun openRepository(): RadioRepository2 {
        // getOrCreate hands back the same repository for as long as INSTANCE is set, which
        // closeDatabase clears.
        val repo = RadioRepository2.getOrCreate(AppDatabase.getDatabase(context).stationDao())
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s of real time. If the prefill is slower, the repository
        // is returned with fewer stations and later assertions fail.
        while (repo.getAllRadios().size < 12 && System.currentTimeMillis() < end) Thread.sleep(20)
        return repo
    }

    private suspend fun searchAll(repo: RadioRepository2, query: String): List<String> {
        // The search reads its query from AppSettings, so the query is set first; first() takes
        // the flow's current result.
        AppSettings.getInstance().searchQuery.value = query
        return repo.searchAllRadios().first().map { it.id }
    }

    @After
    fun closeDatabase() {
        // the singletons outlive a test in Robolectric's class loader, so the next test opens anew
        AppDatabase.getDatabase(context).close()
        // Reflection nulls the static fields named instance and INSTANCE, so getDatabase and
        // getOrCreate build new objects.
        listOf(AppDatabase::class.java to "instance", RadioRepository2::class.java to "INSTANCE").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        AppSettings.getInstance().searchQuery.value = ""
        RadioUpdater.getInstance().clearListener()
        System.clearProperty("stubs.database.dir")
    }

    /**
     * Alternates idling the main looper with 20 ms sleeps until the condition holds. After 10 s it
     * returns quietly and leaves the failure to the caller's assertions.
     */
    private fun idleMainUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun prefillsFromAssetAndSetsFavoritesAndRecents() = runBlocking(Dispatchers.IO) {
        val repo = openRepository()
        val radios = repo.getAllRadios().associateBy { it.id }
        assertEquals(12, radios.size)
        assertEquals("Kompa Ginen Wave", radios.getValue("r02").name)
        // Slogan and website come from r07's line in the asset.
        assertEquals("https://r07.example.com", repo.getSloganAndWebsite("r07")?.website)
        // the search fields are normalised: no spaces, lower case, no accents
        assertEquals("bonnouvelradio", repo.searchAllRadios().first().first { it.id == "r07" }.cleansedName)

        repo.setRadioFavored("r03", true)
        repo.setRadioFavored("r08", true)
        // Both favoured stations are returned; the set ignores their order.
        assertEquals(setOf("r03", "r08"), repo.searchFavoriteRadios().first().map { it.id }.toSet())
        repo.setRadioFavored("r03", false)
        assertEquals(listOf("r08"), repo.searchFavoriteRadios().first().map { it.id })

        repo.insertRecentRadio("r05")
        // The pause gives the two recents distinct times, and the later insert comes first.
        Thread.sleep(5)
        repo.insertRecentRadio("r02")
        assertEquals(listOf("r02", "r05"), repo.searchRecentRadios().first().map { it.id })
        // A favourite set through the repository shows in the single-station lookup.
        assertEquals(true, repo.getDistinctRadioById("r08")?.favored)
    }

    @Test
    fun searchOrdersByNameThenContentThenLikesAndRetriesWithoutFirstChar() {
        val (ordered, retried) = runBlocking(Dispatchers.IO) {
            val repo = openRepository()
            // "xkompa" finds no name match, so the repository retries without the first character,
            // as the test name says, and must give the same order.
            searchAll(repo, "kompa") to searchAll(repo, "xkompa")
        }
        // name match, then content matches by likes, then the rest by likes
        assertEquals(listOf("r02", "r04", "r01", "r09", "r10", "r06", "r12", "r03", "r07", "r05", "r11", "r08"), ordered)
        assertEquals(ordered, retried)
        // noExactMatch is posted to the main looper, so it is idled before the flag is read; the
        // last search was the retried one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, AppSettings.getInstance().noExactMatch.value)

        runBlocking(Dispatchers.IO) { searchAll(RadioRepository2.getOrCreate(AppDatabase.getDatabase(context).stationDao()), "rasin") }
        shadowOf(Looper.getMainLooper()).idle()
        // A search for "rasin" clears the flag again.
        assertEquals(false, AppSettings.getInstance().noExactMatch.value)
    }

    @Test
    fun alarmsAreInsertedUpdatedAndDeleted() = runBlocking(Dispatchers.IO) {
        val repo = openRepository()
        val alarm = Alarm(id = "a1", radio = "r01", name = "Wake up")
        repo.insertAlarm(alarm)
        assertEquals(listOf(alarm), repo.getAlarmsFlow().first())
        // Only hour and minute change; the id stays a1, so the existing row is updated.
        repo.updateAlarm(alarm.copy(hour = 7, minute = 30))
        assertEquals(7, repo.getAlarmsFlow().first().single().hour)
        repo.removeAlarm(alarm)
        assertTrue(repo.getAlarmsFlow().first().isEmpty())
    }

    @Test
    fun stationListUpdateKeepsFavoritesRecentsAndAlarms() = runBlocking(Dispatchers.IO) {
        val repo = openRepository()
        repo.setRadioFavored("r03", true)
        repo.insertRecentRadio("r05")
        repo.insertAlarm(Alarm(id = "a1", radio = "r05", name = "Morning"))
        repo.insertAlarm(Alarm(id = "a2", radio = "r12", name = "Gone"))

        val lines = context.assets.open("radiostations.txt").bufferedReader().readLines().filter { it.isNotBlank() }
        val update = lines.map { NetworkRadioMapper.asDatabaseModel(Gson().fromJson(it, NetworkRadio::class.java)) }
            .filter { it.id != "r12" } + NetworkRadioMapper.asDatabaseModel(NetworkRadio(id = "r13", name = "Nouvo FM"))
        repo.updateAllRadios(update)

        assertEquals(12, repo.getAllRadios().size)
        assertEquals("Nouvo FM", repo.getDistinctRadioById("r13")?.name)
        assertEquals(listOf("r03"), repo.searchFavoriteRadios().first().map { it.id })
        assertEquals(listOf("r05"), repo.searchRecentRadios().first().map { it.id })
        // The alarm on r12 goes with its station, while a1 on the kept r05 stays.
        assertEquals(listOf("a1"), repo.getAlarmsFlow().first().map { it.id })
    }

    @Test
    fun newRadioVersionLoadsStationListFromRemoteStore() {
        val repo = runBlocking(Dispatchers.IO) { openRepository().also { it.setRadioFavored("r03", true) } }
        // the remote node holds the asset's lines without r12, plus r13
        val dir = Files.createTempDirectory("database").toFile()
        // The same update as the previous test, but written as a file the updater reads through
        // stubs.database.dir.
        val lines = context.assets.open("radiostations.txt").bufferedReader().readLines().filter { !it.contains("\"r12\"") }
        File(dir, "radiostations").writeText((lines + """{"id":"r13","name":"Nouvo FM"}""").joinToString("\n"))
        System.setProperty("stubs.database.dir", dir.path)
        val prefs = context.getSharedPreferences(context.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE)
        // Caches version "2" synchronously, so initialize reads it as the remote radioVersion.
        prefs.edit().putString(context.getString(R.string.sharedpref_key_remoteconfig), """{"radioVersion":"2"}""").commit()
        // One scope on Dispatchers.Default drives both the config and the updater.
        val scope = CoroutineScope(Dispatchers.Default)
        RemoteConfig.getOrCreateInstance().initialize(context, scope)
        idleMainUntil { RemoteConfig.getOrCreateInstance().radioVersion == "2" }

        var updated = false
        // The listener is registered before start, so the callback is not missed.
        RadioUpdater.getInstance().setListener(object : RadioUpdater.Listener {
            override fun onRadiosUpdated() { updated = true }
        })
        RadioUpdater.getInstance().start(context, repo, scope)
        // Waits for both the callback and databaseUpdating to return to false.
        idleMainUntil { updated && AppSettings.getInstance().databaseUpdating.value == false }

        assertTrue(updated)
        // After the update the stored station-list version equals the remote one.
        assertEquals("2", prefs.getString(context.getString(R.string.sharedpref_key_radio_version), null))
        runBlocking(Dispatchers.IO) {
            assertEquals("Nouvo FM", repo.getDistinctRadioById("r13")?.name)
            assertEquals(null, repo.getDistinctRadioById("r12"))
            assertEquals(listOf("r03"), repo.searchFavoriteRadios().first().map { it.id })
        }
    }
}
