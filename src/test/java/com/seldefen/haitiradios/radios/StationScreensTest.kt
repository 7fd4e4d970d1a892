/*
 * Starts the app through StationRun and checks the station screens: the start screen's texts and
 * back behaviour, the all-stations rows and updating dialog, search order, favourites and their
 * restore from a backup, and recently played stations. publishStationList imitates a new station
 * list by writing files to a temporary folder and pointing system properties at them. reset clears
 * those properties before and after every test.
 */
package com.seldefen.haitiradios.radios

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.PlaybackState
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.radios.StationRun.activity
import com.seldefen.haitiradios.radios.StationRun.destination
import com.seldefen.haitiradios.radios.StationRun.launch
import com.seldefen.haitiradios.radios.StationRun.names
import com.seldefen.haitiradios.radios.StationRun.row
import com.seldefen.haitiradios.radios.StationRun.rows
import com.seldefen.haitiradios.radios.StationRun.shown
import com.seldefen.haitiradios.radios.StationRun.tap
import com.seldefen.haitiradios.radios.StationRun.texts
import com.seldefen.haitiradios.radios.StationRun.waitFor
import com.seldefen.haitiradios.settings.AppRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/** From the app's start: overview, all stations, search, favourites, recents. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class StationScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Non-blank lines of the bundled station file; the start test expects one list row per line.
     */
    private val asset = app.assets.open("radiostations.txt").bufferedReader().readLines().filter { it.isNotBlank() }

    @Before @After
    fun reset() {
        StationRun.reset()
        listOf("stubs.remoteconfig.file", "stubs.database.dir").forEach { System.clearProperty(it) }
    }

    /** A station-list update as the backend publishes it: a new radioVersion and its list. */
    private fun publishStationList(lines: List<String>) {
        val dir = Files.createTempDirectory("stations").toFile()
        File(dir, "radiostations").writeText(lines.joinToString("\n"))
        System.setProperty("stubs.database.dir", dir.path)
        System.setProperty("stubs.remoteconfig.file", File(dir, "rc.json").apply {
            // The copied remote config differs only in radioVersion, raised from 1 to 2; if the
            // file lacks that exact text, the copy stays unchanged.
            writeText(File("stubs/data/remote-config.json").readText().replace("\"radioVersion\": \"1\"", "\"radioVersion\": \"2\""))
        }.path)
    }

    /**
     * Types into the search field and leaves 2 s of app time for the list to follow.
     */
    private fun type(text: String) { activity.findViewById<EditText>(R.id.etSearch).setText(text); AppRun.settle(2_000) }

    @Test
    fun startShowsOverviewNavigatesAndBackStopsOrBackgrounds() {
        launch()
        // The bracketed entry is the search field's hint, which is how texts reports an EditText.
        assertTrue(texts().containsAll(listOf("[Search a radio]", "All", "Favorites", "Recent", "Show details")))
        assertEquals(asset.size, names(R.id.recycler_view).size)

        tap(R.id.ibSettings)
        assertEquals(R.id.settingsFragment, destination())
        activity.navigateToDetail()
        AppRun.settle(1_000)
        assertEquals(R.id.radioDetailsFragment, destination())
        // Details was opened on top of settings, so two back presses return to the list.
        repeat(2) { activity.onBackPressed(); AppRun.settle(1_000) }
        assertEquals(R.id.radiosBaseFragment, destination())

        AppSettings.getInstance().playbackState.value = PlaybackState.PLAYING
        activity.onBackPressed()
        // While a station plays, back sends a Home intent instead of finishing; the sequence reads
        // started activities until one is a Home intent or none are left.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.hasCategory(Intent.CATEGORY_HOME) })
        assertFalse(activity.isFinishing)
        AppRun.settle(1_000)
        AppSettings.getInstance().playbackState.value = PlaybackState.STOPPED
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun allStationsShowRowsUpdatingDialogAndRetryWhenShort() {
        launch()
        rows(R.id.recycler_view).forEach {
            assertTrue(it.findViewById<ImageButton>(R.id.ibRadioItemFavorite).let { star -> star.isShown && star.drawable != null })
            assertTrue(it.findViewById<ImageView>(R.id.ivRadioItemImage).drawable != null)
        }
        assertFalse(shown(R.id.bGetRadios))

        AppSettings.getInstance().databaseUpdating.value = true
        AppRun.settle(500)
        // The latest dialog is the updating notice, which shows with its text while
        // databaseUpdating is true.
        assertTrue(ShadowDialog.getLatestDialog().let { it.isShowing && texts(it.window!!.decorView).contains("Updating the radio list…") })
        AppSettings.getInstance().databaseUpdating.value = false
        AppRun.settle(500)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // a station-list update left only five stations; the next start offers to load the radios
        publishStationList(asset.take(5))
        // Two fresh starts against the published five-station list; the checks read the list after
        // the second.
        repeat(2) { AppRun.reset(); launch() }
        // These are the names on the asset's first five lines, the ones that were published.
        assertEquals(listOf("Alpha Lakou FM", "Kompa Ginen Wave", "Nou La Radio", "Ti Kaye FM", "Mizik Dous Radio"), names(R.id.recycler_view))
        assertTrue(shown(R.id.bGetRadios))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun searchOrdersListsShowsNoExactMatchAndClears() {
        launch()
        tap(row(R.id.recycler_view, "Kompa Ginen Wave").findViewById(R.id.ibRadioItemFavorite))
        tap(row(R.id.recycler_view, "Nou La Radio").findViewById(R.id.ibRadioItemFavorite))

        // scrolled to the end, a new search brings the best matches back to the top
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolls to the last item, so the check below shows that the search brought the list back
        // to the top.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        AppRun.settle(500)
        type("kompa")
        waitFor { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0 }
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        // Only the first three rows are checked; the order of the rest is left open.
        assertEquals(listOf("Kompa Ginen Wave", "Ti Kaye FM", "Alpha Lakou FM"), names(R.id.recycler_view).take(3))
        assertFalse(shown(R.id.tvNoExactQueryMatch))
        assertTrue(shown(R.id.ibClearSearch))

        // on the favourites tab, a new search orders the favourites
        tap(R.id.bFavorites)
        type("news")
        // The favourites tab holds just the two starred stations, ordered for "news" with Nou La
        // Radio first.
        waitFor { names(R.id.recycler_view_radios) == listOf("Nou La Radio", "Kompa Ginen Wave") }
        assertEquals(listOf("Nou La Radio", "Kompa Ginen Wave"), names(R.id.recycler_view_radios))

        tap(R.id.ibClearSearch)
        assertEquals("", activity.findViewById<EditText>(R.id.etSearch).text.toString())
        assertFalse(shown(R.id.ibClearSearch))
    }

    @Test
    fun starFavoursStationForFavouritesTabAndUnfavours() {
        launch()
        tap(row(R.id.recycler_view, "Nou La Radio").findViewById(R.id.ibRadioItemFavorite))
        tap(R.id.bFavorites)
        assertEquals(listOf("Nou La Radio"), names(R.id.recycler_view_radios))

        tap(row(R.id.recycler_view_radios, "Nou La Radio").findViewById(R.id.ibRadioItemFavorite))
        assertEquals(emptyList<String>(), names(R.id.recycler_view_radios))
        // Unstarring the only favourite empties the tab and shows its empty view.
        assertTrue(shown(R.id.radiosEmptyView))
    }

    @Test
    fun favouritesBackupIsRestoredAfterStationListUpdate() {
        // the backup an earlier install left, and a station-list update (which replaces every row)
        app.getSharedPreferences(app.getString(R.string.sharedpref_filename_backupped), Context.MODE_PRIVATE)
            .edit().putString(app.getString(R.string.sharedpref_key_favorite_radios), "[\"r05\"]").commit()
        publishStationList(asset)
        launch()
        tap(R.id.bFavorites)
        // r05 is Mizik Dous Radio, which must be a favourite again after the update.
        assertEquals(listOf("Mizik Dous Radio"), names(R.id.recycler_view_radios))
    }

    @Test
    fun playedStationComesFirstInRecentTab() {
        launch()
        tap(row(R.id.recycler_view, "Nou La Radio"))
        tap(row(R.id.recycler_view, "Ti Kaye FM"))
        tap(R.id.bRecents)
        // Most recently played first.
        assertEquals(listOf("Ti Kaye FM", "Nou La Radio"), names(R.id.recycler_view_recent_radios))
    }
}
