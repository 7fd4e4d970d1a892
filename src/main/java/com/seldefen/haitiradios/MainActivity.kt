/*
 * Hosts the navigation graph and routes shared app state into the UI. onCreate binds the nav
 * controller and asks the view model to load premium, dark-mode and consent state. It then
 * registers LiveData observers on the AppSettings, PurchaseManager and RemoteConfig singletons,
 * and these observers decide whether banners and interstitials are shown or reloaded and which
 * night mode applies. Ads start only once premiumUser emits false, which attaches the
 * BannerFragment and runs initAds. The network callback lives from onResume to onPause, and
 * onDestroy releases the singletons' resources and removes every observer this activity added.
 */
package com.seldefen.haitiradios

import app.ads.AdManager
import timber.log.Timber
import app.ads.BannerFragment
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewStub
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import battery.BatteryOptimizationHelper
import app.purchase.PurchaseManager
import cache.CacheManager
import com.google.android.gms.ads.MobileAds
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import consent.ConsentManager
import app.util.Debouncer
import app.util.OwnStringUtils
import app.util.ViewModelFactories
import java.lang.ref.WeakReference
import app.backend.NetworkStateMonitor
import app.backend.OfflineDialog
import app.backend.RemoteConfig
import playback.AudioPlayingManager
import app.audio.AudioPlayerFragment
import app.audio.PlaybackState
import app.alarm.WakeLockHolder
import app.settings.AppSettings
import app.radios.MinimalRadio
import app.radios.RadioDetailsFragmentDirections
import app.radios.RadiosBaseFragmentDirections
import settings.SettingsFragmentDirections
import app.ui.main.MainViewModel

/** The activity that hosts the navigation between the radio screens, the audio player and the ads.
 *
 *  On creation it:
 *
 *  - sets up the navigation
 *  - observes the premium status, the dark mode settings, the perks and the online status
 *  - checks whether the user's locale is European and handles GDPR consent
 *  - shows the banner fragment and loads ads while the user is not premium
 * */
class MainActivity: AppCompatActivity() {

    /**
     * Created lazily by applyNightMode on the main looper and used only for night-mode posts;
     * onDestroy drops pending posts and nulls it, so no mode switch runs after destruction.
     */
    private var handler: Handler? = null
    /**
     * Stays null until premiumUser first emits false, so every bannerFragment?. call before then,
     * or for a premium user, does nothing.
     */
    private var bannerFragment: BannerFragment? = null
    /**
     * Its viewModelScope is handed to the ad, consent, purchase, remote-config and audio
     * singletons as the coroutine scope for the work started from here.
     */
    private val mainViewModel by viewModels<MainViewModel> {
        ViewModelFactories.createMainViewModelFactory(this)
    }
    /**
     * Remote-config values captured as strings by initAds; the observers there compare later
     * emissions against them to decide whether a reload is needed.
     */
    private var lastAdsSetting = ""
    private var lastBannerSetting = ""
    /**
     * One instance is shared by reloadAds and reloadBanners, so a call to either within the 5000
     * window passed to tryAcquire also blocks the other.
     */
    private val reloadThrottle = Debouncer()
    /**
     * Both are assigned in setupNavigation during onCreate; the navigation methods use safe calls,
     * so they do nothing if called before that.
     */
    private var navHostFragment: NavHostFragment? = null
    private var navController: NavController? = null

