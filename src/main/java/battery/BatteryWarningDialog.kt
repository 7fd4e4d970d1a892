package battery

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.seldefen.haitiradios.R
import timber.log.Timber
import app.settings.AppSettings

/**
 * This dialog class defines a battery warning dialog that, on button
 * click, notifies its listener.
 */
class BatteryWarningDialog(private val listener: WarningListener? = null) : DialogFragment() {

    interface WarningListener {
        fun onWarningAccepted()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Timber.d("Timber: BatteryWarningDialog: creating")

        // Only an explicit true picks the custom theme. A null dark mode value gets the light
        // alert theme.
        val dialogTheme = if (AppSettings.getInstance().getDarkModeEnabled().getValue() == true) {
            R.style.AlertDialogCustom
        } else {
            android.R.style.Theme_Material_Light_Dialog_Alert
        }

        return AlertDialog
                .Builder(requireContext(), dialogTheme)
                .setTitle(getString(R.string.battery_settings))
                .setMessage(getString(R.string.battery_warning))
                .setPositiveButton(getString(R.string.ok_show)) { dialog, which ->
                    // A dialog rebuilt by the system has no listener; the fragment that showed it
                    // is told then.
                    (listener ?: parentFragment as? WarningListener)?.onWarningAccepted()
                    // The listener is told first. The warning is then turned off for later checks.
                    dialog.dismiss()
                    val settings = AppSettings.getInstance()
                    settings.setShowBatteryWarning(false)
                }
                .setNeutralButton(getString(R.string.never)) { dialog, which ->
                    dialog.dismiss()
                    // Unlike OK and Later, Never also writes the choice to the shared preferences
                    // file.
                    suppressWarningDialog(requireContext())
                }
                .setNegativeButton(getString(R.string.later)) { dialog, which ->
                    val settings = AppSettings.getInstance()
                    // This clears the same flag as OK, so shouldSkipWarning returns true on later
                    // checks.
                    settings.setShowBatteryWarning(false)
                    dialog.dismiss()
                }
                .create()
                .apply {
                    window?.requestFeature(Window.FEATURE_NO_TITLE)
                }
    }
    /**
     * Define if a warning should be shown to the user or not. The warning is
     * skipped if it was disabled, on odd display counts or if battery
     * optimization is already ignored for the app. It is asked before the dialog is shown, so it
     * takes the caller's context.
     */
    fun shouldSkipWarning(context: Context?): Boolean {
        val settings = AppSettings.getInstance()
        // A missing count is treated as 0. That is even, so it does not cause a skip by itself.
        val launchCount = settings.getLaunchCounter().getValue() ?: 0
        if (settings.getShowBatteryWarning() == false) {
            return true
        } else if(launchCount % 2 != 0) {
            return true
        } else {
            // When there is no context or no power manager, the warning is skipped.
            val pm = context?.applicationContext?.getSystemService(Context.POWER_SERVICE) as PowerManager?
                    ?: return true
            // The warning shows only while the app is still subject to battery optimization.
            return pm.isIgnoringBatteryOptimizations(context.packageName)
        }
    }

    /**
     * Disable all further warning dialogs.
     */
    private fun suppressWarningDialog(context: Context) {
        val settings = AppSettings.getInstance()
        settings.setShowBatteryWarning(false)
        context.getSharedPreferences(
                getString(R.string.sharedpref_filename),
                Context.MODE_PRIVATE
        )
                .edit()
                .putBoolean(
                        context.getString(R.string.sharedpref_key_show_battery_settings_dialog),
                        false
                )
                .apply()
    }
}
