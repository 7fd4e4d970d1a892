package app.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.backend.RemoteConfig
import timber.log.Timber
import app.settings.AppSettings
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.seldefen.haitiradios.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * Manager class for handling banner ad loading and display.
 * Implements the floor system for ad optimization (high/medium/low floors).
 *
 * Floor system behavior:
 * - High floor (H): shown immediately when loaded
 * - Medium floor (M): shown after a short delay if H is not loaded
 * - Low floor (L): shown if neither H nor M is loaded, always requested
 *
 * The manager loads up to 3 ads simultaneously and shows the best available one.
 */
class AdBannerManager() {

    /**
     * Interface for receiving banner ad events.
     */
    interface Listener {
        /**
         * Called to show the selected ad in the UI.
         * @param ad The AdView to display
         */
        fun showAd(ad: AdView)

        /**
         * Called with the placeholder height.
         * @param height The height in pixels for the placeholder
         */
        fun onPlaceholderHeight(height: Int)
    }

    /**
     * Whether the ad loading process is currently in progress
     */
    private var inProgress = false

    /**
     * Whether ad sizes have been initialized
     */
    private var sizesReady = false

    /**
     * AdView instances for each floor level
     */
    private var highAd: AdView? = null
    private var mediumAd: AdView? = null
    private var lowAd: AdView? = null

    /**
     * Load states for each floor level (-1 = failed, 0 = loading, 1 = loaded)
     */
    private var highState = 0
    private var mediumState = 0
    private var lowState = 0

    /**
     * Flags indicating if each ad level is currently shown
     */
    private var highShown = 0
    private var mediumShown = 0
    private var lowShown = 0

    /**
     * Handlers for the delayed medium display and the delayed low log
     */
    private var mediumHandler: Handler? = null
    private var lowHandler: Handler? = null

    /**
     * Weak reference to the context used for loading
     */
    private var contextRef: WeakReference<Context> = WeakReference(null)

    /**
     * Ad unit IDs for each floor level
     */
    private var highAdUnitId = ""
    private var mediumAdUnitId = ""
    private var lowAdUnitId = ""

    /**
     * Ad size configuration
     */
    private var adSize: AdSize = AdSize.SMART_BANNER
    /**
     * Read once at construction, so later RemoteConfig changes do not switch this instance between
     * adaptive and standard.
     */
    private val adaptive: Boolean =
        (RemoteConfig.getOrCreateInstance().bannerType == "ADAPTIVE")

    /**
     * Listener for ad events
     */
    private var listener: WeakReference<Listener> = WeakReference(null)

    /**
     * Updates the global advertising load state based on individual floor states.
     * Resets inProgress flag when all loads are complete or all have failed.
     */
    private fun updateLoadState() {
        // All failed --> Counts as a completed load
        if (highState == -1 && mediumState == -1 && lowState == -1) {
            // Nothing can be shown. Clearing inProgress lets a later loadAds call retry.
            Timber.d("Timber: advertising: banner: no longer in progress: all loads failed")
            inProgress = false
            // All loaded or failed --> Counts as a completed load
        } else if (lowState != 0 && mediumState != 0 && highState != 0) {
            Timber.d("Timber: advertising: banner: all loads done: no longer in progress")
            // Every floor has a result, so the cycle is complete.
            inProgress = false
            // Something is still in progress
        } else {
            Timber.d("Timber: advertising: banner: some loads still in progress")
        }
    }

