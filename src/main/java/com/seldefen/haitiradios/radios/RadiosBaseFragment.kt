/*
 * Hosts a search field and three tab buttons that swap the all-radios, favorites and recents
 * fragments into vFragment, and places the audio player fragment into the activity's lAudioPlayer
 * container. Typed text is normalized and stored in the shared AppSettings searchQuery. Once a
 * query changes, the fragment observes the activity-scoped MainViewModel radios and feeds each
 * non-empty set back through setRadioOrder. View references are set in onCreateView, listeners are
 * wired in onViewCreated, and observers and child fragments are torn down in onDestroyView.
 */
package com.seldefen.haitiradios.radios

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.ads.AdManager
import app.audio.AudioPlayerFragment
import app.favorites.FavoritesFragment
import app.radios.RadiosAllFragment
import app.radios.SearchRadio
import app.radios2.RecentFragment
import app.ui.main.MainViewModel
import app.util.OwnStringUtils
import app.util.ViewModelFactories
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import timber.log.Timber
import app.settings.AppSettings
import java.lang.ref.WeakReference

class RadiosBaseFragment : Fragment() {
  private var searchEditText: EditText? = null
  private var rootView: View? = null
  private var allRadiosButton: Button? = null
  private var favoritesButton: Button? = null
  private var recentsButton: Button? = null
  private var clearSearchButton: ImageButton? = null
  private var recyclerView: RecyclerView? = null
  /**
   * Guards observeRadios. It turns true at the first changed query and false again in
   * onDestroyView.
   */
  private var isObservingRadios = false
  /**
   * Scoped to the activity, so this instance is shared with the activity and any other fragment
   * using activityViewModels there.
   */
  private val searchViewModel: MainViewModel by activityViewModels { ViewModelFactories.createMainViewModelFactory(activity) }
  
  private fun navigateToAllRadios() {
    // A refused acquire returns before anything changes, so the button selection and the shown tab
    // both stay as they were.
    if (!AppSettings.getInstance().debouncer.tryAcquire()) return
    Timber.i("Timber: RadiosBaseFragment: navigating to all radios view")
    allRadiosButton?.isSelected = true
    favoritesButton?.isSelected = false
    recentsButton?.isSelected = false
    // An existing tagged instance is reused, and a new RadiosAllFragment is built only when
    // childFragmentManager holds none with this tag.
    val radiosAllFragment = childFragmentManager.findFragmentByTag(
      "ALL_RADIOS_FRAGMENT"
    ) ?: RadiosAllFragment()
    
    // The all-radios tab always enters with slide_left_to_right, whichever tab it replaces.
    childFragmentManager.beginTransaction().setCustomAnimations(
      
      R.anim.slide_left_to_right,
      R.anim.fade_out
    ).replace(
      R.id.vFragment, radiosAllFragment, "ALL_RADIOS_FRAGMENT"
    ).commit()
  }
  
  private fun navigateToFavorites() {
    if (!AppSettings.getInstance().debouncer.tryAcquire()) return
    Timber.i("Timber: RadiosBaseFragment: navigating to favorite view")
    allRadiosButton?.isSelected = false
    favoritesButton?.isSelected = true
    recentsButton?.isSelected = false
    val favoriteRadiosFragment = childFragmentManager.findFragmentByTag(
      "FAVORITE_RADIOS_FRAGMENT"
    ) ?: FavoritesFragment()
    val fragments = childFragmentManager.fragments
    // childFragmentManager must hold at least one fragment here, since last() throws on an empty
    // list. The most recently added fragment picks the slide direction: leaving Recents slides
    // left-to-right, and anything else slides right-to-left.
    val lastFragment = fragments.last()
    val hasRecentFragment = lastFragment.tag == "RECENT_FRAGMENT"
    
    childFragmentManager.beginTransaction().setCustomAnimations(
      
      if (hasRecentFragment) R.anim.slide_left_to_right else R.anim.slide_right_to_left,
      R.anim.fade_out
    ).replace(
      R.id.vFragment, favoriteRadiosFragment, "FAVORITE_RADIOS_FRAGMENT"
    ).commit()
    // Only the favorites and recents tabs request an interstitial. The activity is passed inside a
    // WeakReference along with the view model's scope.
    AdManager.getInstance().showInterstitial(WeakReference(activity), searchViewModel.viewModelScope)
  }
  
