/*
 * Shows the user's favorite radios and favorite tracks in two tabs, each a RecyclerView fed by
 * LiveData from view models shared with the host activity. onViewCreated wires up the radios list
 * at once, while the tracks list is built only the first time its tab is opened. After a list diff
 * is applied, the list scrolls to the top, unless an item click has just cleared scrollToTopArmed
 * or the settings suppress scrolling. While the radios tab is selected, the search order is passed
 * back to the repository for sorting, and while the tracks tab is open, tracks search results
 * reorder the tracks; switching tabs swaps which of these observers is attached.
 */
package app.favorites

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.asLiveData
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider
import app.databinding.FragmentFavoritesBinding
import com.seldefen.haitiradios.glide.GlideApp
import timber.log.Timber
import app.lyrics.LyricsDialog
import app.radio.grid.RadioListAdapter
import app.radios.MinimalRadio
import app.radios.RadiosViewModel
import app.radios.SearchRadio
import app.settings.AppSettings
import app.util.OwnStringUtils
import app.util.ViewModelFactories
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.track.Track
import com.seldefen.haitiradios.track.TrackListAdapter
import com.seldefen.haitiradios.track.TrackViewModel

class FavoritesFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView, so observers and handlers that touch
     * views test it before using it.
     */
    private var binding: FragmentFavoritesBinding? = null
    /**
     * Set once the search query observer is attached, so repeated onResume calls don't attach it
     * again; it also gates the scroll-to-top after list diffs, so updates that arrive before the
     * first resume never scroll.
     */
    private var observingSearch = false
    /**
     * Becomes true when the search order observer is attached for the radios tab; switching to
     * tracks clears it, so the next query emission with radios selected attaches the observer
     * again.
     */
    private var searchRestored = false

    private fun getBinding(): FragmentFavoritesBinding {
        // checkNotNull throws IllegalStateException outside the view's lifetime, so code that may
        // run late reads the nullable field instead.
        return checkNotNull(binding)
    }

    /**
     * All three view models use the activity's ViewModelStore, so they outlive this fragment's
     * view and are shared with anything else in that activity asking for the same class.
     */
    private val favoritesViewModel: FavoritesViewModel by createViewModelLazy(FavoritesViewModel::class,
        storeProducer = { requireActivity().viewModelStore },
        factoryProducer = { ViewModelFactories.createFavoritesViewModelFactory(activity) })

    private val trackViewModel: TrackViewModel by createViewModelLazy(TrackViewModel::class,
        storeProducer = { requireActivity().viewModelStore },
        factoryProducer = { ViewModelFactories.createTrackViewModelFactory(activity) })

    private val radiosViewModel: RadiosViewModel by createViewModelLazy(RadiosViewModel::class,
        storeProducer = { requireActivity().viewModelStore },
        factoryProducer = { ViewModelFactories.createRadiosViewModelFactory(activity) })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentFavoritesBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onDestroyView() {
        // Cleared first, so any callback delivered during teardown sees null and returns early.
        binding = null
        // Observers registered against this view's lifecycle owner are removed, so a recreated
        // view starts with none attached.
        favoritesViewModel.getFavoriteRadios()?.removeObservers(viewLifecycleOwner)
        favoritesViewModel.getFavoriteRadiosSearchOrder()?.removeObservers(viewLifecycleOwner)
        AppSettings.getInstance().getCurrentRadio().removeObservers(viewLifecycleOwner)
        AppSettings.getInstance().premiumUser.removeObservers(viewLifecycleOwner)
        AppSettings.getInstance().searchQuery.asLiveData()
            .removeObservers(viewLifecycleOwner)
        trackViewModel.getFavoriteTracks()?.removeObservers(viewLifecycleOwner)
        trackViewModel.favoriteTracksSearchResult.removeObservers(viewLifecycleOwner)
        // Both flags reset, so the next view attaches the query observer again in onResume and its
        // list diffs don't scroll until then.
        observingSearch = false
        searchRestored = false
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity?)?.reloadBanners()
        observeSearchText()
    }

    private fun observeSearchText() {
        if (!observingSearch) {
            observingSearch = true
            AppSettings.getInstance().searchQuery.asLiveData()
                .observe(viewLifecycleOwner) { searchPhrase: String? ->
                    if (binding == null) {
                        return@observe
                    }
                    // Acts only while the radios tab is selected, and only once per view or until
                    // the tracks tab clears searchRestored.
                    if (getBinding().radiosTab.isSelected && !searchRestored) {
                        searchRestored = true
                        // radios
                        observeSearchOrder()
                    }
                }
        }
    }

    // false right after an item click, so the next list update does not scroll
    private var scrollToTopArmed = true

    // scroll list to top
    private fun scrollToTop(view: RecyclerView) {
        // When scrolling is suppressed, scrollToTopArmed is left as it is, so a pending click still
        // absorbs the next update that is not suppressed.
        if (AppSettings.getInstance().getSuppressScroll()
                .value == true
        ) return
        // Example: a favorite click sets the flag to false; the diff it causes reaches here, skips
        // the scroll so the clicked row stays in view, and re-arms the flag so the following
        // update scrolls again.
        if (scrollToTopArmed) {
            view.scrollToPosition(0)
            Timber.d("Timber: repo: scrolled to top")
        } else {
            scrollToTopArmed = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (binding == null) return
        getBinding().viewModel = favoritesViewModel
        // Tells RecyclerView that adapter changes don't alter its own size, so updates avoid a
        // full relayout of the list view.
        getBinding().recyclerViewRadios.setHasFixedSize(true)
        // Lets data-binding expressions observe LiveData on the view model through the view's
        // lifecycle.
        getBinding().lifecycleOwner = viewLifecycleOwner
        // Radios is the default tab; the search query observer reads this flag to decide whether
        // to attach the search order observer.
        getBinding().radiosTab.isSelected = true

        // Every setup step needs a Context; with no activity, neither list nor tab handler is
        // wired.
        activity?.let {
            FirebaseAnalytics.getInstance(it)
                .logEvent("opened_favorite_radios_screen", null)

            trackViewModel.readShowLyricsStateFromSharedPref(it)
            configureRadiosAdapter(it)
            bindRadiosTab(it)
            bindTracksTab(it)
        }
    }

    private fun configureRadiosAdapter(context: Context) {
        Timber.d("Timber: favorites fragment: configuring radios adapter")
        val requestBuilder =
            GlideApp.with(this).asDrawable()
        val adapter =
            RadioListAdapter(requestBuilder)

        // Disarms scroll-to-top so the list update that follows the click doesn't move the list
        // away from the clicked row.
        adapter.onRadioClick = { radio: MinimalRadio ->
            if (isAdded && !isDetached) {
                scrollToTopArmed = false
                AppSettings.getInstance()
                    .setShowPlayer(true)
                (activity as MainActivity?)?.setCurrentRadio(radio)
                (activity as MainActivity?)?.reloadBanners()
            }
        }

        // Changing a favorite changes the favorites list itself; disarming keeps the list in place
        // when that diff arrives.
        adapter.onFavoriteClick = { radio: MinimalRadio ->
            scrollToTopArmed = false

            radiosViewModel.setFavorite(
                context, radio.id,
                radio.favored
            )
        }

        if (binding == null) return
        // Keeps up to 10 spare rows of view type 0 for reuse instead of the default of 5.
        getBinding().recyclerViewRadios.recycledViewPool.setMaxRecycledViews(0, 10)
        attachRadiosPreloader(adapter, getBinding())
        getBinding().recyclerViewRadios.adapter = adapter
        // These observers are bound to the view lifecycle, so they stop with the view and are set
        // up again by the next onViewCreated.
        observeCurrentRadio(adapter)
        observeFavoriteRadios(adapter)
        observeAdVisibility(adapter)
    }

    /**
     * Glide preloads images for the next 4 rows in the scroll direction at a fixed 48 dp square,
     * so they are cached before they scroll into view; the adapter supplies the preload models.
     */
    private fun attachRadiosPreloader(adapter: RadioListAdapter, binding: FragmentFavoritesBinding) {
        val imageSize = OwnStringUtils.getInstance().dpToPx(48)
        binding.recyclerViewRadios.addOnScrollListener(
            RecyclerViewPreloader(
                GlideApp.with(this),
                adapter,
                FixedPreloadSizeProvider(imageSize, imageSize),
                4
            )
        )
    }

    /**
     * Called when the tracks tab is first shown in a view, not from onViewCreated, so the tracks
     * list is built only on demand.
     */
    private fun setupTracksList(context: Context, binding: FragmentFavoritesBinding) {
        val requestBuilder =
            GlideApp.with(this).asDrawable()
        val adapter =
            TrackListAdapter(
                requestBuilder,
            )

        // Favoring changes the favorite tracks list, so the same disarming as for radios keeps the
        // list in place.
        adapter.onFavoriteClick = { track: Track ->
            scrollToTopArmed = false

            trackViewModel.favor(track, context)
        }

        // Opening lyrics also disarms the scroll; the dialog goes into childFragmentManager, so it
        // belongs to this fragment.
        adapter.showLyricsClick = {
            scrollToTopArmed = false
            LyricsDialog(track = it)
                .show(childFragmentManager, "LyricsDialog")
        }

        binding.recyclerViewTracks.recycledViewPool.setMaxRecycledViews(0, 10)
        attachTracksPreloader(adapter, binding)
        binding.recyclerViewTracks.adapter = adapter

        // Tracks are observed only from here, so no track data is watched until the tracks tab is
        // first opened.
        observeFavoriteTracks(context, adapter)
    }

    private fun attachTracksPreloader(
        adapter: TrackListAdapter,
        binding: FragmentFavoritesBinding
    ) {
        // Same preloading as the radios list: 4 rows ahead at 48 dp.
        val imageSize = OwnStringUtils.getInstance().dpToPx(48)
        binding.recyclerViewTracks.addOnScrollListener(
            RecyclerViewPreloader(
                GlideApp.with(this),
                adapter,
                FixedPreloadSizeProvider(imageSize, imageSize),
                4
            )
        )
    }

    private fun observeCurrentRadio(adapter: RadioListAdapter) {
        AppSettings.getInstance().getCurrentRadio()
            .observe(viewLifecycleOwner) {
                // A null current radio is ignored, so the adapter keeps the radio id it was last
                // given.
                if (it != null) {
                    adapter.updateRadio(it.id)
                }
            }
    }

    private fun observeFavoriteRadios(adapter: RadioListAdapter) {
        // The LiveData is nullable because the repository may be null; in that case nothing is
        // observed.
        favoritesViewModel.getFavoriteRadios()
            ?.observe(viewLifecycleOwner) { radios: List<MinimalRadio>? ->
            val binding = binding ?: return@observe

            // Null and empty lists both empty the adapter and show the empty view.
            if (!radios.isNullOrEmpty()) {
                // toList() gives ListAdapter a new list instance, so the diff runs even when the
                // same list object is emitted again; the scroll waits for the commit callback, so
                // it happens after the new items are in place.
                adapter.submitList(radios.toList()) {
                    if (observingSearch) scrollToTop(binding.recyclerViewRadios)
                }
                Timber.d("Timber: restoring favorite instance state")
                binding.radiosEmptyView.visibility = View.GONE
            } else {
                // submitList(null) clears the adapter without a commit callback, so emptying the
                // list never scrolls.
                adapter.submitList(null)
                binding.radiosEmptyView.visibility = View.VISIBLE
            }
        }
    }

    private fun observeSearchOrder() {
        favoritesViewModel.getFavoriteRadiosSearchOrder()
            ?.observe(viewLifecycleOwner) { radios: Set<SearchRadio>? ->
                if (radios != null && radios.isNotEmpty()) {
                    favoritesViewModel.setFavoriteRadiosSearchOrder(radios)
                }
            }
    }

    private fun observeFavoriteTracks(context: Context, adapter: TrackListAdapter) {
        trackViewModel.getFavoriteTracks()?.observe(viewLifecycleOwner) { tracks: List<Track>? ->
            val binding = binding ?: return@observe

            // Same pattern as radios: null or empty shows the empty view; otherwise a fresh list
            // copy is diffed, and the scroll runs after commit.
            binding.tracksEmptyView.visibility = if (tracks.isNullOrEmpty()) {
                adapter.submitList(null)
                View.VISIBLE
            } else {
                adapter.submitList(tracks.toList()) {
                    if (observingSearch) scrollToTop(binding.recyclerViewTracks)
                }

                View.GONE
            }

            // Runs on every emission, empty ones included.
            trackViewModel.updateMissingTrackFavorites(context)

            Timber.d("Timber: restoring favorite instance state")
        }
    }

    private fun observeTracksSearchResult() {
        trackViewModel.favoriteTracksSearchResult.observe(viewLifecycleOwner) { tracks ->
            if (tracks.isNullOrEmpty()) return@observe

            trackViewModel.updateFavoriteTracksOrder(tracks)
        }
    }

    private fun observeAdVisibility(adapter: RadioListAdapter) {
        AppSettings.getInstance().premiumUser.observe(viewLifecycleOwner) {
            // Only true hides ads; false or null shows them, so ads appear until the setting says
            // otherwise.
            if (it == true) {
                adapter.hideAds()
            } else adapter.showAds()
        }
    }

    private fun bindRadiosTab(context: Context) {
        val binding = binding ?: return
        binding.radiosTab.setOnClickListener { view ->
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener

            showRadiosScreen(context)

            // Leaving the tracks tab stops reordering tracks by search results; the radios search
            // order observer comes back only on the next search query emission.
            trackViewModel.favoriteTracksSearchResult.removeObservers(viewLifecycleOwner)
        }
    }

    private fun bindTracksTab(context: Context) {
        val binding = binding ?: return
        binding.tracksTab.setOnClickListener { view ->
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return@setOnClickListener

            showTracksScreen(context)

            // Detaches the radios search order and clears searchRestored, so a later query with
            // radios selected attaches it again.
            favoritesViewModel.getFavoriteRadiosSearchOrder()?.removeObservers(viewLifecycleOwner)
            searchRestored = false
            observeTracksSearchResult()
        }
    }

    private fun showRadiosScreen(context: Context) {
        FirebaseAnalytics.getInstance(context)
            .logEvent("opened_favorite_radios_screen", null)

        val binding = binding ?: return
        binding.radiosTab.isSelected = true
        binding.tracksTab.isSelected = false
        binding.tracksLayout.visibility = View.GONE
        binding.radiosLayout.visibility = View.VISIBLE
    }

    private fun showTracksScreen(context: Context) {
        FirebaseAnalytics.getInstance(context)
            .logEvent("opened_favorite_songs_screen", null)

        val binding = binding ?: return
        // A null adapter marks the tracks list as not yet built, so setup runs only on the first
        // visit for each view.
        if (binding.recyclerViewTracks.adapter == null) setupTracksList(context, binding)
        binding.radiosTab.isSelected = false
        binding.tracksTab.isSelected = true
        binding.radiosLayout.visibility = View.GONE
        binding.tracksLayout.visibility = View.VISIBLE
    }

    companion object
}
