/*
 * Holds the state of an alarm editor (the chosen radio, weekday flags and picked date) and turns
 * it into scheduled, stored alarms. At construction it loads the radio list on the IO dispatcher.
 * Adding or updating builds an Alarm from the current state and lets AlarmScheduler compute its
 * date and schedule it. Only then is the row written, a toast posted and battery exemption
 * checked. Deleting cancels the pending intent before removing the row. The fields alarmRadio,
 * days, dateText and dateChosen are read at save time, so they must be set before addAlarm or
 * updateAlarm runs.
 */
package app.alarm

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.alarm2.Alarm
import app.db.RadioRepository2
import timber.log.Timber
import app.radios.MinimalRadio
import app.settings.AppSettings
import battery.BatteryOptimizationHelper
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.alarm.AlarmBroadcastReceiver
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The repository may be null: alarms then stays an empty MutableLiveData, and every repository
 * call in this class is skipped.
 */
class AlarmViewModel(private val repository: RadioRepository2?) : ViewModel() {

    /** List<Alarm> */
    val alarms: LiveData<List<Alarm>> = repository?.getAlarmsFlow()?.asLiveData() ?: MutableLiveData()

    /** List<MinimalRadio> */
    private val radioList = MutableLiveData<List<MinimalRadio>?>()

    val selectedRadio = MutableLiveData<MinimalRadio?>()
    val showBatteryWarning = MutableLiveData(false)

    /**
     * Taken once from the app's current radio when the view model is built; loadAlarmRadio and
     * loadSelectedRadio replace it later.
     */
    var alarmRadio: MinimalRadio? = AppSettings.getInstance().currentRadio.value
        private set

    /** List<String> */
    val radioNames = MutableLiveData<List<String>>()
    /**
     * Seven flags, with the first five set and the last two cleared; getDays encodes them in this
     * order.
     */
    val days: MutableLiveData<BooleanArray?> = MutableLiveData(
        booleanArrayOf(true, true, true, true, true, false, false)
    )
    /**
     * Set only by formatDate; updateAlarmDate reads it when an alarm is saved.
     */
    private var dateText: String? = null

    /**
     * When true, a saved alarm is stored as non-repeating (isRepeated = !dateChosen).
     */
    var dateChosen: Boolean = false

