/*
 * Runs radio playback as a foreground, bound service that hands each radio to ExoPlayerManager and
 * turns to BackupPlayerManager when ExoPlayer reports a failure. It keeps one PlaybackState field
 * and mirrors it into AppSettings and the notification through setPlaybackState. Start intents
 * pick a radio, build the foreground notification and call playRadio. Audio-focus losses call
 * mute, which starts a 30-second timer that stops playback, and gains call unmute, which restarts
 * the radio. When AppSettings holds an alarm, buildNotification lowers the volume, ramps it up and
 * starts a 35-second timer that falls back to a looping bundled sound if the radio isn't PLAYING
 * by then. The isStopping flag, set when the task is swiped away, makes the start and play paths
 * return early and makes notification updates clear instead of post.
 */
package com.seldefen.haitiradios.audioplayer

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import app.audio.AudioPlayerBinder
import app.audio.BackupPlayerManager
import app.audio.ExoPlayerManager
import app.audio.PlaybackState
import app.sleeptimer.SleepTimerManager
import timber.log.Timber
import com.google.android.exoplayer2.metadata.Metadata
import app.playback.notification.NotificationHelper
import com.google.android.exoplayer2.Player
import app.radios.MinimalRadio
import app.settings.AppSettings
import com.google.gson.Gson
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.track.TrackMetadataHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.lang.ref.WeakReference

