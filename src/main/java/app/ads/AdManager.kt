package app.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.lang.ref.WeakReference
import app.settings.AppSettings

/**
 * Manager voor alle advertising related taken, zoals aanvraag maken, intestitial tonen, etc.
 */
class AdManager private constructor() {
    companion object {

        /**
         * Volatile so another thread never sees a partly built instance. The second null check
         * inside the lock stops two threads from both creating one.
         */
        @Volatile
        private var instance: AdManager? = null

        fun getInstance(): AdManager =
            instance ?: synchronized(this) {
                instance ?: AdManager().also { instance = it }
            }
    }

    // Interstitial - full screen ad
    private val interstitial: InterstitialAds by lazy { InterstitialAds.getInstance() }

    /**
     * Request for ads to show. If non-personalized ads are set and personalized ads are not
     * enabled, a non personalized ad request is created.
     */
    fun createAdRequest(): AdManagerAdRequest {
        val appSettings = AppSettings.getInstance()
        // A null live value counts as not enabled, so non-personalized is used unless personalized
        // ads are explicitly true.
        if (appSettings.isEuropean && appSettings.personalizedAds.value != true) {
            Timber.d("Timber: advertising: requesting non-personalized")
            val extras = Bundle()
            // The AdMob adapter reads "npa" = "1" as a request for non-personalized ads.
            extras.putString("npa", "1")
            return AdManagerAdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
        }
        Timber.d("Timber: advertising: requesting personalized")
        return AdManagerAdRequest.Builder().build()
    }

    /**
     * Register listener on the interstitial, the callbacks will fire on certain events.
     */
    fun addInterstitialListener(listener: InterstitialAds.InterstitialListener): Unit {
        Timber.d("Timber: advertising: registering interstitial listener")
        interstitial.setListener(listener)
    }

    /**
     * Overall advertising cleanup.
     */
    fun releaseResources(): Unit {
        Timber.d("Timber: advertising: releasing resources")
        interstitial.reset()
    }

    /**
     * Reloads the interstitial.
     */
    fun reloadInterstitial(weakContext: WeakReference<Context>, coroutineScope: CoroutineScope) {
        // don't load if ads are disabled
        if (AppSettings.getInstance().premiumUser.value == true) { return }

        Timber.d("Timber: advertising: reloading interstitial")
        Timber.d("Timber: advertising: about to create interstitial, get ad request")

        // The interstitial call runs on the main dispatcher, whatever dispatcher the caller's
        // scope uses.
        coroutineScope.launch {
            withContext(Dispatchers.Main) {
                interstitial.forceReload(weakContext, coroutineScope)
            }
        }
    }

    /**
     * Preload an interstitial. Requires a context.
     */
    fun preloadInterstitial(weakContext: WeakReference<Context>, coroutineScope: CoroutineScope) {
        // don't load if ads are disabled
        if (AppSettings.getInstance().premiumUser.value == true) { return }

        // If the context was already collected, nothing is preloaded.
        when (weakContext.get()) {
            null -> { }
            else -> {
                coroutineScope.launch {
                    withContext(Dispatchers.Main) {
                        // This passes the withContext block's own scope, unlike
                        // reloadInterstitial, so coroutines launched there keep withContext from
                        // returning until they finish.
                        interstitial.preload(weakContext, this)
                    }
                }
            }
        }
    }

    /**
     * Cleanup interstitial related listeners.
     */
    fun removeInterstitialListener(): Unit {
        Timber.d("Timber: advertising: removing interstitial listener")
        interstitial.clearListener()
    }

    /**
     * Show the interstitial.
     */
    fun showInterstitial(weakActivity: WeakReference<Activity>, coroutineScope: CoroutineScope) {
        Timber.d("Timber: advertising: trying to show interstitial")
        // Unlike loading, showing does not check the ads-disabled setting.
        interstitial.show(weakActivity, coroutineScope)
    }

}
