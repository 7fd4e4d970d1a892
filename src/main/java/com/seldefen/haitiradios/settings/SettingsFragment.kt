/*
 * Runs the app's settings screen. It inflates a view binding, puts a collapsed audio player
 * fragment into the activity's player container, and wires each settings row to a dialog, a
 * setting toggle or an external link. Row labels are kept current by LiveData observers on the
 * app-wide settings and on the view model's startup radio, and by sleep timer listener callbacks.
 * The binding exists only between onCreateView and onDestroyView, so observers and timer callbacks
 * take a local copy and return early when it is null. onDestroyView detaches the observers and the
 * timer listener that onViewCreated attached.
 */
package com.seldefen.haitiradios.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.alarm.AlarmDialogFragment
import app.animation.ZoomAnimation
import app.ads.RewardVideoDialog
import app.ads.RewardVideoManager
import app.audio.AudioPlayerFragment
import consent.ConsentManager
import app.darkmode.DarkModeManager
import app.databinding.SettingsBinding
import timber.log.Timber
import androidx.navigation.fragment.NavHostFragment
import app.settings.AppSettings
import app.purchase.PremiumUpgradeDialog
import app.radios.RadioNameAndId
import app.radios3.RadioSelectDialog
import kotlin.random.Random
import app.rating.RatingPrompt
import app.settings.SettingsViewModel
import app.sleeptimer.SleepTimerDialog
import app.sleeptimer.SleepTimerManager
import app.util.OwnStringUtils
import app.util.ViewModelFactories
import battery.BatteryOptimizationDialog
import battery.BatteryOptimizationHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.TrackMetadataHandler

/**
 * Passes itself to the zoom animation, the sleep timer dialog, the radio selection dialog and the
 * sleep timer manager, so their results come back through the overrides below.
 */
