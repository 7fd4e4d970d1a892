/*
 * Shows an offline notice as a DialogFragment with a title, a message and an OK button that
 * dismisses it. The theme is chosen from the dark-mode setting in AppSettings when the dialog is
 * built.
 */
package app.backend

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.seldefen.haitiradios.R
import timber.log.Timber
import app.settings.AppSettings

class OfflineDialog : DialogFragment() {

	companion object

	/**
	 * Its signature matches DialogInterface.OnClickListener, so it can be passed as a method
	 * reference; which is ignored.
	 */
	private fun dismissDialog(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		Timber.d("Timber: OfflineDialog: creating")
		// A null or false dark-mode value selects the light platform alert theme.
		val themeResId = if (AppSettings.getInstance().darkModeEnabled.value == true) {
			R.style.AlertDialogCustom
		} else {
			android.R.style.Theme_Material_Light_Dialog_Alert
		}
		val dialog = AlertDialog.Builder(requireContext(), themeResId)
			.setTitle(getString(R.string.offline1))
			.setMessage(getString(R.string.offline2))
			.setPositiveButton(getString(R.string.ok), ::dismissDialog)
			.create()

		// window can be null, hence the check before requesting the feature.
		val window = dialog.window
		if (window != null) {
			window.requestFeature(Window.FEATURE_NO_TITLE)
		}

		return dialog
	}

}
