package com.seldefen.haitiradios.settings

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import app.ads.RewardVideoManager
import app.audio.PlaybackState
import app.db.RadioRepository2
import app.purchase.PurchaseManager
import app.settings.AppSettings
import app.sleeptimer.SleepTimerManager
import app.util.Debouncer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import com.seldefen.haitiradios.database.AppDatabase
import consent.ConsentManager
import org.robolectric.Robolectric
import standin.BackendServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app as Android would and drives it like a user; resets what outlives a test in the shared sandbox. */
object AppRun {
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** The backend stand-in that takes the purchase token, started once. */
    private val backend by lazy { BackendServer.start().also { System.setProperty("backend.baseUrl", it.url()) } }

    /** Starts the app; paid: the store holds a subscription, which the app acknowledges through the backend. */
    fun start(paid: Boolean = false): ActivityController<MainActivity> {
        if (paid) BillingClient.testPurchase = Purchase("premium", "token").also { backend }
        // the process starts the manifest's providers (WorkManager's start-up) before any activity
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.processName = app.packageName // Android's default, which Robolectric leaves unset
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }
        settle(3_000)
        var waited = 0
        while (paid && AppSettings.getInstance().premiumUser.value != true && waited++ < 100) settle(200)
        return controller
    }

    fun launch(paid: Boolean = false): MainActivity = start(paid).get()

    /** Hosts the player service as Android does for the app's bindService calls. */
    fun hostService(): AudioPlayingService {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AudioPlayingService::class.java).create().get()
        val binder = service.onBind(Intent(app, AudioPlayingService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioPlayingService::class.java), binder)
        return service
    }

    /** The first view of the given type under a view, as a user would find it on screen. */
    fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** Runs the main looper for the given time while background work (database) goes on. */
    fun settle(millis: Long) {
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun openSettings(activity: MainActivity): Fragment {
        activity.navigateToSettings()
        settle(1_000)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    /** Clicks a view as a user does, then lets the debouncer and the UI settle. */
    fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        settle(700)
    }

    fun dialog(owner: Fragment, tag: String): AlertDialog? =
        (owner.childFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog as AlertDialog?

    fun reset() {
        // the app is closed: destroyed activities take no part in a later night-mode change
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        val context = RuntimeEnvironment.getApplication()
        runCatching { AppDatabase.getDatabase(context).close() }
        listOf(AppDatabase::class.java to "instance", RadioRepository2::class.java to "INSTANCE",
            PurchaseManager::class.java to "INSTANCE", RewardVideoManager::class.java to "instance",
            ConsentManager::class.java to "instance", WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        Debouncer::class.java.getDeclaredField("ready").apply { isAccessible = true }.set(AppSettings.getInstance().debouncer, true)
        SleepTimerManager.getInstance().cancel()
        BillingClient.testPurchase = null
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        with(AppSettings.getInstance()) {
            listOf(premiumUser, darkModeEnabled, darkModeUnlocked, albumCoverDownload, gdprConsentGiven, lyricsUnlocked, personalizedAds)
                .forEach { it.value = null }
            setRateClicked(false)
            alarm.value = null
            currentRadio.value = null
            playbackState.value = PlaybackState.STOPPED
            isStopping = false
            isShouldOpenWebsite = false
            isEuropean = false
            setBatterySettingsOpened(false)
            setShowBatteryWarning(true)
        }
    }
}
