/*
 * Builds and posts the app's single playback or alarm notification and creates the two
 * notification channels it uses. Callers reach one shared helper through get(), then call
 * postNotification, updateForTrack or restoreNotification. Each of these consults the global
 * settings, picks a renderer to build the Notification, and posts it under a fixed id. The cached
 * NotificationManager, the last renderer used and the last channel created are shared across
 * calls. A stop flag in the settings overrides everything: it stops the current renderer and
 * suppresses posting.
 */
package app.playback.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import app.alarm.AlarmNotifier
import app.audio.PlaybackState
import timber.log.Timber
import app.radios.RadioNameAndId
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * (main) entry point for creating Notifications
 */
class NotificationHelper {
    companion object {
        @Volatile
        private var instance: NotificationHelper? = null
        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside synchronized keeps two racing threads from creating separate helpers.
         */
        fun get(): NotificationHelper {
            return instance ?: synchronized(this) {
                instance ?: NotificationHelper().also { instance = it }
            }
        }
    }

    private var manager: NotificationManager? = null
    private var channel: NotificationChannel? = null
    /**
     * Set by postNotification only, so stopRenderer always stops the renderer that built the most
     * recent posted notification.
     */
    private var renderer: NotificationRenderer? = null

    fun postNotification(
        context: Context,
        info: RadioNameAndId?,
        track: Track?,
        state: PlaybackState?
    ) : Notification? {
        // cancelIfSilenced runs first, so a stopping app stops the old renderer even when the
        // state is also MUTED; either case returns null without posting.
        if (cancelIfSilenced() || AppSettings.getInstance().playbackState.value == PlaybackState.MUTED) {
            return null
        }

        // Stored before build so a later stop reaches this renderer.
        val r = selectRenderer().also { renderer = it }
        val notification = r.build( context, info, track, state )

        Timber.d("Timber: notifications: re-notifying")
        // Clear the previous notification before posting the new one
        getNotificationManager(context)?.cancel(120887)
        // Reusing one id means only one notification from this helper is ever shown; the cancel
        // just before removes the old one rather than updating it in place.
        getNotificationManager(context)?.notify( 120887, notification )

        return notification
    }

    fun updateForTrack(context: Context, track: Track) {
        if (cancelIfSilenced()) {
            return
        }
        // Track updates are posted only while PLAYING; info and state go to the renderer as null.
        if (AppSettings.getInstance().playbackState.value == PlaybackState.PLAYING) {
            Timber.d("Timber: notifications: updating from trackviewmodel")
            postNotification(context, null, track, null)
        }
    }

    fun restoreNotification(context: Context) {
        val r = selectRenderer()
        // True only when an alarm is set in the settings, since that is the only branch of
        // selectRenderer that yields AlarmNotifier.
        if (r is AlarmNotifier) {
            r.skipNextSnooze()
            postNotification(context, null, null, null)
        }
    }

    fun getNotificationManager(context: Context?): NotificationManager? {
        // Cached; resolved from the applicationContext
        return manager ?: run {
            // If context is null and nothing is cached, null is stored and returned, so a later
            // call with a context still resolves it.
            context?.applicationContext?.getSystemService(NotificationManager::class.java)
                .also { manager = it }
        }
    }

    fun clearNotifications(context: Context) {
        Timber.d("Timber: notifications: clearing")
        getNotificationManager(context)?.cancelAll()
    }

    /**
     * Create a notification channel (API 26+) without blocking initial notification.
     */
    fun createChannelAsync(context: Context, scope: CoroutineScope) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Once any channel exists, the whole creation is skipped; channel is assigned only inside
        // the coroutine.
        if (channel != null) return
        scope.launch {
            withContext(Dispatchers.IO) {
                Timber.d("Timber: notifications: creating channel")
                // Audio first, then alarm, so channel ends up holding the alarm channel.
                createAudioChannel(context)
                createAlarmChannel(context)
            }
        }
    }

    /**
     * Returns true and stops the current renderer while the settings report the app is stopping.
     */
    private fun cancelIfSilenced(): Boolean {
        if (AppSettings.getInstance().isStopping) {
            stopRenderer()
            return true
        }
        return false
    }

    private fun selectRenderer(): NotificationRenderer {
        val settings = AppSettings.getInstance()
        // Order gives precedence: an alarm wins even while playing; for example alarm set plus
        // PLAYING yields AlarmNotifier, while no alarm and not playing yields TrackInfo.
        return when {
            settings.alarm.value != null -> AlarmNotifier.getInstance()
            settings.playbackState.value == PlaybackState.PLAYING -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    LegacyNotificationProvider.get()
                } else {
                    ModernNotificationProvider.get()
                }
            }
            else -> TrackInfo.get()
        }
    }

    private fun createAudioChannel(context: Context) {
        // MIN (1)   	: No sound, do not show in status bar.
        // LOW (2)   	: No sound, do not show everywhere.
        // DEFAULT (3) 	: shows everywhere, makes noise, but does not visually intrude
        channel = NotificationChannel(
            context.getString(R.string.current_audio_channel_id),
            context.getString(R.string.current_audio_channel_id),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // Sound is cleared so that IMPORTANCE_DEFAULT still shows everywhere, but silently.
            setSound(null, null)
        }
        channel?.description = context.getString(R.string.current_audio_channel_descr)
        channel?.let {
            getNotificationManager(context)?.createNotificationChannel(it)
        }
    }

    private fun createAlarmChannel(context: Context) {
        // HIGH (4)  	: makes noise and peeks (slides down)
        channel = NotificationChannel(
            context.getString(R.string.alarm_channel_id),
            context.getString(R.string.alarm_channel_id),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // The alarm channel still peeks at HIGH importance, but posts make no channel sound.
            setSound(null, null)
        }
        channel?.description = context.getString(R.string.alarm_notification_channel_descr)
        channel?.let {
            getNotificationManager(context)?.createNotificationChannel(it)
        }
    }

    fun stopRenderer() {
        // Stop the current renderer, if any
        renderer?.stop()
    }

    // Builds notifications and allows stopping the renderer
    interface NotificationRenderer {
        /**
         * Called on the last renderer when the app stops.
         */
        fun stop()
        fun build(
            context: Context,
            info: RadioNameAndId?,
            track: Track?,
            state: PlaybackState?
        ): Notification
    }
}
