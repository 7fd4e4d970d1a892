/*
 * Offers a fixed list of durations. Choosing one starts the shared SleepTimerManager with that
 * many minutes and then informs the optional listener; AlertDialog closes itself after an item
 * tap, and cancel only dismisses.
 */
package app.sleeptimer

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.settings.AppSettings
import com.seldefen.haitiradios.R

/** Lets the user pick the minutes after which playback stops, and starts the sleep timer. */
class SleepTimerDialog(private val listener: Listener? = null) : DialogFragment() {

    interface Listener {
        fun onSleepTimerSelected(minutes: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val themeId = if (AppSettings.getInstance().darkModeEnabled.value == true) {
            R.style.AlertDialogCustom
        } else {
            android.R.style.Theme_Material_Light_Dialog_Alert
        }
        // Labels are built from MINUTES in order, so the row index maps straight back: row 1 shows
        // the 30-minute label, and tapping it passes MINUTES[1], which is 30.
        val labels = MINUTES.map { getString(R.string.sleep_timer_minutes, it) }.toTypedArray()
        return AlertDialog.Builder(requireContext(), themeId)
            .setTitle(R.string.setTimer)
            .setItems(labels) { _, which ->
                SleepTimerManager.getInstance().start(MINUTES[which])
                // The timer has already been started by this point, so a listener that checks
                // isRunning() here sees true.
                listener?.onSleepTimerSelected(MINUTES[which])
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        private val MINUTES = intArrayOf(15, 30, 45, 60, 90, 120)
    }
}
