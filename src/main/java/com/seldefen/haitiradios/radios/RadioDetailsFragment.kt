/*
 * Shows the detail screen for the selected radio station and, once track metadata is known, a
 * lazily inflated track panel. onCreateView inflates the layout, moves the shared audio player
 * fragment into its container and loads the ad banner. onViewCreated then wires the touch
 * listeners and starts the observers. The global currentRadio setting passes an id to
 * RadiosViewModel, whose currentRadioState flow feeds bindRadio, while the currentTrack setting
 * drives inflation and refresh of the track stub. Station and track images both go through
 * createImageListener, which tints a background from the bitmap's palette.
 */
package com.seldefen.haitiradios.radios

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.palette.graphics.Palette
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.Track
import com.seldefen.haitiradios.track.TrackMetadataHandler
import com.seldefen.haitiradios.track.TrackViewModel
import app.util.ClickTouchListeners
import app.util.OwnStringUtils
import app.util.ViewModelFactories
import app.audio.AudioPlayerFragment
import app.databinding.RadioDetailsBinding
import app.databinding.TrackBinding
import app.radios.DetailResult
import app.radios.DetailedRadio
import app.radios.RadiosViewModel
import app.settings.AppSettings
import app.lyrics.LyricsDialog
import com.seldefen.haitiradios.glide.GlideApp
import timber.log.Timber
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/** Écran de détail d'une radio (image, infos, player, lyrics/album). */
class RadioDetailsFragment : Fragment(), ClickTouchListeners.ClickCallback {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists; requireBinding throws outside that window.
     */
    private var binding: RadioDetailsBinding? = null
    /**
     * Both view models are scoped to the activity, so the same instances are shared with other
     * fragments of that activity.
     */
    private val trackViewModel: TrackViewModel by activityViewModels {
        ViewModelFactories.createTrackViewModelFactory(activity)
    }
    private val radiosViewModel: RadiosViewModel by activityViewModels {
        ViewModelFactories.createRadiosViewModelFactory(activity)
    }
    private val uid = "YOUR_FIREBASE_UID"
    /**
     * Station images are fetched from this folder as "<radio id>.webp" (see bindRadio).
     */
    private val storageReference = Firebase.storage.reference.child("$uid/fullsize/")
    // Mis à jour par l'observateur du réglage de téléchargement des pochettes
    private var albumCoverDownloadEnabled: Boolean =
        AppSettings.getInstance().albumCoverDownload.value == true

    /**
     * Callback from ClickTouchListeners for the name, the slogan and the less icon; each one
     * navigates up.
     */
    override fun onClick() = navigateBack()

