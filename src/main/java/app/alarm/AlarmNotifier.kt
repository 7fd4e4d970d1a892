package app.alarm

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.audio.PlaybackState
import timber.log.Timber
import app.playback.notification.NotificationHelper
import app.radios.RadioNameAndId
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.alarm.AlarmBroadcastReceiver
import com.seldefen.haitiradios.alarm.AlarmRingingActivity
import com.seldefen.haitiradios.track.Track

class AlarmNotifier : NotificationHelper.NotificationRenderer {

    private var radio: RadioNameAndId? = null
    private var skipSnooze = false

    companion object {
        /**
         * Volatile plus the second null check inside synchronized ensures only one instance is
         * ever created across threads.
         */
        @Volatile
        private var instance: AlarmNotifier? = null

        fun getInstance(): AlarmNotifier =
            instance ?: synchronized(this) {
                instance ?: AlarmNotifier().also { instance = it }
            }
    }

    /** Adds a full-screen intent that opens the ringing activity. */
    private fun addFullScreenAction(c: Context, builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val intent = Intent(c, AlarmRingingActivity::class.java)
        intent.putExtra("radioId", radio)
        // Request code 0 with FLAG_UPDATE_CURRENT. An existing matching activity intent takes the
        // new extras.
        return builder.setFullScreenIntent(PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT), true)
    }

    private fun addSnoozeAction(c: Context, builder: NotificationCompat.Builder): NotificationCompat.Builder? {
        val alarm = AppSettings.getInstance().alarm.value
        val alarmScheduler = AlarmScheduler()
        // The ACTION_SNOOZE action keeps this intent distinct from the scheduled alarm
        // broadcast, even though the request code is the same.
        val snoozePendingIntent = alarmScheduler.createPendingIntent(c, alarm, radio?.id, false, AlarmBroadcastReceiver.ACTION_SNOOZE)
        return if (snoozePendingIntent != null) {
            builder.addAction(android.R.drawable.ic_lock_idle_alarm, c.getString(R.string.snooze_alarm), snoozePendingIntent)
        } else {
            null
        }
    }

    private fun addStopAction(c: Context, builder: NotificationCompat.Builder): NotificationCompat.Builder? {
        val alarm = AppSettings.getInstance().alarm.value
        val alarmScheduler = AlarmScheduler()
        // The ACTION_STOP action separates this intent from both the snooze intent and the plain
        // alarm intent.
        val stopPendingIntent = alarmScheduler.createPendingIntent(c, alarm, radio?.id, false, AlarmBroadcastReceiver.ACTION_STOP)
        return if (stopPendingIntent != null) {
            builder.addAction(android.R.drawable.ic_delete, c.getString(R.string.stop_alarm), stopPendingIntent)
        } else {
            null // Return null if the pending intent is null
        }
    }

    override fun stop() {
    }

    override fun build(c: Context, radio: RadioNameAndId?, track: Track?, state: PlaybackState?): Notification {
        Timber.d("Timber: alarm: building notification for radio: %s", radio?.name)

        // A null radio keeps the one from an earlier build. This lets rebuilds without a radio
        // still show its name.
        radio?.let { this.radio = it }

        var b = NotificationCompat.Builder(c, c.getString(R.string.alarm_channel_id))
            .setSmallIcon(R.mipmap.ic_launcher_white)
            .setContentTitle(AppSettings.getInstance().alarm.value?.name)
            .setContentText(this.radio?.name)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)

        b = addFullScreenAction(c, b)

        // Add the snooze action only if skipSnooze is false
        if (!skipSnooze) {
            addSnoozeAction(c, b)?.let { snoozeBuilder ->
                b = snoozeBuilder // Set the snooze builder back into b
            }
        } else {
            // skipNextSnooze affects one build only. The flag clears as soon as a notification is
            // built without snooze.
            skipSnooze = false // Reset skipSnooze for the next call
        }

        // Add stop action
        addStopAction(c, b)?.let { stopBuilder ->
            b = stopBuilder // Set the stop builder back into b
        }

        val notification = b.build()
        // Public visibility shows the full content on the lock screen next to the full-screen
        // intent.
        notification.visibility = NotificationCompat.VISIBILITY_PUBLIC
        return notification
    }

    fun skipNextSnooze() {
        skipSnooze = true
    }
}
