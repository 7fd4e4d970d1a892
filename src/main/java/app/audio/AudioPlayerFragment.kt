/*
 * Shows the selected radio, its slogan and the now-playing track in a player bar, and sends taps
 * to the shared player view model or to dialogs. The fragment observes LiveData held by
 * AppSettings (current radio, network, playback state, track, premium, error) as well as the view
 * model's station data, and each emission redraws part of the bar. A radio change flows from the
 * currentRadio observer through updateRadio into loadStation. The result then arrives through the
 * station observer, which fills in the slogan and website. The fields initialLoad, displayState
 * and offlineShown are shared between observers and decide whether animations run, which panel is
 * drawn and whether the offline dialog may appear again.
 */
package app.audio

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.TrackViewModel
import app.alarm.AlarmDialogFragment
import app.animation.FlipAnimation
import app.animation.PlayPauseAnimation
import app.ads.AdManager
import app.ads.RewardVideoDialog
import app.ads.RewardVideoManager
import app.backend.OfflineDialog
import app.darkmode.DarkModeManager
import app.databinding.FragmentAudioPlayerBinding
import app.purchase.PremiumUpgradeDialog
import app.radios.MinimalRadio
import app.settings.AppSettings
import app.util.ClickTouchListeners
import app.util.OwnStringUtils
import app.util.ViewModelFactories
import battery.BatteryOptimizationDialog
import battery.BatteryWarningDialog
import java.lang.ref.WeakReference
import app.sleeptimer.SleepTimerDialog
import timber.log.Timber
import website.OpenWebsiteDialog

/**
 * The fragment is its own track listener, battery-warning listener and click callback, so the view
 * model, the warning dialog and the touch helpers all call back into this instance. The track
 * listener is added in onResume and removed in onPause.
 */
class AudioPlayerFragment : Fragment(), AudioPlayerViewModel.TrackListener, BatteryWarningDialog.WarningListener, ClickTouchListeners.ClickCallback {
    /**
     * Scoped to the activity, so other fragments of the same activity get this same view model
     * instance and its station LiveData.
     */
    private val playerViewModel: AudioPlayerViewModel by activityViewModels {
        ViewModelFactories.createAudioPlayerViewModelFactory(activity)
    }

    private val trackViewModel: TrackViewModel by activityViewModels {
        ViewModelFactories.createTrackViewModelFactory(activity)
    }
    /**
     * Set only through setDetailsExpanded. openDetailScreen reads it to choose between opening the
     * detail screen and going back, and updateDetailsToggle reads it to pick labels and the icon.
     */
    private var detailsExpanded = false


    /**
     * Read once when the fragment is constructed. The currentRadio observer overwrites it on each
     * emission, and it is used only in log output.
     */
    private var currentRadioId: String? = AppSettings.getInstance().currentRadio.value?.id

    private var binding: FragmentAudioPlayerBinding? = null

    /**
     * Keeps the offline dialog to one showing per offline stretch. showCurrentRadioInfo and
     * showUnavailableFields reset it to false.
     */
    private var offlineShown = false
    /**
     * Thumbnail folder in Firebase Storage. loadRadioImage appends the radio id plus ".webp", so a
     * radio with id abc loads thumbnails/abc.webp under this root.
     */
    private var storageReference: StorageReference? = Firebase.storage.reference.child("YOUR_STORAGE_ROOT_ID" + "/thumbnails/")
    private val storageRoot = "YOUR_STORAGE_ROOT_ID"
    /**
     * Stays true until the first currentRadio emission has been handled. While it is true, the
     * flip and play/pause animations are skipped and station emissions are ignored.
     */
    private var initialLoad = true
    /**
     * -1 before any panel is drawn, 0 after showCurrentRadioInfo, 1 after showUnavailableFields
     * and 2 after showOfflineFields. onTrackChanged acts only at 0, and the buffering spinner is
     * shown only below 2.
     */
    private var displayState = -1
    private var slogan: String? = null
    /**
     * Both fields are filled by the station observer and set back to null in updateRadio, so the
     * previous radio's website is never offered for a new one.
     */
    private var website: String? = null
    /**
     * Offers the website only while the flag set by a play/pause tap is still on and a non-empty
     * URL has arrived. Any exception is logged and swallowed.
     */
    private fun reloadWebsite() {

        try {
            val website = this.website

            if (AppSettings.getInstance().isShouldOpenWebsite && website != null && website.isNotEmpty()) {
                scheduleWebsiteOpen(website)
            }
        } catch (e: Exception) {
            Timber.e("Timber: audioPlayerFragment: could not load website: $e")
        }
    }

