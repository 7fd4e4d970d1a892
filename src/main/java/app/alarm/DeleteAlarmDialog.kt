/*
 * Asks the user to confirm deleting one alarm. On OK it passes the alarm and the AlarmManager to
 * the activity-scoped AlarmViewModel. The alarm is read back from the fragment arguments each time
 * it is needed. The dialog theme follows the dark-mode setting, and the title bar is removed
 * before the dialog is shown.
 */
package app.alarm

import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import app.alarm2.Alarm
import timber.log.Timber
import app.settings.AppSettings
import app.util.ViewModelFactories
import com.seldefen.haitiradios.R

/**
 * The alarm is kept in the arguments, so a dialog rebuilt by the system still deletes it. With the
 * default null alarm, confirming deletes nothing.
 */
class DeleteAlarmDialog(alarm: Alarm? = null) : DialogFragment() {

    init {
        if (alarm != null) arguments = Bundle().apply { putParcelable("alarm", alarm) }
    }

    /**
     * Re-read from the arguments on every access, so after the system rebuilds the dialog it still
     * returns the alarm that was saved.
     */
    private val alarm: Alarm? get() = arguments?.getParcelable("alarm")

    // Owned by the activity, so the delete it starts is not cancelled when this dialog closes.
    private val viewModel by activityViewModels<AlarmViewModel> {
        ViewModelFactories.createAlarmViewModelFactory(activity)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Timber.d("Timber: DeleteAlarmDialog: creating")

        // Only an explicit true selects the custom style; false or a null value uses the light
        // Material alert theme.
        val style: Int = if (AppSettings.getInstance().darkModeEnabled.value == true) {
            R.style.AlertDialogCustom
        } else {
            android.R.style.Theme_Material_Light_Dialog_Alert
        }

        val v = View.inflate(context, R.layout.dialog_delete_alarm, null)
        val builder = AlertDialog.Builder(requireContext(), style)
            .setView(v)
            .setPositiveButton(getString(R.string.ok)) { d, i -> confirmDelete(this, d, i) }
            .setNegativeButton(R.string.cancel) { d, i -> onCancelClicked(d, i) }
            .setNegativeButton(R.string.cancel) { d, i -> onCancelDismissed(d, i) }
        val dialog = builder.create()
        // The window feature is requested after create but before the dialog is shown, which is
        // when its content is installed.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    companion object {
        /**
         * Takes the dialog explicitly because it lives in the companion object. It uses the
         * application context, so the delete does not hold the closing activity, and it returns
         * quietly when the fragment is already detached.
         */
        private fun confirmDelete(dialog: DeleteAlarmDialog, d: DialogInterface?, i: Int) {
            Timber.d("Timber: alarm: got dialog confirmation, deleting alarm")
            val context = dialog.activity?.applicationContext
            if (context == null) return

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // With no alarm in the arguments, nothing is deleted.
            dialog.alarm?.let { dialog.viewModel.deleteAlarm(context, alarmManager, it) }
        }

        private fun onCancelClicked(d: DialogInterface?, i: Int) {
        }

        private fun onCancelDismissed(d: DialogInterface?, i: Int) {
        }
    }
}
