/*
 * Turns each received Firebase Cloud Messaging message into a notification showing its title and
 * body, which opens MainActivity when tapped. It posts on the channel whose id comes from a string
 * resource, so on Android 8 and later that channel must already exist for anything to show. New
 * registration tokens are only logged.
 */
package com.seldefen.haitiradios.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import timber.log.Timber

class FirebaseNotificationService : FirebaseMessagingService() {

    /**
     * For notification messages this runs only while the app is in the foreground; otherwise the
     * system tray shows them.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Timber.d("Timber: FirebaseNotificationService: message received")
        val channelId = getString(R.string.current_audio_channel_id)
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(
                applicationContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
            )
        val status = NotificationCompat.Builder(applicationContext, channelId)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_launcher_white)
            .setContentTitle(message.notification?.title)
            .setContentText(message.notification?.body)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val notificationManager =
            applicationContext?.getSystemService(NotificationManager::class.java)
        // A fixed id makes each new message replace the previous notification instead of adding
        // another.
        notificationManager?.notify(120887, status.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.d("Timber: notifications: token is: %s", token)
    }
}
