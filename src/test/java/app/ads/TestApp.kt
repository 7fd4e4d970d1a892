package app.ads

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import app.audio.PlaybackState
import app.db.RadioRepository2
import app.purchase.PurchaseManager
import app.util.Debouncer
import com.android.billingclient.api.BillingClient
import consent.ConsentManager
import org.robolectric.Robolectric
import app.backend.NetworkStateMonitor
import app.backend.RemoteConfig
import app.settings.AppSettings
import com.google.android.gms.ads.StandInAds
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.settings.AppRun
import com.seldefen.haitiradios.settings.AppRun.settle
import com.seldefen.haitiradios.database.AppDatabase
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Starts the app as Android would, plays the network and the stand-ins' data, and clears what outlives a test. */
object TestApp {
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** Starts the app as Android does: the manifest's providers, then MainActivity, on a device that is online. */
    fun start(): ActivityController<MainActivity> {
        network(true)
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.processName = app.packageName
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it; settle(4_000) }
    }

    fun launch() = start().get()

    /** The first view of the given type under a view, as a user would find it on screen. */
    inline fun <reified T : View> find(view: View): T? = AppRun.find(view, T::class.java)

    /** The stand-in's Remote Config values with some changed. */
    fun config(vararg values: Pair<String, String>) {
        val json = JSONObject(File("stubs/data/remote-config.json").readText())
        values.forEach { (k, v) -> json.put(k, v) }
        val file = File.createTempFile("remote-config", ".json").apply { deleteOnExit(); writeText(json.toString()) }
        System.setProperty("stubs.remoteconfig.file", file.path)
    }

    /** The device's network: Wi-Fi with internet, or none; the system tells the app's network callbacks. */
    fun network(up: Boolean, activity: Activity? = null) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (up) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        activity ?: return
        settle(5_000)
        shadowOf(cm).networkCallbacks.forEach { if (up) it.onCapabilitiesChanged(cm.activeNetwork!!, caps) else it.onLost(cm.activeNetwork!!) }
        settle(2_000)
    }

    fun online(activity: Activity) = network(true, activity)

    /** Online, the user taps the stations list's retry: the app checks the network and fetches the config again. */
    fun refreshConfig(activity: Activity) {
        network(true)
        settle(5_000)
        activity.findViewById<View>(R.id.bGetRadios).performClick()
        settle(2_000)
    }

    /** Station streams come from the loopback stream stand-in. */
    fun streamsAt(url: String) {
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).openHelper.writableDatabase
            .execSQL("UPDATE radio SET audioUrl = ? || id || '.mp3'", arrayOf(url))
        settle(1_000)
    }

    fun reset() {
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        runCatching { AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).close() }
        listOf(AppDatabase::class.java to "instance", RadioRepository2::class.java to "INSTANCE",
            PurchaseManager::class.java to "INSTANCE", ConsentManager::class.java to "instance",
            WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance", InterstitialAds::class.java to "instance", AdManager::class.java to "instance",
            RemoteConfig::class.java to "INSTANCE", NetworkStateMonitor::class.java to "instance").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        Debouncer::class.java.getDeclaredField("ready").apply { isAccessible = true }.set(AppSettings.getInstance().debouncer, true)
        BillingClient.testPurchase = null
        StandInAds.noFill = false
        System.clearProperty("stubs.remoteconfig.file")
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        with(AppSettings.getInstance()) {
            listOf(premiumUser, darkModeEnabled, darkModeUnlocked, gdprConsentGiven, personalizedAds).forEach { it.value = null }
            networkConnection.value = true // the device is online
            launchCounter.value = null
            currentRadio.value = null
            playbackState.value = PlaybackState.STOPPED
            isStopping = false
            isEuropean = false
            isAdShowing = false
            isNetworkRetry = false
        }
    }
}