class SettingsFragment : Fragment(),
    ZoomAnimation.ZoomCallback,
    SleepTimerDialog.Listener,
    RadioSelectDialog.RadioSelectListener,
    SleepTimerManager.Listener {

    /**
     * Set in onCreateView and cleared in onDestroyView. Code that may run outside that window
     * reads it through a null check.
     */
    private var binding: SettingsBinding? = null
    /**
     * Radio picked in this session through onRadioSelected. The startup radio observer prefers it
     * over the radio the view model restores.
     */
    private var startupRadio: RadioNameAndId? = null
    /**
     * Tracks whether the play-on-startup row currently names a radio. togglePlayOnStartup uses it
     * to choose between disabling the setting and opening the selection dialog.
     */
    private var hasStartupRadio: Boolean = false

    /**
     * Scoped to this fragment itself rather than the activity. Its viewModelScope is passed to
     * helpers whose work should outlive a single click.
     */
    private val viewModel: SettingsViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = { ViewModelFactories.createSettingsViewModelFactory(context) }
    )

    /**
     * Throws if read while the view does not exist. It is used only in onCreateView, right after
     * inflation.
     */
    private val safeBinding: SettingsBinding
        get() = binding!!

    /**
     * The zoom animation needs a callback, but nothing happens when it ends.
     */
    override fun onZoomFinished() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val activity = activity
        // Reuses a player fragment already registered under the shared tag. Otherwise it creates
        // one, and in both cases it is placed into the player container with its details
        // collapsed.
        var fragment = parentFragmentManager.findFragmentByTag(AUDIO_PLAYER_FRAGMENT)
        if (fragment == null) {
            fragment = AudioPlayerFragment()
        }
        (fragment as AudioPlayerFragment).setDetailsExpanded(false)
        // Runs only when the fragment is attached to an activity. The transaction is committed
        // asynchronously.
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.lAudioPlayer, fragment, AUDIO_PLAYER_FRAGMENT)?.commit()

        binding = SettingsBinding.inflate(inflater, container, false)
        safeBinding.ibHide.setOnClickListener {
            // The debouncer is shared app-wide. When tryAcquire fails, the tap is dropped, which
            // also blocks repeated back navigation.
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            goBack()
        }
        return safeBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("Timber: Settingsfragment: destroying view")
        // Cleared first, so any observer or timer callback that still fires finds no binding and
        // returns.
        binding = null
        AppSettings.getInstance().premiumUser.removeObservers(viewLifecycleOwner)
        AppSettings.getInstance().albumCoverDownload.removeObservers(viewLifecycleOwner)
        viewModel.startupRadioLiveData.removeObservers(viewLifecycleOwner)
        RewardVideoManager.getInstance().getRewardedEvent().removeObservers(viewLifecycleOwner)
        SleepTimerManager.getInstance().removeListener(this)

        // Consent resources are released only while the fragment still has an activity.
        val activity = activity ?: return
        ConsentManager.getInstance(viewModel.viewModelScope).release()
    }

    override fun onResume() {
        super.onResume()
        Timber.d("Timber: Settingsfragment: resuming")
        (activity as MainActivity?)?.reloadBanners()
        val binding = binding ?: return
        val activity = activity ?: return
        // Checked again on every resume, so a battery optimization change made in the system
        // settings shows when the user comes back.
        updateBatteryStatus(activity, binding)
    }

    override fun onViewCreated(itemView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(itemView, savedInstanceState)
        val binding = binding ?: return
        val activity = activity ?: return

        Timber.d("Timber: Settingsfragment: create view")

        FirebaseAnalytics.getInstance(activity).logEvent("opened_settings_screen", null)

        val sharedPreferences = getPreferences(activity, R.string.sharedpref_filename)
        // A missing key gives "1". The next line also maps a stored null to "1".
        val radioVersion = sharedPreferences.getString(activity.getString(R.string.sharedpref_key_radio_version), "1")

        updateVersionText(radioVersion ?: "1", activity, binding)
        // Passing null records no chosen radio, and for premium users it asks the view model to
        // restore the saved one. The observer attached two lines later then shows that radio.
        setStartupRadio(activity, null)
        observeDownloadAlbumCover()
        observePremium()
        observeStartupRadio()
        setupClickListeners(activity, binding)
        updateBatteryStatus(activity, binding)
        observeRewardDarkMode()

        // nextInt(3) returns 0, 1 or 2, so the rating prompt appears on about one opening in
        // three.
        if (Random.nextInt(3) == 0)
            RatingPrompt().show(activity)

        TrackMetadataHandler().readDownloadAlbumCoverFromSharedPref(activity, viewModel.viewModelScope)
        // Removed again in onDestroyView, so tick callbacks only arrive while the view exists.
        SleepTimerManager.getInstance().addListener(this)
    }

    /**
     * Starts from the not-ignoring state and switches all three resources together when the app is
     * exempt from battery optimization, so the status text, icon and hint always match.
     */
    private fun updateBatteryStatus(context: Context, binding: SettingsBinding) {
        // check battery optimization status
        val pm = (activity?.applicationContext?.getSystemService(Context.POWER_SERVICE)) as PowerManager?
        val isIgnoringBatteryOptimizations = BatteryOptimizationHelper().isIgnoringBatteryOptimizations(context, pm)
        var batteryInfo = R.string.battery_not_optimized
        var resId = R.drawable.ic_problem
        var changeInfo = R.string.audioProblems

        if (isIgnoringBatteryOptimizations) {
            batteryInfo = R.string.battery_optimized
            resId = R.drawable.ic_battery
            changeInfo = R.string.battery_optimization_change
        }
        binding.tvOptimizedBattery.text = getString(batteryInfo)

        binding.ivAudioProblems.setImageResource(resId)
        binding.tvAudioProblems.text = getString(changeInfo)
    }

    private fun closeApp() {
        val mainActivity = activity as MainActivity? ?: return
        mainActivity.shutDown()
    }

    /**
     * Every row follows the same sequence: debounce check, zoom feedback on the tapped row, then
     * the action. The captured context is the activity taken in onViewCreated.
     */
    private fun setupClickListeners(context: Context, binding: SettingsBinding) {
        binding.clAudioProblems.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clAudioProblems
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            showBatteryDialog()
        }
        binding.clCloseApp.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clCloseApp
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            closeApp()
        }
        binding.clDownloadAlbumCover.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clDownloadAlbumCover
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            viewModel.toggleAlbumCoverDownload(context, lifecycleScope)
        }
        binding.clPremium.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clPremium
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            PremiumUpgradeDialog().show(childFragmentManager, "GoPremiumDialog")
        }
        binding.clRate.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clRate
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            rateApp(context)
        }
        binding.clSleepTimer.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clSleepTimer
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            toggleSleepTimer(context, binding)
        }

        binding.clAlarm.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clAlarm
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            showAlarmDialog()
        }

        binding.clDarkMode.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clDarkMode
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            DarkModeManager().requestDarkMode(context, viewModel.viewModelScope, childFragmentManager)
        }
        binding.clPlayOnStartup.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clPlayOnStartup
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            togglePlayOnStartup(context, binding)
        }
        // Decided once, when the listeners are set up. A premium status that changes later does
        // not hide or show the consent row until the view is created again.
        if (AppSettings.getInstance().isEuropean && (AppSettings.getInstance().premiumUser.value != true)) {
            binding.clGDPR.visibility = View.VISIBLE
            binding.clGDPR.setOnClickListener {
                if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
                val layout = binding.clGDPR
                ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
                ConsentManager.getInstance(viewModel.viewModelScope).showConsentForm(activity)
            }
        }
        binding.clPrivacyPolicy.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clPrivacyPolicy
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            openPrivacyPolicy(context)
        }
        binding.clTermsAndServices.setOnClickListener {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            val layout = binding.clTermsAndServices
            ZoomAnimation.zoomInOut(layout, this@SettingsFragment)
            openTerms(context)
        }
    }

    private fun observeDownloadAlbumCover() {
        AppSettings.getInstance().albumCoverDownload.observe(viewLifecycleOwner) { value: Boolean? ->
            val binding = binding ?: return@observe
            // Only an explicit false reads as off. Both true and a not-yet-set null show "active".
            val stringId = if (value != false) R.string.active else R.string.off
            binding.tvDownloadAlbumCover.text = getString(R.string.downloadAlbumCover) + ": " + getString(stringId)
        }
    }

    private fun observePremium() {
        AppSettings.getInstance().premiumUser.observe(viewLifecycleOwner) { value: Boolean? ->
            val binding = binding ?: return@observe
            // A null premium value shows the upgrade label.
            binding.tvPremiumUpgrade.text = getString(if (value == true) R.string.cancel_subscription else R.string.premium_upgrade)
        }
    }

    private fun observeStartupRadio() {
        viewModel.startupRadioLiveData.observe(viewLifecycleOwner) { restoredRadio ->
            val binding = binding ?: return@observe
            // A radio chosen in this session wins over the restored one. If both are null,
            // hasStartupRadio becomes false and the label is left as it was.
            var radioName: String? = startupRadio?.name
            if (radioName == null)
                radioName = restoredRadio?.name
            hasStartupRadio = radioName != null
            if (radioName != null) {
                // Long names are cut to fit. For example, a 20-character name becomes its first 15
                // characters plus an ellipsis, 16 characters in all.
                if (radioName.length > 15)
                    radioName = radioName.substring(0, 15) + "\u2026"
                binding.tvPlayOnStartup.text = getString(R.string.stop_play_on_startup, radioName)
            }
        }
    }

    private fun observeRewardDarkMode() {
        RewardVideoManager.getInstance().getRewardedEvent().observe(viewLifecycleOwner)
        { success: Boolean? ->
            val activity = activity ?: return@observe
            // Reward events are ignored unless the reward video dialog is showing, so only a
            // reward earned from that dialog unlocks dark mode.
            if (!RewardVideoDialog.isActive())
                return@observe
            if ((success == true)) {
                Timber.d("Timber: reward: unlocking dark mode")
                DarkModeManager().unlockDarkMode(activity, viewModel.viewModelScope)
            }
        }
    }

    private fun goBack() {
        NavHostFragment.findNavController(this).navigateUp()
    }

    /**
     * Produces text such as "2.3.1 - L7": the installed version name, then the stored launch
     * count. The defaults are "0.0.0" when the package lookup fails and 1 when no count is stored.
     */
    private fun buildVersionText(context: Context): String {
        var versionName = "0.0.0"
        try {
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e(e)
        }

        val sharedPreferences = getPreferences(context, R.string.sharedpref_filename)
        val launchCount = sharedPreferences.getInt(context.getString(R.string.sharedpref_key_launch_counter_key), 1)
        val launchCounterText = " - L$launchCount"
        return versionName + launchCounterText
    }


    /**
     * The preferences file name comes from a string resource and is opened in private mode.
     */
    private fun getPreferences(context: Context, @StringRes resId: Int): SharedPreferences {
        return context.getSharedPreferences(context.getString(resId), Context.MODE_PRIVATE)
    }

    /**
     * Records that rating was requested, then opens the store app by its market URI. If no app
     * handles that scheme, it opens the store's web page instead.
     */
    private fun rateApp(context: Context) {
        AppSettings.getInstance().setRateClicked(true)
        Timber.d("Timber: Settingsfragment: rate app clicked")
        FirebaseAnalytics.getInstance(context).logEvent("settings_rate_dialog_shown", null)
        val appPackageName = getString(R.string.packageName)
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }

    /**
     * Opens the privacy policy address from resources with any app that can view it.
     */
    private fun openPrivacyPolicy(context: Context) {
        Timber.d("Timber: Settingsfragment: read privacy policy clicked")
        val privacyUrl = getString(R.string.privacyUrl)
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(privacyUrl)
        FirebaseAnalytics.getInstance(context).logEvent("settings_privacy_policy_shown", null)
        startActivity(i)
    }

    /**
     * Opens the terms address from resources the same way as the privacy policy.
     */
    private fun openTerms(context: Context) {
        Timber.d("Timber: Settingsfragment: read terms clicked")
        val url = getString(R.string.termsUrl)
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        FirebaseAnalytics.getInstance(context).logEvent("settings_terms_shown", null)
        startActivity(i)
    }

    /**
     * The analytics event is logged only while a context is attached. The dialog is shown either
     * way.
     */
    private fun showBatteryDialog() {
        context?.let {
            FirebaseAnalytics.getInstance(it).logEvent("settings_battery_dialog_shown", null)
        }
        BatteryOptimizationDialog().show(childFragmentManager, "BatteryOptimizationDialog")
    }

    /**
     * Premium users get the alarm dialog. Everyone else gets the upgrade dialog, so the alarm
     * feature is reachable only with premium.
     */
    private fun showAlarmDialog() {
        var alarmDialog: DialogFragment? = null
        var alarmDialogTag = ""
        if (AppSettings.getInstance().premiumUser.value == true) {
            alarmDialog = AlarmDialogFragment()
            alarmDialogTag = "ALARM_DIALOG"
        } else {
            alarmDialog = PremiumUpgradeDialog(true)
            alarmDialogTag = "GoPremiumDialog"
            Timber.d("Timber: Settingsfragment: Showing premium upgrade dialog")
        }
        alarmDialog.show(childFragmentManager, alarmDialogTag)
    }

    /**
     * A running timer is cancelled and the label reset right here. Otherwise the dialog opens with
     * this fragment as listener, and onSleepTimerSelected updates the row once a duration is
     * picked.
     */
    private fun toggleSleepTimer(context: Context, binding: SettingsBinding) {
        if (SleepTimerManager.getInstance().isRunning()) {
            Timber.d("Timber: Settingsfragment: sleep timer cancelled")
            SleepTimerManager.getInstance().cancel()
            binding.tvSleepTimer.text = getString(R.string.setTimer)
            binding.tvSleepTimerRemainingTime.visibility = View.GONE
        } else {
            FirebaseAnalytics.getInstance(context).logEvent("settings_timer_dialog_shown", null)
            SleepTimerDialog(this)
                .show(childFragmentManager, "SleepTimerDialog")
        }
    }


    /**
     * With a startup radio, the setting is turned off and the label reset. Without one, premium
     * users pick a radio and others are offered the upgrade.
     */
    private fun togglePlayOnStartup(context: Context, binding: SettingsBinding) {
        if (hasStartupRadio) {
            viewModel.disablePlayOnStartup(context)
            binding.tvPlayOnStartup.text = getString(R.string.playOnStartup)
            Toast.makeText(context, getString(R.string.will_not_play_on_start), Toast.LENGTH_LONG).show()
            hasStartupRadio = false
        } else {
            var dialog: DialogFragment
            var dialogTag: String
            if (AppSettings.getInstance().premiumUser.value == true) {
                dialog = RadioSelectDialog(this)
                dialogTag = "SelectRadioDialog"
            } else {
                hasStartupRadio = false
                dialog = PremiumUpgradeDialog(true)
                dialogTag = "GoPremiumDialog"
                Timber.d("Timber: Settingsfragment: Showing premium upgrade dialog")
            }
            dialog.show(childFragmentManager, dialogTag)
        }
    }

    /**
     * Ignores a null selection. Otherwise it saves the radio id, confirms with a toast and records
     * the radio, which through restoreRadio refreshes the row label.
     */
    override fun onRadioSelected(radio: RadioNameAndId?) {
        val activity = activity ?: return
        Timber.d("Timber: Settingsfragment: saving selected radio to shared pref: %s", radio?.name)
        if (radio != null) {
            viewModel.saveRadioById(activity, radio.id)
            Toast.makeText(activity, getString(R.string.will_play_on_start, radio.name), Toast.LENGTH_LONG).show()
            setStartupRadio(activity, radio)
        }
    }

    /**
     * Does nothing for non-premium users, so startupRadio keeps its previous value and no restore
     * is requested.
     */
    private fun setStartupRadio(context: Context, radio: RadioNameAndId?) {
        if ((AppSettings.getInstance().premiumUser.value != true)) return
        startupRadio = radio
        viewModel.restoreRadio(context, startupRadio)
    }

    /**
     * Switches the row to its stop state. The remaining time text is filled in by the first tick.
     */
    override fun onSleepTimerSelected(minutes: Int) {
        Timber.d("Timber: Settingsfragment: sleep timer selected")
        val binding = binding ?: return
        binding.tvSleepTimer.text = getString(R.string.stop_timer)
        binding.tvSleepTimerRemainingTime.visibility = View.VISIBLE
    }

    /**
     * Sets the label and visibility again on every tick, so a view recreated while the timer runs
     * catches up on the next tick.
     */
    override fun onSleepTimerTick(millisUntilFinished: Long) {
        val binding = binding ?: return
        binding.tvSleepTimer.text = getString(R.string.stop_timer)
        binding.tvSleepTimerRemainingTime.visibility = View.VISIBLE
        binding.tvSleepTimerRemainingTime.text = OwnStringUtils.getInstance().formatDuration(millisUntilFinished)
    }

    /**
     * Puts the row back into its idle state when the timer ends by itself or is stopped elsewhere.
     */
    override fun onSleepTimerStopped() {
        val binding = binding ?: return
        binding.tvSleepTimer.text = getString(R.string.setTimer)
        binding.tvSleepTimerRemainingTime.visibility = View.GONE
    }

    /**
     * The version format string takes two values: the app version with launch count, then the
     * radio version.
     */
    private fun updateVersionText(radioVersion: String, context: Context, binding: SettingsBinding) {
        Timber.d("Timber: Settingsfragment: update version text")
        binding.tvVersionName.text = String.format(getString(R.string.version), buildVersionText(context), radioVersion)
    }

    companion object {
        /**
         * Used both to look up the existing player fragment and to register the replacement, so
         * later openings can find and reuse it.
         */
        private const val AUDIO_PLAYER_FRAGMENT = "AUDIO_PLAYER_FRAGMENT"
    }
}