  private fun navigateToRecents() {
    if (!AppSettings.getInstance().debouncer.tryAcquire()) return
    Timber.i("Timber: RadiosBaseFragment: navigating to recent view")
    allRadiosButton?.isSelected = false
    favoritesButton?.isSelected = false
    recentsButton?.isSelected = true
    val recentsFragment = childFragmentManager.findFragmentByTag(
      "RECENT_FRAGMENT"
    ) ?: RecentFragment()
    // The recents tab always enters with slide_right_to_left, whichever tab it replaces.
    childFragmentManager.beginTransaction().setCustomAnimations(
      
      R.anim.slide_right_to_left,
      R.anim.fade_out
    ).replace(
      R.id.vFragment, recentsFragment, "RECENT_FRAGMENT"
    ).commit()
    AdManager.getInstance().showInterstitial(WeakReference(activity), searchViewModel.viewModelScope)
  }
  
  private fun observeRadios() {
    // The flag is reset only in onDestroyView, so each view observes once. Otherwise each query
    // change would add another observer.
    if (isObservingRadios) return
    val radios = searchViewModel.radios
    isObservingRadios = true
    // The observer is bound to viewLifecycleOwner, so it needs a live view and stops with it.
    radios.observe(viewLifecycleOwner) {
      orderRadios(it)
    }
  }
  
  private fun orderRadios(radios: Set<SearchRadio>?) {
    // Null or empty sets are skipped, so the order set last stays in place.
    if (radios.isNullOrEmpty()) return
    searchViewModel.setRadioOrder(radios)
  }
  
  /**
   * The cast requires the host activity to be MainActivity and throws for any other host.
   */
  private fun onSettingsClicked(view: View) {
    (activity as MainActivity).navigateToSettings()
  }
  
  private fun onAllRadiosClicked(view: View) {
    navigateToAllRadios()
  }
  
  private fun onFavoritesClicked(view: View) {
    navigateToFavorites()
  }
  
  private fun onRecentsClicked(view: View) {
    navigateToRecents()
  }
  
  private fun onClearSearchClicked(view: View) {
    clearSearchText()
  }
  
  /**
   * Compares the stored query with the new one, so only empty/non-empty transitions change the
   * icon. From "" to "rfm" it shows, from "rfm" to "" it hides, and from "rf" to "rfm" it stays
   * unchanged. It must run before searchQuery is updated.
   */
  private fun updateClearIconVisibility(query: String) {
    val lastQuery = AppSettings.getInstance().searchQuery.value
    if (lastQuery.isNotEmpty() && query.isEmpty()) {
      Timber.i("Timber: RadiosBaseFragment: hiding clear text icon")
      clearSearchButton?.visibility = View.GONE
    } else if (lastQuery.isEmpty() && query.isNotEmpty()) {
      Timber.i("Timber: RadiosBaseFragment: showing clear text icon")
      clearSearchButton?.visibility = View.VISIBLE
    }
  }
  
  private fun clearSearchText() {
    Timber.i("Timber: RadiosBaseFragment: clearing input text")
    // Clearing non-empty text also fires afterTextChanged. The direct assignment below still sets
    // "" when the field was already empty and no callback fires.
    searchEditText?.text?.clear()
    AppSettings.getInstance().searchQuery.value = ""
  }
  
