package app.ads

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import app.backend.NetworkStateMonitor
import app.backend.RemoteConfig
import app.settings.AppSettings
import com.google.android.gms.ads.StandInAds
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.database.AppDatabase
import com.seldefen.haitiradios.settings.AppRun
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Starts the app as Android would, plays the network and the stand-ins' data, and clears what outlives a test. */
object TestApp {
    fun start(): ActivityController<MainActivity> {
        network(true)
        return AppRun.start().also { AppRun.settle(1_000) }
    }

    fun launch() = start().get()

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
        AppRun.settle(5_000)
        shadowOf(cm).networkCallbacks.forEach { if (up) it.onCapabilitiesChanged(cm.activeNetwork!!, caps) else it.onLost(cm.activeNetwork!!) }
        AppRun.settle(2_000)
    }

    fun online(activity: Activity) = network(true, activity)

    /** Online, the user taps the stations list's retry: the app checks the network and fetches the config again. */
    fun refreshConfig(activity: Activity) {
        network(true)
        AppRun.settle(5_000)
        activity.findViewById<View>(R.id.bGetRadios).performClick()
        AppRun.settle(2_000)
    }

    /** Station streams come from the loopback stream stand-in. */
    fun streamsAt(url: String) {
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).openHelper.writableDatabase
            .execSQL("UPDATE radio SET audioUrl = ? || id || '.mp3'", arrayOf(url))
        AppRun.settle(1_000)
    }

    fun reset() {
        AppRun.reset()
        listOf(InterstitialAds::class.java to "instance", AdManager::class.java to "instance",
            RemoteConfig::class.java to "INSTANCE", NetworkStateMonitor::class.java to "instance").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        StandInAds.noFill = false
        System.clearProperty("stubs.remoteconfig.file")
        with(AppSettings.getInstance()) {
            networkConnection.value = true // the device is online
            personalizedAds.value = null
            launchCounter.value = null
            isAdShowing = false
            isNetworkRetry = false
        }
    }
}
