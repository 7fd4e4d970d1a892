package app.lyrics

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.ads.RewardVideoDialog
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.Track

/** Shows the given track, or the current one when none is given. */
class LyricsDialog(private val track: Track? = null) : DialogFragment() {

	/**
	 * Shows the lyrics once they are unlocked or for premium users; otherwise the reward video
	 * dialog opens in its lyrics mode, and its reward unlocks them.
	 */
	override fun show(manager: FragmentManager, tag: String?) {
		val settings = AppSettings.getInstance()
		if (settings.lyricsUnlocked.value == true || settings.premiumUser.value == true) {
			super.show(manager, tag)
		} else {
			RewardVideoDialog.setDarkMode(false)
			RewardVideoDialog().show(manager, "RewardVideoDialog")
		}
	}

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