  private fun setupSearchField(editText: EditText?) {
    searchEditText = editText
    // Only afterTextChanged does work; the other two callbacks are empty.
    editText?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(
        text: CharSequence?,
        start: Int,
        count: Int,
        after: Int
      ) {
      }
      
      override fun onTextChanged(
        text: CharSequence?,
        start: Int,
        before: Int,
        count: Int
      ) {
      }
      
      override fun afterTextChanged(s: Editable?) {
        val appSettings = AppSettings.getInstance()
        val lastQuery = appSettings.searchQuery.value
        Timber.i("Timber: after text changed triggered: %s", s.toString())
        // searchLoading is posted false on every edit, even when the query ends up unchanged.
        appSettings.searchLoading.postValue(false)
        // The comparison below uses the normalized form, so an edit that normalizes to the stored
        // query stores nothing and starts no observer.
        val searchQuery = OwnStringUtils.getInstance().normalizeForSearch(s.toString())
        updateClearIconVisibility(searchQuery)
        if (lastQuery != searchQuery) {
          Timber.i("Timber: RadiosBaseFragment: query new: %s", searchQuery)
          // This runs on every changed query, but after the first call for this view it returns at
          // once.
          observeRadios()
          appSettings.searchQuery.value = searchQuery
        }
      }
    })
  }
  
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    Timber.i("Timber: RadiosBaseFragment: creating view")
    // The player is looked up in parentFragmentManager but committed to the activity's
    // supportFragmentManager. The cast throws if the tagged fragment is another type. Its details
    // are collapsed before it is attached.
    val audioPlayerFragment =
      (parentFragmentManager.findFragmentByTag("AUDIO_PLAYER_FRAGMENT") ?: AudioPlayerFragment()) as AudioPlayerFragment
    audioPlayerFragment.setDetailsExpanded(false)
    activity?.supportFragmentManager?.beginTransaction()?.replace(
      R.id.lAudioPlayer,
      audioPlayerFragment,
      "AUDIO_PLAYER_FRAGMENT"
    )?.commit()
    // Unlike navigateToAllRadios, this always builds a new RadiosAllFragment each time the view is
    // created.
    val allRadiosFragment = RadiosAllFragment()
    // The tabs go into childFragmentManager, whose fragments onDestroyView removes
    childFragmentManager.beginTransaction().replace(R.id.vFragment, allRadiosFragment, "ALL_RADIOS_FRAGMENT")
      .commit()
    val inflatedView = inflater.inflate(
      R.layout.fragment_radios_base,
      container,
      false
    )
    // rootView is kept for the lookups in onViewCreated and onDestroyView; the buttons and list
    // are looked up once here.
    rootView = inflatedView
    allRadiosButton = inflatedView?.findViewById(R.id.bAllRadios)
    recyclerView = rootView?.findViewById(R.id.recycler_view)
    favoritesButton = rootView?.findViewById(R.id.bFavorites)
    recentsButton = rootView?.findViewById(R.id.bRecents)
    clearSearchButton = rootView?.findViewById(R.id.ibClearSearch)
    return inflatedView
  }
  
  override fun onDestroyView() {
    Timber.i("Timber: RadiosBaseFragment: destroy view")
    // Removing the observers and resetting the flag lets the next view observe radios again.
    searchViewModel.radios.removeObservers(viewLifecycleOwner)
    isObservingRadios = false
    rootView?.findViewById<View>(R.id.vDividerTop)?.requestFocus()
    val fragments = childFragmentManager.fragments
    fragments.forEach {
      if (it != null) {
        try {
          // Each fragment is removed in its own transaction. commitAllowingStateLoss allows this
          // after state is saved, and exceptions are only logged, so one failure does not stop the
          // remaining removals.
          childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        } catch (e: Exception) {
          Timber.e(e)
        }
      }
    }
    // The children of clTop are removed before rootView is dropped, while the reference still
    // exists.
    rootView?.findViewById<ConstraintLayout>(R.id.clTop)?.removeAllViews()
    rootView = null
    super.onDestroyView()
  }
  
  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    setupSearchField(rootView?.findViewById(R.id.etSearch))
    rootView?.findViewById<ImageButton>(R.id.ibSettings)?.setOnClickListener(::onSettingsClicked)
    // Marks the all-radios button selected to match the fragment committed in onCreateView.
    allRadiosButton?.isSelected = true
    allRadiosButton?.setOnClickListener(::onAllRadiosClicked)
    favoritesButton?.setOnClickListener(::onFavoritesClicked)
    recentsButton?.setOnClickListener(::onRecentsClicked)
    clearSearchButton?.setOnClickListener(::onClearSearchClicked)
    // The initial visibility comes from the stored query, because updateClearIconVisibility only
    // reacts to transitions and would not set it for a query kept from before.
    clearSearchButton?.visibility =
      if (AppSettings.getInstance().searchQuery.value.isNotEmpty()) View.VISIBLE else View.GONE
  }
}
