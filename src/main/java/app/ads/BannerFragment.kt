package app.ads

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdView
import com.seldefen.haitiradios.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.settings.AppSettings
import timber.log.Timber

class BannerFragment : Fragment(), AdBannerManager.Listener {
    private var bannerFrame: FrameLayout? = null
    private var bannerContainer: LinearLayout? = null
    private var placeholder: ConstraintLayout? = null
    private var activityRef: WeakReference<Context?>? = null
    private var bannerAdView: AdView? = null

    /**
     * The loader is handed a weak reference to this fragment rather than the fragment itself.
     */
    private val listenerRef = WeakReference<AdBannerManager.Listener>(this)
    private val loader: AdBannerManager = AdBannerManager()

    override fun onDestroyView() {
        Timber.d("Timber: BannerFragment: destroying")
        try {
            // Order: the loader is released first, then the stored AdView is destroyed, then the
            // frame is emptied.
            loader.release()
            bannerAdView?.destroy()
            // Inner catch means a failure here still lets activityRef be cleared.
            try {
                bannerFrame?.removeAllViews()
            } catch (ex: Exception) {
                Timber.d("Timber: BannerFragment: Failed to remove binding")
            }
            activityRef?.clear()
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        // Every exception above is caught, so super.onDestroyView always runs.
        super.onDestroyView()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("Timber: BannerFragment: creating")
        activityRef = WeakReference(activity)
        return View
            .inflate(activity, R.layout.fragment_banner, null)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        bannerFrame = v.findViewById(R.id.banner)
        bannerContainer = v.findViewById(R.id.bannerContainer)
        placeholder = v.findViewById(R.id.bannerPlaceholder)
        loader.setListener(listenerRef)
    }

    fun hideContainer() {
        bannerContainer?.visibility = View.GONE
    }

    fun showContainer() {
        bannerContainer?.visibility = View.VISIBLE
    }

    override fun onPlaceholderHeight(height: Int) {
        try {
            if (bannerFrame == null) {
                Timber.d("Timber: advertising: bannerfragment: show placeholder: banner is null")
                // The callback can come before onViewCreated has bound the frame, so it falls back
                // to the activity's view tree.
                bannerFrame = activity?.findViewById(R.id.banner)
            }

            if (placeholder == null) {
                Timber.d("Timber: advertising: bannerfragment: show placeholder: placeholder is null")
            } else {
                var h: Int = height
                // Heights of 20 or less use the minBannerHeight dimension, truncated to whole
                // pixels; a height of 0 gives that minimum.
                if(h <= 20) {
                    h = resources.getDimension(R.dimen.minBannerHeight).toInt()
                }
                Timber.d("Timber: advertising: bannerfragment: showing placeholder")
                placeholder?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h)
                bannerFrame?.visibility = View.GONE
                placeholder?.visibility = View.VISIBLE
            }
        } catch (e : Exception) {
            Timber.d("Timber: advertising: bannerfragment: placeholder exception: %s", e.message)
        }
    }

    override fun showAd(bannerAdView: AdView) {
        try {
            Timber.d("Timber: advertising: bannerfragment: trying to show ad")
            // Without a frame there is nowhere to attach the ad, so this returns, whereas a
            // missing placeholder falls back to the activity lookup.
            if (bannerFrame == null) {
                Timber.d("Timber: advertising: bannerfragment: show: banner is null")
                return
            }
            if (placeholder == null) {
                Timber.d("Timber: advertising: bannerfragment: show: placeholder is null")
                placeholder = activity?.findViewById(R.id.bannerPlaceholder)
            }

            // Kept so onDestroyView can destroy it.
            this.bannerAdView = bannerAdView
            // Clearing first keeps at most one AdView in the frame.
            bannerFrame?.removeAllViews()
            bannerFrame?.addView(this.bannerAdView)
            bannerFrame?.visibility = View.VISIBLE
            placeholder?.visibility = View.GONE
            Timber.d("Timber: advertising: bannerfragment: show: succesfully replaced new banner")
        } catch(e : Exception) {
            Timber.d("Timber: advertising: bannerfragment: exception: %s", e.message)
        }
    }

    fun reloadBanner(ctxRef: WeakReference<Context?>, scope: CoroutineScope) {
        val s = AppSettings.getInstance()

        // A null premiumUser still lets ads load.
        if (s.premiumUser.value == true) return

        Timber.d("Timber: advertising: reloading banner")

        // The context is resolved once, before launching, and is held for the whole coroutine.
        val ctx = ctxRef.get() ?: return
        scope.launch {
            withContext(Dispatchers.Main) { // the placeholder is a view change
                Timber.d("Timber: advertising: about to create banner, get ad request")
                loader.forceReload(ctx, scope)
            }
        }
    }

    fun reloadBannerAsync(ctxRef: WeakReference<Context?>, scope: CoroutineScope) {
        val s = AppSettings.getInstance()

        if (s.premiumUser.value == true) return

        // If not, do it
        ctxRef.get()?.let {
            scope.launch {
                withContext(Dispatchers.Main) { // as above
                    // Inside withContext, this is the block's own CoroutineScope, not the
                    // fragment, and loadAds gets the weak reference rather than a resolved
                    // context.
                    loader.loadAds(WeakReference(it), this)
                }
            }
        }
    }

    companion object
}