    private var currentRadio: MinimalRadio? = null

    /**
     * Called by the touch listeners on the container, the details label and the icon.
     */
    override fun onClick() {
        openDetailScreen()
    }

    private fun setupClickListeners(b: FragmentAudioPlayerBinding, context: Context) {
        // Null when the fragment is detached. The view model receives it as it is.
        val connectivityManager = (activity as MainActivity?)?.connectivityManager

        // Each button first asks the shared debouncer for a permit and returns if refused, so
        // rapid repeat taps across any of these buttons are dropped.
        b.ibPlayPause.setOnClickListener { view ->
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            AppSettings.getInstance().user = true

            // This turns on the website offer that reloadWebsite checks and openWebsite later
            // turns off. Only the play/pause button sets it.
            AppSettings.getInstance().isShouldOpenWebsite = true
            playerViewModel.togglePlayPause(activity, connectivityManager)
            // Redraws the controls from the playback state held right now, without waiting for the
            // observer's next emission.
            updatePlaybackControls(AppSettings.getInstance().playbackState.value, b)
            // Only this button schedules the battery warning.
            scheduleBatteryCheck()
        }

        // Tapping the spinner also toggles playback, so buffering can be stopped. Unlike the
        // play/pause button, it does not turn on the website offer or schedule the battery check.
        b.pbLoading.setOnClickListener { view ->
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            AppSettings.getInstance().user = true
            playerViewModel.togglePlayPause(activity, connectivityManager)
            updatePlaybackControls(AppSettings.getInstance().playbackState.value, b)
        }

        // Three separate touch-listener instances, each of which calls onClick on this fragment.
        b.clContainer.setOnTouchListener(ClickTouchListeners().createTouchListener(context,this))
        b.showDetails.setOnTouchListener(ClickTouchListeners().createTouchListener(context,this))
        b.icon.setOnTouchListener(ClickTouchListeners().createTouchListener(context,this))

        b.gotoPremium.setOnClickListener { view ->
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            PremiumUpgradeDialog().show(childFragmentManager, "GoPremiumDialog")
        }

        b.sleepTimer.setOnClickListener { view ->
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener
            SleepTimerDialog(null).show(childFragmentManager, "SleepTimerDialog")
        }

        b.alarm.setOnClickListener { view ->
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener

            // Premium users get the alarm dialog. Everyone else gets the upgrade dialog, built
            // with true. The tag passed below comes from a second read of the same flag.
            val dialogFragment = if (AppSettings.getInstance().premiumUser.value == true) {
                AlarmDialogFragment()
            } else {
                Timber.d("Timber: AudioPlayerFragment: Showing premium upgrade dialog")
                PremiumUpgradeDialog(true)
            }

            dialogFragment.show(childFragmentManager, 
                if (AppSettings.getInstance().premiumUser.value == true) "ALARM_DIALOG" 
                else "GoPremiumDialog")
        }

        b.theme.setOnClickListener { view ->
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener

            // The dark-mode request runs in the view model's scope rather than the view's.
            DarkModeManager().requestDarkMode(context, playerViewModel.viewModelScope, childFragmentManager)
        }
    }

    /**
     * Throws IllegalArgumentException if called outside the span between onCreateView and
     * onDestroyView.
     */
    private fun requireBinding(): FragmentAudioPlayerBinding {
        return requireNotNull(binding)
    }

