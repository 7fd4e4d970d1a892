package app.audio

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.IBinder
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ads.AdManager
import app.ads.InterstitialAds.InterstitialListener
import app.backend.BackendUpdater
import app.backend.NetworkStateMonitor
import app.db.RadioRepository2
import app.playback.notification.NotificationHelper
import timber.log.Timber
import app.radios.MinimalRadio
import app.radios.RadioSloganAndWebsite
import app.settings.AppSettings
import com.google.gson.Gson
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import com.seldefen.haitiradios.track.TrackMetadataHandler
import java.lang.ref.WeakReference
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioPlayerViewModel(private val repository: RadioRepository2?) : ViewModel(), InterstitialListener {
    interface TrackListener{
        /**
         * called when the current track changes.
         */
        fun onTrackChanged()
    }

    /**
     * Held weakly and empty until onServiceConnected fills it, so every call on the service is a
     * no-op before binding or after the service is collected.
     */
    private var serviceRef: WeakReference<AudioPlayingService> = WeakReference<AudioPlayingService>(null)
    private var contextRef: WeakReference<Context> = WeakReference<Context>(null)
    private var bound = false
    private val trackListeners: MutableSet<TrackListener> = LinkedHashSet()
    /**
     * One connection object is reused for every bind, so the unbindService call in stopPlayback
     * matches the connection passed to bindService.
     */
    private var serviceConnection: ServiceConnection = createServiceConnection()
    private var stationLiveData = MutableLiveData<RadioSloganAndWebsite?>()
    /**
     * does all the required pre-checks to see if a radio should get played.
     * can invoke a pause() call to audio player service
     * @param newRadio to play or null if none was provided
     * @return true to abort playback, false to continue
     */
    private fun shouldSkipPlayback(newRadio: MinimalRadio?): Boolean {
        // A false value in networkConnection is handled here as having no connection; null leaves
        // state and radio untouched.
        val appSettings = AppSettings.getInstance()
        val isConnected = appSettings.networkConnection.value
        if(isConnected != null && !isConnected) {
            Timber.d("Timber: audioplayerVM: No network connection available!")
            appSettings.playbackState.value = PlaybackState.STOPPED
            appSettings.currentRadio.value = null
        }
        if (newRadio != null) {
            val currentRadio = appSettings.currentRadio.value
            // Tapping the radio that is already playing or buffering acts as a pause and aborts
            // playback.
            if(currentRadio?.id == newRadio.id){
                //only stop when currently playing
                val playbackState = appSettings.playbackState.value
                if(playbackState == PlaybackState.PLAYING || playbackState == PlaybackState.BUFFERING) {
                    Timber.d("Timber: audioplayerVM: same radio was already playing")
                    pauseAudio()
                    return true
                }
                //has no playback but must stay assigned to be able to play..
                appSettings.currentRadio.value = newRadio
            }
            val newLoadStationId = newRadio.id
            val currentStationId = appSettings.currentRadio.value?.id
            // After this, currentRadio always holds a radio with newRadio's id, even if it
            // was cleared above.
            if (newLoadStationId != currentStationId) {
                appSettings.currentRadio.value = newRadio
            }
            // With no connection the new radio stays selected but playback is skipped. For
            // example, the block above clears the radio, the id check re-assigns newRadio, and
            // then this branch pauses.
            if (appSettings.networkConnection.value == false) {
                pauseAudio()
                return true
            }
        } else {
            Timber.d("Timber: audioplayerVM: no radio data present")
            pauseAudio()
            return true
        }
        return false
    }

    /**
     * removes current track information
     */
    private fun clearCurrentTrack(){
        // A listener that throws is logged, and the rest are still notified.
        for(tL in trackListeners) {
            try {
                tL.onTrackChanged()
            } catch (e: Exception) {
                Timber.d("Timber: AudioPlayerVM: could not clear track")
            }
        }
    }

    private fun createServiceConnection(): ServiceConnection {
        return object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, binder: IBinder?) {
                Timber.d("Timber: audioplayerVM: service connected")
                if (binder == null) {
                    return
                }
                // Assumes the service returns an AudioPlayerBinder; any other binder type throws
                // ClassCastException here.
                val audioBinder = binder as AudioPlayerBinder
                serviceRef = audioBinder.audioPlayingService

                //update UI
                val service = serviceRef.get()
                if (service != null) {
                    service.registerCallbacks()
                    Timber.d("Timber: audioplayerVM: registering listener, bound")
                    Timber.d("Timber: audioplayerVM: updating play status to: %s", service.getPlaybackState())
                    AppSettings.getInstance().playbackState.value =
                        service.getPlaybackState()
                }
                // Set even when the service reference was already cleared, so stopPlayback will
                // still try to unbind.
                bound = true
            }

            override fun onServiceDisconnected(arg0: ComponentName) {
                Timber.d("Timber: audioplayerVM: service disconnected")
                bound = false
            }
        }
    }

    /**
     * opens the private shared preferences file whose name is given by the string resource id
     */
    private fun openPreferences(context: Context, @StringRes id: Int): SharedPreferences {
        return context.getSharedPreferences(context.getString(id), Context.MODE_PRIVATE)
    }

    /**
     * initializes necessary radio playback steps
     *
     */
    private fun addToRecentRadios(id: String) {
        // init recent list
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // A null repository makes this a no-op, and failures are swallowed so the
                    // recent list never blocks playback.
                    repository?.insertRecentRadio(id)
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
    }

    /**
     * issues a pause for audio player service
     */
    private fun pauseAudio() {
        Timber.d("Timber: audioplayerVM: pausing audio player")
        serviceRef.get()?.stopPlayback()
    }

    private fun checkBatterySettings(context: Context) {
        val appSettings = AppSettings.getInstance()
        // Only an already-set value is synced; the stored flag defaults to true when the key is
        // missing.
        if (appSettings.showBatteryWarning == null) return
        val sharedPreferences = openPreferences(context, R.string.sharedpref_filename)
        val showBatteryDialog = sharedPreferences.getBoolean(
            context.getString(R.string.sharedpref_key_show_battery_settings_dialog),
            true
        )
        if (appSettings.showBatteryWarning != showBatteryDialog) {
            appSettings.showBatteryWarning = showBatteryDialog
        }
    }

    /**
     * set activity reference manually if it needs to be missing first
     */
    fun setContext(context: Context?) {
        // A null argument keeps the previous reference.
        if (context != null) contextRef = WeakReference<Context>(context)
    }

    /**
     * call when playback should get stopped.
     */
    fun stopPlayback(context: Context?) {
        val newContext = context ?: contextRef.get()
        val playbackState = AppSettings.getInstance().playbackState.value
        // The service is only told to stop in STOPPED or MUTED; in other states it is just
        // unbound.
        if (playbackState == PlaybackState.STOPPED || playbackState == PlaybackState.MUTED) {
            serviceRef.get()?.stopPlayback()
        }
        // bound is reset even when no context was available to unbind with.
        if (bound) {
            if (newContext != null) {
                try {
                    newContext.unbindService(serviceConnection)
                } catch (e: Exception) {
                    // ignore
                }
            }
            bound = false
        }
    }

    /**
     * checks if app was started using default launcher activity.
     * if yes, uses user defined radio to play (or does nothing).
     * @param c that is being used to read shared preferences.
     */
    fun startOnLaunch(c: Context) {
        val alarm = AppSettings.getInstance().alarm.value
        // An alarm with an id takes priority over the startup radio.
        if(alarm?.id != null){
            Timber.d("Timber: audioplayerVM: not playing radio on startup, alarm is ringing")
            return
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                Timber.d("Timber: audioplayerVM: checking if radio should be played on startup")
                val preferences: SharedPreferences =
                    openPreferences(c, R.string.sharedpref_filename_backupped)
                val jsonRadio = preferences.getString(
                    c.getString(R.string.sharedpref_key_play_radio_startup),
                    null
                )
                // Gson returns null for a null string, so a missing preference plays nothing.
                val newRadioToPlay = Gson().fromJson(jsonRadio, MinimalRadio::class.java)
                newRadioToPlay?.let { radio ->
                    Timber.d("Timber: audioplayerVM: startup radio to play is: %s",radio.name)
                    // LiveData values must be set on the main thread; binding and starting the
                    // service happen there too.
                    withContext(Dispatchers.Main) {
                        AppSettings.getInstance().currentRadio.value = radio
                        val playIntent = Intent(c, AudioPlayingService::class.java)
                        playIntent.putExtra("radio", radio)
                        // Bind first so onServiceConnected can register callbacks; starting it as
                        // a foreground service keeps it running after unbind.
                        c.bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE)
                        ContextCompat.startForegroundService(c, playIntent)
                    }
                }
            }
        }
    }

    /**
     * called when ad is visible, pauses the radio temporarily.
     */
    override fun onAdShown(context: Context?) {
        Timber.d("Timber: audioplayerVM: interstitial visible, muting")
        // Muted rather than stopped, so onAdDismissed can resume the same stream.
        serviceRef.get()?.mute()
    }

    /**
     * called when ad was visible and dismissed, unpauses the radio.
     */
    override fun onAdDismissed(context: Context?) {
        Timber.d("Timber: audioplayerVM: interstitial done, unmuting")
        serviceRef.get()?.unmute()
    }

    /**
     * add a new AudioTrackListener
     */
    fun addTrackListener(newListener: TrackListener) {
        Timber.d("Timber: audioplayerVM: adding audio track listener")
        // Duplicates are ignored, and listeners are notified in insertion order.
        if(!trackListeners.contains(newListener)) trackListeners.add(newListener)
    }

    /**
     * remove a TrackListener.
     */
    fun removeTrackListenerByIdentity(listener: TrackListener) {
        Timber.d("Timber: audioplayerVM: cleaning audio track listeners")
        val iterator = trackListeners.iterator()
        while (iterator.hasNext()) {
            val other = iterator.next()
            // Compares with equals and removes at most the first match.
            if (other == listener) {
                iterator.remove()
                break
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        Timber.d("Timber: clearing audio player view model")
        // A null context makes stopPlayback fall back to the stored contextRef.
        stopPlayback(null)
        AdManager.getInstance().removeInterstitialListener()
        trackListeners.clear()
    }

    val station: LiveData<RadioSloganAndWebsite?>
        /**
         * the loaded station.
         */
        get() = stationLiveData

    /**
     * loads the station with the given id.
     *
     */
    fun loadStation(id: String) {
        viewModelScope
            .launch {
                withContext(Dispatchers.IO) {
                    try {
                        // A null repository posts null and clears the previous station; an
                        // exception keeps the old value.
                        val station = repository?.getSloganAndWebsite(id)
                        withContext(Dispatchers.Main) {
                            stationLiveData.value = station
                        }
                    } catch (ex: Exception) {
                        // ignore
                    }
                }
            }
    }

    /**
     * creates the notification channels the service posts to.
     */
    fun initializeNotifications(context: Context?) {
        context ?: return
        NotificationHelper.get().createChannelAsync(context, viewModelScope)
    }

    /**
     * a reported playback error stops the radio; the error is consumed.
     */
    fun handleError(context: Context?) {
        AppSettings.getInstance().error.value = null
        stopPlayback(context)
    }

    fun setContextIfAbsent(c: Context) {
        // The first context is kept until it is collected; only then is it replaced.
        if(contextRef.get() != null) return
        contextRef = WeakReference(c)
    }

    /**
     * issue radio playback to audio player service.
     * does nothing if no activity is provided
     * @param newRadio to play
     * @param activity to prepare intent for audio player service
     */
    fun playRadio(newRadio: MinimalRadio, activity: Activity?, cm : ConnectivityManager?) {
        // Without an activity nothing runs, not even the checks.
        activity ?: return
            /*
            perform all the required necessary checks..
            */
        Timber.d("Timber: audioplayerVM: checking if audio should be played")
        checkBatterySettings(activity)
        TrackMetadataHandler().readDownloadAlbumCoverFromSharedPref(activity, viewModelScope)
        NetworkStateMonitor.getInstance()
            .checkNetworkCapabilities(cm?.getNetworkCapabilities(cm.activeNetwork))
        if(shouldSkipPlayback(newRadio)) return
        // nextInt(2) yields 0 or 1, so roughly half of the plays are counted.
        val randomInt = Random.nextInt(2) // try not to update backend on every call
        if (randomInt == 0) {
            Timber.d("Timber: AudioPlayerVM: increasing backend clicks")
            BackendUpdater().increaseClicks(
                viewModelScope,
                newRadio.id
            )
        }
        clearCurrentTrack()
        addToRecentRadios(newRadio.id)
        // isStopping, set when the task is swiped away, is cleared so this play goes ahead
        AppSettings.getInstance().isStopping = false
        val playIntent = Intent(activity, AudioPlayingService::class.java)
        playIntent.putExtra("radio", newRadio)
        // Bound before the start for the same reason as in startOnLaunch.
        activity.bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        ContextCompat.startForegroundService(activity, playIntent)
        // Shown after playback starts; this view model is the ad listener that mutes and unmutes
        // around it.
        AdManager.getInstance().showInterstitial(WeakReference(activity), viewModelScope)
    }

    /**
     * play/pause playback.
     */
    fun togglePlayPause(activity: Activity?, cm : ConnectivityManager?) {
        activity ?: return
        Timber.d("Timber: audioplayerVM: play/pause click detected")
        val appSettings = AppSettings.getInstance()
        appSettings.isPauseRequested = false
        val playbackState = appSettings.playbackState.value
        // States other than these four are ignored. Resuming goes through playRadio, whose
        // same-radio check does not pause because the state is not playing.
        if (playbackState == PlaybackState.PLAYING || playbackState == PlaybackState.BUFFERING) {
            pauseAudio()
        } else if (playbackState == PlaybackState.STOPPED || playbackState == PlaybackState.MUTED) {
            val currentRadio = appSettings.currentRadio.value
            if (currentRadio != null) playRadio(currentRadio, activity, cm)
        }
    }

    /**
     * remove the given TrackListener
     */
    fun removeTrackListener(listener: TrackListener) {
        // old listener should be removed
        Timber.d("Timber: audioplayerVM: removing audio track listener")
        // Removal is by equals; an unknown listener leaves the set unchanged.
        if(trackListeners.contains(listener)) trackListeners.remove(listener)
    }
}
