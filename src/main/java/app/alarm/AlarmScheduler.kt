/*
 * Schedules, snoozes, cancels and reschedules alarm broadcasts through AlarmManager, and turns a
 * weekday mask or a date string into the next firing time. Most entry points write Alarm.alarmDate
 * first and then call scheduleExact. scheduleExact builds its broadcast through
 * createPendingIntent, so whatever identity rule that method uses also decides which pending
 * intent cancelAlarm can later match. Snooze and stop also change shared AppSettings values:
 * playbackState, snoozeUntil and the current alarm.
 */
package app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.alarm2.Alarm
import app.audio.PlaybackState
import timber.log.Timber
import app.playback.notification.NotificationHelper
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.alarm.AlarmBroadcastReceiver
import com.seldefen.haitiradios.alarm.AlarmRingingActivity
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

class AlarmScheduler {

    // Function to calculate the next occurrence based on selected weekdays
    private fun calculateNextAlarm(alarm: Alarm): Calendar? {
        val selectedDays = alarm.daysActive // Recurring days from Alarm object
        val today = Calendar.getInstance()
        // Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Sunday becomes 0 here and then 7,
        // so Monday is 1.
        var currentDayIndex = today.get(Calendar.DAY_OF_WEEK) - 1 // Monday is 1, Tuesday is 2, ..., Sunday is 7
        if (currentDayIndex < 1) currentDayIndex += 7

        // Check if today is a selected day and alarm time is in the future
        if (selectedDays[currentDayIndex - 1] == '1') {
            // Only hour, minute and second are replaced. The date and the milliseconds stay those
            // of the current moment.
            val todayAlarm = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, alarm.hour)
                set(Calendar.MINUTE, alarm.minute)
                set(Calendar.SECOND, 0)
            }
            if (todayAlarm.time.after(Calendar.getInstance().time)) {
                return todayAlarm // Return today if alarm time is still in the future
            }
        }

        // Iterate through next 7 days to find the next enabled day
        for (i in 1..7) {
            // Wraps back to the 1..7 range. For example, Friday (5) with i=2 gives 7 mod 7 = 0,
            // which becomes 7 (Sunday). With i=7 the result is today's weekday again, one week on.
            val nextDayIndex = (currentDayIndex + i).mod(7).let { if (it < 1) 7 else it }

            if (alarm.daysActive[nextDayIndex - 1] == '1') {
                // Maps the Monday=1 index back to Calendar's numbering. Monday 1 becomes 2, and
                // Sunday 7 becomes 8 mod 7 = 1 (Calendar.SUNDAY).
                val nextDayOffset = (nextDayIndex + 1).mod(7).let { if (it < 1) it + 7 else it } // Convert to a Calendar.DAY_OF_WEEK value
                val nextAlarm = Calendar.getInstance().apply {
                    set(Calendar.DAY_OF_WEEK, nextDayOffset)
                    set(Calendar.HOUR_OF_DAY, alarm.hour)
                    set(Calendar.MINUTE, alarm.minute)
                    set(Calendar.SECOND, 0)
                }

                if (!nextAlarm.time.after(Calendar.getInstance().time)) {
                    nextAlarm.add(Calendar.WEEK_OF_YEAR, 1) // Move to the next week if that day is not still ahead
                }
                return nextAlarm
            }
        }

        return null // No valid days found
    }

    /**
     * Gives a zero-padded 24-hour "HH:mm" string, for example 7:05 gives "07:05".
     */
    private fun formatTime(calendar: Calendar): String {
        val hour = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
        val minute = String.format("%02d", calendar.get(Calendar.MINUTE))
        return "$hour:$minute"
    }

    /**
     * Does nothing when no weekday is active. Otherwise it stores the new date on the alarm before
     * scheduling, because scheduleExact reads alarmDate.
     */
    private fun rescheduleNextAlarm(alarmManager: AlarmManager?, alarm: Alarm, context: Context, radioId: String?) {
        val nextOccurrence = calculateNextAlarm(alarm)
        if (nextOccurrence != null) {
            alarm.alarmDate = nextOccurrence.timeInMillis
            scheduleExact(context, alarmManager, alarm, radioId)
            showRescheduledToast(context, nextOccurrence.timeInMillis)
        }
    }

    /**
     * Returns silently when there is no AlarmManager or no pending intent. A null alarmDate throws
     * at the non-null assertion. RTC_WAKEUP uses wall-clock time and lets the broadcast fire while
     * the device is idle.
     */
    private fun scheduleExact(context: Context, alarmManager: AlarmManager?, alarm: Alarm, radioId: String?) {
        if (alarmManager == null) return
        val pendingIntent = createPendingIntent(context, alarm, radioId, false)
            ?: return

        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.alarmDate!!, pendingIntent)
        val myCal = Calendar.getInstance()
        myCal.timeInMillis = alarm.alarmDate!!
        Timber.d("Timber: alarm: alarm manager: set exact time for: %s", myCal.time)
    }

    private fun showRescheduledToast(context: Context, timeInMillis: Long) {
        Toast.makeText(context, context.getString(R.string.alarm_stopped_and_rescheduled, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(timeInMillis)), Toast.LENGTH_LONG).show()
    }

    private fun scheduleSnoozeAlarm(context: Context, alarmManager: AlarmManager?, calendar: Calendar, alarm: Alarm, radioId: String?, timeMessage: String) {
        // Used only in the log line below.
        val originalTimeMessage = "${String.format("%02d", AppSettings.getInstance().alarm.value?.hour)}:${String.format("%02d", AppSettings.getInstance().alarm.value?.minute)}"
        // Overwrites the alarm's date with the snooze time, so the stored date no longer holds the
        // original time.
        alarm.alarmDate = calendar.timeInMillis
        scheduleExact(context, alarmManager, alarm, radioId)
        Timber.d("Timber: alarm: snoozing alarm until: %s, original alarm was at %s", timeMessage, originalTimeMessage)
    }

    private fun launchRingingActivity(context: Context, radioId: String?, timeMessage: String?) {
        val launchIntent = Intent(context, AlarmRingingActivity::class.java)
        // Starting an activity from a context that is not an activity requires a new task.
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        launchIntent.putExtra("radioId", radioId)
        launchIntent.putExtra("snoozingUntil", timeMessage)
        context.startActivity(launchIntent)
    }

    private fun cancelAndStopAudio(alarmManager: AlarmManager?, alarm: Alarm, context: Context, radioId: String?) {
        try {
            // The intent has no action, so it matches the scheduled alarm broadcast and not the
            // snooze or stop intents. With FLAG_NO_CREATE, a missing pending intent returns early,
            // and in that case the audio service is not stopped either.
            val pendingIntent = createPendingIntent(context, alarm, radioId, true)
                ?: return
            cancelAlarm(context, alarmManager, pendingIntent, alarm)

            val service = Intent(context, AudioPlayingService::class.java)
            context.stopService(service)
            AppSettings.getInstance().playbackState.value = PlaybackState.STOPPED
        } catch (ignored: Exception) {
        }
    }

    /**
     * Strict comparison: a time equal to now does not count as past.
     */
    fun isInPast(cal: Calendar): Boolean {
        val now = Calendar.getInstance()
        now.timeInMillis = System.currentTimeMillis()
        return now.time.after(cal.time)
    }

    /**
     * Any exception, including one from the null assertion in the log step, shows the "not
     * cancelled" toast.
     */
    fun cancelAlarm(c: Context, alarmManager: AlarmManager?, pendingIntent: PendingIntent?, alarm: Alarm) {
        try {
            alarmManager?.cancel(pendingIntent)

            val myCal = Calendar.getInstance()
            myCal.timeInMillis = alarm.alarmDate!!
            Timber.d("Timber: alarm: alarm manager: canceled for alarm: %s, ", myCal.time)
        } catch (e: Exception) {
            Toast.makeText(c, R.string.alarm_not_cancelled, Toast.LENGTH_LONG).show()
        }
    }

    fun scheduleOrAdvance(c: Context, alarmManager: AlarmManager?, alarm: Alarm, radioId: String?) {
        val alarmCal = Calendar.getInstance()
        val alarmDate = alarm.alarmDate ?: return
        alarmCal.timeInMillis = alarmDate

        // For example, a repeated alarm dated 10 days ago gets two weeks added and ends up 4 days
        // ahead.
        if (isInPast(alarmCal)) {
            // One-shot alarms in the past are dropped. Repeated alarms move forward by whole weeks
            // until the date is ahead.
            if (!alarm.isRepeated) return

            while (isInPast(alarmCal)) alarmCal.add(Calendar.WEEK_OF_YEAR, 1)
            alarm.alarmDate = alarmCal.timeInMillis
        }

        scheduleExact(c, alarmManager, alarm, radioId)
    }

    /**
     * PendingIntent matching compares the action but not the extras. The action therefore
     * separates snooze, stop and plain intents that share a request code, while
     * FLAG_UPDATE_CURRENT swaps in the new extras. FLAG_IMMUTABLE satisfies the mutability flag
     * required on newer Android versions.
     */
    fun createPendingIntent(context: Context, alarm: Alarm?, radioId: String?, existingOnly: Boolean, intentAction: String? = null): PendingIntent? {
        val intent = Intent(context, AlarmBroadcastReceiver::class.java)
        intent.putExtra("radioId", radioId)
        intent.putExtra("alarm", alarm)

        val flags = if (existingOnly) {
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }

        if (intentAction != null) {
            intent.action = intentAction
        }

        // Uses the nine characters at indexes 1 to 9 of the id. Nine digits fit in an Int (at most
        // 999,999,999). A null alarm or id gives 98. An id shorter than 10 characters, or one that
        // is not numeric there, throws.
        val requestCode = alarm?.id?.substring(1, 10)?.toInt() ?: 98
        val newPendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags)
        if (newPendingIntent == null) {
            Timber.d("Timber: alarm: pending intent is null")
        }
        return newPendingIntent
    }

    /**
     * Reads characters 0–3 as the year, 5–6 as the month and everything from index 8 as the day;
     * characters 4 and 7 are skipped as separators. A shorter or non-numeric string throws.
     */
    fun parseAlarmDate(hourOfDay: Int, minute: Int, alarmDate: String?): Calendar? {
        if (alarmDate == null) return null
        val year = alarmDate.substring(0, 4)
        val month = alarmDate.substring(5, 7)
        val day = alarmDate.substring(8)
        val alarmCal = Calendar.getInstance()
        alarmCal[Calendar.HOUR_OF_DAY] = hourOfDay
        alarmCal[Calendar.MINUTE] = minute
        alarmCal[Calendar.SECOND] = 0
        alarmCal[Calendar.DATE] = day.toInt()
        alarmCal[Calendar.MONTH] = month.toInt() - 1 // Months start from 0
        alarmCal[Calendar.YEAR] = year.toInt()
        return alarmCal
    }

    /**
     * A repeated alarm ignores selectedDate and uses the weekday mask. A null result clears
     * alarmDate. The same Alarm object is mutated and returned.
     */
    fun updateAlarmDate(alarm: Alarm, selectedDate: String?): Alarm {
        val updatedAlarmDate = if (alarm.isRepeated) {
            calculateNextAlarm(alarm)
        } else {
            parseAlarmDate(alarm.hour, alarm.minute, selectedDate)
        }
        alarm.alarmDate = updatedAlarmDate?.timeInMillis
        return alarm
    }

    fun snoozeAlarm(context: Context?, alarmManager: AlarmManager?, alarm: Alarm, radioId: String?, minutes: Int) {
        context ?: return
        val calendar = Calendar.getInstance()
        // Calendar arithmetic rolls over midnight: 23:55 plus 10 minutes gives 00:05 on the next
        // day.
        calendar.add(Calendar.MINUTE, minutes)
        val timeMessage = formatTime(calendar)

        scheduleSnoozeAlarm(context, alarmManager, calendar, alarm, radioId, timeMessage)
        NotificationHelper.get().clearNotifications(context)

        val service = Intent(context, AudioPlayingService::class.java)
        context.stopService(service)

        AppSettings.getInstance().playbackState.value = PlaybackState.STOPPED
        // Stores the same "HH:mm" text that is passed to the ringing activity as snoozingUntil.
        AppSettings.getInstance().snoozeUntil.value = timeMessage

        launchRingingActivity(context, radioId, timeMessage)
        Toast.makeText(context, context.getString(R.string.alarm_snoozed_until, timeMessage), Toast.LENGTH_LONG).show()
    }

    fun stopAlarm(context: Context?, alarmManager: AlarmManager?, alarm: Alarm, radioId: String?) {
        // A null context skips cancelling, stopping audio and rescheduling. The stored alarm is
        // still cleared below.
        context?.let { cancelAndStopAudio(alarmManager, alarm, it, radioId) }
        val alarmValue = AppSettings.getInstance().alarm.value
        Timber.d("Timber: alarm: stopping alarm")
        // Rescheduling uses the alarm held in AppSettings, not the parameter. It has to run before
        // that value is set to null.
        if (alarmValue != null && alarmValue.isRepeated && context != null) {
            rescheduleNextAlarm(alarmManager, alarmValue, context, radioId)
        }
        AppSettings.getInstance().alarm.value = null
        Timber.d("Timber: alarm: stopped alarm")
    }
}
