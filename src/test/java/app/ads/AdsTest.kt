package app.ads

import android.app.Dialog
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.PlaybackState
import app.settings.AppSettings
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.StandInAds
import com.google.android.gms.ads.nativead.NativeAdView
import com.seldefen.haitiradios.R
import app.ads.TestApp.find
import com.seldefen.haitiradios.settings.AppRun
import com.seldefen.haitiradios.settings.AppRun.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.StreamServer
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference

/** Ads and consent from the app's start, with the ads stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before @After
    fun reset() = TestApp.reset()

    private fun banner(activity: android.app.Activity) = activity.findViewById<FrameLayout>(R.id.banner)

    @Test
    fun bannerShowsThePlaceholderWhileNothingLoadedThenTheHighFloor() {
        StandInAds.noFill = true
        val activity = TestApp.launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bannerPlaceholder).visibility)
        assertEquals(View.GONE, banner(activity).visibility)

        StandInAds.noFill = false
        TestApp.network(false, activity)
        TestApp.network(true, activity) // back online: the app reloads its ads
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bannerPlaceholder).visibility)
        val shown = banner(activity).getChildAt(0) as AdView
        assertTrue(shown.adUnitId, shown.adUnitId.endsWith("_high"))
        assertNotNull(find<TextView>(shown))
    }

    @Test
    fun interstitialShowsOnPlayingAStationMutingThePlayerUntilItCloses() {
        StreamServer.start(5).use { stream ->
            val service = AppRun.hostService()
            val activity = TestApp.launch()
            TestApp.streamsAt(stream.url())
            val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.clRadioItem).performClick()
            while (shadowOf(app).peekNextStartedService() == null) settle(100)
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 1) // Android starts the service
            settle(1_000)
            val ad = ShadowDialog.getLatestDialog()
            assertTrue(ad.isShowing)
            assertEquals(PlaybackState.MUTED, AppSettings.getInstance().playbackState.value)

            ad.window!!.decorView.let { find<TextView>(it)!!.performClick() } // the user closes the ad
            settle(1_000)
            assertTrue(AppSettings.getInstance().playbackState.value in listOf(PlaybackState.BUFFERING, PlaybackState.PLAYING))
            service.onDestroy()
        }
    }

    @Test
    fun interstitialsAreSpacedThirtySecondsApartAndLeaveRoomForTheAppOpenAd() {
        TestApp.config("appOpenChance" to "1")
        app.getSharedPreferences(app.getString(R.string.sharedpref_filename), 0).edit()
            .putInt(app.getString(R.string.sharedpref_key_launch_counter_key), 3).commit() // three earlier launches
        val run = TestApp.start()
        val activity = run.get()
        val base = activity.findViewById<View>(R.id.bFavorites)
        base.performClick() // tab switch
        settle(1_000)
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        find<TextView>(first.window!!.decorView)!!.performClick()
        settle(1_000)

        activity.findViewById<View>(R.id.bRecents).performClick()
        settle(1_000)
        assertTrue(ShadowDialog.getLatestDialog() === first) // within 30 s: none

        InterstitialAds::class.java.getDeclaredField("lastShownTime").apply { isAccessible = true }
            .setLong(InterstitialAds.getInstance(), System.currentTimeMillis() - 31_000)
        activity.findViewById<View>(R.id.bFavorites).performClick()
        settle(1_000)
        val second = ShadowDialog.getLatestDialog()
        assertTrue(second !== first && second.isShowing)

        // the interstitial closed, the user leaves and comes back: the app-open ad shows
        find<TextView>(second.window!!.decorView)!!.performClick()
        settle(1_000)
        run.pause().stop()
        run.restart().start().resume()
        settle(1_000)
        assertTrue(ShadowDialog.getLatestDialog() !== second && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun appOpenAdShowsOnALaterStartFromTheFourthLaunch() {
        TestApp.config("appOpenChance" to "1")
        repeat(3) {
            val run = TestApp.start()
            assertNull(ShadowDialog.getLatestDialog()) // launches 1 to 3: none
            run.pause().stop().destroy()
        }
        val run = TestApp.start() // 4th launch: the ad is fetched
        run.pause().stop()
        run.restart().start().resume() // the user comes back
        settle(1_000)
        val ad = ShadowDialog.getLatestDialog()
        assertTrue(ad.isShowing)
        assertEquals("Advertisement", find<TextView>(ad.window!!.decorView)!!.text)
    }

    @Test
    fun nativeAdsFillEveryFifthRowOfTheStationList() {
        val activity = TestApp.launch()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.scrollToPosition(4)
        settle(500)
        val ad = find<NativeAdView>(list.findViewHolderForAdapterPosition(4)!!.itemView)!!
        assertEquals("Sponsored station", (ad.headlineView as TextView).text)
        // the rows after an ad show the stations after it; every fifth row is an ad
        val adapter = list.adapter as app.radio.grid.RadioListAdapter
        assertEquals(listOf(4, 9), (0 until 12).filter { adapter.getItemViewType(it) == 1 })
        assertEquals(adapter.currentList[4], adapter.getRadioAt(5))
    }

    @Test
    fun aRemoteConfigChangeOfTheBannerSettingReloadsTheBanner() {
        val run = TestApp.start()
        val activity = run.get()
        assertTrue((banner(activity).getChildAt(0) as AdView).adUnitId.endsWith("_high"))

        TestApp.config("bannerAdOptimization" to "0") // control group: the low floor only
        TestApp.refreshConfig(activity)
        val shown = banner(activity).getChildAt(0) as AdView
        assertTrue(shown.adUnitId, shown.adUnitId.endsWith("_low"))

        // only the low floor loaded; the user leaves and comes back: the banner loads again
        val ad = shown.getChildAt(0)
        settle(5_000)
        run.pause().stop()
        run.restart().start().resume()
        settle(1_000)
        assertTrue(shown.getChildAt(0) !== ad)
    }

    @Test
    fun rewardVideoStillPlaysAfterTheUserLeftTheAppAndCameBack() {
        val run = TestApp.start()
        val settings = AppRun.openSettings(run.get())
        AppRun.click(settings.requireView(), R.id.clDarkMode)
        run.pause().stop()
        run.restart().start().resume()
        settle(1_000)
        AppRun.dialog(settings, "RewardVideoDialog")!!.findViewById<View>(R.id.bShowVideo)!!.performClick()
        settle(7_000)
        assertEquals(true, AppSettings.getInstance().darkModeUnlocked.value)
    }

    @Test
    fun waterfallPicksTheControlUnitForTheControlGroupAndTheHighFloorOtherwise() {
        val activity = TestApp.launch()
        for ((group, unit) in listOf("0" to R.string.banner_controlegroep, "1" to R.string.banner_manueel_high)) {
            TestApp.config("bannerAdOptimization" to group)
            TestApp.refreshConfig(activity)
            var shown: AdView? = null
            val listener = object : AdBannerManager.Listener {
                override fun showAd(ad: AdView) { shown = ad }
                override fun onPlaceholderHeight(height: Int) {}
            }
            AdBannerManager().apply { setListener(WeakReference(listener)) }.forceReload(activity, activity.lifecycleScope)
            settle(1_000)
            assertEquals(app.getString(unit), shown!!.adUnitId)
        }
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun europeanLocaleShowsTheConsentFormUntilConsentAndRequestsPersonalisedAdsOnlyAfterIt() {
        TestApp.launch()
        val form = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(form.isShowing)
        assertEquals("1", AdManager.getInstance().createAdRequest().getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        form.getButton(Dialog.BUTTON_POSITIVE).performClick()
        settle(1_000)
        assertEquals(true, AppSettings.getInstance().gdprConsentGiven.value)
        assertNull(AdManager.getInstance().createAdRequest().getNetworkExtrasBundle(AdMobAdapter::class.java))

        ShadowDialog.reset()
        TestApp.launch() // a later start: no form
        assertNull(ShadowDialog.getLatestDialog())
    }
}
