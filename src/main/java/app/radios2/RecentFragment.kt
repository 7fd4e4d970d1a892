/*
 * Shows recently played radios and recently played tracks in two tabbed lists, fed by LiveData
 * from two activity-scoped view models and the AppSettings singleton. onViewCreated builds the
 * radios list and its observers. The tracks list, with its preloader and click handlers, is built
 * only the first time its tab is shown, which is detected by its RecyclerView having no adapter.
 * After onResume has set observing, each list submission scrolls to the top, unless suppressScroll
 * is true or a click in a list has just cleared scrollToTopArmed. onDestroyView drops the
 * adapters, observers and binding and resets observing, so a recreated view rebuilds everything.
 */
package app.radios2

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.asLiveData
import androidx.recyclerview.widget.RecyclerView
import app.databinding.RecentBinding
import com.seldefen.haitiradios.glide.GlideApp
import com.seldefen.haitiradios.glide.GlideRequest
import timber.log.Timber
import app.lyrics.LyricsDialog
import app.radios.MinimalRadio
import app.settings.AppSettings
import app.util.OwnStringUtils
import app.util.ViewModelFactories
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.storage.StorageReference
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.track.Track
import com.seldefen.haitiradios.track.TrackListAdapter
import com.seldefen.haitiradios.track.TrackViewModel

/**
 * Screen with two tabs, recent radios and recent tracks. The radios list is built when the view is
 * created. The tracks list is built from showTracksTab when its tab is first opened.
 */
class RecentFragment : Fragment() {
    private var _binding: RecentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Callbacks that may run later read
     * _binding instead and return when it is null.
     */
    private val binding: RecentBinding get() = _binding!!

    /**
     * Set by the first observeQuery call after the view is created and cleared in onDestroyView.
     * It prevents a second searchQuery observer and also gates the scroll-to-top in both lists.
     */
    private var observing = false

    /**
     * Scoped to the activity, so both view models and their data outlive this fragment's view.
     */
    private val radioViewModel: RecentRadiosViewModel by activityViewModels {
        ViewModelFactories.createRecentRadiosViewModelFactory(activity)
    }

    private val trackViewModel: TrackViewModel by activityViewModels {
        ViewModelFactories.createTrackViewModelFactory(activity)
    }

    /**
     * One-shot flag: a click clears it, and the next list commit re-arms it instead of scrolling.
     * Example: tapping a radio sets it to false, the recent list then reorders, the commit
     * callback sees false, sets it back to true and leaves the position alone, and the update
     * after that scrolls to 0.
     */
    private var scrollToTopArmed = true

    private fun setupRadiosList(binding: RecentBinding) {
        val requestBuilder: GlideRequest<Drawable> = GlideApp.with(this).asDrawable()
        val adapter = RecentRadiosAdapter(requestBuilder)

        // The pool keeps up to 10 spare holders of view type 0, which is the only type the radios
        // adapter binds.
        binding.recyclerViewRecentRadios.recycledViewPool.setMaxRecycledViews(0, 10)
        binding.recyclerViewRecentRadios.apply {
            attachRadiosPreloader(adapter, binding)
            this.adapter = adapter
        }

        // The guard makes a click that arrives after the fragment has left its activity do
        // nothing. setFromRecent is set before setCurrentRadio is called.
        adapter.onRadioClick = { radio: MinimalRadio ->
            if (isAdded && !isDetached) {
                scrollToTopArmed = false
                AppSettings.getInstance().setFromRecent(true)
                (activity as MainActivity?)?.setCurrentRadio(radio)
                (activity as MainActivity?)?.reloadBanners()
            }
        }

        observeRecentRadios(adapter)
        observeCurrentRadio(adapter)
        observeAdVisibility(adapter)
    }

    private fun attachRadiosPreloader(
        adapter: RecentRadiosAdapter,
        binding: RecentBinding
    ) {
        // The preload size matches a 48dp square thumbnail. The preloader requests images for the
        // next 4 items in the scroll direction, and the adapter supplies the StorageReference
        // models.
        val imageTargetSize = OwnStringUtils.getInstance().dpToPx(48)
        val sizeProvider = FixedPreloadSizeProvider<StorageReference>(imageTargetSize, imageTargetSize)
        val preloader = RecyclerViewPreloader(
            GlideApp.with(this),
            adapter,
            sizeProvider,
            4
        )
        binding.recyclerViewRecentRadios.addOnScrollListener(preloader)
    }

    private fun setupTracksList(context: Context, binding: RecentBinding) {
        val requestBuilder: GlideRequest<Drawable> = GlideApp.with(this).asDrawable()
        val adapter = TrackListAdapter(requestBuilder)

        binding.recyclerViewRecentTracks.recycledViewPool.setMaxRecycledViews(0, 10)
        binding.recyclerViewRecentTracks.apply {
            attachTracksPreloader(adapter, binding)
            this.adapter = adapter
        }

        // Favoring a track changes the list, so the flag is cleared first and the resulting update
        // keeps the user's scroll position.
        adapter.onFavoriteClick = { track: Track ->
            scrollToTopArmed = false
            trackViewModel.favor(track, context)
        }

        // The dialog is shown through childFragmentManager, which ties it to this fragment.
        adapter.showLyricsClick = { track: Track ->
            scrollToTopArmed = false
            LyricsDialog(track).show(childFragmentManager, "LyricsDialog")
        }

        observeTrackList(context, adapter)
    }