    /**
     * Glide loads from the storage reference. With DiskCacheStrategy.ALL, both the source and the
     * transformed images are cached on disk, and the radio icon is shown while loading.
     */
    private fun loadRadioImage(view: ImageView, radio: MinimalRadio) {
        Glide.with(this)
            .load(storageReference?.child(radio.id + ".webp"))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_radio)
            .into(view)
    }

    /**
     * The binding is dropped first, so later callbacks that check binding return early. After
     * that, listeners and observers are detached, and any exception is swallowed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("Timber: audioPlayerFragment: destroying")
        binding = null

        try {
            playerViewModel.removeTrackListenerByIdentity(this)
            playerViewModel.station.removeObservers(this)
            AppSettings.getInstance().playbackState.removeObservers(viewLifecycleOwner)
            AppSettings.getInstance().premiumUser.removeObservers(viewLifecycleOwner)
            AppSettings.getInstance().networkConnection.removeObservers(viewLifecycleOwner)
            AppSettings.getInstance().currentRadio.removeObservers(viewLifecycleOwner)
            AppSettings.getInstance().currentTrack.removeObservers(viewLifecycleOwner)
            AppSettings.getInstance().error.removeObservers(viewLifecycleOwner)
            
            RewardVideoManager.getInstance().getRewardedEvent().removeObservers(viewLifecycleOwner)
        } catch (e: Exception) { }
    }

    /**
     * Paired with addTrackListener in onResume, so onTrackChanged is called only while the
     * fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        Timber.d("Timber: audioPlayerFragment: pausing")
        playerViewModel.removeTrackListener(this)
    }

    override fun onResume() {
        super.onResume()
        // There is nothing to refresh before the view exists.
        val b = binding ?: return

        updatePlaybackControls(AppSettings.getInstance().playbackState.value, b)
        Timber.d("Timber: audioPlayerFragment: resuming")

        playerViewModel.addTrackListener(this)
        // Called on every resume, always with the application context.
        playerViewModel.initializeNotifications(activity?.applicationContext)
        updateDetailsToggle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching, because the fragment manager adds the root to the container.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_audio_player, container, false)
        return requireBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val b = binding ?: return
        b.lifecycleOwner = viewLifecycleOwner
        b.viewModel = b.getViewModel()

        val activity = activity ?: return
        // Both view models get the activity or its context before the observers below can deliver
        // anything to loadStation, startOnLaunch or handleError.
        trackViewModel.initialize(activity)
        playerViewModel.setContextIfAbsent(activity.applicationContext)




        // Registers the player view model for the ad manager's interstitial events.
        AdManager.getInstance().addInterstitialListener(playerViewModel)

        // Observers are attached here, but LiveData delivers their values only once the view
        // lifecycle reaches STARTED. observeSlogan ignores emissions until the current-radio
        // observer has cleared initialLoad.
        observeNetworkConnection()
        observeCurrentRadio(b)
        setupClickListeners(b, activity)
        observePlaybackState(b)
        observeNowPlaying(b)
        observePremium(activity)
        observeError()
        observeSlogan()
        observeDarkModeReward()
    }

    /**
     * Clears the track text and image only while the normal radio panel (state 0) is showing, so
     * the unavailable and offline panels keep their text.
     */
    override fun onTrackChanged() {
        if (!isAdded || displayState != 0) return

        Timber.d("Timber: audioPlayerFragment: clearing track info")

        // The track view model is cleared even when the binding is already gone.
        trackViewModel.clearCurrentTrack()
        val b = binding ?: return

        b.nowPlayingTitle.text = ""
        b.nowPlayingInfo.text = ""
        b.trackImage.visibility = View.GONE
    }

    /**
     * BatteryWarningDialog calls this when the user accepts, and the optimization dialog follows.
     */
    override fun onWarningAccepted() {
        BatteryOptimizationDialog().show(childFragmentManager, "BatteryOptimizationDialog")
    }

    /**
     * Public entry point for playing a radio chosen elsewhere. The connectivity manager may be
     * null, as it is in the tap handlers.
     */
    fun playRadioFromUser(radio: MinimalRadio) {
        val connectivityManager = (activity as MainActivity?)?.connectivityManager
        playerViewModel.playRadio(radio, activity, connectivityManager)
    }

    private fun observeSlogan() {
        // Station data comes back after loadStation. For a radio flagged unavailable, the
        // unavailable panel is drawn and the website offered only when playback is not stopped.
        // openWebsite then shows its dialog only if playback has stopped by the time the delay
        // ends.
        playerViewModel.station.observe(viewLifecycleOwner) { sloganData ->
            if (sloganData != null && !initialLoad) {
                website = sloganData.website
                slogan = sloganData.slogan
                val radio = currentRadio

                if (radio != null && radio.unavailable && AppSettings.getInstance().playbackState.value != PlaybackState.STOPPED) {
                    showUnavailableFields(currentRadio)
                    reloadWebsite()
                }

                val b = binding ?: return@observe
                b.slogan.text = sloganData.slogan
                // Screen readers hear the slogan label string followed directly by the slogan.
                b.slogan.contentDescription = getString(R.string.radioSlogan) + sloganData.slogan
            }
        }
    }

    private fun observeCurrentRadio(b: FragmentAudioPlayerBinding) {
        // The slogan is blanked right away, so the old station's text is not shown while
        // loadStation fetches the new station. The flip animation runs on every change after the
        // first.
        AppSettings.getInstance().currentRadio.observe(viewLifecycleOwner) { newRadio ->
            Timber.d("Timber: audioPlayerFragment: currentRadio: %s, newRadio: %s", currentRadioId, newRadio?.id)
            b.slogan.text = ""
            b.slogan.contentDescription = ""
            currentRadioId = newRadio?.id

            if (!initialLoad) {
                FlipAnimation.flipAround(b.clContainer, null)
            }
            
            Timber.d("Timber: audioPlayerFragment: updating radio from observeCurrentRadio")
            updateRadio(newRadio)
            // Cleared after updateRadio, so the first updateRadio call still runs with initialLoad
            // true.
            initialLoad = false
        }
    }

    private fun observeNetworkConnection() {
        // The emitted value is ignored and the LiveData is read again. Each connected emission,
        // while a radio is selected, calls updateRadio again, which redraws the panel after
        // showOfflineFields and repeats loadStation.
        AppSettings.getInstance().networkConnection.observe(viewLifecycleOwner) { isConnected ->
            if (AppSettings.getInstance().networkConnection.value == true && 
                AppSettings.getInstance().currentRadio.value != null) {
                Timber.d("Timber: audioPlayerFragment: updating radio from observeNetworkConnection")
                updateRadio(AppSettings.getInstance().currentRadio.value)
            }
        }
    }

    /**
     * The radio counts as offline only when the flag is explicitly false. A null flag falls
     * through to loading. A null radio stops after the offline check. Unavailable radios skip the
     * info panel here, so only the station observer can draw their panel.
     */
    private fun updateRadio(newRadio: MinimalRadio?) {
        if (AppSettings.getInstance().networkConnection.value == false) {
            showOfflineFields()
            return
        }

        if (newRadio == null) return

        // Cleared before loadStation, so a reloadWebsite that runs before the new station data
        // arrives finds no URL.
        website = null
        slogan = null
        playerViewModel.loadStation(newRadio.id)
        currentRadio = newRadio

        if (!newRadio.unavailable) {
            showCurrentRadioInfo(newRadio)
        }
    }

    /**
     * Posts openWebsite to the main thread 300 ms later, but only if the fragment is attached when
     * posting. Exceptions are swallowed.
     */
    private fun scheduleWebsiteOpen(website: String) {
        try {
            if (isAdded) {
                Handler(Looper.getMainLooper()).postDelayed({
                    openWebsite(website)
                }, 300)
            }
        } catch (e: Exception) { }
    }

    /**
     * Shows the website dialog only when playback is stopped. The flag is cleared after show, so
     * the offer is made at most once per play/pause tap, unless show throws.
     */
    private fun openWebsite(website: String) {
        if (AppSettings.getInstance().playbackState.value != PlaybackState.STOPPED) return

        try {
            Timber.d("Timber: audioPlayerFragment: trying to open website: showing dialog")
            val dialog = OpenWebsiteDialog(currentRadio?.name, website)
            dialog.show(childFragmentManager, "OpenWebsiteDialog")
            AppSettings.getInstance().isShouldOpenWebsite = false
        } catch (e: Exception) { }
    }

    private fun scheduleBatteryCheck() {
        // Shown 500 ms after the tap unless the warning is suppressed or the screen's state is
        // saved by then. Acceptance comes back through onWarningAccepted.
        Handler(Looper.getMainLooper()).postDelayed({
            val dialog = BatteryWarningDialog(this)
            // context is passed to shouldSkipWarning as it stands when the delayed block runs.
            if (!isStateSaved && !dialog.shouldSkipWarning(context)) {
                dialog.show(childFragmentManager, "BatteryWarningDialog")
            }
        }, 500)
    }

    /**
     * Draws the normal panel with the name, thumbnail and empty track lines. It sets displayState
     * to 0 so onTrackChanged may clear the track info, and resets offlineShown so a later loss of
     * network shows the dialog again.
     */
    private fun showCurrentRadioInfo(currentRadio: MinimalRadio) {
        Timber.d("Timber: audioPlayerFragment: showing current radio info")
        val b = binding ?: return
        displayState = 0

        b.ivCurrentRadioImage.visibility = View.VISIBLE
        b.ibPlayPause.visibility = View.VISIBLE
        b.ivCurrentRadioImage.clipToOutline = true
        loadRadioImage(b.ivCurrentRadioImage, currentRadio)
        b.currentRadio.text = currentRadio.name
        b.currentRadio.contentDescription = getString(R.string.selected_radio) + currentRadio.name
        b.nowPlayingTitle.text = ""
        b.nowPlayingInfo.text = ""
        b.trackImage.visibility = View.GONE
        offlineShown = false
    }

    private fun showOfflineFields() {
        Timber.d("Timber: audioPlayerFragment: showing offline fields")
        // A value of 2 keeps the buffering spinner from being shown and makes onTrackChanged
        // return early.
        displayState = 2
        // Needs no view binding. The dialog goes to the parent's fragment manager, not the child
        // one, and is not shown again until radio info has been shown.
        if (!offlineShown) OfflineDialog().show(parentFragmentManager, "OfflineDialog")
        offlineShown = true
    }

    /**
     * Keeps the thumbnail and play button, and replaces the track lines with a warning split
     * across the title and info lines.
     */
    private fun showUnavailableFields(currentRadio: MinimalRadio?) {
        Timber.d("Timber: audioPlayerFragment: showing unavailable fields")
        val b = binding ?: return
        displayState = 1
        b.ivCurrentRadioImage.clipToOutline = true
        if (currentRadio != null) loadRadioImage(b.ivCurrentRadioImage, currentRadio)

        b.ivCurrentRadioImage.visibility = View.VISIBLE
        b.ibPlayPause.visibility = View.VISIBLE

        // The layout params are read, changed and assigned back. Assigning them back is what makes
        // the view take the new width.
        val layoutParams = b.nowPlayingTitle.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        b.nowPlayingTitle.layoutParams = layoutParams

        b.currentRadio.text = currentRadio?.name
        b.ivCurrentRadioImage.clipToOutline = true

        // observePlaybackState compares the title with this same string to tell whether the
        // warning is showing.
        b.nowPlayingTitle.text = getString(R.string.this_radio_might)
        b.nowPlayingInfo.text = getString(R.string.be_broken)
        b.trackImage.visibility = View.GONE
        offlineShown = false
    }

    private fun observePlaybackState(b: FragmentAudioPlayerBinding) {
        // Once playback reaches PLAYING, a showing unavailable warning is cleared. The warning is
        // detected by comparing the title text with that string.
        AppSettings.getInstance().playbackState.observe(viewLifecycleOwner) { state ->
            updatePlaybackControls(state, b)

            if (state == PlaybackState.PLAYING && 
                b.nowPlayingTitle.text == getString(R.string.this_radio_might)) {
                b.nowPlayingTitle.text = ""
                b.nowPlayingInfo.text = ""
                b.trackImage.visibility = View.GONE
            }
        }
    }

    private fun observePremium(context: Context) {
        // Only a premium emission arriving within 15 seconds of the recorded launch time, while
        // not already playing, starts the startup radio. For example, a launch at t with an
        // emission at t+9 s plays, while t+20 s does nothing. Emissions for non-premium users only
        // log.
        AppSettings.getInstance().premiumUser.observe(viewLifecycleOwner) { activated ->
            if (activated == true &&
                AppSettings.getInstance().playbackState.value != PlaybackState.PLAYING) {
                val isAppBooting = System.currentTimeMillis() - AppSettings.getInstance().lastLaunchTime < 15000L
                Timber.d("Timber: audioPlayerFragment: user is premium, checking if app is booting")

                if (isAppBooting) {
                    Timber.d("Timber: audioPlayerFragment: app is booting, trying to play startup radio")
                    playerViewModel.startOnLaunch(context)
                }
                return@observe
            }
            Timber.d("Timber: audioPlayerFragment: user is not premium")
        }
    }

    /**
     * Returns without observing if detached. A reward unlocks dark mode only when the reward
     * dialog was opened for dark mode.
     */
    private fun observeDarkModeReward() {
        val activity = activity ?: return
        
        RewardVideoManager.getInstance().getRewardedEvent().observe(
            viewLifecycleOwner, 
            Observer { isUnlocked ->
                if (RewardVideoDialog.isDarkMode && isUnlocked == true) {
                    Timber.d("Timber: reward: unlocking dark mode")
                    val darkModeManager = DarkModeManager()
                    darkModeManager.unlockDarkMode(
                        activity, 
                        playerViewModel.viewModelScope
                    )
                }
            }
        )
    }

    /**
     * Null or blank messages are ignored. Any other message goes to the view model with the
     * application context, which is null when the fragment is detached.
     */
    private fun observeError() {
        AppSettings.getInstance().error.observe(viewLifecycleOwner) { error ->
            if (error != null && !error.isBlank()) {
                playerViewModel.handleError(activity?.applicationContext)
            }
        }
    }

    /**
     * Tracks missing an artist or title are skipped, so the previous text stays. After UTF-8
     * decoding, the artist goes to the info line and the title to the title line.
     */
    private fun observeNowPlaying(b: FragmentAudioPlayerBinding) {
        AppSettings.getInstance().currentTrack.observe(viewLifecycleOwner) { track ->
            if (track == null || track.artist.isBlank() ||
                track.title.isBlank()) return@observe

            Timber.d("Timber: audioPlayerFragment: updating now playing info")

            b.nowPlayingInfo.text = OwnStringUtils.getInstance().decodeToUTF8(track.artist)
            b.nowPlayingTitle.text = OwnStringUtils.getInstance().decodeToUTF8(track.title)

            b.trackImage.visibility = View.VISIBLE
            var hasImageUrl = false

            // A blank URL falls back to the bundled track icon, loaded through the same Glide
            // chain.
            if (!track.imageUrl.isBlank()) {
                hasImageUrl = true
            }

    // Toujours utiliser Glide, même pour image simple
            val glideRequest = if (hasImageUrl) {
                Glide.with(this).load(track.imageUrl)
            } else {
                    Glide.with(this).load(R.drawable.ic_track)
            }

            glideRequest
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_track)
                .into(b.trackImage)
        }
    }
    /**
     * Animates play/pause from the state, except during the initial load. This method only ever
     * makes the spinner visible, for BUFFERING while displayState is -1, 0 or 1, and never hides
     * it.
     */
    private fun updatePlaybackControls(playbackState: PlaybackState?, b: FragmentAudioPlayerBinding) {
        if (!initialLoad) {
            PlayPauseAnimation.animatePlayPauseButton(playbackState, b.ibPlayPause, b.pbLoading)
        }

        if (playbackState == PlaybackState.BUFFERING && displayState < 2) {
            Timber.d("Timber: audioPlayerFragment: updating progress bar visibility")
            b.pbLoading.visibility = View.VISIBLE
        }
    }

    /**
     * When collapsed, an interstitial is shown in the view model's scope and the detail screen is
     * opened. When expanded, the activity goes back. The cast expects MainActivity as host.
     */
    private fun openDetailScreen() {
        val activity = activity ?: return
        val mainActivity = activity as MainActivity

        if (!detailsExpanded) {
            Timber.d("Timber: audioPlayerFragment: navigating to detail screen")
            AdManager.getInstance().showInterstitial(WeakReference(mainActivity), playerViewModel.viewModelScope)

            mainActivity.navigateToDetail()
        } else {
            mainActivity.goBack()
        }
    }

    /**
     * The label, both content descriptions and the icon all follow detailsExpanded. Because this
     * runs in onResume, a change made through setDetailsExpanded is drawn on the next resume.
     */
    private fun updateDetailsToggle() {
        val b = binding ?: return
        b.showDetails.text = getString(if (detailsExpanded) R.string.hideDetails else R.string.showDetails)
        b.showDetails.contentDescription = getString(if (detailsExpanded) R.string.hideDetails else R.string.showDetails)
        b.icon.contentDescription = getString(if (!detailsExpanded) R.string.showDetails else R.string.hideDetails)

        Glide.with(this).asDrawable()
            .load(if (detailsExpanded) R.drawable.ic_less else R.drawable.ic_more)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_more)
            .into(b.icon)
    }

    /**
     * Only stores the flag. Nothing is redrawn until updateDetailsToggle runs.
     */
    fun setDetailsExpanded(expanded: Boolean) {
        detailsExpanded = expanded
    }

    companion object
}