    override fun onSupportNavigateUp() : Boolean {
        AppSettings.getInstance().isInForeground = true
        // The nav controller is asked first, and the elvis turns a missing controller into false;
        // the superclass handles the up action only when the controller could not navigate up.
        return navController?.navigateUp() ?: false || super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("Timber: MainActivity: Creating")
        // init MobileAds SDK
        MobileAds.initialize(this)
        setContentView(R.layout.activity_main)
        // Must follow setContentView, because it looks the nav host up in the inflated layout.
        setupNavigation()
        syncAdvertiserIdCollection()
        mainViewModel.loadPremiumStatus(this)
        mainViewModel.updateDarkMode(this)
        mainViewModel.initialize(this)
        // The observers are registered after the load calls, and LiveData hands its latest value
        // to a new observer once the activity is started, so values set by those loads still reach
        // them.
        observePremiumStatus()
        observeDarkModeUnlocked()
        observePerks()
        observeDarkModeEnabled()
        observeOnlineStatus()
        initLocaleAndConsent()
        AudioPlayingManager.getInstance().connect(this, mainViewModel.viewModelScope)
        // Marks the pending launch as handled and records its time in the shared settings.
        with(AppSettings.getInstance()) {
            this.isLaunchPending = false
            this.lastLaunchTime = System.currentTimeMillis()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("Timber: MainActivity: destroying")

        // Releases the resources of the ad, cache and consent singletons before the per-activity
        // cleanup below.
        AdManager.getInstance().releaseResources()
        CacheManager.getInstance().clear()
        ConsentManager.getInstance(mainViewModel.viewModelScope).release()

        // Each attached fragment is removed with commitAllowingStateLoss, because by destruction
        // the state is usually already saved and a plain commit would then throw; any failure is
        // only logged.
        supportFragmentManager.fragments.forEach { fragment ->
            fragment?.let {
                try {
                    supportFragmentManager
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss()
                } catch(e: Exception) {
                    Timber.e(e)
                }
            }
        }

        handler?.removeCallbacksAndMessages(null)
        handler = null

        // Observers registered with this activity as owner are removed from the long-lived
        // singletons' LiveData, covering every observe call made in this class.
        with(AppSettings.getInstance()) {
            networkConnection.removeObservers(this@MainActivity)
            personalizedAds.removeObservers(this@MainActivity)
            darkModeUnlocked.removeObservers(this@MainActivity)
            darkModeEnabled.removeObservers(this@MainActivity)
            gdprConsentGiven.removeObservers(this@MainActivity)
        }
        with(RemoteConfig.getOrCreateInstance()) {
            interstitialAdOptimizationLiveData.removeObservers(this@MainActivity)
            bannerAdOptimizationLiveData.removeObservers(this@MainActivity)
        }
        AppSettings.getInstance().premiumUser.removeObservers(this)
        PurchaseManager.getInstance().premiumState.removeObservers(this)
        PurchaseManager.getInstance().perksState.removeObservers(this)
        AudioPlayingManager.getInstance().disconnect()
        WakeLockHolder.instance.releaseWakeLock()
        navHostFragment = null
    }

    override fun onPause() {
        super.onPause()
        Timber.d("Timber: MainActivity: pausing")
        // Pairs with the registration in onResume, passing the same NetworkStateMonitor instance
        // so that exact callback is removed.
        connectivityManager?.unregisterNetworkCallback(NetworkStateMonitor.getInstance())
    }

    override fun onResume() {
        super.onResume()
        Timber.d("Timber: MainActivity: resuming")
        // Purchases are re-initialized on every resume, in addition to each non-null premiumUser
        // emission.
        PurchaseManager.getInstance().initialize(this, mainViewModel.viewModelScope)
        // Acts only when the battery settings screen was opened earlier, so coming back from it
        // shows the result toast.
        checkBatteryOptimization()
        val networkRequest = NetworkRequest.Builder().build()
        connectivityManager?.registerNetworkCallback(networkRequest, NetworkStateMonitor.getInstance())
    }

    override fun onStop() {
        super.onStop()
        Timber.d("Timber: MainActivity: stopping")
        // Set back to true by onSupportNavigateUp and the navigation methods.
        AppSettings.getInstance().isInForeground = false
    }

    fun setCurrentRadio(radio: MinimalRadio) {
        // If no fragment carries the audio-player tag, the cast yields null and the radio is not
        // played.
        val audioPlayerFragment = supportFragmentManager.findFragmentByTag(AUDIO_PLAYER_FRAGMENT) as AudioPlayerFragment?
        audioPlayerFragment?.playRadioFromUser(radio)
    }

    fun reloadAds() {
        // A call within the throttle window returns silently, so both the interstitial preload and
        // the async banner reload run only for the first call in a window.
        if(!reloadThrottle.tryAcquire(5000)) return
        Timber.d("Timber: MainActivity: reloading ads")
        AdManager.getInstance().preloadInterstitial(WeakReference(this), mainViewModel.viewModelScope)
        bannerFragment?.reloadBannerAsync(WeakReference(this), mainViewModel.viewModelScope)
    }

    fun reloadBanners() {
        if(!reloadThrottle.tryAcquire(5000)) return
        Timber.d("Timber: MainActivity: reloading banners")
        // Unlike reloadAds, this uses the banner's plain reloadBanner and leaves interstitials
        // alone.
        bannerFragment?.reloadBanner(WeakReference(this), mainViewModel.viewModelScope)
    }

    /** When there is no fragment to go back to, shuts the app down if playback is stopped and
     * otherwise moves it to the background. */
    override fun onBackPressed() {
        with(AppSettings.getInstance()) {
            // Uses the app-wide debouncer from AppSettings, which navigateToSettings also uses, so
            // a back press right after a settings click is ignored.
            if(!debouncer.tryAcquire()) return
            Timber.d("Timber: MainActivity: back pressed")
            if(isTaskRoot) {
                val navHostFragment = supportFragmentManager.primaryNavigationFragment
                // Only handled here when this is the task root and neither the nav host's child
                // manager nor the activity's manager has back-stack entries; with no primary
                // navigation fragment, null == 0 is false and the press goes to super.
                if(navHostFragment?.childFragmentManager?.backStackEntryCount == 0 &&
                    supportFragmentManager.backStackEntryCount == 0
                ) {
                    // Example: with a radio playing, the app is only sent to the background and
                    // playback continues; with playback stopped, the service is stopped and the
                    // task removed.
                    if(playbackState.value == PlaybackState.STOPPED) {
                        shutDown()
                    } else {
                        moveToBackground()
                    }
                    return
                }
            }
            super.onBackPressed()
        }
    }

    private fun setupNavigation() {
        Timber.d("Timber: MainActivity: setting up navigation")
        // The cast throws if the layout has no NavHostFragment under this id.
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        this.navHostFragment = navHostFragment
        this.navController = navHostFragment.navController
    }

    fun shutDown() {
        Timber.d("Timber: MainActivity: shutting down completely")
        // The service is stopped first, then the playback manager is shut down, and finally the
        // activity finishes and its task leaves the recents list.
        stopService(Intent(this, AudioPlayingService::class.java))
        AudioPlayingManager.getInstance().shutdown(this)
        finishAndRemoveTask()
    }

    private fun syncAdvertiserIdCollection() {
        // Only a true consent enables collection; false and a still-null value both disable it. It
        // runs once in onCreate and again on every consent emission.
        com.facebook.FacebookSdk.setAdvertiserIDCollectionEnabled(AppSettings.getInstance().gdprConsentGiven.value == true)
    }

    private fun checkBatteryOptimization() {
        with(AppSettings.getInstance()) {
            // The flag is cleared before the check, so the toast appears once per visit to the
            // battery settings.
            if(!isBatterySettingsOpened) return
            setBatterySettingsOpened(false)
            val powerManager =
                applicationContext.getSystemService(POWER_SERVICE) as PowerManager
            Toast.makeText(
                this@MainActivity,
                if(BatteryOptimizationHelper().isIgnoringBatteryOptimizations(
                        this@MainActivity,
                        powerManager
                    )
                ) R.string.battery_optimized else R.string.battery_still_not_optimized,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun updateDarkMode() {
        with(AppSettings.getInstance()) {
            // All three values must have arrived, because each of their observers calls this
            // method; while any is still null nothing changes.
            if(darkModeUnlocked.value == null ||
                premiumUser.value == null ||
                darkModeEnabled.value == null
            ) return
            // Locked and not premium forces light mode whatever darkModeEnabled says. Example:
            // unlocked=false with premium=true falls through and follows darkModeEnabled.
            if(darkModeUnlocked.value == false && premiumUser.value == false) {
                if(isDarkModeEnabled()) {
                    Timber.d("Timber: MainActivity: dark mode: forcing to light mode")
                    applyNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                return
            }
            Timber.d(
                "Timber: MainActivity: dark mode: unlocked: %s, enabled: %s, premium: %s",
                darkModeUnlocked.value,
                darkModeEnabled.value,
                premiumUser.value
            )
            val darkModeEnabled = darkModeEnabled.value ?: false
            val darkModeCurrentlyEnabled = isDarkModeEnabled()
            // Comparing with the current configuration means a mode is set only when it differs;
            // for example, enabled=true while the UI is already night does nothing.
            if(darkModeEnabled && !darkModeCurrentlyEnabled) {
                applyNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else if(!darkModeEnabled && darkModeCurrentlyEnabled) {
                applyNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }

    private fun applyNightMode(nightMode: Int) {
        // applies the night mode after a short delay, replacing any pending change
        if(handler == null) handler = Handler(Looper.getMainLooper())
        handler?.let { handler ->
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ applyNightModeNow(nightMode) }, 300)
        }
    }

    private fun applyNightModeNow(nightMode: Int) {
        Timber.d("Timber: MainActivity: dark mode: enabling: %s", nightMode == AppCompatDelegate.MODE_NIGHT_YES)
        // setDefaultNightMode applies app-wide and recreates started activities whose
        // configuration changes.
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    /** Initialize advertising */
    private fun initAds() {
        Timber.d("Timber: MainActivity: initializing advertising")
        lastAdsSetting = RemoteConfig.getOrCreateInstance().interstitialAdOptimizationLiveData.value.toString()
        lastBannerSetting = RemoteConfig.getOrCreateInstance().bannerAdOptimizationLiveData.value.toString()
        // preloads the interstitial ad
        AdManager.getInstance().preloadInterstitial(WeakReference(this), mainViewModel.viewModelScope)
        // bannerFragment was set by initBannerFragment, which observePremiumStatus calls just
        // before this method.
        bannerFragment?.reloadBannerAsync(WeakReference(this), mainViewModel.viewModelScope)
        with(RemoteConfig.getOrCreateInstance()) {
            // LiveData replays its current value on observe; comparing with the value captured
            // above keeps that replay from reloading ads just preloaded. Blank values never
            // trigger a reload.
            // The observers of an earlier run are replaced, not added to.
            interstitialAdOptimizationLiveData.removeObservers(this@MainActivity)
            bannerAdOptimizationLiveData.removeObservers(this@MainActivity)
            interstitialAdOptimizationLiveData.observe(this@MainActivity) { ads ->
                if(!ads.isBlank() && lastAdsSetting != ads) {
                    AdManager.getInstance().reloadInterstitial(WeakReference(this@MainActivity), mainViewModel.viewModelScope)
                }
            }
            bannerAdOptimizationLiveData.observe(this@MainActivity) { banner ->
                if(!banner.isBlank() && lastBannerSetting != banner) {
                    Timber.d("Timber: MainActivity: reloading banner because banner ad optimization is changed to: %s", banner)
                    bannerFragment?.reloadBanner(WeakReference(this@MainActivity), mainViewModel.viewModelScope)
                }
            }
        }
    }

    private fun initBannerFragment() {
        Timber.d("Timber: MainActivity: initializing bannerFragment")
        (findViewById<ViewStub>(R.id.stubBannerFragment))?.let { banner ->
            if(banner.parent != null) banner.inflate() else banner.visibility = View.VISIBLE
        }
        // The fragment already registered under the tag is reused, so repeated premium=false
        // emissions or a recreated activity do not stack instances; replace swaps whatever
        // occupies the container.
        val banner = (supportFragmentManager.findFragmentByTag(BANNER_FRAGMENT) as BannerFragment?) ?: BannerFragment()
        bannerFragment = banner
        supportFragmentManager.beginTransaction()
            .replace(R.id.bannerFragment, banner, BANNER_FRAGMENT)
            .commit()
    }

    /** Stores whether the user's locale is European and handles GDPR consent if required. */
    private fun initLocaleAndConsent() {
        with(AppSettings.getInstance()) {
            // All locales of the current configuration are checked, not only the first one.
            isEuropean = OwnStringUtils.getInstance().isEuropeanLocale(resources.configuration.locales)
            // Consent handling, its observers and the view model's consent setup are set up only
            // where GDPR applies.
            if(isEuropean) {
                ConsentManager.getInstance(mainViewModel.viewModelScope).initialize(this@MainActivity)
                observeGdprConsent()
                observePersonalizedAds()
                mainViewModel.loadConsentInfo(this@MainActivity)
            }
        }
    }

    private fun isDarkModeEnabled() : Boolean {
        // Keeps only the night bits of uiMode; for example UI_MODE_NIGHT_YES gives true, while NO
        // and UNDEFINED give false.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return when(currentNightMode) {
            // night mode status cannot be determined
            Configuration.UI_MODE_NIGHT_UNDEFINED -> false
            Configuration.UI_MODE_NIGHT_NO -> false
            Configuration.UI_MODE_NIGHT_YES -> true
            else -> false // this will never happen but is here to satisfy the compiler
        }
    }

    private fun moveToBackground() {
        Timber.d("Timber: MainActivity: moving to background")
        // Starts the home screen instead of finishing, so this activity and any playback stay
        // alive.
        Intent(Intent.ACTION_MAIN).also { intent ->
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
        }
    }

    /**
     * Looked up on every access; the nullable cast lets callers skip network registration when the
     * service is missing.
     */
    val connectivityManager get() = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    /** Navigates to the radio detail screen */
    fun navigateToDetail() {
        Timber.d("Timber: MainActivity: navigating to detail screen")
        try {
            AppSettings.getInstance().isInForeground = true
            // The action is chosen by the current destination because each generated direction
            // belongs to its source destination; using an action the current destination lacks
            // throws, and the catch only logs it.
            val currentDestinationId = navController?.currentDestination?.id
            navController?.navigate(
                if(currentDestinationId == R.id.settingsFragment) {
                    SettingsFragmentDirections.toRadioDetailsFragment()
                } else {
                    RadiosBaseFragmentDirections.toRadioDetailsFragment()
                }
            )
        } catch(e: Exception) {
            // no need to crash but log the error
            Timber.e(e)
        }
    }

    /** Leaves the detail screen, as the up button does. */
    fun goBack() {
        // Does nothing until setupNavigation has run.
        navController?.navigateUp()
    }

    /** Navigates to the settings page from either the radio detail or the main overview screen.  */
    fun navigateToSettings() {
        with(AppSettings.getInstance()) {
            // Unlike navigateToDetail, this is guarded by the click debouncer.
            if(!debouncer.tryAcquire()) return
            Timber.d("Timber: MainActivity: navigating to settings screen")
            try {
                AppSettings.getInstance().isInForeground = true
                val currentDestinationId = navController?.currentDestination?.id
                navController?.navigate(
                    if(currentDestinationId == R.id.radioDetailsFragment) {
                        RadioDetailsFragmentDirections.toSettingsFragment()
                    } else {
                        RadiosBaseFragmentDirections.toSettingsFragment()
                    }
                )
            } catch(e: Exception) {
                Timber.e(e)
            }
        }
    }

    /** Observes the premium status. */
    private fun observePremiumStatus() {
        // Each non-null emission re-initializes purchases and re-checks dark mode; every false
        // emission re-attaches the banner and runs initAds again, which replaces its remote-config
        // observers.
        AppSettings.getInstance().premiumUser.observe(this) { status ->
            if(status == null) return@observe
            PurchaseManager.getInstance().initialize(this@MainActivity, mainViewModel.viewModelScope)
            updateDarkMode() // check whether unlock/ isPremium has any affect on darkMode
            if(status == false) {
                // show banner and ads only if user has not made a purchase
                Timber.d("Timber: MainActivity: premium user is now false")
                initBannerFragment()
                initAds()
                bannerFragment?.showContainer()
            } else {
                bannerFragment?.hideContainer()
            }
        }
    }

    private fun observeDarkModeUnlocked() {
        AppSettings.getInstance().darkModeUnlocked.observe(this) { status ->
            if(status != null) updateDarkMode()
        }
    }

    /** Observes the perks and the premium purchase status. */
    private fun observePerks() {
        // Fetched once and captured by the perks observer below.
        val alarmManager = applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
        with(PurchaseManager.getInstance()) {
            // Non-null purchase results are forwarded to the view model.
            premiumState.observe(this@MainActivity) { status ->
                if(status != null) mainViewModel.setPremiumUser(this@MainActivity, status)
            }
            // Only true cancels the alarms; false and null do nothing.
            perksState.observe(this@MainActivity) { status ->
                if(status == true) {
                    Timber.d("Timber: MainActivity: premium user: clearing perks")
                    mainViewModel.cancelAllAlarms(this@MainActivity, alarmManager)
                }
            }
        }
    }

    private fun observeDarkModeEnabled() {
        AppSettings.getInstance().darkModeEnabled.observe(this) { status ->
            if(status != null) updateDarkMode()
        }
    }

    /** Observes whether there is currently an Internet connection. */
    private fun observeOnlineStatus() {
        AppSettings.getInstance().networkConnection.observe(this) { status ->
            if(status == true) {
                reloadAds()
                if(AppSettings.getInstance().isNetworkRetry) {
                    RemoteConfig.getOrCreateInstance().fetchRemoteConfig(
                        this,
                        mainViewModel,
                        mainViewModel.viewModelScope
                    )
                }
            } else {
                // Every false emission shows a new dialog, including the value delivered on
                // observe when the app starts offline.
                OfflineDialog().show(supportFragmentManager, "OfflineDialog")
            }
        }
    }

    private fun observePersonalizedAds() {
        // An explicit Observer is used so that return@Observer can leave the lambda early.
        AppSettings.getInstance().personalizedAds.observe(this, Observer { status ->
            status?.let {
                // Skipped for premium users. The interstitial reload is not throttled;
                // the banner reload goes through reloadThrottle.
                if(AppSettings.getInstance().premiumUser.value == true) return@Observer
                Timber.d("Timber: MainActivity: reloading ads because personalized ads update to: %s", status)
                AdManager.getInstance().reloadInterstitial(WeakReference(this), mainViewModel.viewModelScope)
                reloadBanners()
            }
        })
    }

    /** Observes the GDPR consent: advertiser-ID collection follows it, and the form shows while no consent was given. */
    private fun observeGdprConsent() {
        AppSettings.getInstance().gdprConsentGiven.observe(this) { consent ->
            syncAdvertiserIdCollection()
            // A null consent and a false consent both show the form.
            if(consent != true) {
                Timber.d("Timber: MainActivity: gdpr consent not yet given")
                ConsentManager.getInstance(mainViewModel.viewModelScope).showConsentForm(this@MainActivity)
            }
        }
    }

    companion object {
        /**
         * Tags under which the fragments are found again; AUDIO_PLAYER_FRAGMENT is only looked up
         * here, never added.
         */
        private const val BANNER_FRAGMENT = "BANNER_FRAGMENT"
        private const val AUDIO_PLAYER_FRAGMENT = "AUDIO_PLAYER_FRAGMENT"
    }
}
