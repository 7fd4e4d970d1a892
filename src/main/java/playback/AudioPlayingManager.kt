package playback

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.audio.AudioPlayerBinder
import app.settings.AppSettings
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * Binds the main activity to the audio playing service whenever that runs, so the screen shows its
 * playback state, and stops it when the app shuts down.
 */
class AudioPlayingManager {
    private var contextRef: WeakReference<Context> = WeakReference(null)
    private var serviceRef: WeakReference<AudioPlayingService> = WeakReference(null)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as? AudioPlayerBinder)?.audioPlayingService?.get() ?: return
            Timber.d("Timber: AudioPlayingManager: connected")
            serviceRef = WeakReference(service)
            service.registerCallbacks()
            AppSettings.getInstance().playbackState.value = service.getPlaybackState()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceRef.clear()
        }
    }

    /** Flag 0: binding does not start the service, it connects once something starts it. */
    fun connect(activity: Activity, scope: CoroutineScope) {
        contextRef = WeakReference(activity)
        activity.bindService(Intent(activity, AudioPlayingService::class.java), connection, 0)
    }

    fun disconnect() {
        try {
            contextRef.get()?.unbindService(connection)
        } catch (e: Exception) {
            // not bound
        }
        contextRef.clear()
        serviceRef.clear()
    }

    fun shutdown(context: Context) {
        serviceRef.get()?.stopPlayback()
        disconnect()
    }

    companion object {
        private val instance = AudioPlayingManager()

        fun getInstance(): AudioPlayingManager = instance
    }
}
