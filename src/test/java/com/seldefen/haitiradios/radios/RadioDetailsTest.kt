/*
 * Runs the station screens through StationRun. A station row is tapped, the mini player's details
 * label is touched, and the details screen is read through its shown texts, images and navigation
 * destination. The first test also favours the station, which must reach the database, and sets a
 * track in AppSettings to bring up the track card and then remove it. The second marks a station
 * unavailable directly in the database and steers the reported playback state until the screen
 * offers the station's website in a dialog.
 */
package com.seldefen.haitiradios.radios

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.audio.AudioPlayerViewModel
import app.audio.PlaybackState
import app.db.RadioRepository2
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.database.AppDatabase
import com.seldefen.haitiradios.radios.StationRun.activity
import com.seldefen.haitiradios.radios.StationRun.destination
import com.seldefen.haitiradios.radios.StationRun.launch
import com.seldefen.haitiradios.radios.StationRun.row
import com.seldefen.haitiradios.radios.StationRun.shown
import com.seldefen.haitiradios.radios.StationRun.tap
import com.seldefen.haitiradios.radios.StationRun.texts
import com.seldefen.haitiradios.radios.StationRun.touch
import com.seldefen.haitiradios.settings.AppRun
import com.seldefen.haitiradios.track.Track
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.GraphicsMode

/** The details screen, opened from the mini player. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp")
class RadioDetailsTest {
    @Before @After
    fun reset() = StationRun.reset()

    @Test
    fun miniPlayerOpensDetailsOfThePlayedStation() {
        launch()
        tap(row(R.id.recycler_view, "Alpha Lakou FM"))
        val label = activity.findViewById<TextView>(R.id.showDetails)
        assertEquals(1, activity.findViewById<TextView>(R.id.showDetails).lineCount) // beside the player's four buttons on a phone
        touch(label)
        AppRun.settle(2_000)
        assertEquals(R.id.radioDetailsFragment, destination())
        // "Hide details" shows that the label has switched, now that the details are open.
        assertTrue(texts().containsAll(listOf("Alpha Lakou FM", "Lakou a pa janm fèmen", "kompa, news", "Hide details")))
        assertEquals(1, activity.findViewById<TextView>(R.id.showDetails).lineCount)
        // the station image from Storage, and the background tinted from its palette
        assertTrue(activity.findViewById<ImageView>(R.id.ivRadioImage).drawable is BitmapDrawable)
        assertTrue(activity.findViewById<View>(R.id.hsvRadio).background is GradientDrawable)
        assertTrue(shown(R.id.avRectangleBanner))

        tap(R.id.ibFavorite)
        val repo = RadioRepository2.getOrCreate(AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).stationDao())
        // r01 is the played station's id; comparing with true makes a missing row fail as well as
        // an unfavoured one.
        assertEquals(true, runBlocking { repo.getDistinctRadioById("r01")?.favored })

        // a track the stream announced
        AppSettings.getInstance().currentTrack.value = Track("t1", "Halo", "Beyonce", "I Am... Sasha Fierce", "2008", "")
        AppRun.settle(1_000)
        assertTrue(texts().containsAll(listOf("Halo", "Beyonce", "I Am... Sasha Fierce", "2008", "Show lyrics")))
        assertTrue(activity.findViewById<ImageView>(R.id.ivTrackImage).drawable != null)
        // a station without a track: the card goes
        AppSettings.getInstance().currentTrack.value = null
        AppRun.settle(500)
        // shown also gives false for a missing view, so this holds whether the card is hidden or
        // removed.
        assertEquals(false, shown(R.id.clTrack))

        tap(R.id.ibSettings)
        assertEquals(R.id.settingsFragment, destination())
        // Back from settings returns to the details screen, whose ivLess then leads to the station
        // list.
        activity.onBackPressed()
        AppRun.settle(1_000)
        touch(activity.findViewById(R.id.ivLess))
        assertEquals(R.id.radiosBaseFragment, destination())
    }

    @Test
    fun unavailableStationOffersItsWebsite() {
        // the station list marks the station unavailable
        val db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).openHelper.writableDatabase
        // Polls every 20 ms until the radio table holds at least 12 rows, so the row r07 exists to
        // be updated.
        while (db.query("SELECT COUNT(*) FROM radio").use { it.moveToFirst() && it.getInt(0) < 12 }) Thread.sleep(20)
        db.execSQL("UPDATE radio SET unavailable = 1 WHERE id = 'r07'")
        // a premium user: no interstitial mutes the player
        launch(paid = true)
        tap(row(R.id.recycler_view, "Bon Nouvèl Radio"))
        // play pressed: the player service reports buffering until the player has the station's details again
        // (it shows the station as unavailable), then that the stream failed; no other state gets through
        activity.findViewById<View>(R.id.ibPlayPause).performClick()
        val state = AppSettings.getInstance().playbackState
        var reported = PlaybackState.BUFFERING
        // Any other state posted is replaced at once with reported; setting it again calls the
        // observer with an equal value, which it leaves alone. For example, a PLAYING report turns
        // back into BUFFERING.
        state.observe(activity) { if (it != reported) state.value = reported }
        var loaded = 0 // the first call hands over the details already loaded
        // LiveData hands a new observer its current value at once, which is the first call; a
        // second call means the details were loaded again, and the reported state becomes STOPPED.
        ViewModelProvider(activity)[AudioPlayerViewModel::class.java].station.observe(activity) {
            if (loaded++ > 0) { reported = PlaybackState.STOPPED; state.value = reported }
        }
        AppRun.settle(2_000)
        assertTrue(texts().contains("This radio might be offline"))
        val player = activity.supportFragmentManager.findFragmentByTag("AUDIO_PLAYER_FRAGMENT")!!
        // The website offer is a dialog fragment in the player fragment's child fragment manager.
        val dialog = (player.childFragmentManager.findFragmentByTag("OpenWebsiteDialog") as DialogFragment).dialog!!
        assertTrue(texts(dialog.window!!.decorView).contains("Open the website of Bon Nouvèl Radio?"))
        dialog.findViewById<View>(R.id.bOpenWebsite).performClick()
        AppRun.settle(500)
        // The website button loads the station's address into the dialog's WebView.
        assertEquals("https://r07.example.com", shadowOf(dialog.findViewById<WebView>(R.id.wvRadioWebsite)).lastLoadedUrl)

        // back from the background, the button closes the website
        StationRun.controller.pause().stop().restart().start().resume()
        dialog.findViewById<View>(R.id.bOpenWebsite).performClick()
        AppRun.settle(500)
        assertFalse(dialog.isShowing)
    }
}
