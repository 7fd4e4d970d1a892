/*
 * Starts MainActivity through AppRun on a faked Wi-Fi connection, with the player service bound
 * and the backend's address set, then reads and operates its views. launch must run first, because
 * it fills activity and controller, which the other helpers read. reset clears AppRun and the
 * AppSettings values the station tests change.
 */
package com.seldefen.haitiradios.radios

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import app.settings.AppSettings
import com.seldefen.haitiradios.MainActivity
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import com.seldefen.haitiradios.settings.AppRun
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.BackendServer

/** Starts the app on an online device (Android binds the player service) and reads and taps its station screens. */
object StationRun {
    lateinit var activity: MainActivity
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Started on the first launch and reused by every later one.
     */
    private val backend by lazy { BackendServer.start() }

    fun launch(paid: Boolean = false): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // Set before AppRun.start, so the property already holds the backend's address when the
        // app starts.
        System.setProperty("backend.baseUrl", backend.url())
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network reports internet over Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        // bindService for AudioPlayingService then hands back the binder of a service created
        // here, a new one on each launch.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioPlayingService::class.java),
            Robolectric.buildService(AudioPlayingService::class.java).create().get().onBind(Intent()))
        activity = AppRun.start(paid).also { controller = it }.get()
        AppRun.settle(2_000)
        return activity
    }

    fun reset() {
        AppRun.reset()
        // AppSettings is a single instance for the whole run, so without this these values would
        // carry into the next test.
        with(AppSettings.getInstance()) { searchQuery.value = ""; setFavoritesSynced(false); databaseUpdating.value = false; setListReady(false) }
    }

    /** The station rows a list shows, top to bottom. */
    fun rows(listId: Int): List<View> = activity.findViewById<RecyclerView>(listId).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.isShown && it.findViewById<View>(R.id.tvRadioItemName) != null }.sortedBy { it.top }
    }

    fun names(listId: Int) = rows(listId).map { it.findViewById<TextView>(R.id.tvRadioItemName).text.toString() }

    /**
     * first throws NoSuchElementException when no shown row has that name.
     */
    fun row(listId: Int, name: String) = rows(listId).first { it.findViewById<TextView>(R.id.tvRadioItemName).text == name }

    fun tap(view: View) { view.performClick(); AppRun.settle(1_500) }

    /** Lets the app go on, for up to ten seconds, until the condition holds (background work may lag on a busy machine). */
    fun waitFor(condition: () -> Boolean) {
        var waited = 0
        // Settles at most 50 times and then returns without failing, so the caller's check is what
        // fails.
        while (!condition() && waited++ < 50) AppRun.settle(200)
    }

    fun tap(id: Int) = tap(activity.findViewById<View>(id))

    /** A finger down and up on a view that reacts to touches rather than clicks. */
    fun touch(view: View) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Both events share one timestamp and land at (1, 1) inside the view.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, it, 1f, 1f, 0))
        }
        AppRun.settle(1_500)
    }

    fun shown(id: Int) = activity.findViewById<View>(id)?.isShown == true

    /**
     * Walks the tree depth-first in child order and drops hidden subtrees; EditText is tested
     * before TextView because it is one, and it yields its hint in brackets, such as "[Search a
     * radio]".
     */
    fun texts(view: View = activity.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText -> listOf("[${view.hint}]")
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * null when the nav controller has no current destination.
     */
    fun destination() = Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id
}
