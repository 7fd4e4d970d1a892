package app.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldefen.haitiradios.R
import app.backend.RemoteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import app.settings.AppSettings
import java.lang.ref.WeakReference
import java.util.Date

class InterstitialAds {

    private var isLoading   = false
    private var adShown     = false
    private var listener                        : InterstitialListener?      = null
    private var contextRef                      = WeakReference<Context>(null)
    private var analytics                       : FirebaseAnalytics?                 = null
    private var highAd                          : AdManagerInterstitialAd?           = null
    private var mediumAd                        : AdManagerInterstitialAd?           = null
    private var lowAd                           : AdManagerInterstitialAd?           = null

    private var highAdId                        = ""
    private var mediumAdId                      = ""
    private var lowAdId                         = ""

    private var highStatus                      = 0     // -1 error or skipped, 0 loading, 1 ready
    private var mediumStatus                    = 0
    private var lowStatus                       = 0

    private var isReady                         = false                              // True once any of the ads has loaded
    var         fullScreenShowing               = false
    private var lastShownTime                   = 0L                                 // Tracks the last time an ad was shown

    interface InterstitialListener {
        fun onAdDismissed(context: Context?)
        fun onAdShown(context: Context?)
    }

    companion object {
        @Volatile
            private var instance    : InterstitialAds?          = null

            fun getInstance() : InterstitialAds
            {
                // Double-checked locking: the volatile read avoids locking once the instance
                // exists, and the second check inside the lock stops two threads from each
                // creating one.
                return instance ?: synchronized(this) {
                    instance ?: InterstitialAds().also { instance = it }
                }
            }
    }

    private fun createFullScreenCallback() : FullScreenContentCallback
    {
        return object: FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                Timber.d("Timber: advertising: interstitial: showing full screen content")
                AppSettings.getInstance().setAdShowing(true)
                listener?.onAdShown(contextRef.get())
                fullScreenShowing = true
                adShown = true
            }