    /**
     * Selects and displays the best available ad based on floor priority.
     * Ensures only one ad is shown at a time, prioritizing higher floors.
     */
    private fun showBestAvailable() {

        // Already showing high --> Abort
        if (highShown == 1) return

        // High floor loaded --> Show immediately
        if (highState == 1) {
            highShown = 1

            // Cancel the pending M display and L log so a delayed M cannot replace H once H is on
            // screen.
            mediumHandler?.removeCallbacksAndMessages(null)
            lowHandler?.removeCallbacksAndMessages(null)

            Timber.d("Timber: advertising: banner: showing H, resetting progress")
            highAd?.let { listener.get()?.showAd(it) }
            // Cleared as soon as H shows, even while M or L are still loading, so the next loadAds
            // call is not blocked.
            inProgress = false
            return

            // High not loaded --> Check medium
        } else if (mediumState == 1) {

            // Medium already showing --> Only update the load state
            if (mediumShown == 1) { updateLoadState(); return }
            // Set before the 200 ms post so a second M event inside that window does not queue
            // another display.
            mediumShown = 1

            // Medium loaded --> Show after a short delay
            showMediumDelayed()

            // Medium not loaded --> Check low
        } else if (lowState == 1) {

            // Medium or low already shown --> Only update the load state
            if (mediumShown == 1 || lowShown == 1) { updateLoadState(); return }
            // L is shown only while M is not. M does not check lowShown, so a later M can still
            // replace L.
            lowShown = 1

            // Low loaded --> Show it
            showLowDelayed()
        }

        // Update load state
        updateLoadState()
    }

    /**
     * Configures ad sizes for all floors based on adaptive/standard mode.
     * For adaptive mode, calculates size based on screen width.
     */
    private fun completeAdSizes(context: Context) {

        // High, medium and low already complete --> Abort
        if (sizesReady && highAd?.adSize != null && mediumAd?.adSize != null && lowAd?.adSize != null) {
            return
        }

        Timber.d("Timber: advertising: banner: completing ad sizes")

        // Update with adaptive size if needed
        if (adaptive) {
            // Falls back to 400 dp when the stored context has been collected.
            val width = contextRef.get()?.resources?.configuration?.screenWidthDp ?: 400
            adSize =
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width)
        }

        // High has no size --> Set
        if (highAd?.adSize == null) {
            // An AdView's size can only be set once, so only views without a size get one.
            highAd?.setAdSize(adSize)
        }

        // Medium has no size --> Set
        if (mediumAd?.adSize == null) {
            mediumAd?.setAdSize(adSize)
        }

        // Low has no size --> Set
        if (lowAd?.adSize == null) {
            lowAd?.setAdSize(adSize)
        }