    /**
     * The radio list arrives off the main thread, so both values use postValue rather than
     * setValue.
     */
    init {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val radios = repository?.getAllRadios()
                radioList.postValue(radios)
                radioNames.postValue(radios?.map { it.name } ?: ArrayList())
            }
        }
    }

    /** True when a date was chosen but it does not parse as yyyy-MM-dd. */
    fun isChosenDateInvalid(): Boolean {
        return dateChosen && !isValidDate(dateText)
    }

    /**
     * The assignment runs asynchronously, so a save started before the lookup finishes still uses
     * the previous alarmRadio.
     */
    fun loadAlarmRadio(id: String?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // A null id keeps the alarm radio taken from the current radio at construction.
                id?.let { alarmRadio = repository?.getDistinctRadioById(it) }
            }
        }
    }

    /**
     * Changes the array in place and assigns the same object back so observers are notified; the
     * flag at index becomes !checked, so toggleDay(2, true) clears index 2.
     */
    fun toggleDay(index: Int, checked: Boolean): BooleanArray? {
        val updated = days.value
        updated?.set(index, !checked)
        if (updated != null) {
            days.value = updated
        }
        return days.value
    }

    /**
     * Keeps the existing id, clears alarmDate and lets updateAlarmDate derive it again from
     * dateText.
     */
    fun updateAlarm(context: Context, alarmManager: AlarmManager?, powerManager: PowerManager?, alarm: Alarm, alarmName: String, hour: Int, minute: Int) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    var updated = Alarm(
                        alarm.id,
                        getAlarmRadioId(),
                        alarmName,
                        hour,
                        minute,
                        alarmDate = null,
                        isRepeated = !dateChosen,
                        daysActive = getDays()
                    )
                    updated = AlarmScheduler().updateAlarmDate(updated, dateText)

                    // Scheduling happens before the database write, so if it throws, the row is
                    // left unchanged and only the error toast appears.
                    AlarmScheduler().scheduleOrAdvance(context, alarmManager, updated, alarmRadio?.id)

                    // The stored radio id may be the fallback from getAlarmRadioId, while
                    // scheduling above was given alarmRadio?.id, which can be null.
                    repository?.updateAlarm(updated)
                    Timber.d("Timber: alarm: updated alarm in DB")
                    postAlarmSavedToast(context, updated.alarmDate)
                    ensureBatteryExempt(context, powerManager)
                } catch (e: Exception) {
                    Timber.d("Timber: alarm: exception: %s", e.message)
                    postSaveError(context)
                }
            }
        }
    }

    /**
     * The id is the current time in milliseconds as a string, so two adds in the same millisecond
     * produce the same id.
     */
    fun addAlarm(context: Context, alarmManager: AlarmManager?, powerManager: PowerManager?, alarmName: String, hour: Int, minute: Int) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val newId = System.currentTimeMillis().toString()
                    var alarm = Alarm(
                        newId,
                        getAlarmRadioId(),
                        alarmName,
                        hour,
                        minute,
                        alarmDate = null,
                        isRepeated = !dateChosen,
                        daysActive = getDays()
                    )
                    alarm = AlarmScheduler().updateAlarmDate(alarm, dateText)

                    AlarmScheduler().scheduleOrAdvance(context, alarmManager, alarm, alarmRadio?.id)

                    repository?.insertAlarm(alarm)
                    Timber.d("Timber: alarm: added alarm to DB")
                    postAlarmSavedToast(context, alarm.alarmDate)
                    ensureBatteryExempt(context, powerManager)
                } catch (e: Exception) {
                    // Logs the exception's cause; when there is none, this prints "null".
                    Timber.d("Timber: alarm: exception: %s", e.cause.toString())
                    postSaveError(context)
                }
            }
        }
    }

    /**
     * The pending intent is cancelled at once on the caller's thread; only the row removal is
     * moved to the IO dispatcher.
     */
    fun deleteAlarm(context: Context, alarmManager: AlarmManager?, alarm: Alarm) {
        cancelAlarmIntent(context, alarmManager, alarm)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository?.removeAlarm(alarm)
                Timber.d("Timber: alarm: deleted DB")
            }
        }
    }

    private fun cancelAlarmIntent(context: Context, alarmManager: AlarmManager?, alarm: Alarm) {
        Timber.d("Timber: alarm: deleting alarm intent")
        // When no pending intent is returned there is nothing to cancel, and the method stops
        // here.
        val pendingIntent = AlarmScheduler().createPendingIntent(context, alarm, null, true) ?: return
        AlarmScheduler().cancelAlarm(context, alarmManager, pendingIntent, alarm)
    }

    fun disableAlarmReceiver(context: Context) {
        val alarmReceiver = ComponentName(context, AlarmBroadcastReceiver::class.java)
        val pm = context.getPackageManager()
        // DONT_KILL_APP changes the receiver's state without stopping the app's process.
        pm.setComponentEnabledSetting(alarmReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        Timber.d("Timber: alarm: disabled broadcast receiver")
    }

    fun enableAlarmReceiver(context: Context) {
        val alarmReceiver = ComponentName(context, AlarmBroadcastReceiver::class.java)
        val pm = context.getPackageManager()
        pm.setComponentEnabledSetting(alarmReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        Timber.d("Timber: alarm: enabled broadcast receiver")
    }

    fun loadSelectedRadio(id: String) {
        viewModelScope.launch {
            // A radio that is not found leaves alarmRadio as it was, but null is still posted to
            // selectedRadio.
            val radio = withContext(Dispatchers.IO) { repository?.getDistinctRadioById(id) }
            // Saving reads alarmRadio, so it follows the radio chosen here
            radio?.let { alarmRadio = it }
            withContext(Dispatchers.Main) { selectedRadio.postValue(radio) }
        }
    }

    /**
     * Falls back from the chosen alarm radio to the first loaded radio, then to an empty id.
     */
    private fun getAlarmRadioId(): String = alarmRadio?.id
        ?: radioList.value?.firstOrNull()?.id ?: ""

    /** One character per weekday: "1" when selected, "0" otherwise. */
    private fun getDays(): String {
        // With the default flags this builds "1111100".
        var selected = ""
        val daysBooleanArray = days.value
        if (daysBooleanArray != null) {
            for (i in daysBooleanArray.indices) {
                selected += if (daysBooleanArray[i]) "1" else "0"
            }
        }
        // A null or short array yields "0000000", so the stored string always has at least seven
        // characters.
        return if (selected.length < 7) "0000000" else selected
    }

    fun getDateText(): String? = dateText

    /**
     * month is zero-based and is padded to two digits, while the day is not padded: formatDate(y,
     * 0, 5) stores "y-01-5".
     */
    fun formatDate(year: Int, month: Int, dayOfMonth: Int): String {
        val m = String.format("%02d", month + 1)
        dateText = "$year-$m-$dayOfMonth"

        // The returned text is the localized long form of the date; dateText keeps the numeric
        // form.
        val outFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
        val inFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        val initDate: Date? = inFormat.parse("$year-$m-$dayOfMonth")
        if (initDate == null) {
            // If parsing yields null, an empty string is returned, but dateText has already been
            // updated.
            return ""
        }
        return outFormat.format(initDate)
    }

    private fun isValidDate(dateString: String?): Boolean {
        if (dateString == null) return false
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        sdf.isLenient = false
        return try {
            sdf.parse(dateString)
            true
        } catch (_: ParseException) {
            false
        }
    }

    /**
     * Called only after a successful save, so the warning can only appear after an alarm has been
     * stored.
     */
    private fun ensureBatteryExempt(context: Context, powerManager: PowerManager?) {
        val ignoring = BatteryOptimizationHelper().isIgnoringBatteryOptimizations(context, powerManager)
        // showBatteryWarning only ever becomes true here, as a signal that the app is not exempt from
        // battery optimization.
        if (!ignoring) {
            viewModelScope.launch {
                withContext(Dispatchers.Main) {
                    showBatteryWarning.postValue(true)
                }
            }
        }
    }

    private fun postSaveError(context: Context) {
        // The save path runs on the IO dispatcher, so the toast is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                context,
                context.getString(R.string.could_not_save_alarm),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun postAlarmSavedToast(context: Context, alarmDateTs: Long?) {
        var formatted = ""
        try {
            // If the timestamp cannot be formatted, for example when it is null, the exception is
            // ignored and the toast shows an empty date.
            formatted = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT,
                Locale.getDefault()
            ).format(alarmDateTs)
        } catch (_: Exception) {
        }
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                context,
                context.getString(R.string.alarm_saved, formatted),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
