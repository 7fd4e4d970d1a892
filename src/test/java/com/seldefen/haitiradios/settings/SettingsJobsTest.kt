/*
 * Drives the settings screen end to end through AppRun: each test launches MainActivity, either
 * free or with a store subscription, opens the settings fragment and clicks its rows. It then
 * checks row texts, dialogs found by tag, recorded intents, toasts and AppSettings values. Time
 * passes only through AppRun.settle, which advances the main looper in 100 ms steps, so timers and
 * debounced clicks run in looper time. reset runs around every test because AppSettings and the
 * manager singletons outlive a test in the shared sandbox. The play-on-startup test also calls it
 * between phases so that each launch starts fresh.
 */
package com.seldefen.haitiradios.settings

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.ads.AdManager
import app.audio.PlaybackState
import com.facebook.FacebookSdk
import com.google.ads.mediation.admob.AdMobAdapter
import app.radios.MinimalRadio
import app.rating.RatingPrompt
import app.settings.AppSettings
import battery.BatteryWarningDialog
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import com.seldefen.haitiradios.settings.AppRun.click
import com.seldefen.haitiradios.settings.AppRun.dialog
import com.seldefen.haitiradios.settings.AppRun.find
import com.seldefen.haitiradios.settings.AppRun.launch
import com.seldefen.haitiradios.settings.AppRun.openSettings
import com.seldefen.haitiradios.settings.AppRun.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings screen's rows, reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * The Robolectric application, used to build intents, resolve strings and reach the shadows
     * that record started services and activities.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Running before as well as after each test also clears what an earlier failed test left
     * behind: activities, singletons, the debouncer's readiness, a running sleep timer, the test
     * purchase and night mode.
     */
    @Before @After
    fun reset() = AppRun.reset()

    /**
     * Throws if the id is not under root, so a missing row fails the test instead of reading empty
     * text.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun sleepTimerCountsDownInItsRowAndStopsPlaybackAtZero() {
        val activity = launch()
        // a station plays: the service, hosted as Android does, is bound and started with it
        val service = Robolectric.buildService(AudioPlayingService::class.java,
            Intent(app, AudioPlayingService::class.java).putExtra("radio", MinimalRadio("r01", "Alpha Lakou FM", "http://127.0.0.1:9/r01.mp3")))
            .create().bind().startCommand(0, 1)
        // Checks that the service reacted to the start command before any timer is set, so the
        // STOPPED state seen later comes from the timer.
        assertEquals(PlaybackState.BUFFERING, AppSettings.getInstance().playbackState.value)
        val settings = openSettings(activity)
        val root = settings.requireView()

        click(root, R.id.clSleepTimer)
        // Item 0 is taken as a 15-minute timer, which the 14:58 reading and the 15-minute settle
        // below bear out.
        dialog(settings, "SleepTimerDialog")!!.listView.performItemClick(null, 0, 0)
        settle(1_500)
        assertEquals(app.getString(R.string.stop_timer), text(root, R.id.tvSleepTimer))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tvSleepTimerRemainingTime).visibility)
        // Fifteen minutes less the 1.5 s just settled leaves 14:58.5, shown as 14:58, so the row
        // drops the part second.
        assertEquals("14:58", text(root, R.id.tvSleepTimerRemainingTime))

        // 15 × 60 000 / 100 gives 9 000 looper steps, about 90 s of real sleep at 10 ms each; this
        // passes the timer's end, so the row returns to its set-timer label and hides the
        // countdown.
        settle(15 * 60_000L)
        assertEquals(PlaybackState.STOPPED, AppSettings.getInstance().playbackState.value)
        assertEquals(app.getString(R.string.setTimer), text(root, R.id.tvSleepTimer))
        assertEquals(View.GONE, root.findViewById<View>(R.id.tvSleepTimerRemainingTime).visibility)

        // a running timer is cancelled from the same row
        click(root, R.id.clSleepTimer)
        // Item 1 sets a timer again, so the second row click finds it running and cancels it
        // rather than opening the dialog.
        dialog(settings, "SleepTimerDialog")!!.listView.performItemClick(null, 1, 1)
        settle(1_000)
        click(root, R.id.clSleepTimer)
        assertEquals(app.getString(R.string.setTimer), text(root, R.id.tvSleepTimer))
        // AppRun.reset does not touch services, so the service built here is destroyed by the test
        // itself.
        service.destroy()
    }

    @Test
    fun darkModeIsUnlockedByTheRewardVideo() {
        val activity = launch()
        val settings = openSettings(activity)
        val root = settings.requireView()
        click(root, R.id.clDarkMode)
        // A free user gets the reward-video dialog instead of a toggle; it is found by tag in the
        // settings fragment's child fragment manager.
        val reward = dialog(settings, "RewardVideoDialog")!!
        // Lets the dialog build its views before its button is looked up.
        settle(500)
        reward.findViewById<View>(R.id.bShowVideo)!!.performClick()
        // Seven seconds of looper time let the reward flow finish; dark mode is then both unlocked
        // and switched on, which also sets the global night mode.
        settle(7_000)
        assertEquals(true, AppSettings.getInstance().darkModeUnlocked.value)
        assertEquals(true, AppSettings.getInstance().darkModeEnabled.value)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The reward unlocks dark mode only; the lyrics test in TrackMetadataTest checks the
        // reverse.
        assertNotEquals(true, AppSettings.getInstance().lyricsUnlocked.value)
    }

    @Test
    fun darkModeTogglesAtOnceForPremium() {
        // launch(paid = true) waits up to 100 steps of 200 ms, about 20 s, for premiumUser, so the
        // assert below fails only if the subscription was never acknowledged.
        val settings = openSettings(launch(paid = true))
        assertEquals(true, AppSettings.getInstance().premiumUser.value)
        click(settings.requireView(), R.id.clDarkMode)
        settle(1_000)
        assertEquals(true, AppSettings.getInstance().darkModeEnabled.value)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun playOnStartupNeedsPremiumAndPlaysThePickedStationAtTheNextStart() {
        var settings = openSettings(launch())
        click(settings.requireView(), R.id.clPlayOnStartup)
        // Without premium the row opens the go-premium dialog and sets nothing.
        assertNotNull(settings.childFragmentManager.findFragmentByTag("GoPremiumDialog"))

        // Closing the first activity and clearing the singletons makes the paid launch start like
        // a new process.
        AppRun.reset()
        settings = openSettings(launch(paid = true))
        assertEquals(true, AppSettings.getInstance().premiumUser.value)
        click(settings.requireView(), R.id.clPlayOnStartup)
        // The station picker's list lives in the dialog window's decor view, not in the fragment's
        // view, so AppRun.find searches from there.
        val list = find((settings.childFragmentManager.findFragmentByTag("SelectRadioDialog") as DialogFragment).requireDialog().window!!.decorView, RecyclerView::class.java)!!
        // Position 1 must be laid out; otherwise findViewHolderForAdapterPosition returns null and
        // the test fails here.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        val name = find(row, TextView::class.java)!!.text.toString()
        row.performClick()
        settle(1_000)
        // The row cuts names longer than 15 characters to their first 15 plus "…". A 20-character
        // name shows 15 characters and the ellipsis; a 12-character name is shown whole.
        assertEquals(app.getString(R.string.stop_play_on_startup, name.take(15) + if (name.length > 15) "\u2026" else ""),
            text(settings.requireView(), R.id.tvPlayOnStartup))

        // the next start plays it
        AppRun.reset()
        // Clearing the recorded service starts and hosting the service before launch means every
        // start recorded now comes from the new launch's play-on-startup.
        shadowOf(app).clearStartedServices()
        AppRun.hostService()
        launch(paid = true)
        // nextStartedService pops one recorded start at a time until null, so the sequence drains
        // them all. Comparing as a set allows the same station to be started more than once.
        val played = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(setOf(name), played.mapNotNull { it.getParcelableExtra<MinimalRadio>("radio")?.name }.toSet())
    }

    @Test
    fun rowsOpenTheirScreens() {
        val controller = AppRun.start()
        val activity = controller.get()
        val settings = openSettings(activity)
        val root = settings.requireView()
        // Only the prefix is checked, so the rest of the version text may vary.
        assertTrue(text(root, R.id.tvVersionName).startsWith("Version 1.0 - L"))

        // For a free user the alarm row opens go-premium too. Dismissing that dialog right away
        // removes its tag, so the premium row's check below cannot pass on this leftover dialog.
        click(root, R.id.clAlarm)
        (settings.childFragmentManager.findFragmentByTag("GoPremiumDialog") as DialogFragment).dismissNow()
        click(root, R.id.clPremium)
        assertNotNull(settings.childFragmentManager.findFragmentByTag("GoPremiumDialog"))

        val before = text(root, R.id.tvDownloadAlbumCover)
        click(root, R.id.clDownloadAlbumCover)
        // Clicking flips the album-cover setting, so its label must change; which label it shows
        // is not checked.
        assertFalse(before == text(root, R.id.tvDownloadAlbumCover))

        // Clears the recorded activity starts so that each nextStartedActivity below pops the
        // start caused by the click just before it.
        shadowOf(app).clearNextStartedActivities()
        // the rating prompt (shown on one visit in three) and the rate row lead to the store page
        RatingPrompt().show(activity)
        settle(300)
        // The positive button rates the app and opens the store page.
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(300)
        assertEquals("market://details?id=com.seldefen.haitiradios", shadowOf(app).nextStartedActivity.dataString)
        RatingPrompt().show(activity) // once rated, it asks no more
        settle(300)
        // A second show() adds no dialog, so the latest dialog is still the same object.
        assertTrue(ShadowDialog.getLatestDialog() === prompt)
        click(root, R.id.clRate)
        assertEquals("market://details?id=com.seldefen.haitiradios", shadowOf(app).nextStartedActivity.dataString)
        click(root, R.id.clPrivacyPolicy)
        assertEquals(app.getString(R.string.privacyUrl), shadowOf(app).nextStartedActivity.dataString)
        click(root, R.id.clTermsAndServices)
        assertEquals(app.getString(R.string.termsUrl), shadowOf(app).nextStartedActivity.dataString)
        // With default qualifiers the GDPR row is gone; the consent test runs under de-rDE to
        // reach it.
        assertEquals(View.GONE, root.findViewById<View>(R.id.clGDPR).visibility)

        // battery help: the dialog opens the system settings; back in the app a toast tells the status
        click(root, R.id.clAudioProblems)
        dialog(settings, "BatteryOptimizationDialog")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(300)
        // The battery dialog's positive button starts the system's ignore-battery-optimization
        // settings.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Marking the app exempt and then pausing and resuming the activity models the return from
        // system settings. The resume is what shows the status toast.
        controller.pause().resume()
        settle(300)
        assertEquals(app.getString(R.string.battery_optimized), ShadowToast.getTextOfLatestToast())

        click(root, R.id.clCloseApp)
        // The close row finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun consentFormShowsWhereRequiredAndFromItsRow() {
        // Under the de-rDE locale the consent form shows at launch, and Facebook advertiser-ID
        // collection stays off until consent is given.
        val activity = launch()
        val form = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(form.isShowing)
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled())
        // This form is a platform android.app.AlertDialog, not the AppCompat one, hence
        // ShadowAlertDialog and the platform button constant.
        form.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle(500)
        assertEquals(true, AppSettings.getInstance().gdprConsentGiven.value)
        assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled())

        // from its row the user takes back the consent to personalised ads
        val settings = openSettings(activity)
        click(settings.requireView(), R.id.clGDPR)
        val again = ShadowAlertDialog.getLatestAlertDialog()
        // Opening from the row must create a new dialog rather than return the one from launch.
        assertTrue(again !== form && again.isShowing)
        again.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        settle(500)
        assertEquals(false, AppSettings.getInstance().personalizedAds.value)
        // AdMob reads the "npa" extra set to "1" as a request for non-personalised ads, so
        // declining reaches the next ad request.
        assertEquals("1", AdManager.getInstance().createAdRequest().getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
    }

    @Test
    fun batteryWarningOpensFromTheMiniPlayerUnderItsRules() {
        val controller = AppRun.start()
        val activity = controller.get()
        // not exempt from battery optimisation, launch counter 0: play/pause in the mini player warns
        AppSettings.getInstance().launchCounter.value = 0
        // With launch counter 0 and no exemption, the mini player's play/pause adds the warning to
        // the player fragment's child fragment manager.
        activity.findViewById<View>(R.id.ibPlayPause).performClick()
        settle(1_000)
        val player = activity.supportFragmentManager.findFragmentByTag("AUDIO_PLAYER_FRAGMENT")!!
        assertTrue(dialog(player, "BatteryWarningDialog")!!.isShowing)
        // tapped again just before the app is left: the warning due then stays away
        activity.findViewById<View>(R.id.ibPlayPause).performClick()
        controller.pause().stop()
        settle(1_000)
        controller.destroy()

        // The remaining rules are checked on a new dialog instance: counter 1 skips the warning,
        // counter 2 shows it, and an exemption or the show flag turned off skips it again.
        val warning = BatteryWarningDialog()
        AppSettings.getInstance().launchCounter.value = 1
        assertTrue(warning.shouldSkipWarning(activity))
        AppSettings.getInstance().launchCounter.value = 2
        assertFalse(warning.shouldSkipWarning(activity))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(warning.shouldSkipWarning(activity))
        AppSettings.getInstance().setShowBatteryWarning(false)
        assertTrue(warning.shouldSkipWarning(activity))
        // Restores the default flag so later steps in this test see it as reset leaves it.
        AppSettings.getInstance().setShowBatteryWarning(true)
    }
}