    private fun attachTracksPreloader(
        adapter: TrackListAdapter,
        binding: RecentBinding
    ) {
        // Uses the same 48dp, 4-item preloading as the radios list, but with Track models.
        val imageTargetSize = OwnStringUtils.getInstance().dpToPx(48)
        val sizeProvider = FixedPreloadSizeProvider<Track>(imageTargetSize, imageTargetSize)
        val preloader = RecyclerViewPreloader(
            GlideApp.with(this),
            adapter,
            sizeProvider,
            4
        )
        binding.recyclerViewRecentTracks.addOnScrollListener(preloader)
    }

    private fun observeCurrentRadio(radiosAdapter: RecentRadiosAdapter) {
        AppSettings.getInstance().currentRadio.observe(viewLifecycleOwner) { radio ->
            updateSelectedRadio(radiosAdapter, radio)
        }
    }

    private fun observeAdVisibility(radiosAdapter: RecentRadiosAdapter) {
        AppSettings.getInstance().premiumUser.observe(viewLifecycleOwner) { isPremium ->
            applyAdVisibility(radiosAdapter, isPremium)
        }
    }

    /**
     * This runs on every resume, and the observing flag lets only the first call after view
     * creation add an observer.
     */
    private fun observeQuery() {
        if (!observing) {
            observing = true

            AppSettings.getInstance().searchQuery.asLiveData().observe(viewLifecycleOwner) { query ->
                onQuery(query)
            }
        }
    }

    private fun onQuery(query: String?) {
    }

    private fun observeRadioSearch() {
        // Only one search observer is active at a time. Showing the radios tab detaches the tracks
        // search observer before attaching the radios one, and observeRecentTracks does the
        // reverse.
        trackViewModel.recentTracksSearchResult.removeObservers(viewLifecycleOwner)
        radioViewModel.recentSearchOrder.observe(viewLifecycleOwner) { set ->

            if (set.isNullOrEmpty()) return@observe
            // Null or empty sets are dropped, so the stored order changes only for a non-empty
            // result.
            radioViewModel.updateRecentSearchOrder(set)
        }
    }

    private fun observeRecentRadios(radiosAdapter: RecentRadiosAdapter) {
        // When radios is null, no observer is added and the list stays unfilled.
        radioViewModel.radios?.observe(viewLifecycleOwner) { list ->
            submitRecentRadios(radiosAdapter, list)
        }
    }

    private fun submitRecentRadios(
        radiosAdapter: RecentRadiosAdapter,
        list: List<MinimalRadio>?
    ) {
        // The observer may fire while the view is gone, and without a binding nothing is touched.
        val binding = _binding ?: return
        // An empty list shows the placeholder text but submits nothing, so the adapter keeps its
        // previous rows.
        if (list.isNullOrEmpty()) {
            binding.tvNoRecentRadios.visibility = View.VISIBLE
        } else {
            // A copy of the list is submitted. The scroll runs in the commit callback, after the
            // new list has been applied.
            radiosAdapter.submitList(list.toList()) { scrollRadiosToTop(binding) }
            binding.tvNoRecentRadios.visibility = View.GONE
        }
    }

    private fun observeTrackList(context: Context, trackAdapter: TrackListAdapter) {
        // When getRecentTracks returns null, the tracks list is never filled.
        trackViewModel.getRecentTracks()?.observe(viewLifecycleOwner) { list ->
            submitRecentTracks(context, trackAdapter, list)
        }
    }

    private fun observeRecentTracks() {
        radioViewModel.recentSearchOrder.removeObservers(viewLifecycleOwner)
        trackViewModel.recentTracksSearchResult.observe(viewLifecycleOwner) { set ->
            updateTrackOrder(set)
        }
    }

    private fun submitRecentTracks(
        context: Context,
        trackAdapter: TrackListAdapter,
        list: List<Track>?
    ) {
        val binding = _binding ?: return
        // This runs on every emission before the list is checked, so an empty result also triggers
        // it.
        trackViewModel.updateMissingTrackFavorites(context)
        if (list.isNullOrEmpty()) {
            binding.tvNoRecentSongs.visibility = View.VISIBLE
        } else {
            trackAdapter.submitList(list.toList()) {
                scrollTracksToTop(binding)
            }
            binding.tvNoRecentSongs.visibility = View.GONE
        }
    }

    /**
     * Null or empty sets leave the track order unchanged.
     */
    private fun updateTrackOrder(set: Set<Track>?) {
        if (set.isNullOrEmpty()) return
        trackViewModel.updateRecentTracksOrder(set)
    }

    private fun scrollRadiosToTop(binding: RecentBinding) {
        // No jump happens until onResume has set observing.
        if (observing) scrollListToTopOnce(binding.recyclerViewRecentRadios)
    }