        // High, medium and low now completed
        sizesReady = true
    }

    /**
     * Sets ad unit IDs for each floor based on optimization settings.
     */
    private fun completeAdUnitIds(context: Context) {

        // High, medium and low already complete --> Abort
        if (sizesReady && highAd?.adUnitId != null && mediumAd?.adUnitId != null && lowAd?.adUnitId != null) return

        Timber.d("Timber: advertising: banner: completing ids")

        // Get the ad optimization value
        val optimizationValue =
            RemoteConfig.getOrCreateInstance().bannerAdOptimizationLiveData.value

        // Null or any value other than "0" and "1" uses the Google units.
        when (optimizationValue) {
            "0" -> {
                // Control group: single banner
                lowAdUnitId = context.getString(R.string.banner_controlegroep)

                // The control group uses only L. Marking H and M as failed means they never win in
                // showBestAvailable.
                highState = -1 // Skip high
                mediumState = -1 // Skip medium
            }

            "1" -> {
                // Manual ad units for high, medium, and low
                highAdUnitId = context.getString(R.string.banner_manueel_high)
                mediumAdUnitId = context.getString(R.string.banner_manueel_medium)
                lowAdUnitId = context.getString(R.string.banner_manueel_low)
            }

            else -> {
                // Google ad units for high, medium, and low (default fallback)
                highAdUnitId = context.getString(R.string.banner_google_high)
                mediumAdUnitId = context.getString(R.string.banner_google_medium)
                lowAdUnitId = context.getString(R.string.banner_google_low)
            }
        }

        // High has no ad unit id --> Set
        if (highAd?.adUnitId == null) {
            // The ad unit ID can likewise only be set once per AdView. Views that already have one
            // keep it even if the optimization value has changed.
            highAd?.setAdUnitId(highAdUnitId)
        }

        // Medium has no ad unit id --> Set
        if (mediumAd?.adUnitId == null) {
            mediumAd?.setAdUnitId(mediumAdUnitId)
        }

        // Low has no ad unit id --> Set
        if (lowAd?.adUnitId == null) {
            lowAd?.setAdUnitId(lowAdUnitId)
        }
    }

    /**
     * Creates AdView instances for each floor if they don't exist.
     */
    private fun createAdViews(context: Context) {
        // Views are created once and reused across reloads. Each gets a listener tagged with its
        // floor.
        if (highAd == null) {
            Timber.d("Timber: advertising: banner: creating H")
            highAd = AdView(context).apply {
                adListener = createListener("H")
            }
        }
        if (mediumAd == null) {
            Timber.d("Timber: advertising: banner: creating M")
            mediumAd = AdView(context).apply {
                adListener = createListener("M")
            }
        }
        if (lowAd == null) {
            Timber.d("Timber: advertising: banner: creating L")
            lowAd = AdView(context).apply {
                adListener = createListener("L")
            }
        }
    }

    /**
     * Creates an AdListener for a specific floor level that handles
     * load success and failure events.
     *
     * @param name The floor level ("H", "M", or "L")
     * @return Configured AdListener instance
     */
    private fun createListener(name: String): AdListener {
        return object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                // On failure, any name other than "H" or "M" counts as L. On load, only an exact
                // "L" does.
                when (name) {
                    "H" -> {
                        highState = -1
                    }

                    "M" -> {
                        mediumState = -1
                    }

                    else -> {
                        lowState = -1
                    }
                }
                // Every load result, success or failure, re-runs selection and the progress check.
                showBestAvailable()
            }

            override fun onAdLoaded() {
                when (name) {
                    "H" -> {
                        Timber.d("Timber: advertising: banner: H loaded")
                        highState = 1
                    }
                    "M" -> {
                        Timber.d("Timber: advertising: banner: M loaded")
                        mediumState = 1
                    }
                    "L" -> {
                        Timber.d("Timber: advertising: banner: L loaded")
                        lowState = 1
                    }
                }
                showBestAvailable()
            }
        }
    }

    /**
     * Initiates loading for all active floor levels.
     * Skips high and medium in control group mode.
     */
    private fun loadAllFloors() {

        Timber.d("Timber: advertising: banner: loading all floors")

        // Reset first so results from the previous cycle are not counted as loaded for this one.
        highState = 0
        mediumState = 0
        lowState = 0

        // Control group --> Only low is loaded
        val optimizationValue = RemoteConfig.getOrCreateInstance().bannerAdOptimizationLiveData.value
        if (optimizationValue == "0") {
            // Same marking as in completeAdUnitIds, repeated because the states were just reset to
            // 0.
            highState = -1
            mediumState = -1
            // Load high and medium
        } else {
            highAd?.loadAd(AdManager.getInstance().createAdRequest())
            mediumAd?.loadAd(AdManager.getInstance().createAdRequest())
        }

        // Low is always loaded
        lowAd?.loadAd(AdManager.getInstance().createAdRequest())
    }

    /**
     * Shows a placeholder while loading ads.
     * Maintains consistent UI height during ad load process.
     */
    private fun showPlaceholder(context: Context) {

        Timber.d("Timber: advertising: banner: showing placeholder")

        if (adaptive) {
            adSize =
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, -1)
        }

        listener.get()?.onPlaceholderHeight(adSize.getHeightInPixels(context))
    }

    /**
     * Shows low floor ad immediately and logs it after a delay.
     */
    private fun showLowDelayed() {
        // Create handler if needed
        if (lowHandler == null) {
            // Main looper, so the posted callbacks run on the UI thread.
            lowHandler = Handler(Looper.getMainLooper())
        }

        // Show immediately
        lowAd?.let { listener.get()?.showAd(it) }

        // Log after 200 ms
        lowHandler?.postDelayed({
            // Only the log is delayed; L was already passed to the listener above.
            Timber.d("Timber: advertising: banner: showing L")
        }, 200)
    }

    /**
     * Shows medium floor ad after a delay.
     */
    private fun showMediumDelayed() {
        // Create handler if needed
        if (mediumHandler == null) {
            mediumHandler = Handler(Looper.getMainLooper())
        }

        // Remove low handler callbacks
        lowHandler?.removeCallbacksAndMessages(null)

        // After short delay, show medium ad
        mediumHandler?.postDelayed({
            Timber.d("Timber: advertising: banner: showing M")
            // Runs 200 ms after M loads. If H loads in that window, showBestAvailable removes this
            // callback and H is shown instead.
            mediumAd?.let { listener.get()?.showAd(it) }
        }, 200)
    }

    /**
     * Public API
     */

    /**
     * Forces a reload of all ad floors.
     * Resets loading state and starts fresh ad requests.
     */
    fun forceReload(context: Context, scope: CoroutineScope) {
        Timber.d("Timber: advertising: banner: forcing reload")
        // Clearing the flag lets loadAds pass its guard even while a load is still running.
        inProgress = false
        loadAds(WeakReference(context), scope)
    }

    /**
     * Loads ads for all floor levels.
     * Creates AdViews, sets sizes and IDs, then initiates loading.
     * Skips if already in progress or if ads are disabled.
     */
    fun loadAds(context: WeakReference<Context>, scope: CoroutineScope) {

        // Already in progress --> Abort
        if (inProgress || AppSettings.getInstance().premiumUser.value == true) {
            // Also aborts when ads are disabled, even though the log text only mentions
            // inProgress.
            Timber.d("Timber: advertising: banner: inProgress is true, aborting")
            return
        }

        // Returns before inProgress is set, so a collected context does not block later calls.
        val loadContext = context.get() ?: return
        contextRef = context

        Timber.d("Timber: advertising: banner: setting inProgress to true")
        // Set before the coroutine starts, so calls made while it is pending are rejected.
        inProgress = true

        // None shown --> Show placeholder
        if (highShown == 0 && mediumShown == 0 && lowShown == 0) {
            // The placeholder is shown only when no ad is visible. Otherwise the current ad stays
            // on screen during the reload.
            showPlaceholder(loadContext)
        }

        // Set all to hidden
        highShown = 0
        mediumShown = 0
        lowShown = 0

        // Completion and loading run in a coroutine on the main dispatcher
        scope.launch {
            // Creating AdViews and calling loadAd happen on the main thread, as Android views
            // require.
            withContext(Dispatchers.Main) {

                // Create views if needed
                createAdViews(loadContext)

                // Configure sizes
                completeAdSizes(loadContext)

                Timber.d("Timber: advertising: banner: Loading adaptive: %s", adaptive)

                // Configure unit IDs
                completeAdUnitIds(loadContext)

                // Start loading if still in progress
                if (inProgress) {
                    // Reached only if inProgress is still set after the view setup, for example
                    // when release() has not run since launch.
                    try {
                        loadAllFloors()
                    } catch (e: Exception) {
                        inProgress = false
                    }
                }
            }
        }
    }

    /**
     * Releases all resources and cleans up handlers.
     * Should be called when banner display is no longer needed.
     */
    fun release() {

        Timber.d("Timber: advertising: banner: releasing resources")

        // Stop handlers
        mediumHandler?.removeCallbacksAndMessages(null)
        // Nulled so the next delayed show creates a fresh handler.
        mediumHandler = null
        lowHandler?.removeCallbacksAndMessages(null)
        lowHandler = null

        // Reset progress
        inProgress = false

        // Unload ads
        highAd?.destroy()
        // Nulled after destroy so createAdViews builds new views, which then receive a size and ad
        // unit ID again.
        highAd = null
        mediumAd?.destroy()
        mediumAd = null
        lowAd?.destroy()
        lowAd = null

        // Clear listener and context
        listener.clear()
        contextRef.clear()
    }

    /**
     * Sets the listener for ad events.
     */
    fun setListener(listener: WeakReference<Listener>) {
        Timber.d("Timber: advertising: banner: setting bannerFragment listener")
        // Held weakly. The caller must keep the listener alive, or showAd and onPlaceholderHeight
        // calls are silently dropped.
        this.listener = listener
    }
}