    // ---- Lifecycle ----
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_radio_details, container, false)
        // When the activity is finishing, no transaction is committed and no ad is loaded, but the
        // inflated root is still returned.
        activity?.let { a ->
            if (!a.isFinishing) {
                requireBinding().lifecycleOwner = viewLifecycleOwner

                // Reuses the player registered under this tag if there is one, otherwise creates
                // one; either way it is switched to expanded mode. The tagged fragment must be an
                // AudioPlayerFragment or the cast throws.
                val player = parentFragmentManager.findFragmentByTag("AUDIO_PLAYER_FRAGMENT")
                    ?: AudioPlayerFragment()
                (player as AudioPlayerFragment).setDetailsExpanded(true)

                // Placed through the activity's fragment manager under the same tag, so the player
                // belongs to the activity rather than to this fragment.
                a.supportFragmentManager.beginTransaction()
                    .replace(R.id.lAudioPlayer, player, "AUDIO_PLAYER_FRAGMENT")
                    .commit()
                setupAdBanner(requireBinding())
            }
        }
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("Timber: RadioDetailsFragment: destroying view")
        AppSettings.getInstance().apply {
            // Removes every observer these LiveData hold for the view owner, including those added
            // in observeCurrentRadio, observeCurrentTrack and observeAlbumCoverDownload.
            currentRadio.removeObservers(viewLifecycleOwner)
            currentTrack.removeObservers(viewLifecycleOwner)
            albumCoverDownload.removeObservers(viewLifecycleOwner)
        }
        binding?.let {
            // The ad view is destroyed before the binding reference is dropped.
            it.avRectangleBanner.destroy()
            it.avRectangleBanner.removeAllViews()
        }
        binding = null
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity?)?.reloadBanners()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("Timber: RadioDetailsFragment: view created")
        // Returns early without wiring anything if the fragment is detached or the view was not
        // inflated.
        val ctx = context ?: return
        val b = binding ?: return
        trackViewModel.readShowLyricsStateFromSharedPref(ctx)
        FirebaseAnalytics.getInstance(ctx).logEvent("opened_detail_screen", null)

        b.tvName.setOnTouchListener(ClickTouchListeners().createTouchListener(ctx, this))
        // The premium flag is read once here, so a later change only takes effect when the view is
        // rebuilt.
        if (AppSettings.getInstance().premiumUser.value == true) {
            b.tvSlogan.setOnTouchListener(ClickTouchListeners().createTouchListener(ctx, this))
        }
        b.ivLess.setOnTouchListener(ClickTouchListeners().createTouchListener(ctx, this))
        b.ibSettings.setOnClickListener { (activity as MainActivity).navigateToSettings() }

        observeCurrentRadio()
        observeCurrentTrack(ctx, b)
        TrackMetadataHandler().readDownloadAlbumCoverFromSharedPref(ctx, trackViewModel.viewModelScope)

        // Collecte l'état de la radio tant que la vue est au moins STARTED
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Only Success states with a non-null radio are bound; any other state leaves the
                // last bound radio on screen.
                radiosViewModel.currentRadioState.collect { state ->
                    if (state is DetailResult.Success) state.radio?.let { bindRadio(it, ctx, b) }
                }
            }
        }
    }

    // ---- Bind ----
    private fun requireBinding() = binding!!

    /**
     * A null radio or null id is ignored, so the view model keeps whatever id it watched before.
     */
    private fun observeCurrentRadio() {
        AppSettings.getInstance().currentRadio
            .observe(viewLifecycleOwner) { radio ->
                radio?.id?.let { id ->
                    radiosViewModel.observeCurrentRadio(id)
                }
            }
    }

    /**
     * Loads the station image as a bitmap with every form cached on disk. The listener sets the
     * bitmap itself and recolors hsvRadio.
     */
    private fun bindRadio(radio: DetailedRadio, ctx: Context, b: RadioDetailsBinding) {
        GlideApp.with(this)
            .asBitmap()
            .load(storageReference.child("${radio.id}.webp"))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .addListener(createImageListener(b.hsvRadio, b.ivRadioImage))
            .placeholder(R.drawable.ic_radio)
            .into(b.ivRadioImage)

        b.model = radio
        b.ibFavorite.visibility = View.VISIBLE
        // Passes the favored flag captured when this radio was bound; each new Success state binds
        // a new listener with the fresh value.
        b.ibFavorite.setOnClickListener {
            radiosViewModel.setFavorite(ctx, radio.id, radio.favored)
        }
    }

    private fun observeCurrentTrack(ctx: Context, b: RadioDetailsBinding) {
        AppSettings.getInstance().currentTrack
            .observe(viewLifecycleOwner) { t ->
                Timber.d("Timber: RadioDetailsFragment: inflating for track: %s", t)
                // Before inflation, only a track with both title and artist non-blank triggers it,
                // so a first emission with a blank artist is ignored. After inflation, every
                // emission passes, including null or blank ones, so the panel can be hidden again.
                if (b.stubClTrack.isInflated || t != null && !t.title.isBlank() && !t.artist.isBlank()) {
                    inflateTrackStub(t, ctx, b)
                }
            }
    }

    private fun inflateTrackStub(t: Track?, ctx: Context, b: RadioDetailsBinding) {
        try {
            if (!b.stubClTrack.isInflated) {
                // The listener must be set before inflate() so that the first track is bound
                // through the newly created TrackBinding.
                b.stubClTrack.setOnInflateListener { _, view ->
                    view?.let { v ->
                        val tb = DataBindingUtil.bind<TrackBinding>(v)
                        updateTrackStub(t, b, tb, ctx)
                    }
                }
                b.stubClTrack.viewStub?.inflate()
            } else {
                // After the first inflation, the existing binding is reused.
                val tb = b.stubClTrack.binding as TrackBinding
                updateTrackStub(t, b, tb, ctx)
            }
        } catch (e: Exception) {
            // swallow
        }
    }

    /**
     * A null setting counts as enabled, and only false disables. While disabled, album and year
     * show fixed notice texts instead of metadata.
     */
    private fun observeAlbumCoverDownload(tb: TrackBinding) {
        AppSettings.getInstance().albumCoverDownload
            .observe(viewLifecycleOwner) { enabled ->
                albumCoverDownloadEnabled = enabled != false
                if (!albumCoverDownloadEnabled) {
                    tb.albumText.text = getString(R.string.album_cover_download_turned_off1)
                    tb.yearText.text = getString(R.string.album_cover_download_turned_off2)
                }
            }
    }

    private fun updateTrackStub(track: Track?, b: RadioDetailsBinding, tb: TrackBinding?, ctx: Context) {
        Timber.d("Timber: RadioDetailsFragment: updating track stub for track: %s", track)
        // Same non-blank test as in observeCurrentTrack; a failing track hides both the stub and
        // the inflated root.
        if (track != null && !track.title.isBlank() && !track.artist.isBlank()) {
            Timber.d("Timber: RadioDetailsFragment: showing track stub")
            b.stubClTrack.viewStub?.visibility = View.VISIBLE
            tb?.root?.visibility = View.VISIBLE
            if (tb != null) {
                bindTrack(track, ctx, tb)
            }
        } else {
            Timber.d("Timber: RadioDetailsFragment: hiding track stub")
            b.stubClTrack.viewStub?.visibility = View.GONE
            tb?.root?.visibility = View.GONE
        }
    }

    private fun bindTrack(track: Track, ctx: Context, tb: TrackBinding) {
        observeAlbumCoverDownload(tb)
        tb.showLyricsButton.setOnClickListener {
            LyricsDialog().show(childFragmentManager, "LyricsDialog")
        }

        // This return comes after the observer and the lyrics listener are set, so they are still
        // installed for a track with empty title and artist.
        if (track.title.isEmpty() && track.artist.isEmpty()) return

        tb.track = track
        tb.root.visibility = View.VISIBLE

        // Image track
        val builder = if (albumCoverDownloadEnabled && track.imageUrl.isNotEmpty()) {
            // The remote cover is used only when downloads are enabled and a URL exists. Otherwise
            // the static icon is loaded, which also replaces a previously shown cover.
            GlideApp.with(this)
                .asBitmap()
                .load(track.imageUrl)
                .addListener(createImageListener(tb.root, tb.trackImage))
                .placeholder(R.drawable.ic_track)
        } else {
            GlideApp.with(this)
                .load(R.drawable.ic_track)
        }
        builder.into(tb.trackImage)

        // Textes formatés
        tb.titleText.text = OwnStringUtils.getInstance().capitalizeWords(track.title)
        tb.artistText.text = OwnStringUtils.getInstance().capitalizeWords(track.artist)
        // When downloads are disabled, album and year keep the notice texts set by
        // observeAlbumCoverDownload.
        if (albumCoverDownloadEnabled) {
            tb.albumText.text = track.album
            tb.yearText.text = track.year
        }

        tb.favorButton.setOnClickListener { trackViewModel.favor(track, ctx) }
    }

    /**
     * Premium users get the banner hidden and no ad request is made; any failure is ignored.
     */
    private fun setupAdBanner(b: RadioDetailsBinding) {
        try {
            val banner = b.root.findViewById<AdView>(R.id.avRectangleBanner)
            if (AppSettings.getInstance().premiumUser.value == true) {
                banner.visibility = View.GONE
            } else {
                banner.visibility = View.VISIBLE
                banner.loadAd(AdRequest.Builder().build())
            }
        } catch (e: Exception) {
            // swallow
        }
    }

    private fun navigateBack() {
        // Navigation errors are ignored, so a back touch with nowhere to go does nothing.
        try { findNavController().navigateUp() } catch (e: Exception) { }
    }

    private fun createImageListener(view: View, imageView: ImageView): RequestListener<Bitmap> =
        object : RequestListener<Bitmap> {
            // Returning true marks the failure as handled, so Glide applies no error drawable and
            // the placeholder stays.
            override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean
            ): Boolean = true

            override fun onResourceReady(
                resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean
            ): Boolean {
                resource?.let { bmp ->
                    Palette.from(bmp).generate { palette ->
                        val swatch = palette?.vibrantSwatch ?: palette?.darkVibrantSwatch
                        if (swatch != null) {
                            val gd = GradientDrawable()
                            gd.setColor(swatch.rgb)
                            view.background = gd
                        }
                    }
                }
                // Since true is returned, Glide does not hand the bitmap to the target, so it is
                // set on the ImageView here.
                imageView.setImageBitmap(resource)
                return true
            }
        }
}
