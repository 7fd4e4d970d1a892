package battery

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.seldefen.haitiradios.R
import timber.log.Timber
import app.settings.AppSettings

/**
 * This dialog class defines a battery settings information dialog that, on button
 * click, opens the corresponding parts of system battery settings.
 */
class BatteryOptimizationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Timber.d("Timber: BatteryOptimizationDialog: creating")

        // Only an explicit true picks the custom theme. A null dark mode value gets the light
        // alert theme.
        val dialogTheme = if (AppSettings.getInstance().getDarkModeEnabled().getValue() == true) {
            R.style.AlertDialogCustom
        } else {
            android.R.style.Theme_Material_Light_Dialog_Alert
        }

        return AlertDialog
                .Builder(requireContext(), dialogTheme)
                .setView(View.inflate(context, R.layout.dialog_battery_optimization, null))
                .setPositiveButton(getString(R.string.ok), { dialog, which ->
                    onPositiveClick(dialog, which)
                })
                .setNegativeButton(getString(R.string.later), { dialog, which ->
                    onNegativeClick(dialog, which)
                })
                .create()
                .apply {
                    // The title feature is requested right after create, because window features
                    // must be requested before the dialog's content is set up on show.
                    window?.requestFeature(Window.FEATURE_NO_TITLE)
                }
    }

    /**
     * This method is the dialog ok button click handler.
     */
    private fun onPositiveClick(dialog: DialogInterface, which: Int) {
        val settings = AppSettings.getInstance()
        // The flag is stored before settings are opened, so it is recorded even when the fragment
        // has no context left.
        settings.setBatterySettingsOpened(true)
        context?.let {
            openBatterySettings(it)
        }
    }

    /**
     * This method is the dialog button click handler in cases with negative user input.
     */
    private fun onNegativeClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Open battery settings for the app or the battery screen if this is not
     * possible open as fallback.
     */
    private fun openBatterySettings(context: Context) {
        // The package URI targets this app's own entry. If that launch throws, the action is
        // retried without data.
        try {
            context.startActivity(
                    Intent(ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Uri.parse("package:${context.packageName}"))
            )
        } catch (e: Exception) {
            context.startActivity(Intent().apply {
                action = ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            })
        }
    }
}
