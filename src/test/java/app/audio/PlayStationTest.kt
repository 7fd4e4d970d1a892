/*
 * Plays a station end to end under Robolectric against local stream, backend and iTunes servers,
 * which are started once for the class. Each playback test launches the app through PlayerRun,
 * whose settle advances time in 100 ms steps and hands the app's service start commands to the
 * service along the way. One test walks a single session through tap, mini-player and notification
 * toggles, audio focus loss and gain, and repeated plays until the backend records a click.
 * Another makes both players fail, and the last calls NotificationHelper directly. Player
 * singletons and the two base-URL properties are reset around every test, so order between tests
 * does not matter.
 */
package app.audio

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.widget.TextView
import app.playback.notification.NotificationHelper
import app.radios.RadioNameAndId
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.Track
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.BackendServer
import standin.ITunesServer
import standin.StreamServer

/** Playing a station and the backend click count, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class PlayStationTest {
    /**
     * Shared by every test in the class: started in startServers before any test and closed after
     * the last. Being lateinit, they throw if read before startServers runs.
     */
    companion object {
        private lateinit var stream: StreamServer
        private lateinit var backend: BackendServer
        private lateinit var itunes: ITunesServer

        @BeforeClass @JvmStatic
        fun startServers() {
            stream = StreamServer.start(30)
            backend = BackendServer.start()
            itunes = ITunesServer.start()
        }

        @AfterClass @JvmStatic
        fun stopServers() {
            stream.close()
            backend.close()
            itunes.close()
        }
    }

    private val run = PlayerRun()
    private val settings = AppSettings.getInstance()

    /**
     * Runs before and after each test, so a test starts with fresh player singletons and leaves
     * none behind. The properties send the app's backend and iTunes calls to the local servers,
     * whose URLs exist because startServers already ran.
     */
    @Before @After
    fun reset() {
        PlayerRun.reset()
        System.setProperty("backend.baseUrl", backend.url())
        System.setProperty("itunes.baseUrl", itunes.url())
    }

    /**
     * Reads back what the app posted under the fixed notification id from the NotificationManager
     * shadow.
     */
    private fun notification(): Notification =
        shadowOf(run.app.getSystemService(NotificationManager::class.java)).getNotification(120887)

    /**
     * Polls every 100 ms and returns true as soon as the state is PLAYING; 10_000 allows up to 100
     * steps before giving up with the last check's result.
     */
    private fun playsWithin(millis: Long) = run.settle(millis) { run.state() == PlaybackState.PLAYING }

    @Test
    fun tappedStationPlaysTogglesFollowsFocusAndCountsClicks() {
        // Points station r01's database row at the local stream, so tapping the station plays it.
        val activity = run.launch(mapOf("r01" to stream.url() + "r01.mp3"))
        run.tapStation("Alpha Lakou FM")
        assertTrue(playsWithin(10_000))
        assertEquals("Alpha Lakou FM", activity.findViewById<TextView>(R.id.currentRadio).text.toString())
        assertEquals("Alpha Lakou FM", notification().extras.getString(Notification.EXTRA_TITLE))
        // The first action's icon mirrors the state: pause while playing, play once stopped.
        assertEquals(R.drawable.ic_pause, notification().actions[0].getIcon().resId)

        // the mini player's button stops and plays again; the notification's action stops
        run.click(R.id.ibPlayPause)
        // Stopping is checked right after click's 700 ms settle, while each play is polled for up
        // to 10 or 20 s.
        assertEquals(PlaybackState.STOPPED, run.state())
        run.click(R.id.ibPlayPause)
        assertTrue(playsWithin(20_000))
        // Fires the action's PendingIntent as the system would when the user taps it.
        notification().actions[0].actionIntent.send()
        assertTrue(run.settle(1_000) { run.state() == PlaybackState.STOPPED })
        assertEquals(R.drawable.ic_play, notification().actions[0].getIcon().resId)

        // a focus loss mutes; the gain (after the service's 3 s mute grace) restores the volume and plays on
        run.click(R.id.ibPlayPause)
        assertTrue(playsWithin(20_000))
        // The listener of the app's latest focus request; the focus changes below are sent
        // straight to it.
        val focus = shadowOf(run.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A transient loss mutes instead of stopping: the state is MUTED and the player volume 0.
        assertEquals(PlaybackState.MUTED, run.state())
        assertEquals(0f, ExoPlayerManager.getInstance().getVolume())
        // 3.5 s passes the 3 s grace, so the following loss and gain are handled after it.
        run.settle(3_500)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS) // a further loss keeps it muted
        assertEquals(PlaybackState.MUTED, run.state())
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(playsWithin(10_000))
        assertEquals(1f, ExoPlayerManager.getInstance().getVolume())

        // every play has an even chance to count a click at the backend
        repeat(12) {
            // return@repeat only ends this iteration, so once the backend holds a click for r01
            // the remaining iterations do nothing; the assertion below needs at least one click.
            if (backend.clicks.containsKey("r01")) return@repeat
            run.click(R.id.ibPlayPause)
            run.settle(20_000) { run.state() != PlaybackState.PLAYING }
        }
        assertTrue(backend.clicks.getValue("r01") >= 1)
    }

    @Test
    fun failingStreamTriesBackupPlayerThenShowsTheStationMightBeOffline() {
        val url = stream.url() + "missing/r01.mp3"
        // Android's media player cannot prepare that stream either
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(0, -1))
        run.launch(mapOf("r01" to url))
        run.tapStation("Alpha Lakou FM")
        // Up to 40 s for the fallback to finish stopped with the current radio flagged
        // unavailable; == true also turns a null currentRadio into false.
        assertTrue(run.settle(40_000) { run.state() == PlaybackState.STOPPED && settings.currentRadio.value?.unavailable == true })

        // played again from the mini player, the station shows it might be offline
        run.click(R.id.ibPlayPause)
        // Read from resources so the check follows the app's own string; texts() gathers only
        // shown, non-blank TextViews.
        val offline = run.app.getString(R.string.this_radio_might)
        assertTrue(run.settle(10_000) { offline in run.texts() })
    }

    @Test
    fun notificationShowsStationTrackAndTheActionForTheState() {
        // No app launch here: the helper is called directly with a radio and a track, and
        // playbackState is set to match each call's state argument.
        val radio = RadioNameAndId("r01", "Alpha Lakou FM")
        val track = Track("t1", "Solèy Leve", "Lakou Mizik Band", "", "", "")
        settings.playbackState.value = PlaybackState.PLAYING
        val playing = NotificationHelper.get().postNotification(run.app, radio, track, PlaybackState.PLAYING)!!
        assertEquals("Alpha Lakou FM", playing.extras.getString(Notification.EXTRA_TITLE))
        // The text is built as artist, a dash, then title.
        assertEquals("Lakou Mizik Band - Solèy Leve", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_pause, playing.actions[0].getIcon().resId)
        // Ongoing while playing, so the user cannot swipe it away.
        assertTrue(playing.flags and Notification.FLAG_ONGOING_EVENT != 0)

        settings.playbackState.value = PlaybackState.BUFFERING
        val buffering = NotificationHelper.get().postNotification(run.app, radio, null, PlaybackState.BUFFERING)!!
        assertEquals(R.drawable.ic_play, buffering.actions[0].getIcon().resId)
        // Buffering shows the play action and is not ongoing.
        assertEquals(0, buffering.flags and Notification.FLAG_ONGOING_EVENT)

        settings.playbackState.value = PlaybackState.MUTED
        // For MUTED the helper posts nothing and returns null.
        assertEquals(null, NotificationHelper.get().postNotification(run.app, radio, null, PlaybackState.MUTED))
    }
}
