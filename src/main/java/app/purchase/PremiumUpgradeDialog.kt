package app.purchase

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.viewModelScope
import app.ui.main.MainViewModel
import app.util.ViewModelFactories
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.premiumupgrade.CustomViewPager
import timber.log.Timber
import app.settings.AppSettings
import java.util.Timer
import java.util.TimerTask

/**
 * A null showFunctionalityLimited is handled the same as false.
 */
class PremiumUpgradeDialog(private val showFunctionalityLimited: Boolean? = null) : DialogFragment() {

    // Main viewmodel
    private val viewModel: MainViewModel by createViewModelLazy(MainViewModel::class, { requireActivity().viewModelStore }) {
        // The view model comes from the activity's store, so it is shared with the activity.
        ViewModelFactories.createMainViewModelFactory(activity)
    }
    // Number of slides to show in the view pager
    private val pageCount: Int = 3
    // Timer to show successive slides
    private var sliderTimer: Timer? = null
    // which is the current page on the view pager
    private var currentPage = 0
    // Refers to the view pager inside the dialog
    private var viewPager: CustomViewPager? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Timber.d("Timber: PremiumUpgradeDialog: creating")
        // Inflate the dialog layout
        val dialogView = View.inflate(context, R.layout.dialog_premium_upgrade, null)
        // Pick the dialog theme from the dark mode setting
        val style = if (AppSettings.getInstance().darkModeEnabled.value == true)
            // A null dark mode value falls back to the light theme.
            R.style.AlertDialogCustom
        else
            android.R.style.Theme_Material_Light_Dialog_Alert
        // Set the layout for the dialog
        return AlertDialog.Builder(requireContext(), style)
                .setView(dialogView)
                .setNegativeButton(getString(R.string.later)) { dialogInterface, i ->
                    dismissOnClick(dialogInterface, i)
                }.create().apply {
                    // Window features have to be requested before the dialog's content is set.
                    this.window?.requestFeature(Window.FEATURE_NO_TITLE)
                    // The pager and timer are only set up while the fragment has a context.
                    if (this@PremiumUpgradeDialog.context != null) {
                        setupViewPager(dialogView)
                    }
                    updatePremiumViews(dialogView)
                    setupButton(dialogView, R.id.bSubscribe)
                    setupButton(dialogView, R.id.bUnsubscribe)
                }
    }

    /**
     * To setup the viewpager with images and timer
     */
    private fun setupViewPager(dialogView: View) {
        viewPager = dialogView.findViewById(R.id.viewPagerMain)
        if (showFunctionalityLimited == true) {
            dialogView.findViewById<TextView>(R.id.tvFunctionalityLimited).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.tvFullPremiumMessage).visibility = View.GONE

        } else {
            dialogView.findViewById<TextView>(R.id.tvFunctionalityLimited).visibility = View.GONE
            dialogView.findViewById<TextView>(R.id.tvFullPremiumMessage).visibility = View.VISIBLE
        }
        // Prep the inflater for contained view
        val inflater = activity?.applicationContext
                ?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        // Equip the slider adapter and add it in the viewpager
        if (inflater != null)
            // With no inflater the pager stays empty, but the timer below still runs.
            viewPager?.adapter = ImageSliderAdapter(inflater)
        else
            viewPager?.adapter = null
        // this sets the viewpager to show a new page every set time
        val handler = Handler(Looper.getMainLooper())
        val update = Runnable {
            // This wraps the slider back to the start. For example, after page 2 is shown
            // currentPage is 3, so it resets and page 0 is shown next.
            if (currentPage == pageCount) {
                currentPage = 0
            }
            viewPager?.setCurrentItem(currentPage, true)
            currentPage++
        }
        sliderTimer = Timer()
        // The first tick runs at once, then one runs every 3000 ms.
        sliderTimer?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on a background thread, so the page change is posted to the main
                // thread.
                handler.post(update)
            }
        }, 0, 3000)
    }

    /**
     * Close the dialog
     */
    private fun dismissOnClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }

    /**
     * Based on the premium status, show the correct views
     */
    private fun updatePremiumViews(view: View) {
        // A null premium value shows the non-premium views.
        if (AppSettings.getInstance().premiumUser.value == true) {
            // premium user
            view.findViewById<ScrollView>(R.id.llNoPremiumUser).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.llPremiumUser).visibility = View.VISIBLE
        } else {
            // no premium user
            view.findViewById<ScrollView>(R.id.llNoPremiumUser).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.llPremiumUser).visibility = View.GONE
        }
    }

    /**
     * Set the subscribe click action on a button
     */
    private fun setupButton(view: View, id: Int) {
        val button = view.findViewById<Button>(id)
        // Both buttons share the subscribe handler, and a button missing from the layout is
        // skipped.
        button?.setOnClickListener(this::onSubscribeClick)
    }

    /**
     * On subscribe button press start the purchase and close the dialog when it was started
     */
    private fun onSubscribeClick(view: View) {
        // The flag is set before the purchase starts and stays set even if startPurchase returns
        // false.
        AppSettings.getInstance().setPurchaseStarted(true)
        // Start the purchase in the scope of the viewmodel
        if (activity?.let { PurchaseManager.getInstance().launchPurchaseFlow(it, viewModel.viewModelScope) } == true)
            dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewPager?.clearOverlay()
        // Clearing the pager makes an update that is already posted do nothing.
        viewPager = null
        // Cancelling stops any further ticks after the view is gone.
        sliderTimer?.cancel()
        sliderTimer = null
    }

    companion object
}
