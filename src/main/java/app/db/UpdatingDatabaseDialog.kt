package app.db

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.settings.AppSettings
import com.seldefen.haitiradios.R

/** Shown while the station list is being replaced; the list screen dismisses it when the update ends. */
class UpdatingDatabaseDialog : DialogFragment() {

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		isCancelable = false
		val theme = if (AppSettings.getInstance().darkModeEnabled.value == true) {
			R.style.AlertDialogCustom
		} else {
			android.R.style.Theme_Material_Light_Dialog_Alert
		}
		return AlertDialog.Builder(requireContext(), theme)
			.setMessage(getString(R.string.updating_radios))
			.create()
	}
}