            /**
             * Dismissal and failure to show both call onAdDismissed, so the listener gets one end
             * signal either way.
             */
            override fun onAdDismissedFullScreenContent() {
                Timber.d("Timber: advertising: interstitial: dismissed")
                listener?.onAdDismissed(contextRef.get())
                fullScreenShowing = false
                AppSettings.getInstance().setAdShowing(false)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Timber.d("Timber: advertising: interstitial: failed to show")
                listener?.onAdDismissed(contextRef.get())
                fullScreenShowing = false
                AppSettings.getInstance().setAdShowing(false)
            }
        }
    }

    // This code is identical for H, M and L ads
    private fun createLoadCallback(category : String) : AdManagerInterstitialAdLoadCallback
    {
        return object: AdManagerInterstitialAdLoadCallback() {
            override fun onAdLoaded(loadedAd: AdManagerInterstitialAd) {
                Timber.d("Timber: advertising: interstitial: %s: loaded", category)
                // Any single loaded slot makes the instance ready. Which ad is shown is decided
                // later from the per-slot statuses.
                isReady = true
                // Any category other than "H" or "M" is stored in the low slot.
                if (category == "H")            { highStatus = 1 ; highAd = loadedAd }
                else if (category == "M")       { mediumStatus = 1 ; mediumAd = loadedAd }
                else                            { lowStatus = 1 ; lowAd = loadedAd }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Timber.d("Timber: advertising: interstitial: load error for category %s: %s", category, "code ${loadAdError.code}: ${loadAdError.message}")
                if (category == "H")        { highStatus = -1 }
                else if (category == "M")   { mediumStatus = -1 }
                else                        { lowStatus = -1 }
                // In strategy "0", high and medium are set to -1 before loading, so a single
                // failure of the low slot is enough to reach this state.
                if ((highStatus == -1) and (mediumStatus == -1) and (lowStatus == -1 ))
                {
                    // No ads loaded, reset flags to ensure we can try again later
                    isLoading = false
                    isReady = false
                }
            }
        }
    }

    private fun wasShownWithinSeconds(seconds: Long): Boolean {
        val elapsed = Date().time - lastShownTime
        Timber.d("Timber: advertising: interstitial: shown seconds ago: %s", elapsed / 1000)
        // Zero means nothing has been shown yet, which never counts as recent. For example, a show
        // 12,000 ms ago with seconds = 30 gives 12000 < 30000, so this returns true.
        return lastShownTime != 0L && (elapsed < seconds * 1000)
    }

    private fun assignAdUnitIds(context: Context)
    {
        var optimizeStrategy = RemoteConfig.getOrCreateInstance().interstitialAdOptimizationLiveData.value
        Timber.d("Timber: advertising: interstitial: completing ids with strategy: %s", optimizeStrategy)
        // Ids are cleared first so that ids from an earlier strategy cannot remain in a slot this
        // strategy leaves empty.
        highAdId = ""
        mediumAdId = ""
        lowAdId = ""
        if (optimizeStrategy == "0")
        {
            lowAdId = context.getString(R.string.interstitial_controlegroep)
            highStatus = -1
            mediumStatus = -1
        }
        else
        {
            if (optimizeStrategy == "1")
            {
                highAdId = context.getString(R.string.interstitial_manueel_high)
                mediumAdId = context.getString(R.string.interstitial_manueel_medium)
                lowAdId = context.getString(R.string.interstitial_manueel_low)
            }
            else
            {
                highAdId = context.getString(R.string.interstitial_google_high)
                mediumAdId = context.getString(R.string.interstitial_google_medium)
                lowAdId = context.getString(R.string.interstitial_google_low)
            }
        }
    }

    private suspend fun loadAd(context: Context, adUnitId: String, category: String)
    {
        // A blank id skips the request and leaves the slot's status unchanged. In strategy "0",
        // high and medium have blank ids.
        if (!adUnitId.isBlank())
        {
            // The slot is marked as loading before the request, so an earlier status of 1 or -1
            // does not carry into this round.
            if (category == "H")  {Timber.d("Timber: advertising: interstitial: loading high") ; highStatus = 0 }
            else if (category == "M")  {Timber.d("Timber: advertising: interstitial: loading medium") ; mediumStatus = 0 }
            else                    {Timber.d("Timber: advertising: interstitial: loading low") ; lowStatus = 0 }
            withContext(Dispatchers.Main) { // the ad API must be called on the main thread
                AdManagerInterstitialAd.load(
                    context,
                    adUnitId,
                    AdManager.getInstance().createAdRequest(),
                    createLoadCallback(category)
                )
            }
        }
    }

    fun preload(context: WeakReference<Context>, scope: CoroutineScope)
    {
        // Returns early while a round is in flight, or when the user is premium.
        if (isLoading or (AppSettings.getInstance().premiumUser.value == true)) return
        isLoading = true                    // Reset after an ad was shown, on a forced reload or when all loads failed
        isReady = false                     // This is set to true if any of the ads has loaded
        val loadContext = context.get() ?: return
        // The weak reference is kept so that the full-screen callbacks can pass the context to the
        // listener without holding it alive.
        contextRef = context
        scope.launch {
            withContext(Dispatchers.Main) {
                Timber.d("Timber: advertising: loading interstitial")
                if (analytics == null) analytics = FirebaseAnalytics.getInstance(loadContext)
                assignAdUnitIds(loadContext)
                val strategy = RemoteConfig.getOrCreateInstance().interstitialAdOptimizationLiveData.value
                if (strategy == "0")    // Control group only uses the low slot
                {
                    highStatus = -1
                    mediumStatus = -1
                }
                else
                {
                    loadAd(loadContext, highAdId, "H")
                    loadAd(loadContext, mediumAdId, "M")
                }
                loadAd(loadContext, lowAdId, "L")
            }
        }
    }

    fun setListener(listener: InterstitialListener)
    {
        this.listener = listener
    }

    fun reset()
    {
        // The status fields are not reset here, so the ad objects are cleared while a status may
        // still read 1.
        isReady = false
        highAd = null
        mediumAd = null
        lowAd = null
        listener = null
        contextRef.clear()
    }

    fun clearListener()
    {
        listener = null
    }

    fun show (weakActivity: WeakReference<Activity>, scope: CoroutineScope)
    {
        val activity = weakActivity.get() ?: return

        // Premium users get no interstitials
        if (AppSettings.getInstance().premiumUser.value == true) {
            Timber.d("Timber: advertising: interstitial: not showing as user is premium")
            return
        }

        // Nothing loaded yet: start a fresh load instead of showing
        if (!isReady) {
            Timber.d("Timber: advertising: interstitial: not ready at showtime, reloading")
            forceReload(WeakReference<Context>(activity), scope)
            return
        }

        // Check if we should skip showing the ad
        if (shouldSkipShow()) {
            Timber.d("Timber: advertising: interstitial: skipping show, not long enough ago")
            return
        }

        // Pick the highest-priority ad that has loaded
        val selectedAd = when
        {
            (highStatus == 1) -> {Timber.d("Timber: advertising: interstitial: showing H") ; highAd }
            (mediumStatus == 1) ->   {Timber.d("Timber: advertising: interstitial: showing M") ; mediumAd }
            (lowStatus == 1) -> {Timber.d("Timber: advertising: interstitial: showing L") ; lowAd }
            else -> { null }
        }

        // Show the selected ad, if ready
        if (selectedAd != null) {
            AppSettings.getInstance().setAdShowing(true)
            // A new callback is attached before show() so that showing, dismissal and failure
            // events reach this instance.
            selectedAd.fullScreenContentCallback = createFullScreenCallback()
            selectedAd.show(activity)
            // Clearing isLoading here lets the preload call at the end of this method start a
            // fresh round. Without it, preload would return early because the previous round is
            // still flagged as loading.
            isLoading = false
            lastShownTime = Date().time // Utiliser Date pour obtenir le temps actuel
        }

        // A new load starts after every show attempt, whether or not an ad was selected.
        preload(WeakReference(activity), scope)
    }

    private fun shouldSkipShow(): Boolean {
        // Both conditions are needed. adShown is set only when the SDK reports the ad on screen,
        // while lastShownTime is set when show() is called.
        return adShown && wasShownWithinSeconds(30)
    }

    fun forceReload(weakContext: WeakReference<Context>, scope: CoroutineScope)
    {
        Timber.d("Timber: advertising: interstitial: forcing reload")
        // Clearing the flag makes preload start a new round even if an earlier round is still
        // marked as loading.
        isLoading = false
        preload(weakContext, scope)
    }

}
