/*
 * Shows the full radio station catalogue in a RecyclerView, as a multi-column grid on tablets and
 * a single-column list on phones, and sends taps to the hosting MainActivity and the shared
 * RadiosViewModel. onCreateView inflates the binding; onViewCreated then wires the retry button,
 * builds the adapter and its Glide preloader, registers LiveData observers on the view lifecycle,
 * and finally calls viewModel.initialize. Each station list from viewModel.allRadios is submitted
 * to the adapter, and once it is applied the list is flagged ready in AppSettings and, if the
 * fragment is resumed, scrolled to the top. The scroll position is saved into the view model on
 * pause and restored on resume, and onDestroyView removes the observers and drops the binding.
 */
package app.radios

import app.radio.grid.RadioGridAdapter
import timber.log.Timber
import app.radio.grid.RadioListAdapter
import app.radio.grid.SpacingItemDecoration
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import app.databinding.RadiosAllBinding
import app.db.UpdatingDatabaseDialog
import com.seldefen.haitiradios.glide.GlideApp
import com.seldefen.haitiradios.glide.GlideRequest
import app.backend.NetworkStateMonitor
import app.settings.AppSettings
import app.util.OwnStringUtils
import app.util.ViewModelFactories

class RadiosAllFragment : Fragment() {
    /**
     * Scoped to the hosting activity, so the same view model instance outlives this fragment's
     * view and can hold the saved scroll state between view recreations.
     */
    private val viewModel by activityViewModels<RadiosViewModel> {
        ViewModelFactories.createRadiosViewModelFactory(activity)
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; most helpers start with `binding ?:
     * return`, so callbacks that arrive without a view do nothing.
     */
    private var binding: RadiosAllBinding? = null
    /**
     * Throws if called while binding is null; it is only used in onCreateView right after the
     * assignment.
     */
    private fun requireBinding(): RadiosAllBinding = binding!!

    private var updateDialog: UpdatingDatabaseDialog? = null
    /**
     * Set true by onResume and reset only in onDestroyView; it decides whether a list submission
     * ends with scrollToTop.
     */
    private var isResumed = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = RadiosAllBinding.inflate(inflater, container, false)

        Timber.d(
            "Timber: RadiosAllFragment: creating view"
        )

        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Timber.d("Timber: RadiosAllFragment: view destroyed")

        // Only the list layout carries ads; with the grid adapter the as? cast yields null and no
        // call is made.
        try {
            (binding?.recyclerView?.adapter as? RadioListAdapter)?.destroyAds()
        } catch (e: Exception) {
        }

        // Observers were registered against viewLifecycleOwner, which is still available here
        // because onDestroyView has not yet returned.
        with(AppSettings.getInstance()) {
            databaseUpdating.removeObservers(viewLifecycleOwner)
            currentRadio.removeObservers(viewLifecycleOwner)
            networkConnection.removeObservers(viewLifecycleOwner)
            premiumUser.removeObservers(viewLifecycleOwner)
            noExactMatch.removeObservers(viewLifecycleOwner)
        }

        isResumed = false
        viewModel.allRadios?.removeObservers(viewLifecycleOwner)
        updateDialog = null
        // Cleared last, after the adapter and observers above have been reached through it.
        binding = null
    }

    override fun onPause() {
        Timber.d("Timber: RadiosAllFragment: paused")

        val binding = binding ?: return
        // The layout manager's state, including scroll position, is parked in the activity-scoped
        // view model because the RecyclerView is rebuilt when the view is recreated.
        val savedInstanceState = binding.recyclerView.layoutManager?.onSaveInstanceState()
        viewModel.setSavedState(savedInstanceState)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        Timber.d("Timber: RadiosAllFragment: resumed")

        val activity = activity as MainActivity?
        activity?.reloadAds()

        val binding = binding ?: return
        // A pending scroll is dropped so the position restored below is kept.
        AppSettings.getInstance().setScrollToTopPending(false)
        val savedInstanceState = viewModel.getSavedState()

        // On a first visit nothing is saved and the list keeps its default position.
        if (savedInstanceState != null) binding.recyclerView.layoutManager?.onRestoreInstanceState(
            savedInstanceState
        )

        isResumed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a MainActivity host or a binding nothing is wired up, including the view model
        // initialization.
        val activity = activity as MainActivity? ?: return
        val connectivityManager = activity.connectivityManager

        val binding = binding ?: return
        binding.apply {
            presenter = viewModel
            lifecycleOwner = viewLifecycleOwner

            bGetRadios.setOnClickListener {
                // Marks the check as a user retry before asking the monitor to re-evaluate the
                // active network.
                AppSettings.getInstance().setNetworkRetry(true)
                // connectivityManager may be null, in which case null capabilities are passed on.
                NetworkStateMonitor.getInstance()
                    .checkNetworkCapabilities(connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork))
            }
        }

        setupRecyclerView(activity)

        observeDatabaseUpdate()
        observeEmptyMessage()