    private fun scrollTracksToTop(binding: RecentBinding) {
        if (observing) scrollListToTopOnce(binding.recyclerViewRecentTracks)
    }

    // A click in a list disarms the jump once, so the update it causes keeps the scroll position.
    private fun scrollListToTopOnce(view: RecyclerView) {
        // A null suppressScroll counts as false. Suppressing skips the jump without touching the
        // flag, so a pending disarm stays pending.
        val suppress = AppSettings.getInstance().suppressScroll.value ?: false
        if (suppress) return
        if (!scrollToTopArmed) {
            scrollToTopArmed = true
            return
        }
        view.scrollToPosition(0)
        Timber.d("Timber: RecentFragment: scrolled to top of list")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = RecentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Detaching the adapters means showTracksTab sees a null adapter and rebuilds the tracks
        // list when the view is recreated.
        _binding?.recyclerViewRecentRadios?.adapter = null
        _binding?.recyclerViewRecentTracks?.adapter = null
        radioViewModel.radios?.removeObservers(viewLifecycleOwner)
        radioViewModel.recentSearchOrder.removeObservers(viewLifecycleOwner)
        AppSettings.getInstance().searchQuery.asLiveData().removeObservers(viewLifecycleOwner)
        trackViewModel.getRecentTracks()?.removeObservers(viewLifecycleOwner)
        trackViewModel.recentTracksSearchResult.removeObservers(viewLifecycleOwner)
        AppSettings.getInstance().premiumUser.removeObservers(viewLifecycleOwner)

        // Reset so that the next onResume registers the searchQuery observer again on the new view
        // lifecycle.
        observing = false
        _binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity?)?.reloadBanners()
        // Runs on each resume, but only the first call per view registers anything.
        observeQuery()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an activity or a binding, all setup is skipped.
        val activity = activity ?: return
        val binding = _binding ?: return
        FirebaseAnalytics.getInstance(activity).logEvent("opened_recent_radios_screen", null)
        binding.model = trackViewModel
        binding.recyclerViewRecentRadios.setHasFixedSize(true)
        binding.recyclerViewRecentTracks.setHasFixedSize(true)
        // Lets data-binding expressions in the layout, such as those on the bound trackViewModel,
        // observe LiveData for as long as the view lives.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.bRecentRadios.isSelected = true
        // The lyrics preference is read before any list is built.
        trackViewModel.readShowLyricsStateFromSharedPref(activity)
        setupRadiosList(binding)

        observeRadioSearch()

        binding.bRecentSongs.setOnClickListener { v ->
            onTracksTabClick(this, activity, binding, v)
        }

        binding.bRecentRadios.setOnClickListener { v ->
            onRadiosTabClick(this, activity, binding, v)
        }
    }

    private fun showRadiosTab(context: Context, binding: RecentBinding) {
        FirebaseAnalytics.getInstance(context)
            .logEvent("opened_recent_radios_screen", null)
        binding.bRecentRadios.isSelected = true
        binding.bRecentSongs.isSelected = false
        binding.clRecentSongs.visibility = View.GONE
        binding.clRecentRadios.visibility = View.VISIBLE
    }

    private fun showTracksTab(context: Context, binding: RecentBinding) {
        FirebaseAnalytics.getInstance(context)
            .logEvent("opened_recent_songs_screen", null)
        // The tracks list is built only once per view, and later tab switches reuse it.
        if (binding.recyclerViewRecentTracks.adapter == null) setupTracksList(context, binding)
        binding.bRecentRadios.isSelected = false
        binding.bRecentSongs.isSelected = true
        binding.clRecentRadios.visibility = View.GONE
        binding.clRecentSongs.visibility = View.VISIBLE
    }

    private fun onRadiosTabClick(
        fragment: RecentFragment,
        activity: Context,
        binding: RecentBinding,
        v: View?,
    ) {
        // When the debouncer refuses, the click is dropped entirely and the tab does not change.
        if (!AppSettings.getInstance().debouncer.tryAcquire()) return
        fragment.showRadiosTab(activity, binding)
        fragment.observeRadioSearch()
    }

    private fun onTracksTabClick(
        fragment: RecentFragment,
        activity: Context,
        binding: RecentBinding,
        v: View?,
    ) {
        if (!AppSettings.getInstance().debouncer.tryAcquire()) return
        fragment.showTracksTab(activity, binding)
        fragment.observeRecentTracks()
    }

    companion object {
        private fun updateSelectedRadio(radiosAdapter: RecentRadiosAdapter, radio: MinimalRadio?) {
            // A null current radio leaves the highlight unchanged.
            if (radio == null) return
            radiosAdapter.updateRadio(radio.id)
        }

        private fun applyAdVisibility(radiosAdapter: RecentRadiosAdapter, isPremium: Boolean?) {
            // Only an explicit true hides ads, while false and null both show them.
            if (isPremium == true) {
                radiosAdapter.hideAds()
                return
            }
            radiosAdapter.showAds()
        }
    }
}
