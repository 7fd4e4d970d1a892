/*
 * Wraps a single rewarded ad from the Google Mobile Ads SDK as an app-wide singleton. loadAd
 * requests the ad, and the load callback stores it, marks it ready and shows it at once if a show
 * was requested while it was loading. Outcomes are published through three LiveData flags
 * (dismissed, loadFailed, rewarded). Each flag is raised and then reset 500 ms later on the main
 * looper, so observers see it as a short-lived event. After the ad is dismissed, it is dropped,
 * and loadAd must run again before another show.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.seldefen.haitiradios.R
import java.lang.ref.WeakReference
import timber.log.Timber
import app.settings.AppSettings

class RewardVideoManager {
  private var rewardedAd: RewardedAd? = null
  /**
   * Set to true only when a load succeeds; it is set back to false by loadAd and when the ad is
   * dismissed.
   */
  private var adReady = false
  // Set when the user asked to watch the video before it finished loading
  private var showWhenReady = false
  /**
   * Held weakly so the singleton does not keep a finished activity alive; release clears it.
   */
  private var activityRef: WeakReference<Activity?> = WeakReference(null)

  private val dismissed: MutableLiveData<Boolean?> = MutableLiveData(false)
  private val loadFailed: MutableLiveData<Boolean?> = MutableLiveData(false)
  /**
   * Three states: true when the reward was earned, false on failure, null when neutral; resets
   * return it to null rather than false.
   */
  private val rewarded: MutableLiveData<Boolean?> = MutableLiveData(null)

  fun setAdReady(ready: Boolean) {
    adReady = ready
  }

  fun showAd(activity: Activity) {
    if (rewardedAd != null) {
      rewardedAd?.show(activity) { item -> onRewardEarned(item) }
    } else {
      Timber.d("Timber: rewardvideo: The rewarded ad wasn't ready yet.")
    }
  }

  fun requestShow(activity: Activity) {
    activityRef = WeakReference(activity)
    showWhenReady = true
  }

  fun release() {
    rewardedAd = null
    // Raises dismissed and schedules it back to false, so any dialog still observing closes.
    dismissed.postValue(true)
    postReset(dismissed)
    activityRef.clear()
  }

  fun isAdReady(): Boolean = adReady

  private fun clearRewardedFlag() {
    rewarded.postValue(null)
  }

  fun getDismissedEvent(): LiveData<Boolean?> = dismissed

  fun getLoadFailedEvent(): LiveData<Boolean?> = loadFailed

  fun getRewardedEvent(): LiveData<Boolean?> = rewarded

  fun loadAd(context: WeakReference<Context?>) {
    // If the context is already gone, nothing is loaded and all state stays unchanged.
    val ctx = context.get() ?: return
    adReady = false
    showWhenReady = false

    RewardedAd.load(ctx,
      ctx.getString(R.string.reward_video_all_prices),
      AdRequest.Builder().build(), createLoadCallback())

    Timber.d("Timber: rewardvideo: trying to load")
  }

  private fun createLoadCallback(): RewardedAdLoadCallback {
    return object : RewardedAdLoadCallback() {
      override fun onAdLoaded(ad: RewardedAd) {
        Timber.d("Timber: rewardvideo: Ad was loaded.")
        setAdReady(true)
        rewardedAd = ad
        // Attached before any show, so dismissal and show failures reach the flags below.
        rewardedAd?.fullScreenContentCallback = createFullScreenCallback()

        if (showWhenReady) {
          // The pending reward is recorded only on this deferred path, not when showAd is called
          // directly.
          AppSettings.getInstance().setRewardPending(true)
          activityRef.get()?.let { showAd(it) }
          // Cleared even when the activity has been collected, so a later load does not show
          // unexpectedly.
          showWhenReady = false
        }
      }

      override fun onAdFailedToLoad(error: LoadAdError) {
        Timber.d("Timber: rewardvideo: ad failed to load: %s", error.message)
        loadFailed.postValue(true)
        postReset(loadFailed)
        // A load failure also reports rewarded as false, which then returns to null after 500 ms.
        rewarded.postValue(false)
        scheduleRewardReset()
        rewardedAd = null
      }
    }
  }

  private fun createFullScreenCallback(): FullScreenContentCallback = object : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
      Timber.d("Timber: rewardvideo: Ad was dismissed.")
      rewardedAd = null
      adReady = false
      dismissed.postValue(true)
      postReset(dismissed)
      rewarded.postValue(null)
      scheduleRewardReset()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
      Timber.d("Timber: rewardvideo: Ad failed to show.")
      loadFailed.postValue(true)
      postReset(loadFailed)
      rewarded.postValue(false)
      scheduleRewardReset()
    }

    override fun onAdShowedFullScreenContent() {
      Timber.d("Timber: rewardvideo: Ad was opened.")
    }
  }

  private fun onRewardEarned(item: RewardItem) {
    Timber.d("Timber: rewardvideo: Reward video was shown")
    rewarded.postValue(true)
    scheduleRewardReset()
  }

  // Flags are reset shortly after being raised so they behave like one-shot events
  private fun postReset(ld: MutableLiveData<Boolean?>) {
    // For example, a flag raised to true at time t is posted back to false at t + 500 ms.
    Handler(Looper.getMainLooper()).postDelayed({ clearFlag(ld) }, 500)
  }

  private fun clearFlag(ld: MutableLiveData<Boolean?>) {
    ld.postValue(false)
  }

  private fun scheduleRewardReset() {
    Handler(Looper.getMainLooper()).postDelayed({ clearRewardedFlag() }, 500)
  }

  fun resetAfterDismiss() {
    // Unlike the other resets, this one first sets rewarded to false before the scheduled return
    // to null.
    rewarded.postValue(false)
    scheduleRewardReset()
  }

  companion object {
    @Volatile private var instance: RewardVideoManager? = null

    fun getInstance(): RewardVideoManager {
      // Double-checked locking: the volatile read skips the lock once the instance exists, and the
      // second check inside the lock prevents two threads from each creating one.
      var localInstance = instance
      if (localInstance == null) {
        synchronized(this) {
          localInstance = instance
          if (localInstance == null) {
            instance = RewardVideoManager().also { localInstance = it }
          }
        }
      }
      return localInstance!!
    }
  }
}
