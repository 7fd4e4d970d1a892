/*
 * Turns alarm broadcasts into scheduler calls or playback. onReceive first resolves the alarm and
 * the radio id, then passes snooze and stop to AlarmScheduler and treats any other action as a
 * ring. Ringing stores the alarm, takes a wake lock and, off the main thread, looks up the radio
 * and starts the playback service in the foreground.
 */
package com.seldefen.haitiradios.alarm

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.core.content.ContextCompat
import app.alarm.AlarmScheduler
import app.alarm.WakeLockHolder
import app.alarm2.Alarm
import app.db.RadioRepository2
import app.settings.AppSettings
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import com.seldefen.haitiradios.database.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Receives the scheduled alarm (no action) and the notification's snooze and stop actions. A ringing
 * alarm is kept in AppSettings.alarm, which makes the service play it as an alarm.
 */
class AlarmBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An alarm in the intent wins; without one, the ringing alarm held in AppSettings is used,
        // and with neither the broadcast is ignored.
        val alarm = intent.getParcelableExtra<Alarm>("alarm") ?: AppSettings.getInstance().alarm.value ?: return
        // Without a radioId extra, the alarm's own radio is the one played.
        val radioId = intent.getStringExtra("radioId") ?: alarm.radio
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        Timber.d("Timber: alarm: receiver: action %s for alarm %s", intent.action, alarm.name)
        when (intent.action) {
            // A snooze always uses SNOOZE_MINUTES, which is 10.
            ACTION_SNOOZE -> AlarmScheduler().snoozeAlarm(context, alarmManager, alarm, radioId, SNOOZE_MINUTES)
            ACTION_STOP -> AlarmScheduler().stopAlarm(context, alarmManager, alarm, radioId)
            else -> ring(context, alarm, radioId)
        }
    }

    private fun ring(context: Context, alarm: Alarm, radioId: String) {
        // Set here, on the main thread where onReceive runs, before the service is started, so the
        // service already sees the alarm when it begins.
        AppSettings.getInstance().alarm.value = alarm
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.let {
            WakeLockHolder.instance.acquireWakeLock(it)
        }
        // goAsync keeps the broadcast alive after onReceive returns, so the database lookup can
        // run on the IO dispatcher; finish must be called afterwards to release it.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            val dao = AppDatabase.getDatabase(context.applicationContext).stationDao()
            val radio = RadioRepository2.getOrCreate(dao).getDistinctRadioById(radioId)
            // The service posts the alarm notification while AppSettings.alarm is set.
            val service = Intent(context, AudioPlayingService::class.java).putExtra("radio", radio)
            // A service started this way must call startForeground shortly after it starts, or the
            // system stops it.
            ContextCompat.startForegroundService(context, service)
            pendingResult.finish()
        }
    }

    companion object {
        const val ACTION_SNOOZE = "ACTION_SNOOZE"
        const val ACTION_STOP = "ACTION_STOP"
        const val SNOOZE_MINUTES = 10
    }
}
