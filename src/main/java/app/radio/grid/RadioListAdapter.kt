/*
 * Feeds a RecyclerView of radios in which, unless ads are disabled, every fifth row is a native
 * ad, so list indices and row positions differ and getRadioPos, getRadioAt, getItemCount and
 * getItemViewType convert between them. Radio rows bind their data, mark the app's current radio
 * as selected and load a Firebase Storage thumbnail through Glide; the same references feed
 * Glide's list preloader. Ad rows request three tiers of native ads at once and show the best tier
 * loaded so far. The adapter keeps every ad holder it creates so hideAds, showAds and destroyAds
 * can reach them, and the ads flag must not change without a full rebind.
 */
package app.radio.grid

import app.util.OwnStringUtils
import app.animation.ZoomAnimation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import app.databinding.RadioItemListBinding
import timber.log.Timber
import app.backend.RemoteConfig
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import app.radios.MinimalRadio
import app.settings.AppSettings

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.seldefen.haitiradios.R

open class RadioListAdapter(requestBuilder: RequestBuilder<Drawable>) :
    ListAdapter<MinimalRadio, RecyclerView.ViewHolder>(AsyncDifferConfig.Builder(RadioDiffCallback()).build()),
    ListPreloader.PreloadModelProvider<StorageReference> {
    /**
     * Called with the radio of a tapped row, only after the zoom animation on that row finishes.
     */
    var onRadioClick: ((MinimalRadio) -> Unit)? = null
    /**
     * Called with the radio whose favorite button was tapped; the row is then rebound twice after
     * short delays.
     */
    var onFavoriteClick: ((MinimalRadio) -> Unit)? = null

    /**
     * Id of the last radio passed to updateRadio, kept so the next call can refresh the row it
     * leaves.
     */
    private var selectedId: String? = null
    /**
     * Base request for both bound thumbnails and preloads; it is set in the init block.
     */
    private val requestBuilder: RequestBuilder<Drawable>

    /**
     * Leading path segment for thumbnails; getPreloadRequestBuilder also checks a reference's text
     * for it.
     */
    private val storageUserId = "ANNtJrRFjjV0WbWzeAv1S6yyqd72"
    /**
     * Thumbnails are read from "<storageUserId>/thumbnails/<radio id>.webp" under this reference.
     */
    private val storageRef = Firebase.storage.reference.child("$storageUserId/thumbnails/")

    // ---------------------- advertisement ----------------------
    private val adInterval: Int = 5
    /**
     * Every position conversion reads this flag, so changing it requires all rows to be rebound,
     * as hideAds and showAds do.
     */
    private var adsDisabled = false
    /**
     * Every ad holder created by onCreateViewHolder, kept until destroyAds clears the list.
     */
    private val adViews: MutableList<AdViewHolder?> = ArrayList()
    /**
     * Applied to each bound thumbnail in the order centre crop, then rounded corners; both are
     * built once in the init block.
     */
    private val centerCrop: CenterCrop
    private val roundedCorners: RoundedCorners

    /**
     * Returns adapter position of the radio with [id] (based on ads)
     *
     */
    private fun getRadioPos(id: String): Int {
        // Linear search over the radios; with ads on, one ad row follows every adInterval - 1
        // radios, so index 4 becomes row 4 + 4 / 4 = 5 while index 3 stays row 3.
        val len = currentList.size
        for (i in 0 until len) {
            if (currentList[i].id == id)
                return if (!adsDisabled) i + (i / (adInterval - 1)) else i
        }

        // An unknown id maps to row 0, so updateRadio then refreshes the first row.
        return 0
    }


    /**
     * Returns radio on pos (based on ads)
     *
     */
    fun getRadioAt(position: Int): MinimalRadio {
        // Inverse of getRadioPos: row 5 gives 5 - 6 / 5 = 4. An ad row maps to the radio before
        // it, for example row 4 gives 4 - 5 / 5 = 3.
        return if (adsDisabled) getItem(position) else getItem(position - (position + 1) / adInterval)
    }

    /**
     * Disables ads
     *
     */
    fun hideAds() {
        // The row mapping changes with the flag, so the rows are rebound (in showAds too)
        if (!adsDisabled) notifyDataSetChanged()
        // notifyDataSetChanged only schedules the rebind, so the flag set after it is already in
        // place when rows are bound again.
        adsDisabled = true
        // Only holders that have shown an ad have an adView, so holders still loading are left as
        // they are.
        for (holder in adViews) {
            holder?.adView?.visibility = View.GONE
        }
    }

    /**
     * Enables ads
     *
     */
    fun showAds() {
        if (adsDisabled) notifyDataSetChanged()
        adsDisabled = false
        for (holder in adViews) {
            holder?.adView?.visibility = View.VISIBLE
        }
    }

    /**
     * Destroys all ads and removes them
     * from the adapter.
     */
    fun destroyAds() {
        // Each holder is handled in its own try, so one failing destroy is logged and the rest are
        // still destroyed.
        for (holder in adViews) {
            try {
                holder?.adView?.destroy()
                listOf(holder?.nativeAdHigh, holder?.nativeAdMedium, holder?.nativeAdLow).forEach { it?.destroy() }
            } catch (err: Exception) {
                Timber.e(err)
            }
        }

        // After clearing, hideAds and showAds no longer reach these holders; ad rows created later
        // register again.
        adViews.clear()
    }

    fun updateRadio(id: String?) {
        Timber.d("Timber: AllRadiosListAdapter: updating radio with id %s and %s", id, selectedId)

        // The old row is looked up before selectedId changes, so both the row being left and the
        // newly selected row get refreshed.
        val toDeselectIdx = if (selectedId != null) getRadioPos(selectedId!!) else null
        selectedId = id

        // A null id only refreshes the previously selected row.
        if (id != null) {
            val toSelectIdx = getRadioPos(id)
            notifyItemChanged(toSelectIdx)
        }

        if (toDeselectIdx != null) {
            notifyItemChanged(toDeselectIdx)
        }
    }

    // Ad rows come on top of the radios, so the last radios keep their rows
    override fun getItemCount(): Int =
        if (adsDisabled) currentList.size else currentList.size + (currentList.size - 1) / (adInterval - 1)

    // The differ reports radio indices, not rows with ads between them, so all rows are rebound
    override fun onCurrentListChanged(previousList: List<MinimalRadio>, currentList: List<MinimalRadio>) {
        if (!adsDisabled) notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // With adInterval 5, rows 4, 9, 14 and so on are ads (type 1); all other rows, and every
        // row while ads are off, are radios (type 0).
        return if (!adsDisabled && (position + 1) % adInterval == 0) 1 else 0
    }

    override fun getPreloadItems(position: Int): kotlin.collections.MutableList<StorageReference> {
        return try {
            // Called by the preloader with row positions; any failure in the lookup is logged and
            // yields no preload.
            if (currentList.isNotEmpty() && currentList.size >= position)
                mutableListOf(storageRef.child("${getRadioAt(position).id}.webp"))
            else
                ArrayList()
        } catch (err: Exception) {
            Timber.e(err)
            ArrayList()
        }
    }

    override fun getPreloadRequestBuilder(item: StorageReference): RequestBuilder<*> {
        // Storage references under storageUserId load the thumbnail. Anything else preloads the bundled
        // placeholder.
        return if (item.toString().contains(storageUserId))
            requestBuilder.load(item).diskCacheStrategy(DiskCacheStrategy.ALL)
        else
            requestBuilder.load(R.drawable.ic_radio)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Timber.d("Timber: AllRadiosListAdapter: onBindViewHolder")
        // Ad rows (type 1) are not bound here; their holder fills itself when an ad loads.
        if (position >= 0 && holder.itemViewType <= 0) {
            try {
                // Any failure during the cast or the binding is swallowed, leaving the row
                // unbound.
                val radioHolder = holder as RadioViewHolder
                val radio = getRadioAt(position)
                radioHolder.bind(radio)

                // set selected
                val selected = AppSettings.getInstance().currentRadio.value
                // Selection is read from the app's current radio, not from selectedId; updateRadio
                // only decides which rows are rebound.
                radioHolder.container.isSelected = selected?.id == radio.id

                // Loads the Storage reference with centre crop then rounded corners, cross-fading
                // in over the radio placeholder; DiskCacheStrategy.ALL keeps both the source and
                // the transformed image on disk.
                requestBuilder.load(storageRef.child("${radio.id}.webp"))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(centerCrop, roundedCorners)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.ic_radio)
                    .into(radioHolder.imageView)

            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * viewType comes from getItemViewType. With ads disabled every holder
     * is a radio holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is ignored while ads are disabled, so a type 1 request still gets a radio
        // holder.
        return if (adsDisabled || viewType == 0) {
            val radioItemBinding = RadioItemListBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            RadioViewHolder(radioItemBinding)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.layout_ad_native,
                parent,
                false
            )

            val adHolder = AdViewHolder(view)
            // Registered so hideAds, showAds and destroyAds can reach this holder.
            adViews.add(adHolder)
            adHolder
        }
    }

    inner class RadioViewHolder(private val binding: RadioItemListBinding) :
        RecyclerView.ViewHolder(binding.root), ZoomAnimation.ZoomCallback {
        val container: ConstraintLayout = itemView.findViewById(R.id.clRadioItem)
        val imageView: ImageView = itemView.findViewById(R.id.ivRadioItemImage)
        val favoriteButton: ImageButton = itemView.findViewById(R.id.ibRadioItemFavorite)

        init {
            // A tap passes the shared debouncer, then plays the zoom animation; onRadioClick fires
            // later from onZoomFinished.
            container.setOnClickListener {
                if(AppSettings.getInstance().debouncer.tryAcquire()) {
                    ZoomAnimation.zoomInOut(container, this)
                }
            }

            favoriteButton.setOnClickListener {
                if(AppSettings.getInstance().debouncer.tryAcquire()) {
                    // layoutPosition counts ad rows too, which getRadioAt converts away;
                    // NO_POSITION (-1) means the holder is detached.
                    val position = layoutPosition
                    if (position > RecyclerView.NO_POSITION) {
                        onFavoriteClick?.invoke(getRadioAt(position))

                        // Each timer rebinds this row once after its delay, using the position
                        // fixed at tap time.
                        notifyDelayed(position, 100)
                        notifyDelayed(position, 500)
                    }
                }
            }
        }

        private fun notifyDelayed(position: Int, delay: Long) {
            NotifyTimer(delay, this@RadioListAdapter, position).start()
        }

        fun bind(radio: MinimalRadio) {
            // Hands the radio to the data-binding layout and applies it at once, so the views are
            // current before onBindViewHolder starts the thumbnail load.
            binding.setRadio(radio)
            binding.executePendingBindings()
        }

        override fun onZoomFinished() {
            // The position is read again here because the row may have moved while the animation
            // ran.
            val position = layoutPosition
            if (position > RecyclerView.NO_POSITION) {
                onRadioClick?.invoke(getRadioAt(position))
            }
        }

        /**
         * Delays a single notifyItemChanged by millis for the row index given at creation.
         */
        inner class NotifyTimer(millis: Long, private val adapter: RadioListAdapter, val position: Int) :
            CountDownTimer(millis, millis) {

            override fun onTick(millisUntilFinished: Long) {
                // Not used
            }

            /**
             * Rebinds the row through the adapter once the delay has passed; onTick does nothing.
             */
            override fun onFinish() {
                adapter.notifyItemChanged(position)
            }
        }
    }

    // ----------------------------ADVERTISEMENT--------------------------------

    init {
        // Corner radius of 6 dp converted to pixels for RoundedCorners.
        val offset = OwnStringUtils.getInstance().dpToPx(6)
        roundedCorners = RoundedCorners(offset)
        centerCrop = CenterCrop()
        this.requestBuilder = requestBuilder
    }


    /**
     * Admob holder
     *
     * @property adView Advertisement view
     *
     * @param view Root view
     */

    inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Set only when an ad is shown; until then hideAds, showAds and destroyAds skip this
         * holder's view.
         */
        var adView: NativeAdView? = null
            private set
        /**
         * Each tier's ad is filled by its loader's forNativeAd callback, and all three are
         * destroyed by destroyAds.
         */
        var nativeAdHigh: NativeAd? = null
        var nativeAdMedium: NativeAd? = null
        var nativeAdLow: NativeAd? = null

        // 1 (yes), 0 (not yet), -1 (no)
        private var highLoaded: Int = 0
        private var mediumLoaded: Int = 0
        private var lowLoaded: Int = 0

        /**
         * The inflated root, cast to NativeAdView when an ad is shown, so the ad layout's root
         * must be of that type.
         */
        private val adContainer: View

        private var adIdHigh: String = ""
        private var adIdMedium: String = ""
        private var adIdLow: String = ""

        private val context: Context
        /**
         * Remote Config value choosing which set of ad unit ids resolveAdIds uses.
         */
        private val adGroup = RemoteConfig.getOrCreateInstance().nativeAdOptimization

        /**
         * These stay null when the holder is made with ads disabled, and loadAd then returns at
         * once.
         */
        private var loaderHigh: AdLoader.Builder? = null
        private var loaderMedium: AdLoader.Builder? = null
        private var loaderLow: AdLoader.Builder? = null

        init {
            Timber.d("Timber: advertising: native: ad initialization")
            adContainer = view
            context = view.context

            // adsDisabled is read only here; a holder made while ads are off never requests ads,
            // even after showAds.
            if (adsDisabled) adContainer.setVisibility(
                View.GONE
            ) else {
                adContainer.setVisibility(View.VISIBLE)

                // Set IDs
                resolveAdIds(context)

                // Init loaders
                loaderHigh = AdLoader.Builder(context, adIdHigh).forNativeAd { ad -> nativeAdHigh = ad }
                loaderMedium =
                    AdLoader.Builder(context, adIdMedium).forNativeAd { ad -> nativeAdMedium = ad }
                loaderLow = AdLoader.Builder(context, adIdLow).forNativeAd { ad -> nativeAdLow = ad }

                // All three tiers are requested together; whichever loads, showBestAd picks the
                // highest tier available at that moment.
                loadAd("H", loaderHigh)
                loadAd("M", loaderMedium)
                loadAd("L", loaderLow)
            }
        }

        /***
         * Loads ad
         */
        private fun loadAd(type: String, builder: AdLoader.Builder?) {
            if (builder == null) return

            // Refreshing attached to listener
            builder.withAdListener(AdLoadListener(type, this))
            builder.withNativeAdOptions(
                NativeAdOptions.Builder()
                    .build()
            )
            // A failure building or starting the request is ignored, leaving that tier's state at
            // 0 (not yet).
            try {
                val adLoader = builder.build()
                adLoader.loadAd(AdRequest.Builder().build())
            } catch (_: Exception) {
            }
        }


        /***
         * Completes high, medium, low ids
         */
        private fun resolveAdIds(context: Context) {
            Timber.d("Timber: advertising: native: completing ids")
            // Group "0" uses only the low unit and marks high and medium as failed so showBestAd
            // skips them; "1" and every other value fill all three tiers from different string
            // resources.
            when (adGroup) {
                "0" -> {
                    adIdLow = context.getString(R.string.native_ad_controlegroep)
                    highLoaded = -1
                    mediumLoaded = -1
                }

                "1" -> {
                    adIdHigh = context.getString(R.string.native_ad_manueel_high)
                    adIdMedium = context.getString(R.string.native_ad_manueel_medium)
                    adIdLow = context.getString(R.string.native_ad_manueel_low)
                }

                else -> {
                    adIdHigh = context.getString(R.string.native_ad_google_high)
                    adIdMedium = context.getString(R.string.native_ad_google_medium)
                    adIdLow = context.getString(R.string.native_ad_google_low)
                }
            }
        }

        /**
         * Listens for ad to be loaded,
         * FailedToLoad is used to display the next
         * ad instead.
         */

        inner class AdLoadListener(private val adType: String, private val holder: AdViewHolder) :
            AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // The else branch covers "L", the only other type loadAd is called with.
                when (adType) {
                    "H" -> holder.highLoaded = -1
                    "M" -> holder.mediumLoaded = -1
                    else -> holder.lowLoaded = -1
                }

                // Picks the best tier again; with nothing loaded yet it returns without changing
                // the view.
                holder.showBestAd()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()

                // Example: if L loads first it is shown, a later H load replaces it, and an M load
                // after H shows H again.
                when (adType) {
                    "H" -> {
                        Timber.d("Timber: advertising: native: H loaded")
                        holder.highLoaded = 1
                    }

                    "M" -> {
                        Timber.d("Timber: advertising: native: M loaded")
                        holder.mediumLoaded = 1
                    }

                    "L" -> {
                        Timber.d("Timber: advertising: native: L loaded")
                        holder.lowLoaded = 1
                    }
                }

                // Show the best loaded ad
                holder.showBestAd()
            }
        }

        /**
         * Populates the AdView
         *
         */
        private fun populateAdView(ad: NativeAd, adView: NativeAdView) {
            // Storing the view here is what lets hideAds, showAds and destroyAds reach it.
            this.adView = adView

            // Set the primary view of each required asset
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            adView.iconView = adView.findViewById(R.id.ad_app_icon)

            (adView.headlineView as TextView).text = ad.headline

            // Missing optional assets are made INVISIBLE, so the layout keeps their space.
            if (ad.callToAction == null) {
                adView.callToActionView?.visibility = View.INVISIBLE
            } else {
                adView.callToActionView?.visibility = View.VISIBLE
                (adView.callToActionView as Button).text = ad.callToAction
            }

            if (ad.icon == null) {
                adView.iconView?.visibility = View.INVISIBLE
            } else {
                (adView.iconView as ImageView).setImageDrawable(
                    ad.icon?.drawable
                )

                // Clips the icon drawable to the view's outline.
                adView.iconView?.clipToOutline = true
                adView.iconView?.visibility = View.VISIBLE
            }

            // Assign native ad object to the native view.
            adView.nativeAd = ad
        }

        /***
         * Shows the best ad
         */
        private fun showBestAd() {
            // Priority is high, then medium, then low, and a tier counts only when its state is 1.
            val ad: NativeAd
            when {
                highLoaded == 1 -> {
                    Timber.d("Timber: advertising: native: showing H")
                    // If the flag is set but the ad object is still null, nothing is shown and
                    // lower tiers are not tried.
                    ad = nativeAdHigh ?: return
                }

                mediumLoaded == 1 -> {
                    Timber.d("Timber: advertising: native: showing M")
                    ad = nativeAdMedium ?: return
                }

                lowLoaded == 1 -> {
                    Timber.d("Timber: advertising: native: showing L")
                    ad = nativeAdLow ?: return
                }

                else -> return
            }

            // Every call repopulates the same root view, so the ad shown changes whenever a better
            // tier arrives.
            populateAdView(ad, this.adContainer as NativeAdView)
        }
    }
}
