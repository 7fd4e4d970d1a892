/*
 * Shows a dialog that offers the user a rewarded video in exchange for lyrics or dark mode, and
 * reacts to the outcomes published by the shared RewardVideoManager. Creating the dialog starts an
 * ad load and picks a theme. onResume wires the show button to either show the ad or ask the
 * manager to show it once loaded. onStart subscribes to the manager's rewarded, load-failed and
 * dismissed flags, and onStop removes those subscriptions. A static companion flag chooses which
 * reward is described and unlocked.
 */
package app.ads

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.util.ViewModelFactories
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.TrackViewModel
import java.lang.ref.WeakReference
import timber.log.Timber
import app.settings.AppSettings

class RewardVideoDialog : DialogFragment() {
  private var alertDialog: AlertDialog? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // Loading starts as soon as the dialog is built, so the ad may already be ready when the user
    // taps; loadAd also clears any show request left from an earlier dialog.
    RewardVideoManager.getInstance().loadAd(WeakReference(context))
    active = true

    // Comparing with true makes an unset value fall back to the light theme.
    val themeId = if (AppSettings.getInstance().darkModeEnabled.value == true) {
      R.style.AlertDialogCustom
    } else {
      android.R.style.Theme_Material_Light_Dialog_Alert
    }

    val builder = AlertDialog.Builder(requireContext(), themeId)
      .setView(View.inflate(context, R.layout.dialog_reward_video, null))
      .setNegativeButton(getString(R.string.later)) { d, i -> dismissDialog(d, i) }
    val dialog = builder.create()
    dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
    alertDialog = dialog
    return dialog
  }

  override fun onDestroy() {
    super.onDestroy()
    active = false
    // release raises the dismissed flag. This dialog removed its observers in onStop, so it does
    // not react to it.
    RewardVideoManager.getInstance().release()
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // Pushes rewarded to false and then back to null after 500 ms, so a later observer is not
    // handed a leftover true.
    RewardVideoManager.getInstance().resetAfterDismiss()
  }

  override fun onResume() {
    super.onResume()
    Timber.d("Timber: RewardVideoDialog: resuming dialog")
    updateExplanation()

    // The layout's views are looked up here, after the dialog has been shown, because findViewById
    // on the dialog finds them only once its content is installed.
    alertDialog?.findViewById<TextView>(R.id.bShowVideo)?.let { showBtn ->
      showBtn.setOnClickListener {
        val manager = RewardVideoManager.getInstance()
        // When the ad is not loaded yet, requestShow stores the activity and the load callback
        // shows the ad as soon as it arrives.
        if (!manager.isAdReady()) {
          showBtn.text = getString(R.string.loading)
          activity?.let { manager.requestShow(it) }
        } else {
          activity?.let { manager.showAd(it) }
        }
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // Each call adds new lambda observers, so onStop must remove them; otherwise every restart
    // would stack another set and events would be handled more than once.
    observeRewarded()
    observeLoadFailed()
    observeDismissed()
  }

  override fun onStop() {
    super.onStop()

    val manager = RewardVideoManager.getInstance()
    manager.getLoadFailedEvent().removeObservers(this)
    manager.getDismissedEvent().removeObservers(this)
    manager.getRewardedEvent().removeObservers(this)
  }

  private fun updateExplanation() {
    val explanationTextView = alertDialog?.findViewById<TextView>(R.id.tvRewardExplanation)
    // darkMode is the companion flag and must be set before the dialog resumes to describe the
    // right reward.
    val infoTextResId = if (darkMode) R.string.reward_video_darkmode_explanation
              else R.string.reward_video_lyrics_explanation

    explanationTextView?.contentDescription = getString(infoTextResId)
    explanationTextView?.text = getString(infoTextResId)
  }

  private fun observeRewarded() {
    RewardVideoManager.getInstance().getRewardedEvent().observe(this) { rewarded -> onRewarded(rewarded) }
  }

  private fun observeLoadFailed() {
    RewardVideoManager.getInstance().getLoadFailedEvent().observe(this) { failed -> onLoadFailed(failed) }
  }

  private fun observeDismissed() {
    RewardVideoManager.getInstance().getDismissedEvent().observe(this) { dismissed -> onDismissEvent(dismissed) }
  }

  private fun onRewarded(rewarded: Boolean?) {
    if (rewarded == true) {
      Timber.d("Timber: reward: Reward video was shown")
      // In lyrics mode the reward unlocks lyrics; a dark-mode reward is handled by its screens.
      if (!darkMode) activity?.let {
        // The view model is scoped to the activity, so this unlocks lyrics on the same instance
        // its screens use.
        ViewModelProvider(it, ViewModelFactories.createTrackViewModelFactory(it))[TrackViewModel::class.java]
          .unlockShowLyrics(it)
      }
      dismiss()
    }
  }

  private fun onLoadFailed(failed: Boolean?) {
    if (failed == true) {
      // Replaces the show button with the failure text, because there is no ad left to show.
      alertDialog?.findViewById<TextView>(R.id.tvLoadVideoFail)?.visibility = View.VISIBLE
      alertDialog?.findViewById<Button>(R.id.bShowVideo)?.visibility = View.GONE
      Timber.d("Timber: RewardVideoDialog: Reward video failed")

      Toast.makeText(context, R.string.load_video_failed, Toast.LENGTH_LONG).show()
    }
  }

  private fun onDismissEvent(dismissed: Boolean?) {
    if (dismissed == true) {
      Timber.d("Timber: RewardVideoDialog: Reward video dialog dismissed")
      dismiss()
    }
  }

  companion object {
    /**
     * Process-wide rather than per dialog, so the value persists across dialog instances until set
     * again.
     */
    private var darkMode = false

    fun setDarkModeValue(value: Boolean) { darkMode = value }
    val isDarkMode get() = darkMode

    fun setDarkMode(value: Boolean) { setDarkModeValue(value) }

    /** True from the dialog's creation until it is destroyed. */
    private var active = false

    fun isActive() = active
  }

  private fun dismissDialog(dialogInterface: DialogInterface, i: Int) {
    dialogInterface.dismiss()
  }
}
