/*
 * Shows app open ads as the user moves between activities. At construction it registers itself for
 * the application's activity lifecycle callbacks, so every activity start reaches
 * onActivityStarted. That callback checks AppSettings, a launch counter in shared preferences and
 * remote config, then calls fetchAd and showAdIfAvailable. The three fields are shared state: the
 * load callback sets the ad and its load time, the show callbacks drive the showing flag, and both
 * dismissal and activity destruction clear the ad. A show runs 500 ms later on the main looper,
 * and only when the interstitial is not in full screen.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.seldefen.haitiradios.MainApplication
import com.seldefen.haitiradios.R
import timber.log.Timber
import app.backend.RemoteConfig
import java.util.Date
import kotlin.random.Random
import app.settings.AppSettings

/**
 * Lifecycle observer for app open ads.
 */
class AppOpenAdManager(application: MainApplication) : Application.ActivityLifecycleCallbacks {

    /**
     * Holds the last loaded ad. The load callback sets it, and it is cleared on dismissal and
     * whenever any activity is destroyed.
     */
    private var appOpenAd: AppOpenAd? = null
    /**
     * Set true once the ad reports that it is on screen and false again on dismissal; while true,
     * showAdIfAvailable returns early.
     */
    private var isShowing: Boolean = false
    /**
     * Epoch milliseconds of the last successful load, read by isAdFresh. Its starting value of 0
     * is never used, because the ad stays null until a load sets both fields.
     */
    private var loadTime: Long = 0

    init {
        Timber.d("Timber: advertising: AppOpenAd: Initializing app open manager")
        application.registerActivityLifecycleCallbacks(this)
    }

    private fun createAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * Ad is available for showing.
     */
    private fun isAdAvailable(): Boolean {
        return this.appOpenAd != null && this.isAdFresh()
    }

    /**
     * Prevents that we have a too old open ad to show.
     */
    private fun isAdFresh(): Boolean {
        val dateDifference: Long = Date().time - this.loadTime

        // An ad stays fresh for 4 hours
        val numMilliSecondsPerHour: Long = 3600000
        // Fresh means strictly under 4 × 3,600,000 = 14,400,000 ms since the load. An ad loaded at
        // 10:00 is still fresh at 13:59 and stale from 14:00, after which fetchAd loads a
        // replacement.
        return (dateDifference < (4 * numMilliSecondsPerHour))
    }

