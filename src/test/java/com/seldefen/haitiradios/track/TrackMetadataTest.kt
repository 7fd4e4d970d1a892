package com.seldefen.haitiradios.track

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.PlayerRun
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.database.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ITunesServer
import standin.StreamServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Track metadata, recent and favourite songs and lyrics, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class TrackMetadataTest {
    companion object {
        /**
         * Shared by all tests; lateinit because they exist only after startServers runs.
         */
        private lateinit var stream: StreamServer
        private lateinit var itunes: ITunesServer

        @BeforeClass @JvmStatic
        fun startServers() {
            // one title for the whole run: "Lakou Mizik Band - Solèy Leve", in the iTunes stand-in's catalogue
            stream = StreamServer.start(3600)
            itunes = ITunesServer.start()
        }

        @AfterClass @JvmStatic
        fun stopServers() {
            stream.close()
            itunes.close()
        }
    }

    private val run = PlayerRun()
    /**
     * The AppSettings singleton, read for the current track and the unlock flags.
     */
    private val settings = AppSettings.getInstance()

    @Before @After
    fun reset() {
        PlayerRun.reset()
        System.setProperty("itunes.baseUrl", itunes.url())
    }

    private fun text(id: Int) = run.activity.findViewById<TextView>(id).text.toString()

    /** The row of the shown list that holds the title. */
    private fun row(listId: Int, title: String): View {
        val list = run.activity.findViewById<RecyclerView>(listId)
        // Only children that are attached are searched, so the title must be on screen; first
        // throws if no row matches.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTrackItemTitle)?.text.toString() == title }
    }

    /**
     * Walks every fragment and its child managers recursively, because a dialog sits under
     * whichever fragment opened it.
     */
    private fun dialogs(fm: FragmentManager = run.activity.supportFragmentManager): List<DialogFragment> =
        fm.fragments.flatMap { listOfNotNull(it as? DialogFragment) + dialogs(it.childFragmentManager) }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    fun streamTitleBecomesASavedTrackFilledFromITunesThenIsListedFavouredAndItsLyricsOpen() {
        run.launch(mapOf("r01" to stream.url() + "r01.mp3"))
        run.tapStation("Alpha Lakou FM")
        // settle with a condition returns whether the condition came true in time; an album name
        // marks that the iTunes fill-in has arrived.
        assertTrue(run.settle(15_000) { settings.currentTrack.value?.album == "Bèl Jounen" })
        val track = settings.currentTrack.value!!
        assertEquals("Solèy Leve" to "Lakou Mizik Band", track.title to track.artist)
        assertEquals(itunes.url() + "artwork/1.png", track.imageUrl)
        assertEquals("Solèy Leve" to "Lakou Mizik Band", text(R.id.nowPlayingTitle) to text(R.id.nowPlayingInfo))
        val notification = shadowOf(run.app.getSystemService(NotificationManager::class.java)).getNotification(120887)
        // The notification joins artist and title with " - ", the same form as the stream title.
        assertEquals("Lakou Mizik Band - Solèy Leve", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The DAO call runs off the main thread, and single() also asserts that exactly one track
        // was saved.
        val saved = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(run.app).stationDao().getAllTracks() }.single()
        // metaCollected true marks the saved row as already filled from iTunes.
        assertEquals(listOf("Bèl Jounen", track.year, true), listOf(saved.album, saved.year, saved.metaCollected))

        // the Recent tab's songs list it; its star favours it into the Favorites tab, where a reward video unlocks its lyrics
        run.click(R.id.bRecents)
        run.click(R.id.bRecentSongs)
        row(R.id.recycler_view_recent_tracks, "Solèy Leve").findViewById<View>(R.id.ibTrackItemFavorite).performClick()
        run.settle(1_000)
        run.click(R.id.bFavorites)
        run.click(R.id.tracksTab)
        val tapLyrics = { row(R.id.recycler_view_tracks, "Solèy Leve").findViewById<View>(R.id.ibTrackItemLyrics).performClick(); run.settle(1_000) }
        tapLyrics()
        // With lyrics still locked, the first tap opens the reward dialog and not the lyrics.
        assertTrue(dialogs().none { it.tag == "LyricsDialog" })
        val reward = dialogs().single { it.tag == "RewardVideoDialog" }.requireDialog()
        assertEquals("Watch a short video to unlock lyrics.", reward.findViewById<TextView>(R.id.tvRewardExplanation).text.toString())
        reward.findViewById<View>(R.id.bShowVideo).performClick()
        run.settle(7_000)
        assertEquals(true, settings.lyricsUnlocked.value)
        assertNotEquals(true, settings.darkModeUnlocked.value)
        tapLyrics()
        assertTrue(dialogs().any { it.tag == "LyricsDialog" })
        val backup = run.app.getSharedPreferences(run.app.getString(R.string.sharedpref_filename_backupped), Context.MODE_PRIVATE)
        // Favourite tracks are also written to the backed-up preferences file; only the title's
        // presence is checked.
        assertTrue(backup.getString(run.app.getString(R.string.sharedpref_key_favorite_tracks), "")!!.contains("Solèy Leve"))

        // un-starred, the last favourite song leaves the list
        row(R.id.recycler_view_tracks, "Solèy Leve").findViewById<View>(R.id.ibTrackItemFavorite).performClick()
        run.settle(1_000)
        // With no favourites left, the list has no children and its empty view shows.
        assertEquals(0, run.activity.findViewById<RecyclerView>(R.id.recycler_view_tracks).childCount)
        assertTrue(run.activity.findViewById<View>(R.id.tracksEmptyView).isShown)
    }

    @Test
    fun albumCoverSettingOffSkipsTheITunesLookup() {
        // commit writes synchronously, so the launch below already reads the setting as off.
        run.app.getSharedPreferences(run.app.getString(R.string.sharedpref_filename_backupped), Context.MODE_PRIVATE).edit()
            .putBoolean(run.app.getString(R.string.sharedpref_key_download_album_cover), false).commit()
        run.launch(mapOf("r01" to stream.url() + "r01.mp3"))
        run.tapStation("Alpha Lakou FM")
        assertTrue(run.settle(15_000) { settings.currentTrack.value?.title == "Solèy Leve" })
        // Three more seconds after the title appears give a lookup time to land if it ran; an
        // empty album and image show that none did.
        run.settle(3_000)
        assertEquals("" to "", settings.currentTrack.value!!.album to settings.currentTrack.value!!.imageUrl)
    }

    @Test
    fun iTunesResultMustMatchTheSongAndIsRetriedWithoutTheLastWord() {
        // Returns the ITunesTrack if one is found, Unit if not found, or null if neither callback
        // fires within 10 s.
        fun lookUp(artist: String, title: String): Any? {
            val answer = LinkedBlockingQueue<Any>()
            TrackMetadataFetcher().getTrackMetadata(CoroutineScope(Dispatchers.IO), object : TrackMetadataFetcher.MetadataListener {
                override fun onMetadataFound(result: ITunesTrack, track: Track) = answer.put(result)
                override fun onMetadataNotFound(track: Track?) = answer.put(Unit)
            }, Track("t", title, artist, "", "", ""))
            return answer.poll(10, TimeUnit.SECONDS)
        }
        // the catalogue has no "Remix": the first search finds nothing, the second drops that word
        assertEquals("Fèt Chanpèt", (lookUp("Kompa Express", "Fèt Chanpèt Remix") as? ITunesTrack)?.trackName)
        // A song missing from the catalogue ends in onMetadataNotFound after both searches.
        assertEquals(Unit, lookUp("Inconnu Total", "Chante Pa Nan Katalòg"))
        // an error object in place of results, then a search that cannot connect twice: not found either way
        val errors = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        errors.createContext("/") { it.sendResponseHeaders(400, 0); it.responseBody.use { b -> b.write("{\"errorMessage\":\"Invalid value\"}".toByteArray()) } }
        System.setProperty("itunes.baseUrl", "http://127.0.0.1:${errors.address.port}/")
        assertEquals(Unit, lookUp("Kompa Express", "Fèt Chanpèt"))
        errors.stop(0)
        // Once the server is stopped its port refuses connections, so the lookup cannot connect
        // and still reports not found.
        assertEquals(Unit, lookUp("Kompa Express", "Fèt Chanpèt"))
    }
}
