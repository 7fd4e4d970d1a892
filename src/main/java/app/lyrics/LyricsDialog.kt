package app.lyrics

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.Track

/** Shows the given track, or the current one when none is given. */
class LyricsDialog(private val track: Track? = null) : DialogFragment() {

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val shown = track ?: AppSettings.getInstance().currentTrack.value
		val theme = if (AppSettings.getInstance().darkModeEnabled.value == true) {
			R.style.AlertDialogCustom
		} else {
			android.R.style.Theme_Material_Light_Dialog_Alert
		}
		return AlertDialog.Builder(requireContext(), theme)
			.setTitle(shown?.title)
			.setMessage(shown?.artist)
			.setPositiveButton(getString(R.string.ok)) { d, _ -> d.dismiss() }
			.create()
	}
}
