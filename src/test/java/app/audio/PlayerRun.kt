package app.audio

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.playback.notification.NotificationHelper
import app.settings.AppSettings
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import com.seldefen.haitiradios.database.AppDatabase
import com.seldefen.haitiradios.settings.AppRun
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the app and plays Android's part for the player: the service runs when the app binds it and
 * receives the start commands the app sends. Also resets the player singletons a test leaves behind.
 */
class PlayerRun {
    val app = RuntimeEnvironment.getApplication()
    lateinit var service: ServiceController<AudioPlayingService>
    lateinit var activity: MainActivity

    /** Starts the app on a device with internet, its stations pointed at the given stream addresses. */
    fun launch(streams: Map<String, String>): MainActivity {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        // the device's MP3 decoder (Robolectric has none): passes the frames on as PCM
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.mp3.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }).build()).build())
        ShadowMediaCodec.addDecoder("device.mp3.decoder", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) })
        // the station list as the app fills it at its first start, with these stations' streams on the stand-in
        val db = AppDatabase.getDatabase(app).openHelper.writableDatabase
        settle(10_000) { db.query("SELECT COUNT(*) FROM radio").use { it.moveToFirst() && it.getInt(0) >= 12 } }
        streams.forEach { (id, url) -> db.execSQL("UPDATE radio SET audioUrl = ? WHERE id = ?", arrayOf(url, id)) }
        service = Robolectric.buildService(AudioPlayingService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioPlayingService::class.java),
            service.get().onBind(Intent(app, AudioPlayingService::class.java)))
        activity = AppRun.launch()
        settle(8_000) { row("Alpha Lakou FM") != null }
        return activity
    }

    fun row(name: String): View? {
        var v: View? = find(activity.window.decorView) { it is TextView && it.text.toString() == name && it.isShown }
        while (v != null && v.id != R.id.clRadioItem) v = v.parent as? View
        return v
    }

    fun tapStation(name: String) {
        row(name)!!.performClick()
        settle(700)
    }

    fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        settle(700)
    }

    private var radioIntents = 0

    /**
     * Hands each start command the app sent to the service, as Android does. Robolectric records a bind
     * like a start: the app binds with the radio's intent, then starts with it, so the second of each
     * pair is the start.
     */
    fun deliverStarts() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.hasExtra("radio") && ++radioIntents % 2 == 0) service.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Lets time pass (the main looper runs, the stream and database work go on) until the condition holds. */
    fun settle(millis: Long, until: () -> Boolean = { false }): Boolean {
        repeat((millis / 100).toInt()) {
            deliverStarts()
            if (until()) return true
            AppRun.settle(100)
        }
        return until()
    }

    fun state() = AppSettings.getInstance().playbackState.value

    fun texts(): List<String> = texts(activity.window.decorView)

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    companion object {
        fun reset() {
            AppRun.reset()
            // the players of an earlier test belong to its (gone) application: released where possible, then dropped
            runCatching { ExoPlayerManager.getInstance().release() }
            runCatching { BackupPlayerManager.getInstance().releasePlayer() }
            listOf(ExoPlayerManager::class.java, BackupPlayerManager::class.java, NotificationHelper::class.java).forEach {
                it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            }
            with(AppSettings.getInstance()) {
                currentTrack.value = null
                savedVolume = null
                networkConnection.value = null
            }
        }
    }
}