class AudioPlayingService
    : LifecycleService(),
    ExoPlayerManager.PlaybackListener,
    Player.Listener,
    AudioManager.OnAudioFocusChangeListener,
    SleepTimerManager.Listener,
    BackupPlayerManager.BackupPlayerListener
{

    // Built only on Android 8 and up, in onCreate; onDestroy abandons this same request, so it has
    // to be kept rather than rebuilt.
    private var audioFocusRequest: AudioFocusRequest? = null
    // Local copy returned by getPlaybackState; setPlaybackState writes it even when it skips
    // publishing to AppSettings.
    private var playbackState = PlaybackState.STOPPED
    private var currentRadio: MinimalRadio? = null
    // Set by mute and cleared by whichever comes first: the next onAudioFocusChange or mute's
    // 3-second timer, so only the first focus change in that window is skipped.
    private var recentlyMuted = false


    // Created in onCreate with a weak reference to this service and returned from onBind; it stays
    // null when onCreate returns early because the app is stopping.
    private var binder: AudioPlayerBinder? = null

    // Player for the looping bird alarm; paused by stopPlayback and released in onDestroy.
    private var mediaPlayer: MediaPlayer? = null
    private var playPauseReceiver: PlayPauseReceiver? = null


    private fun registerPlayPauseReceiver() {
        // register play/pause intent filter if enabled
        if (AppSettings.getInstance().mediaButtonEnabled.value == true && playPauseReceiver == null) {
            val filter = IntentFilter()
            filter.addAction("TOGGLE_AUDIO_PLAYBACK")
            playPauseReceiver = PlayPauseReceiver(this)
            registerReceiver(playPauseReceiver, filter)
        }
    }

    // Holds the running volume ramp so startVolumeRamp, stopPlayback and onDestroy can cancel it.
    private var volumeTimer: CountDownTimer? = null
    private fun lowerVolume() {
        applicationContext
            .getSystemService(Context.AUDIO_SERVICE)
            ?.let {
               (it as? AudioManager)
           }
            ?.run {
                // Sets the music stream to one fifth of its maximum by integer division, with no
                // UI flags; for example a maximum of 15 gives 3.
                setStreamVolume(AudioManager.STREAM_MUSIC, getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5,0)
            }
    }

    private fun rampVolumeUp() {
        // Any exception from the audio service lookup or the ramp start is swallowed, so a failure
        // leaves the volume where lowerVolume put it.
        try {
            (applicationContext
                .getSystemService(AUDIO_SERVICE)
                as? AudioManager)
            ?.run {
                getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            }
            ?.let { max ->
                startVolumeRamp(applicationContext.getSystemService(AUDIO_SERVICE) as? AudioManager, max)
            }
        } catch (ex: Exception) {
            // suppress
        }
    }

    // Silences both radio players and drops the volume before looping the raw alarm sound, then
    // ramps the volume up from that low level.
    private fun playBirdAlarm() {
        try {
            ExoPlayerManager.getInstance().pause(applicationContext)
            BackupPlayerManager.getInstance().pause()
            lowerVolume()
        } catch (ex: Exception) {
            // suppress
        }
        mediaPlayer = MediaPlayer.create(applicationContext, R.raw.birdalarm)
        mediaPlayer?.start()
        mediaPlayer?.isLooping = true

        rampVolumeUp()
    }

    private fun togglePlayback() {
        try {
            // STOPPED plays the radio saved in AppSettings; PLAYING, BUFFERING and MUTED all stop,
            // so a toggle while muted stops rather than unmutes. Any exception is swallowed.
            when (getPlaybackState()) {
                PlaybackState.STOPPED ->
                    playRadio(
                        AppSettings.getInstance().currentRadio.value
                    )
                else ->
                    stopPlayback()
            }
        } catch (ex: Exception) {

        }
    }

    // Main-looper handler on which audio focus changes are delivered when the request is built on
    // Android 8 and up.
    private val handler = Handler(Looper.getMainLooper())

    private fun setPlaybackState(playbackState: PlaybackState) {
        // save the playback state
        Timber.d("Timber: audioplayerservice: updating current status to: %s", playbackState)
        this.playbackState = playbackState

        AppSettings.getInstance().let { settings ->

            val current = settings.playbackState.value

            // Only PLAYING is dropped, and only while the published state is STOPPED, for example
            // a late onIsPlayingChanged after stopPlayback: the local field already says PLAYING,
            // but AppSettings and the notification keep STOPPED.
            if (playbackState == PlaybackState.PLAYING && current == PlaybackState.STOPPED) {
                // ignore playing if current state is stopped
                return
            }

            // publish the new state
            settings.playbackState.value = playbackState

            /***
             * only update if there's no alarm being shown
             */
            if (settings.alarm.value != null) {
                // The state was still published above; only the notification update is skipped,
                // leaving the alarm notification from buildNotification or alarmTimer in place.
                return
            }

            // update Android notification
            if (settings.isStopping) {
                // isStopping is set in onTaskRemoved, after which every state change removes the
                // notification instead of posting it.
                NotificationHelper.get().clearNotifications(applicationContext)
            } else {
                NotificationHelper.get().postNotification(
                    applicationContext,
                    settings.currentRadio.value?.toRadioNameAndId(),
                    settings.currentTrack.value,
                    playbackState
                )
            }
        }
    }

    private fun updateCurrentRadio(radio: MinimalRadio?) {
        // save the current radio
        Timber.d("Timber: audioplayerservice: current radio is now: %s", radio?.name)
        currentRadio = radio
        // The field changes at once while the JSON copy is written off the main thread;
        // onStartCommand reads that copy back when an intent carries no radio.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                getPreferences()
                    .edit()
                    .putString(getString(R.string.sharedpref_key_play_radio), Gson().toJson(radio))
                    .apply()
            }
        }
    }

    // Stores the remaining sleep-timer time in seconds in the same preferences file getPreferences
    // uses; onStopRequested writes 0.
    private fun saveSleepTimer(remaining: Int, ) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                applicationContext
                    .getSharedPreferences(
                        getString(R.string.sharedpref_filename),
                        MODE_PRIVATE
                    )
                    .edit()
                    .putInt(getString(R.string.sharedpref_key_timer), remaining)
                    .apply()
            }
        }
    }


    /***
     * Android 8 and up
     *
     * @return    A new instance of AudioFocusRequest.
    */
    private fun createAudioFocusRequest(): AudioFocusRequest {
        // Requests lasting focus gain for music playback; changes go to this service's
        // onAudioFocusChange on the main-looper handler.
        val builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)

        val attributesBuilder = AudioAttributes.Builder()
        attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA)
        attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        builder.setAudioAttributes(attributesBuilder.build())

        builder.setOnAudioFocusChangeListener(this, handler)
        return builder.build()
    }

    override fun onBackupError() {
        Timber.d("Timber: audioplayerservice: failed to play with backup player")
        // mark as unavailable
        AppSettings.getInstance().currentRadio.value?.apply {
            unavailable = true
        }.run {
            AppSettings.getInstance().currentRadio.value = this
        }


        stopPlayback()
    }

    override fun onBackupPrepared() {
        // Moves the state to PLAYING for the backup player; setPlaybackState still drops this if
        // the published state is STOPPED.
        setPlaybackState(PlaybackState.PLAYING)
    }


    override fun onMetadata(metadata: Metadata) {
        // A new handler is built for each metadata event, so no handler instance is reused between
        // events.
        TrackMetadataHandler().apply {
            processNewMetadata(applicationContext, lifecycleScope, metadata)
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        Timber.d("Timber: audioplayerservice: isPlaying status changed: %s", isPlaying)
        // Only changes to playing are handled; isPlaying false changes nothing, and MUTED is not
        // overwritten, so mute and unmute stay in control.
        if (isPlaying && getPlaybackState() != PlaybackState.MUTED) {
            setPlaybackState(PlaybackState.PLAYING)
        }
    }

    override fun onPlaybackFailed() {
        // A setting of false stops here; true or unset goes on to the backup player, using the
        // radio last stored by updateCurrentRadio.
        if (AppSettings.getInstance().backupPlayerEnabled.value == false) {
            return
        }

        // tried with ExoPlayer, giving the backup player a chance
        try {
            Timber.d("Timber: audioplayerservice: trying again with backup player")
            BackupPlayerManager.getInstance().play(currentRadio?.audioUrl)
        } catch (ex: IOException) {
            // give up
        }
    }

    // One-shot 30-second timer from mute; cancelled by unmute, stopPlayback and onDestroy.
    private var muteTimer: CountDownTimer? = null

    /***
     * AudioManager.OnAudioFocusChangeListener
     */
    override fun onAudioFocusChange(focusChange: Int) {
        Timber.d("Timber: audioplayerservice: audio focus change detected")

        // ignore the focus change that follows our own mute (see the mute() method)
        if (recentlyMuted) {
            Timber.d("Timber: audioplayerservice: ignoring audio focus change because of mute")
            recentlyMuted = false
            return
        }

        when {
            // Android's focus-loss codes are negative and gain codes positive, so any kind of loss
            // while PLAYING or BUFFERING mutes; a loss while STOPPED or already MUTED falls to the
            // empty branch.
            focusChange <= 0 && (
                getPlaybackState() == PlaybackState.PLAYING ||
                getPlaybackState() == PlaybackState.BUFFERING
            ) ->
                // AUDIOFOCUS_LOSS type
                mute()
            // A gain that reaches here while muted unmutes and restarts the current radio; a
            // further loss leaves it muted.
            focusChange > 0 && getPlaybackState() == PlaybackState.MUTED ->
                unmute()
            else -> {
            }
        }
    }

    /***
     * mute both players, stop them if they are still muted after 30 seconds
    */
    fun mute() {
        // The state becomes MUTED first, so onIsPlayingChanged and onAudioFocusChange treat the
        // service as muted from here on; the volume is saved before the players are muted, while
        // it still holds the playing level.
        Timber.d("Timber: audioplayerservice: muting")

        // to avoid to be catched by onAudioFocusChange
        recentlyMuted = true

        // set player state to muted
        setPlaybackState(PlaybackState.MUTED)

        // save the current volume
        AppSettings.getInstance().savedVolume = getDefaultVolume()

        // mute depending on which player is in use
        ExoPlayerManager.getInstance().mute(applicationContext)
        BackupPlayerManager.getInstance().mute()

        // stop the players if still muted after 30 seconds
        muteTimer = object: CountDownTimer(1000 * 30, 1000 * 30) {
            override fun onTick (millis: Long) {
                // won't do
            }

            // After 30 seconds, pauses both players and sets STOPPED only if nothing unmuted in
            // between; a later focus gain then finds STOPPED and does not restart.
            override fun onFinish () {
                Timber.d("Timber: audioplayerservice: mute timer over")
                // stop the player as soon as the mute timer is over
                if (getPlaybackState() == PlaybackState.MUTED) {
                    Timber.d("Timber: audioplayerservice: pausing muted service")
                    ExoPlayerManager.getInstance().pause(applicationContext)
                    BackupPlayerManager.getInstance().pause()
                    setPlaybackState(PlaybackState.STOPPED)
                }
            }
        }

        muteTimer!!.start()

        // set a timer to set recentlyMuted to false after 3 seconds
        object: CountDownTimer(1000 * 3, 1000 * 3) {
            override fun onTick (millis: Long) {
                // won't do
            }

            // Clears the flag even if no focus change arrived, so a loss reported more than 3
            // seconds after muting is handled normally.
            override fun onFinish () {
                Timber.d("Timber: audioplayerservice: recentlyMuted is now false")
                recentlyMuted = false
            }
        }.start()
    }

    /***
     * AudioManager.AUDIOFOCUS_GAIN
     *
     * unmute both players and restart the current radio
     */
     fun unmute() {
        // Any state but MUTED returns here; playRadio calls unmute on every play, so this return
        // is its usual path.
        if (getPlaybackState() != PlaybackState.MUTED) {
            Timber.d("Timber: audioplayerservice: recent mute, not unmuting yet")
            return
        }

        Timber.d("Timber: audioplayerservice: unmuting")
        // cancel mute timer
        muteTimer?.cancel()


        // unmute whichever player is in use
        ExoPlayerManager.getInstance().applyVolume(applicationContext)
        BackupPlayerManager.getInstance().applyVolume()

        // restart the current radio
        if (getPlaybackState() == PlaybackState.MUTED) {
            setPlaybackState(PlaybackState.STOPPED)
            playRadio(AppSettings.getInstance().currentRadio.value)
        }
    }

    /***
     * stop all playback
     */
    fun stopPlayback() {
        // Cancelling both timers keeps a pending mute timeout from stopping a later playback and
        // stops any volume ramp.
        Timber.d("Timber: audioplayerservice: stopping audio playing service")
        muteTimer?.cancel()
        volumeTimer?.cancel()

        // pause exoplayer and the backup player
        ExoPlayerManager.getInstance().pause(applicationContext)
        BackupPlayerManager.getInstance().pause()

        // pause the bird alarm
        mediaPlayer?.pause()

        setPlaybackState(PlaybackState.STOPPED)
    }



    /***
     * play radio after setting audio focus
     */
    fun playRadio(newRadio: MinimalRadio?) {

        // nothing to play while the app is stopping
        if (AppSettings.getInstance().isStopping) {
            return
        }

        // Acts only when the state is MUTED, in which case it sets STOPPED and restarts the saved
        // current radio before this call goes on.
        unmute()

        // raise a silent stream to a low volume
        (applicationContext.getSystemService(AUDIO_SERVICE) as? AudioManager)
            ?.let {
                // A silent stream is raised to one fifth of maximum, for example 0 of 15 becomes
                // 3; any nonzero volume is left as it is.
                if (it.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    lowerVolume()
                }
            }

        // Stops the backup player, which onPlaybackFailed may have started, before the new radio
        // goes to ExoPlayer.
        BackupPlayerManager.getInstance().stop()

        // do nothing if there's no radio to play
        newRadio?.also { radio ->

            updateCurrentRadio(radio)

            Timber.d("Timber: audioplayerservice: playing radio: ")
            Timber.d(radio.name)
            Timber.d(radio.audioUrl)

            // start with exoplayer
            ExoPlayerManager.getInstance().play(applicationContext, radio.audioUrl, this)

            // set playback state
            if (getPlaybackState() != PlaybackState.MUTED) {
                // A muted service keeps MUTED; otherwise the state becomes BUFFERING until
                // onIsPlayingChanged or onBackupPrepared moves it to PLAYING.
                if (getPlaybackState() != PlaybackState.BUFFERING) {
                    setPlaybackState(PlaybackState.BUFFERING)
                }
            }

            // update notification (none is built while muted, and the service is already in the foreground)
            NotificationHelper.get().postNotification(
                    applicationContext,
                    radio.toRadioNameAndId(),
                    null,
                    getPlaybackState()
            )?.let { startForeground(120887, it) }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)

        Timber.d("Timber: audioplayerservice: binding")

        // binder
        return binder
    }

    // Called from onCreate and again on each rebind so the managers point at this instance;
    // onDestroy removes all three registrations.
    fun registerCallbacks() {
        ExoPlayerManager.getInstance().setListener(this)
        BackupPlayerManager.getInstance().registerListener(this)
        SleepTimerManager.getInstance().addListener(this)
    }

    override fun onCreate() {
        super.onCreate()

        // When the app is stopping, nothing is registered, no focus is requested and no binder is
        // created.
        if (AppSettings.getInstance().isStopping) {
            return
        }

        Timber.d("Timber: audioplayerservice: creating: building notification manager, requesting audio focus")

        registerPlayPauseReceiver()
        registerCallbacks()

        // show the notification as soon as the service is created
        NotificationHelper.get()
            .postNotification(
                applicationContext,
                null,
                null,
                getPlaybackState()
            )?.let { startForeground(120887, it) }

        // request audio focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = createAudioFocusRequest()

            audioFocusRequest?.let {
                (applicationContext.getSystemService(AUDIO_SERVICE) as? AudioManager)
                    ?.apply {
                        requestAudioFocus(it)
                    }
            }
        } else {
            (applicationContext.getSystemService(AUDIO_SERVICE) as? AudioManager)
                ?.apply {
                    // Pre-Android 8 form of the same focus request; onDestroy abandons it with the
                    // matching call.
                    requestAudioFocus(this@AudioPlayingService, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                }
        }

        // create binder
        binder = AudioPlayerBinder(WeakReference(this))
    }

    override fun onRebind(intent: Intent) {
        super.onRebind(intent)
        Timber.d("Timber: audioplayerservice: rebinding")
        registerCallbacks()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A null intent is what a sticky service gets when the system recreates it; that case and
        // a stopping app both end with the notification cleared and no restart.
        if (AppSettings.getInstance().isStopping || intent == null) {
            NotificationHelper.get().clearNotifications(applicationContext)
            // don't restart
            return START_NOT_STICKY
        }
        Timber.d("Timber: audioplayerservice: starting: intent is %s, sending notification, calling startForeground", intent)

        // radio from the intent, else the last saved one
        val radioToPlay = intent.getParcelableExtra("radio") as MinimalRadio?
            ?: Gson().fromJson(
                getPreferences().getString(getString(R.string.sharedpref_key_play_radio), null),
                MinimalRadio::class.java
            )

        // The same notification id is used by every startForeground call here, so each replaces
        // the one foreground notification; in the alarm case this call also starts the alarm timer
        // and volume ramp.
        buildNotification(radioToPlay)?.let { startForeground(120887, it) }

        // play the selected radio
        playRadio(radioToPlay)

        // Sticky, so a service killed by the system is recreated and then receives the null intent
        // handled above.
        return START_STICKY
    }

    private fun buildNotification(
        radioToPlay: MinimalRadio?,
    ): Notification? {

        if (AppSettings.getInstance().isStopping) {
            return null;
        }

        var notification: Notification? = null

        // an alarm is ringing
        if (AppSettings.getInstance().alarm.value != null) {

            // Order: the volume drops to one fifth, the 35-second fallback timer starts, then the
            // ramp raises the volume one step every 5 seconds.
            Timber.d("Timber: alarm: creating high priority intent")

            // start at a low volume
            lowerVolume()

            // fall back to the bird alarm if the radio isn't playing in time
            alarmTimer.start()

            // gently increase the volume over 60 seconds
            rampVolumeUp()

            // Passes no playback state, unlike the normal branch below.
            notification = NotificationHelper.get().postNotification(
                applicationContext,
                radioToPlay?.toRadioNameAndId(),
                null,
                null
            )

        } else {

            notification = NotificationHelper.get().postNotification(
                applicationContext,
                radioToPlay?.toRadioNameAndId(),
                null,
                getPlaybackState()
            )
        }

        return notification
    }

    // Converts milliseconds to whole seconds by truncation, for example 90500 ms is stored as 90.
    override fun onSleepTimerTick(millisUntilFinished: Long) {
        // save to shared preference, time is in seconds
        saveSleepTimer(
            remaining = (millisUntilFinished / 1000).toInt()
        )
    }

    override fun onStopRequested() {
        // Stops playback and resets the stored timer to 0 so no remaining time stays saved.
        stopPlayback()
        saveSleepTimer(0)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Timber.d("Timber: audioplayerservice: stopping after swipe up")
        // Setting isStopping first makes stopPlayback clear the notification and blocks later
        // start commands and play calls.
        AppSettings.getInstance().isStopping = true
        stopPlayback()
        stopForeground(true)
    }

    override fun onDestroy () {
        super.onDestroy()

        Timber.d("Timber: audioplayerservice: service is destroyed, releasing exoplayer")

        // Everything inside this try is best-effort; one exception skips the rest of it, but the
        // timer, listener and player cleanup after it still runs.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                audioFocusRequest?.let {
                    (applicationContext.getSystemService(AUDIO_SERVICE) as? AudioManager)
                        ?.apply {
                            abandonAudioFocusRequest(it)
                        }
                }
            } else {
                (applicationContext.getSystemService(AUDIO_SERVICE) as? AudioManager)
                    ?.apply {
                        abandonAudioFocus(this@AudioPlayingService)
                    }
            }

            mediaPlayer?.release()

            playPauseReceiver?.also { receiver ->
                unregisterReceiver(receiver)
                // Drops the receiver's service reference so a broadcast delivered late does
                // nothing.
                receiver.clearService()
            }

            // Clears the weak reference so the binder no longer reaches this service.
            binder?.audioPlayingService?.clear()

            alarmTimer.cancel()
        } catch (e: Exception) {
            // suppress
        }
        volumeTimer?.cancel()

        muteTimer?.cancel()

        BackupPlayerManager.getInstance().unregisterListener()
        ExoPlayerManager.getInstance().clearListener()
        SleepTimerManager.getInstance().removeListener(this)

        ExoPlayerManager.getInstance().release()
        BackupPlayerManager.getInstance().releasePlayer()

        NotificationHelper.get().clearNotifications(applicationContext)

        binder?.clear()
        binder = null

        playPauseReceiver = null

    }

    fun getPlaybackState(): PlaybackState {
        return playbackState
    }

    private fun getPreferences(): SharedPreferences {
        return getSharedPreferences(getString(R.string.sharedpref_filename), MODE_PRIVATE)
    }

    // Returns the ExoPlayer volume when it is not null, otherwise the backup player's volume
    // fraction for the current stream.
    private fun getDefaultVolume(): Float {
        // volume of the backup player
        val backupVolume = BackupPlayerManager.getInstance().getVolumeFraction(applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager)
        // the exoplayer volume overrides it when there is one
        return ExoPlayerManager.getInstance().getVolume() ?: backupVolume
    }

    // Holds a strong reference to the service until onDestroy calls clearService; broadcasts after
    // that are ignored.
    class PlayPauseReceiver(private var service: AudioPlayingService?) : BroadcastReceiver() {

        fun clearService() {
            service = null
        }
        /***
         * Receives the TOGGLE_AUDIO_PLAYBACK broadcast and toggles playback
         */
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("Timber: audioplayerservice: play/pause broadcast received")
            service?.let {
                it.togglePlayback()
            }
        }
    }


    // Runs 35 seconds with a tick every 5 seconds; started from buildNotification only when an
    // alarm is set, and cancelled in onDestroy.
    private var alarmTimer = object: CountDownTimer(1000 * 35, 1000 * 5) {
        override fun onTick(millis: Long) {
            // Alarm dismissed: cancel without calling onFinish, so no fallback sound plays.
            if (AppSettings.getInstance().alarm.value == null) {
                cancel()
                return
            }
            val alarm = AppSettings.getInstance().alarm.value
            val id = alarm?.id
            // An alarm without a usable id skips the wait and decides at once whether to play the
            // fallback sound.
            if (id.isNullOrBlank()) {
                cancel()
                onFinish()
            }
        }

        override fun onFinish() {
            AppSettings.getInstance().let { settings ->
                Timber.d(
                    "Timber: alarm: ringing: countdown timer: playing status is: %s",
                    settings.playbackState.value
                )
                // The radio had 35 seconds to reach PLAYING; otherwise the looping sound replaces
                // it, and clearing the current radio leaves a later toggle with nothing to start.
                if (settings.playbackState.value != PlaybackState.PLAYING) {
                    Timber.d("Timber: alarm: ringing: countdown timer: starting bird alarm")
                    playBirdAlarm()

                    // reset the current radio
                    settings.currentRadio.value = null

                    if (settings.isStopping) {
                        NotificationHelper.get().clearNotifications(applicationContext)
                    } else {
                        NotificationHelper.get().postNotification(
                            applicationContext,
                            null,
                            null,
                            null,
                        )
                    }
                }

            }
        }

    }


    // Every 5 seconds for 60 seconds, raises the music stream one step from its current level,
    // capped at max; for example, starting at 3 of 15 it reaches 15 after 12 steps, and a volume
    // lowered by hand meanwhile is raised again from the new level.
    private class VolumeRampTimer(
        private val manager: AudioManager,
        private val max: Int) : CountDownTimer(1000 * 60, 1000 * 5) {

        override fun onTick(millis: Long) {
            val i = manager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1
            Timber.d("Timber: alarm: ringing: adjusting volume: %s", i)
            if (i < max) {
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0)
            } else {
                // set max volume
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
            }
        }

        override fun onFinish() {
            // won't do
        }

    }

    // A null manager starts nothing and leaves any running ramp as it is.
    private fun startVolumeRamp(manager: AudioManager?, max: Int) {
        if (manager == null) {
            return
        }

        // A ramp already running stops, so only one raises the volume.
        volumeTimer?.cancel()
        val timer = VolumeRampTimer(
            manager,
            max
        )
        timer.start()

        volumeTimer = timer
    }

}
