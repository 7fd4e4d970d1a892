/*
 * Checks the premium subscription from the app's start via TestApp: the upgrade dialog and a
 * cancelled, unpaid billing flow; a purchase confirmed by a local BackendServer and then
 * acknowledged; an already acknowledged purchase; and one whose backend cannot be reached.
 * purchase() sets BillingClient.testPurchase before launch, so the app finds the purchase at
 * start. backend.baseUrl points the app at the local server, or at a port where nothing answers.
 * reset() clears that property and TestApp state before and after each test.
 */
package app.purchase

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ads.TestApp
import app.ads.TestApp.find
import app.settings.AppSettings
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.nativead.NativeAdView
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.settings.AppRun.openSettings
import com.seldefen.haitiradios.settings.AppRun.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendServer

/** The premium subscription from the app's start; the billing stand-in answers unpaid unless the test sets a purchase. */
@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before @After
    fun reset() {
        TestApp.reset()
        System.clearProperty("backend.baseUrl")
    }

    /**
     * Builds a Purchase for the app's subscription product with the given token and registers it
     * as the billing client's test purchase.
     */
    private fun purchase(token: String) = Purchase(app.getString(R.string.subscription_name), token).also { BillingClient.testPurchase = it }

    /** Opens a settings row as a user does and returns the dialog it shows. */
    private fun row(activity: MainActivity, id: Int, tag: String): DialogFragment? {
        // Opens settings, clicks the row, waits 1 s, and looks the dialog up by tag in the
        // settings fragment's child manager. Null means no such dialog opened.
        val settings = openSettings(activity)
        settings.requireView().findViewById<View>(id).performClick()
        settle(1_000)
        return settings.childFragmentManager.findFragmentByTag(tag) as DialogFragment?
    }

    @Test
    fun upgradeDialogShowsItsPagerAndSubscribeStartsTheBillingFlowWhichUnpaidIsCancelled() {
        val activity = TestApp.launch()
        val dialog = row(activity, R.id.clPremium, "GoPremiumDialog")!!.dialog!!
        val pager = find<ViewPager>(dialog.window!!.decorView)!!
        assertEquals(3, pager.adapter!!.count)
        // The timer ignores Robolectric's clock, so a real 3.2 s passes one 3 s tick and the pager
        // is on item 1.
        Thread.sleep(3_200) // the slide timer runs in real time
        settle(500)
        assertEquals(1, pager.currentItem) // the slides move on every 3 s
        val subscribe = dialog.findViewById<View>(R.id.bSubscribe)
        assertTrue(subscribe.isShown)

        subscribe.performClick()
        // Gives the billing flow up to 11 s to end; without a purchase it is cancelled and the
        // dialog closes.
        settle(11_000)
        assertFalse(dialog.isShowing)
        assertEquals(false, AppSettings.getInstance().premiumUser.value) // cancelled: no purchase
        // the perks stay locked: the alarm row offers the upgrade
        val limited = row(activity, R.id.clAlarm, "GoPremiumDialog")!!.dialog!!
        // The visible limited-functionality text shows that the perk is locked.
        assertEquals(View.VISIBLE, limited.findViewById<View>(R.id.tvFunctionalityLimited).visibility)
    }

    @Test
    fun aPurchaseGoesToTheBackendIsAcknowledgedAndMakesThePremiumUserWithoutAds() {
        // use closes the server when the block ends, even after a failed assertion.
        BackendServer.start().use { backend ->
            System.setProperty("backend.baseUrl", backend.url())
            val bought = purchase("token-1")
            val activity = TestApp.launch()
            settle(2_000)
            // The app sent the token to the backend exactly once, then acknowledged the purchase.
            assertEquals(listOf("token-1"), backend.tokens)
            assertTrue(bought.isAcknowledged)
            assertEquals(true, AppSettings.getInstance().premiumUser.value)
            assertEquals(app.getString(R.string.thanks_for_subscribing), ShadowToast.getTextOfLatestToast())

            // no banner, native or interstitial ads
            assertEquals(View.GONE, activity.findViewById<View>(R.id.bannerContainer).visibility)
            assertNull(find<NativeAdView>(activity.findViewById<RecyclerView>(R.id.recycler_view)))
            activity.findViewById<View>(R.id.bFavorites).performClick()
            settle(1_000)
            // Opening favourites shows no dialog, so no interstitial ad appears.
            assertNull(ShadowDialog.getLatestDialog())
            // the perks open: the alarm row opens the alarm dialog
            assertNotNull(row(activity, R.id.clAlarm, "ALARM_DIALOG"))
        }
    }

    @Test
    fun anAcknowledgedPurchaseIsPremium() {
        System.setProperty("backend.baseUrl", "http://127.0.0.1:9/") // nothing answers there
        val acknowledged = purchase("token-2")
        // Acknowledged before launch, so the app starts with an acknowledged purchase.
        BillingClient.newBuilder(app).build().acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken("token-2").build()) {}
        settle(100)
        TestApp.launch()
        assertTrue(acknowledged.isAcknowledged)
        // Premium without any backend answer, because the purchase is already acknowledged.
        assertEquals(true, AppSettings.getInstance().premiumUser.value)
    }

    @Test
    fun aPurchaseWithoutBackendTokenIsNotPremium() {
        System.setProperty("backend.baseUrl", "http://127.0.0.1:9/")
        val unconfirmed = purchase("token-3")
        TestApp.launch()
        settle(2_000)
        // Without the backend's confirmation the purchase stays unacknowledged and the user is not
        // premium.
        assertFalse(unconfirmed.isAcknowledged)
        assertEquals(false, AppSettings.getInstance().premiumUser.value)
    }
}
