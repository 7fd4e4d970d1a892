/*
 * Drives the app as a paying user through the AppRun helpers: addAlarm fills in the settings
 * screen's alarms dialog and save presses create. The tests then compare the database's alarms,
 * the alarms Robolectric's AlarmManager holds and the alarm receiver's enabled state. Saving and
 * scheduling finish in the background, so checks poll with waitFor first. addAlarm keeps the
 * activity controller in app_, which later recreate and close steps need. The last test calls
 * AlarmScheduler directly.
 */
package com.seldefen.haitiradios.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.SystemClock
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.core.graphics.ColorUtils
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import app.alarm.AlarmScheduler
import app.alarm2.Alarm
import app.db.RadioRepository2
import app.radios.MinimalRadio
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import com.seldefen.haitiradios.database.AppDatabase
import com.seldefen.haitiradios.settings.AppRun
import com.seldefen.haitiradios.settings.AppRun.click
import com.seldefen.haitiradios.settings.AppRun.dialog
import com.seldefen.haitiradios.settings.AppRun.find
import com.seldefen.haitiradios.settings.AppRun.openSettings
import com.seldefen.haitiradios.settings.AppRun.settle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import com.seldefen.haitiradios.MainActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Calendar

/** Alarms from the settings screen for a paying user, and what happens when one rings. */
@RunWith(RobolectricTestRunner::class)
class AlarmJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the AlarmManager service afresh.
     */
    private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The alarm receiver's component: the first test expects it enabled while an alarm is stored
     * and disabled once none is.
     */
    private val receiver = ComponentName(RuntimeEnvironment.getApplication(), AlarmBroadcastReceiver::class.java)

    @Before
    fun start() {
        AppRun.reset()
        // the app's clock reads the wall-clock time, as the calendar does
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()))
    }

    @After
    fun end() = AppRun.reset()

    /**
     * Blocks on the IO dispatcher and takes only the flow's first emission, so it returns what is
     * stored at that moment; callers that need a later state poll it with waitFor.
     */
    private fun storedAlarms(): List<Alarm> = runBlocking(Dispatchers.IO) {
        RadioRepository2.getOrCreate(AppDatabase.getDatabase(app).stationDao()).getAlarmsFlow().first()
    }

    /**
     * Checks at most 51 times, with 200 ms of app time settled in between (about 10 s in all), and
     * returns quietly when time runs out, so the next assertion is what fails.
     */
    private fun waitFor(what: () -> Boolean) {
        var n = 0
        while (!what() && n++ < 50) settle(200)
    }

    private fun rows(dialog: AlertDialog) = dialog.findViewById<RecyclerView>(R.id.rvAlarms)!!

    /** Opens the alarms from settings and saves one: name, 07:30, Monday to Friday, the third station. */
    private var app_: ActivityController<MainActivity>? = null

    /**
     * Starts the app as a paying user and keeps its controller in app_. It leaves the alarm
     * unsaved, because save presses the create button. Returns the alarms dialog and the name read
     * off the chosen station's row, so that name can be compared with what is stored.
     */
    private fun addAlarm(): Pair<DialogFragment, String> {
        val settings: Fragment = openSettings(AppRun.start(paid = true).also { app_ = it }.get())
        click(settings.requireView(), R.id.clAlarm)
        val alarms = settings.childFragmentManager.findFragmentByTag("ALARM_DIALOG") as DialogFragment
        val dialog = alarms.requireDialog() as AlertDialog
        click(dialog.window!!.decorView, R.id.ibNewAlarm)
        dialog.findViewById<EditText>(R.id.etAlarmName)!!.setText("Morning")
        dialog.findViewById<NumberPicker>(R.id.nbAlarmHour)!!.value = 7
        dialog.findViewById<NumberPicker>(R.id.nbAlarmMinutes)!!.value = 30
        click(dialog.window!!.decorView, R.id.bChangeRadio)
        val select = alarms.childFragmentManager.findFragmentByTag("SelectRadioDialog") as DialogFragment
        // Adapter position 2 is the third station; findViewHolderForAdapterPosition gives null
        // unless that row is laid out, and the !! then throws.
        val row = find(select.requireDialog().window!!.decorView, RecyclerView::class.java)!!.findViewHolderForAdapterPosition(2)!!.itemView
        val station = find(row, TextView::class.java)!!.text.toString()
        row.performClick()
        // Gives the selection time to reach the alarms dialog, whose selected-station label the
        // first test reads next.
        settle(700)
        return Pair(alarms, station)
    }

    private fun save(alarms: DialogFragment) {
        // Only presses create; storing and scheduling may still be running after the settle, so
        // callers wait on storedAlarms.
        click(alarms.requireDialog().window!!.decorView, R.id.bCreateAlarm)
        settle(1_000)
    }

    /**
     * Turns a station id into its name, or null when no station has that id, so a comparison fails
     * instead of throwing.
     */
    private fun stationName(id: String) = runBlocking(Dispatchers.IO) {
        RadioRepository2.getOrCreate(AppDatabase.getDatabase(app).stationDao()).getDistinctRadioById(id)?.name
    }

    /**
     * Reads the time in the default time zone and requires Monday to Friday, exactly 07:30, and a
     * moment still ahead of now.
     */
    private fun assertWeekday0730(millis: Long) {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        assertTrue(cal.get(Calendar.DAY_OF_WEEK) in Calendar.MONDAY..Calendar.FRIDAY)
        assertEquals(listOf(7, 30), listOf(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))
        assertTrue(millis > System.currentTimeMillis())
    }

    @Test
    fun alarmIsAddedEditedAndDeletedAndScheduledWhileItExists() {
        val (alarms, station) = addAlarm()
        assertEquals(station, alarms.requireDialog().findViewById<TextView>(R.id.tvSelectedRadioName)!!.text.toString())
        save(alarms)
        waitFor { storedAlarms().size == 1 }
        val alarm = storedAlarms().single()
        // "1111100" holds one flag per day with Monday first, as the index formula in
        // nextAlarmTimeRules shows, so Monday to Friday are on and the weekend is off.
        assertEquals(listOf("Morning", "1111100", station), listOf(alarm.name, alarm.daysActive, stationName(alarm.radio)))
        val scheduled = alarmManager.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type)
        assertEquals(alarm.alarmDate, scheduled.triggerAtTime)
        assertWeekday0730(scheduled.triggerAtTime)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))

        // edit: a new name, the station stays
        val dialog = alarms.requireDialog() as AlertDialog
        waitFor { rows(dialog).findViewHolderForAdapterPosition(0) != null }
        // its days read on the row: active ones white, the others grey
        val days = rows(dialog).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvAlarmDay)
        // Both day colours need a contrast of at least 3 against the row's background; the cast
        // throws if that background is not a plain colour, and calculateContrast also needs it
        // opaque.
        listOf(Color.WHITE, Color.rgb(0x88, 0x88, 0x88)).forEach { assertTrue(ColorUtils.calculateContrast(it, (days.background as ColorDrawable).color) >= 3.0) }
        click(rows(dialog).findViewHolderForAdapterPosition(0)!!.itemView, R.id.ibEditAlarm)
        settle(1_000)
        dialog.findViewById<EditText>(R.id.etAlarmName)!!.setText("Weekdays")
        save(alarms)
        waitFor { storedAlarms().single().name == "Weekdays" }
        // The unchanged id shows the alarm was edited in place, not stored again.
        assertEquals(listOf("Weekdays", alarm.id, station), storedAlarms().single().let { listOf(it.name, it.id, stationName(it.radio)) })

        // delete, confirmed in its dialog after the screen turned
        click(rows(dialog).findViewHolderForAdapterPosition(0)!!.itemView, R.id.ibDeleteAlarm)
        // Recreating between the delete tap and the confirmation checks that the confirmation
        // survives a configuration change.
        app_!!.recreate()
        settle(1_000)
        val host = app_!!.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The old fragments are gone after recreation, so the dialog is found again through the
        // nav host's primary navigation fragment, the settings screen, and its child fragment
        // manager.
        val confirm = (host.childFragmentManager.primaryNavigationFragment!!.childFragmentManager.findFragmentByTag("DeleteAlarmDialog") as DialogFragment).requireDialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { storedAlarms().isEmpty() }
        assertEquals(emptyList<Alarm>(), storedAlarms())
        assertEquals(0, alarmManager.scheduledAlarms.size)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(receiver))
    }

    @Test
    fun ringingAlarmPlaysItsStationOffersSnoozeAndStopAndFallsBackToTheAlarmSound() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Stream sources, meaning any whose text contains "http", get no media info, so no station
        // audio plays; every other source is a 60-second clip that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            if (source.toString().contains("http")) null else ShadowMediaPlayer.MediaInfo(60_000, 0)
        }
        val (alarms, station) = addAlarm()
        save(alarms)
        waitFor { storedAlarms().size == 1 }
        val alarm = storedAlarms().single()

        // Android fires the exact alarm; the receiver starts the service on the alarm's station
        shadowOf(app).clearStartedServices()
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm()!!)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals(alarm.id, AppSettings.getInstance().alarm.value?.id)
        val start = shadowOf(app).nextStartedService
        assertEquals(station, start.getParcelableExtra<MinimalRadio>("radio")!!.name)
        // Builds the service by hand from the receiver's start intent, with start flags 0 and
        // start id 1; nothing else destroys it, hence the onDestroy call near the end.
        val service = Robolectric.buildService(AudioPlayingService::class.java, start).create().startCommand(0, 1).get()
        // The most recent notification; its actions are used below by index: 0 snoozes and 1
        // stops.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(listOf(app.getString(R.string.snooze_alarm), app.getString(R.string.stop_alarm)), notification.actions.map { it.title.toString() })

        // the full-screen intent shows the ringing screen over the lock screen
        val ringing = Robolectric.buildActivity(AlarmRingingActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent).setup().get()
        assertEquals("Morning", find(ringing.window.decorView, TextView::class.java)!!.text.toString())

        // no station sound in time: the placeholder alarm sound plays
        settle(36_000)
        assertTrue(players.any { it.isPlaying })

        // snooze from the notification: re-armed 10 minutes on
        notification.actions[0].actionIntent.send()
        settle(500)
        // How far ahead the re-armed alarm lies; the range of 9 to 10 minutes allows for the time
        // that passed after snoozing.
        val snoozed = alarmManager.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis()
        assertTrue(snoozed in 9 * 60_000L..10 * 60_000L)
        assertEquals(AlarmRingingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // stop: nothing rings, the weekly alarm is armed for its next day
        notification.actions[1].actionIntent.send()
        settle(500)
        assertNull(AppSettings.getInstance().alarm.value)
        assertWeekday0730(alarmManager.peekNextScheduledAlarm()!!.triggerAtTime)
        service.onDestroy()
        // the app closes after the wake lock's ten minutes ran out
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        app_!!.pause().stop().destroy()
    }

    @Test
    fun rescheduleWorkerRearmsStoredAlarmsWhenTheAppCloses() {
        val (alarms, _) = addAlarm()
        save(alarms)
        waitFor { storedAlarms().size == 1 }
        // Cancels through the real AlarmManager with the same pending intent, so nothing is
        // scheduled when the app closes.
        app.getSystemService(AlarmManager::class.java).cancel(alarmManager.peekNextScheduledAlarm()!!.operation)
        assertEquals(0, alarmManager.scheduledAlarms.size)
        app_!!.pause().stop().destroy()
        // Closing the app must schedule the stored alarm again, polled for about 10 s of app time.
        waitFor { alarmManager.scheduledAlarms.isNotEmpty() }
        assertWeekday0730(alarmManager.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun batteryWarningRebuiltOnTurningStillLeadsToTheBatterySettings() {
        val (alarms, _) = addAlarm()
        save(alarms) // not exempt from battery optimisation: the warning shows
        waitFor { alarms.childFragmentManager.findFragmentByTag("BatteryWarningDialog") != null }
        // Turns the screen while the battery warning is showing, so the fragment managers rebuild
        // the alarms dialog and its warning.
        app_!!.recreate()
        settle(1_000)
        val settings = (app_!!.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!
        val rebuilt = settings.childFragmentManager.findFragmentByTag("ALARM_DIALOG")!!
        // The rebuilt warning's positive button must still work: it adds the battery optimisation
        // dialog as a child of the rebuilt alarms dialog.
        dialog(rebuilt, "BatteryWarningDialog")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(500)
        assertNotNull(rebuilt.childFragmentManager.findFragmentByTag("BatteryOptimizationDialog"))
    }

    @Test
    fun nextAlarmTimeRules() {
        val scheduler = AlarmScheduler()
        val now = Calendar.getInstance()
        // weekly: only today's weekday, a minute ago -> the same weekday next week
        val today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val past = now.clone() as Calendar
        past.add(Calendar.MINUTE, -1)
        val weekly = Alarm(name = "w", hour = past.get(Calendar.HOUR_OF_DAY), minute = past.get(Calendar.MINUTE),
            daysActive = "0000000".replaceRange(today, today + 1, "1"))
        val next = Calendar.getInstance().apply { timeInMillis = scheduler.updateAlarmDate(weekly, null).alarmDate!! }
        assertEquals(now.get(Calendar.DAY_OF_WEEK), next.get(Calendar.DAY_OF_WEEK))
        // Just under seven days ahead, because the alarm time is one minute earlier than now.
        assertTrue(next.timeInMillis - now.timeInMillis in 6 * 86_400_000L..7 * 86_400_000L)
        // no day chosen: nothing to schedule
        assertNull(scheduler.updateAlarmDate(Alarm(name = "n", daysActive = "0000000"), null).alarmDate)
        // on a date: that day at the alarm's time; a date gone by is in the past (the dialog warns)
        val date = scheduler.updateAlarmDate(Alarm(name = "d", hour = 6, minute = 5, isRepeated = false), "2030-05-17").alarmDate!!
        // Calendar.MONTH counts from 0, so May reads 4.
        assertEquals(listOf(2030, 4, 17, 6, 5), Calendar.getInstance().apply { timeInMillis = date }.let {
            listOf(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH), it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) })
        // parseAlarmDate takes hour, minute and a year-month-day date; a 2020 date lies before
        // now, so it counts as past.
        assertTrue(scheduler.isInPast(scheduler.parseAlarmDate(6, 5, "2020-01-02")!!))
        // request codes: digits 2-10 of the millisecond id, so each alarm has its own pending intent
        val a = scheduler.createPendingIntent(app, Alarm(id = "1700000000001", name = "a"), "r01", false)!!
        val b = scheduler.createPendingIntent(app, Alarm(id = "1700000001001", name = "b"), "r01", false)!!
        // Worked through: "1700000000001" gives digits 2 to 10 as "700000000", hence 700000000;
        // b's "1700000001001" gives "700000001", so the two request codes differ.
        assertEquals(700000000, shadowOf(a).requestCode)
        assertTrue(a != b)
    }
}