    /**
     * Shows the app open ad after a short delay if a fresh one is loaded and none is showing.
     */
    private fun showAdIfAvailable(activity: Activity) {
        val appSettings = AppSettings.getInstance()

        // Don't show if app open ads or all ads are disabled
        when (
            appSettings.isAdShowing ||
            appSettings.premiumUser.value == true
        ){
            true -> return
            else -> {}
        }

        // Don't show if something is already showing
        if (this.isShowing) {
            Timber.d("Timber: advertising: AppOpenAd: Can not show ad, already showing or not yet available.")
            return
        }

        // Don't show if no fresh ad is loaded
        when (isAdAvailable()){
            true -> {
                Timber.d("Timber: advertising: AppOpenAd: Will show ad.")
            }
            else -> {
                Timber.d("Timber: advertising: AppOpenAd: Can not show ad, already showing or not yet available.")
                return
            }
        }

        // A new callback is built on each show attempt and captures this activity, so a dismissal
        // refetches with it.
        val fullScreenContentCallback =
            object : FullScreenContentCallback() {

                override fun onAdDismissedFullScreenContent() {
                    Timber.d("Timber: advertising: AppOpenAd: onAdDismissedFullScreenContent")
                    // The used ad must be cleared before fetchAd runs, because otherwise
                    // isAdAvailable would still report the old ad and the fetch would return
                    // without loading.
                    this@AppOpenAdManager.appOpenAd = null
                    this@AppOpenAdManager.isShowing = false
                    this@AppOpenAdManager.fetchAd(activity)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    Timber.d("Timber: advertising: AppOpenAd: onAdFailedToShowFullScreenContent: %s", adError?.message)
                }

                override fun onAdShowedFullScreenContent() {
                    this@AppOpenAdManager.isShowing = true
                    Timber.d("Timber: advertising: AppOpenAd: onAdShowedFullScreenContent")
                }
            }

        // Takes a local copy so the delayed task shows this exact ad even if the field is cleared
        // during the wait.
        val ad = appOpenAd
        if (ad == null) {
            Timber.d("Timber: advertising: AppOpenAd: Can not show ad, is null.")
        } else {
            // Nothing above is checked again when the delayed task runs; only the interstitial
            // test in showAd applies at that point.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    this.showAd(ad, fullScreenContentCallback, activity)
                },
                500,
            )
        }
    }

    private fun showAd(ad: AppOpenAd, fullScreenContentCallback: FullScreenContentCallback, activity: Activity) {
        ad.fullScreenContentCallback = fullScreenContentCallback
        // The ad is shown only when the interstitial reports exactly false. In any other case the
        // callback stays attached, nothing appears, and the ad remains loaded for a later attempt.
        if (InterstitialAds.getInstance().fullScreenShowing == false) {
            ad.show(activity)
        }
    }

    /**
     * Loads an app open ad unless a fresh one is already available.
     */
    fun fetchAd(activity: Activity) {
        Timber.d("Timber: advertising: AppOpenAd: fetching ad")

        // Returns early when a fresh ad is already loaded, so a stale or missing ad is the only
        // case that starts a load.
        when (this.isAdAvailable()) {
            true -> { return }
            false -> {}
        }

        val adRequest = this.createAdRequest()
        val loadCallback =
            object : AppOpenAd.AppOpenAdLoadCallback() {
                // Loading is asynchronous, so the ad and its timestamp are stored here later, not
                // by the time fetchAd returns.
                override fun onAdLoaded(ad: AppOpenAd) {
                    Timber.d("Timber: advertising: AppOpenAd: ad loaded")
                    this@AppOpenAdManager.appOpenAd = ad
                    this@AppOpenAdManager.loadTime = Date().time
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Timber.d("Timber: advertising: AppOpenAd: could not load ad: %s", loadAdError.message)
                }
            }

        AppOpenAd.load(
            activity, activity.getString(R.string.app_open_controlegroep), adRequest,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback,
        )
    }

    //region ActivityLifecycle implementation
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Any destroyed activity drops the loaded ad, so the next qualifying start must load a new
        // one.
        this.appOpenAd = null
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        val appSettings = AppSettings.getInstance()
        Timber.d("Timber: advertising: AppOpenAd: activity started, noAppOpenAdNow " +
                "value: %s", appSettings.isAdShowing)
        when (
                appSettings.isAdShowing ||
                appSettings.premiumUser.value == true
        ){
            true -> return
            else -> {}
        }

        try {
            val sharedpref = activity.getSharedPreferences(
                    activity.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE
            )

            // Defaults to 1 when the key is missing. Values 1 and 2 skip, so ads are considered
            // only from a count of 3.
            val launchCounter = sharedpref.getInt(
                    activity.getString(R.string.sharedpref_key_launch_counter_key),
                    1
            )

            // Skip until the app has been launched often enough
            when (launchCounter < 3) {
                true -> {
                    Timber.d("Timber: advertising: AppOpenAd: not enough launches, skipping")
                    return
                }
                false -> {
                    when (isAdAvailable()) {
                        // Because the load finishes later, a start that triggers this fetch
                        // usually finds no ad in showAdIfAvailable below, and the ad becomes
                        // usable on a later start.
                        false -> this.fetchAd(activity)
                        true -> {}
                    }
                    val showAdOpen = RemoteConfig.getOrCreateInstance().showAdOpen
                    // openChance must be positive, because Random.nextInt throws for zero or less
                    // and the outer catch then ends the callback silently. With a value of 4,
                    // nextInt yields 0 to 3, so a start passes about one time in four, and only
                    // when showAdOpen is exactly "1".
                    val openChance = RemoteConfig.getOrCreateInstance().appOpenChance.toInt()
                    // Show with a chance of one in openChance
                    when ((Random.nextInt(openChance) == 0) && (showAdOpen == "1")) {
                        false -> Timber.d(
                                "Timber: advertising: AppOpenAd: tough luck, showAdOpen " +
                                        "is: %s, adOpenChance is: %s", showAdOpen, openChance
                        )

                        true -> {

                            Timber.d("Timber: advertising: AppOpenAd: showing ad if available")
                            this.showAdIfAvailable(activity)
                        }
                    }
                }
            }
        }catch ( e: Exception) {}
    }

    override fun onActivityStopped(activity: Activity) {}

    //endregion
}