        // Called after the adapter and all observers are in place.
        viewModel.initialize(activity)
    }

    private fun setupRecyclerView(context: Context) {
        val binding = binding ?: return
        val requestBuilder = GlideApp.with(this).asDrawable()

        // View type 0 gets a recycled pool of 10 views, and 10 more stay cached off screen.
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.recycledViewPool.setMaxRecycledViews(0, 10)
        binding.recyclerView.setItemViewCacheSize(10)

        // A missing resources object counts as a phone; the matching analytics event is logged
        // each time the view is created.
        val isTablet = context.resources?.getBoolean(R.bool.isTablet) == true
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        if (isTablet) {
            firebaseAnalytics.logEvent("device_is_tablet", null)
            setupGridAdapter(requestBuilder, context)
        } else {
            firebaseAnalytics.logEvent("device_is_phone", null)
            setupListAdapter(requestBuilder, context)
        }

        viewModel.syncFavorites(context)
    }

    private fun setupGridAdapter(
        requestBuilder: GlideRequest<Drawable>,
        context: Context
    ) {
        val binding = binding ?: return

        // The decoration is added to each freshly inflated RecyclerView, so it is applied once per
        // view.
        binding.recyclerView.addItemDecoration(
            SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.spacingXS))
        )
        binding.recyclerView.layoutManager =
            GridLayoutManager(context, calculateSpanCount(), GridLayoutManager.VERTICAL, false)

        val adapter = RadioGridAdapter(requestBuilder).apply {
            // Ignored once the fragment is no longer added; the three flags are set before
            // setCurrentRadio and reloadBanners are called on the activity.
            onItemClick = { radio ->
                if (isAdded && !isDetached) {
                    AppSettings.getInstance().apply {
                        setScrollToTopPending(false)
                        setPlayRequested(true)
                        setOpenedFromAll(true)
                    }

                    (activity as MainActivity?)?.setCurrentRadio(radio)
                    (activity as MainActivity?)?.reloadBanners()
                }
            }

            // Passes the station id together with its current favored value; the view model
            // decides what to store.
            onFavoriteClick = { radio ->
                AppSettings.getInstance().setScrollToTopPending(false)
                viewModel.setFavorite(context, radio.id, radio.favored)
            }
        }

        setupGridPreloader(adapter)
        binding.recyclerView.adapter = adapter

        observeGridRadios(context, adapter)
        observeCurrentRadio(listAdapter = null, gridAdapter = adapter)
    }

    private fun setupListAdapter(requestBuilder: GlideRequest<Drawable>, context: Context) {
        val adapter = RadioListAdapter(requestBuilder).apply {
            // Same click handling as the grid layout.
            onRadioClick = { radio ->
                if (isAdded && !isDetached) {
                    AppSettings.getInstance().apply {
                        setScrollToTopPending(false)
                        setPlayRequested(true)
                        setOpenedFromAll(true)
                    }

                    (activity as MainActivity?)?.setCurrentRadio(radio)
                    (activity as MainActivity?)?.reloadBanners()
                }
            }

            onFavoriteClick = { radio ->
                AppSettings.getInstance().setScrollToTopPending(false)
                viewModel.setFavorite(context, radio.id, radio.favored)
            }
        }

        setupListPreloader(adapter)

        // Checked only here because the preloader setup above reads the binding on its own.
        val binding = binding ?: return
        binding.recyclerView.adapter = adapter

        observeListRadios(context, adapter)
        observeCurrentRadio(listAdapter = adapter, gridAdapter = null)
        // Ad visibility is observed only for the list layout.
        observeAdVisibility(adapter)
    }

    private fun setupGridPreloader(adapter: RadioGridAdapter) {
        val binding = binding ?: return
        // Glide requests images for up to 9 items ahead of the scroll position, at a fixed 130 dp
        // square converted to pixels.
        val pixels = OwnStringUtils.getInstance().dpToPx(130)
        val preloader = RecyclerViewPreloader(
            GlideApp.with(this),
            adapter,
            FixedPreloadSizeProvider(pixels, pixels),
            9
        )

        binding.recyclerView.addOnScrollListener(preloader)
    }

    private fun setupListPreloader(adapter: RadioListAdapter) {
        val binding = binding ?: return
        // The list preloads MAX_PRELOAD (4) items ahead at 48 dp square, matching its smaller row
        // images.
        val pixels = OwnStringUtils.getInstance().dpToPx(48)
        val preloader = RecyclerViewPreloader(
            GlideApp.with(this),
            adapter,
            FixedPreloadSizeProvider(pixels, pixels),
            MAX_PRELOAD
        )

        binding.recyclerView.addOnScrollListener(preloader)
    }

    // Number of grid columns that fit the available width; in landscape the navigation menu takes part of it.
    private fun calculateSpanCount(): Int {
        val screenWidthDp = resources.configuration.screenWidthDp
        // getDimension returns pixels, and dividing by densityDpi / 160 turns them back into dp.
        // Example: screenWidthDp 1280, densityDpi 320 (density 2), landscape menu 400 px = 200 dp,
        // imageGrid 300 px = 150 dp gives (1280 - 200) / 150 = 7.2, truncated to 7 columns.
        val density = resources.configuration.densityDpi / 160f
        val navigationMenuWidth =
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                resources.getDimension(R.dimen.navigationMenuWidth) / density
            } else {
                0f
            }

        return ((screenWidthDp - navigationMenuWidth) /
            (resources.getDimension(R.dimen.imageGrid) / density)).toInt()
    }

    private fun observeGridRadios(context: Context, adapter: RadioGridAdapter) {
        // If allRadios is null, no observer is registered and the grid stays empty.
        viewModel.allRadios?.observe(viewLifecycleOwner) { radios ->
            Timber.d("Timber: RadiosAllFragment: updating grid with radio size %s", radios.size)

            // A new list copy is submitted; the callback runs only after the adapter has applied
            // it.
            adapter.submitList(radios.toList()) {
                // The list is ready once it shows its stations.
                AppSettings.getInstance().setListReady(true)
                if (isResumed) scrollToTop()
            }
            // The empty state is evaluated right away, without waiting for the submission to
            // finish.
            updateEmptyState(radios)
            viewModel.syncFavorites(context)

            Timber.d("Timber: RadiosAllFragment: restoring all radios instance state")
        }
    }

    private fun observeListRadios(context: Context, adapter: RadioListAdapter) {
        // Mirrors observeGridRadios for the list adapter.
        viewModel.allRadios?.observe(viewLifecycleOwner) { radios ->
            Timber.d("Timber: RadiosAllFragment: updating adapter with list size %s", radios.size)

            adapter.submitList(radios.toList()) {
                AppSettings.getInstance().setListReady(true)
                if (isResumed) scrollToTop()
            }
            updateEmptyState(radios)
            viewModel.syncFavorites(context)

            Timber.d("Timber: RadiosAllFragment: restoring all radios instance state")
        }
    }

    private fun updateEmptyState(list: List<MinimalRadio>?) {
        val binding = binding ?: return

        // Fewer than MIN_LIST_SIZE stations counts as empty: 9 stations shows the retry button, 10
        // hides it. While databaseUpdating is true or unset, the button's visibility is left
        // unchanged.
        if (list.isNullOrEmpty() || list.size < MIN_LIST_SIZE) {
            if (AppSettings.getInstance().databaseUpdating.value == false) {
                binding.bGetRadios.visibility = View.VISIBLE
            }
        } else {
            binding.bGetRadios.visibility = View.GONE
        }
    }

    private fun observeCurrentRadio(
        listAdapter: RadioListAdapter?,
        gridAdapter: RadioGridAdapter?
    ) {
        // A null current radio is ignored; the list highlights through updateRadio, the grid
        // through setSelectedId.
        AppSettings.getInstance().currentRadio.observe(viewLifecycleOwner) { radio ->
            radio?.let {
                listAdapter?.updateRadio(it.id)
                gridAdapter?.setSelectedId(it.id)
            }
        }
    }

    private fun observeEmptyMessage() {
        val binding = binding ?: return

        AppSettings.getInstance().noExactMatch.observe(viewLifecycleOwner) {
            binding.tvNoExactQueryMatch.visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    private fun observeAdVisibility(adapter: RadioListAdapter) {
        // Premium users see no ads, and any value other than true shows ads. Only the list
        // layout is wired to this.
        AppSettings.getInstance().premiumUser.observe(viewLifecycleOwner) { isPremium ->
            if (isPremium == true) {
                adapter.hideAds()
            } else {
                adapter.showAds()
            }
        }
    }

    private fun observeDatabaseUpdate() {
        // Each true value creates and shows a new dialog, and each false value dismisses the one
        // last stored in updateDialog.
        AppSettings.getInstance().databaseUpdating.observe(viewLifecycleOwner) { updating ->
            Timber.d("Timber: RadiosAllFragment: Database update changed to %s", updating)

            if (updating) {
                updateDialog = UpdatingDatabaseDialog()
                updateDialog?.show(childFragmentManager, "UpdatingDatabaseDialog")
            } else {
                updateDialog?.dismiss()
            }
        }
    }

    // Scrolls the list back to the top unless a database update is running; defers it while the list is not ready.
    private fun scrollToTop() {
        val binding = binding ?: return
        val settings = AppSettings.getInstance()

        // During a database update no scroll happens and no pending flag is set.
        if (settings.databaseUpdating.value == true) {
            return
        } else if (!settings.isListReady) {
            // The pending flag is left in AppSettings instead of scrolling an unfilled list.
            settings.setScrollToTopPending(true)
            return
        }

        binding.recyclerView.scrollToPosition(0)

        Timber.d("Timber: RadiosAllFragment: scrolled to top")
    }

    companion object {
        /**
         * A list smaller than this shows the retry button.
         */
        private const val MIN_LIST_SIZE = 10
        /**
         * Preload depth used by the list layout only; the grid passes 9 directly.
         */
        private const val MAX_PRELOAD = 4
    }
}
