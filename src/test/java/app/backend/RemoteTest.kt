/*
 * Covers the app's remote side under Robolectric through TestApp: cached and fetched remote
 * config, replacing the station list when radioVersion rises, the online flag derived from network
 * capabilities together with the offline dialog, a push message's notification, and
 * ImageUploader's Graph requests. A station-list update reads its file from the directory named by
 * the stubs.database.dir property, which a test sets and reset() clears. TestApp.reset runs before
 * and after every test, and tests advance the main looper with settle. The upload test answers the
 * SDK from a loopback HttpServer, so its request never reaches the real Graph API.
 */
package app.backend

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.TestApp
import app.settings.AppSettings
import app.share.ImageUploader
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.database.AppDatabase
import com.seldefen.haitiradios.notifications.FirebaseNotificationService
import com.seldefen.haitiradios.settings.AppRun.openSettings
import com.seldefen.haitiradios.settings.AppRun.settle
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files

/** Remote config and the station-list update, online/offline, push messages and image uploads. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use opens the preferences file that the app itself uses, named by the
     * sharedpref_filename resource.
     */
    private val prefs get() = app.getSharedPreferences(app.getString(R.string.sharedpref_filename), Context.MODE_PRIVATE)

    @Before @After
    fun reset() {
        TestApp.reset()
        System.clearProperty("stubs.database.dir")
    }

    /**
     * Returns the first column of every row as strings, in row order. generateSequence stops at
     * the first null, so it stops at the end of the cursor but also early at a row whose value is
     * SQL NULL.
     */
    private fun query(sql: String) = AppDatabase.getDatabase(app).openHelper.readableDatabase.query(sql).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }

    @Test
    fun aNewRadioVersionReplacesTheStationListKeepingFavourites() {
        val activity = TestApp.launch() // version "1", the stored one: nothing to update
        assertEquals("1", RemoteConfig.getOrCreateInstance().radioVersion)
        // Taps the favourite button of the first adapter row, which the comment below names as
        // r01.
        activity.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<android.view.View>(R.id.ibRadioItemFavorite).performClick() // favourite r01
        settle(1_000)

        // Writes the asset's station lines with one name changed and an r13 line appended into a
        // file named radiostations. The property set next makes the app read its update from this
        // directory.
        val store = Files.createTempDirectory("database").toFile()
        File(store, "radiostations").writeText(app.assets.open("radiostations.txt").reader().readText()
            .replace("Kompa Ginen Wave", "Kompa Ginen Wave 2") + "\n" +
            """{"id":"r13","name":"Radio Nouvo","audioUrl":"https://stream.example.com/r13.mp3"}""")
        System.setProperty("stubs.database.dir", store.path)
        // The served version "2" differs from the stored "1", so refreshing the config starts the
        // station-list update.
        TestApp.config("radioVersion" to "2")
        TestApp.refreshConfig(activity)

        assertEquals(listOf("Radio Nouvo"), query("SELECT name FROM radio WHERE id = 'r13'"))
        assertEquals(listOf("Kompa Ginen Wave 2"), query("SELECT name FROM radio WHERE id = 'r02'"))
        // r01's favourite flag survives the replacement of the list.
        assertEquals(listOf("r01"), query("SELECT id FROM radio WHERE favored"))
        // The fetched config is cached in preferences as JSON, now carrying the new version.
        assertTrue(prefs.getString(app.getString(R.string.sharedpref_key_remoteconfig), "")!!.contains("\"radioVersion\":\"2\""))
        val version = openSettings(activity).requireView().findViewById<TextView>(R.id.tvVersionName).text
        // The message argument shows the actual version text if the assertion fails.
        assertTrue(version.toString(), version.endsWith("stations 2"))
    }

    @Test
    fun cachedValuesComeFirstAndMissingOnesFallBack() {
        // commit writes synchronously, so the cached JSON is already stored when initialize reads
        // it.
        prefs.edit().putString(app.getString(R.string.sharedpref_key_remoteconfig), """{"radioVersion":"7","bannerType":"ADAPTIVE"}""").commit()
        val config = RemoteConfig.getOrCreateInstance().apply { initialize(app, MainScope()) }
        settle(500)
        // The cached radioVersion and bannerType win; the three keys missing from the cache fall
        // back to "1", "3" and "1".
        assertEquals(listOf("7", "ADAPTIVE", "1", "3", "1"),
            with(config) { listOf(radioVersion, bannerType, showAdOpen, appOpenChance, nativeAdOptimization) })
        assertEquals("1", config.bannerAdOptimizationLiveData.value)
    }

    @Test
    fun offlineShowsTheOfflineDialogAndTheRetryOnlineRefreshesTheConfig() {
        val activity = TestApp.launch()
        TestApp.network(false, activity)
        assertEquals(false, AppSettings.getInstance().networkConnection.value)
        // The offline dialog's title is taken from AppCompat's alert title view and must equal the
        // offline1 string.
        assertEquals(app.getString(R.string.offline1), ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)

        TestApp.config("appOpenChance" to "5")
        TestApp.refreshConfig(activity)
        // After the refresh the app is online again and holds the newly served appOpenChance of 5.
        assertEquals(true, AppSettings.getInstance().networkConnection.value)
        assertEquals("5", RemoteConfig.getOrCreateInstance().appOpenChance)
    }

    @Test
    fun onlineNeedsInternetOverCellularWifiOrEthernet() {
        val monitor = NetworkStateMonitor.getInstance()
        fun caps(vararg transports: Int, internet: Boolean = true) = ShadowNetworkCapabilities.newInstance().also { c ->
            if (internet) shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            transports.forEach { shadowOf(c).addTransportType(it) }
        }
        // Pairs of capabilities and the expected flag: null means offline, WiFi without the
        // internet capability is offline, and Bluetooth is offline even with internet. Cellular,
        // Ethernet and WiFi with internet are online.
        val cases = listOf(null to false, caps(NetworkCapabilities.TRANSPORT_CELLULAR) to true,
            caps(NetworkCapabilities.TRANSPORT_WIFI, internet = false) to false, caps(NetworkCapabilities.TRANSPORT_ETHERNET) to true,
            caps(NetworkCapabilities.TRANSPORT_BLUETOOTH) to false, caps(NetworkCapabilities.TRANSPORT_WIFI) to true)
        for ((c, online) in cases) {
            monitor.checkNetworkCapabilities(c)
            // Lets the update land on the main looper before the flag is read.
            settle(100)
            assertEquals(online, AppSettings.getInstance().networkConnection.value)
        }
    }

    @Test
    fun aPushMessageShowsANotificationThatOpensTheApp() {
        TestApp.launch()
        // Creates the messaging service with title and body extras and runs onStartCommand once;
        // the notification is then read back from the NotificationManager shadow.
        Robolectric.buildService(FirebaseNotificationService::class.java,
            Intent().putExtra("title", "Nouvo radyo").putExtra("body", "Koute kounye a")).create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(120887)
        assertEquals("Nouvo radyo", notification.extras.getString("android.title"))
        assertEquals("Koute kounye a", notification.extras.getString("android.text"))
        // The content intent targets MainActivity, so tapping the notification opens the app.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun imageUploadsAreGraphRequestsWhoseAnswerReachesTheCallback() {
        val image = File.createTempFile("cover", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        var answer: GraphResponse? = null
        // Builds the request without sending it; the callback stores the response in answer.
        val request = ImageUploader.uploadImageUri(null, Uri.fromFile(image)) { answer = it }
        assertEquals("me/staging_resources", request.graphPath)
        assertEquals(HttpMethod.POST, request.httpMethod)
        // image/png is expected although the three bytes written are not an image.
        assertEquals("image/png", (request.parameters.get("file") as GraphRequest.ParcelableResourceWithMimeType<*>).mimeType)
        // handed to the SDK (set up with no background work, so nothing leaves the machine) over a loopback
        // connection that answers as the Graph API does
        FacebookSdk.setExecutor { }
        FacebookSdk.setApplicationId("0")
        FacebookSdk.setClientToken("0")
        FacebookSdk.sdkInitialize(app)
        // Port 0 picks a free port, and the handler answers every path with 200 and a JSON body
        // holding a uri field.
        val graph = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write("{\"uri\":\"staging/1\"}".toByteArray()) } }
            start()
        }
        // Sends the request batch over this connection and parses the reply, which calls the
        // request's callback and fills answer.
        GraphRequest.executeConnectionAndWait(URL("http://127.0.0.1:${graph.address.port}/me/staging_resources").openConnection() as HttpURLConnection, listOf(request))
        graph.stop(0)
        assertEquals("staging/1", answer!!.jsonObject!!.getString("uri"))

        val uri = Uri.parse("content://media/1")
        // A content URI is kept as the request's resource and not read.
        val content = ImageUploader.uploadImageUri(null, uri, null)
        assertEquals(uri, (content.parameters.get("file") as GraphRequest.ParcelableResourceWithMimeType<*>).resource)
        // An https URI is rejected with a FacebookException instead of building a request.
        assertTrue(runCatching { ImageUploader.uploadImageUri(null, Uri.parse("https://x/y.png"), null) }.exceptionOrNull() is FacebookException)
    }
}
