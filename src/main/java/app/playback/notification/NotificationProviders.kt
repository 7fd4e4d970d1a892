package app.playback.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.audio.PlaybackState
import app.radios.RadioNameAndId
import app.settings.AppSettings
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.Track

/**
 * The playback notification: radio name, current track, a tap that opens the app and a play/pause
 * action whose TOGGLE_AUDIO_PLAYBACK broadcast the service's receiver handles.
 */
abstract class PlaybackNotificationRenderer(
    private val playing: Boolean,
    private val priority: Int
) : NotificationHelper.NotificationRenderer {

    // A null radio keeps the one from an earlier build, as track updates pass none.
    private var radio: RadioNameAndId? = null

    override fun stop() {
    }

    override fun build(context: Context, info: RadioNameAndId?, track: Track?, state: PlaybackState?): Notification {
        info?.let { radio = it }
        val shown = (track ?: AppSettings.getInstance().currentTrack.value)?.takeIf { it.title.isNotBlank() }
        val toggle = PendingIntent.getBroadcast(context, 0,
            Intent("TOGGLE_AUDIO_PLAYBACK").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(context, 0,
            Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(context, context.getString(R.string.current_audio_channel_id))
            .setSmallIcon(R.mipmap.ic_launcher_white)
            .setContentTitle(radio?.name)
            .setContentText(shown?.let { it.artist + " - " + it.title })
            .setContentIntent(open)
            .setOngoing(playing)
            .setOnlyAlertOnce(true)
            .setPriority(priority)
            .addAction(if (playing) R.drawable.ic_pause else R.drawable.ic_play, context.getString(R.string.play_pause), toggle)
            .build()
    }
}

/** Playing, before Android 8: no channel, so a low priority keeps it from peeking. */
class LegacyNotificationProvider : PlaybackNotificationRenderer(true, NotificationCompat.PRIORITY_LOW) {
    companion object {
        private val instance = LegacyNotificationProvider()
        fun get() = instance
    }
}

/** Playing, Android 8 and up: the silent playback channel sets the importance. */
class ModernNotificationProvider : PlaybackNotificationRenderer(true, NotificationCompat.PRIORITY_DEFAULT) {
    companion object {
        private val instance = ModernNotificationProvider()
        fun get() = instance
    }
}

/** Not playing (buffering or stopped): dismissable, with a play action. */
class TrackInfo : PlaybackNotificationRenderer(false, NotificationCompat.PRIORITY_LOW) {
    companion object {
        private val instance = TrackInfo()
        fun get() = instance
    }
}
