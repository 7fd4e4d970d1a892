/*
 * Streams a URL through a lazily created singleton ExoPlayer built with only an audio renderer and
 * a metadata renderer, fetching over OkHttp with redirects followed. play attaches the caller's
 * Player.Listener and this object, sets the media item, prepares, starts and arms a ten-second
 * timer. A failure reaches PlaybackListener.onPlaybackFailed either from onPlayerError or from the
 * timer when the AppSettings playback state is neither PLAYING nor MUTED. Stream metadata goes
 * through the metadata renderer to the same PlaybackListener. release discards the player, so the
 * next call that needs one builds a fresh player.
 */
package app.audio

import android.content.Context
import timber.log.Timber
import android.net.TrafficStats
import android.net.Uri
import android.os.CountDownTimer
import app.ads.InterstitialAds
import app.settings.AppSettings
import okhttp3.OkHttpClient
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.MetadataRenderer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultAllocator
import kotlin.random.Random

class ExoPlayerManager : Player.Listener {
    interface PlaybackListener {
        fun onPlaybackFailed()
        fun onMetadata(metadata: Metadata)
    }

    private var exoPlayer: ExoPlayer? = null
    /**
     * Keeps the timer from reporting after onPlayerError or an earlier timeout; play, pause and
     * release reset it.
     */
    private var hasFailed = false
    private var timeoutTimer: CountDownTimer? = null

    // Random tag used for the player's network traffic statistics
    private val statsTag = Random.nextInt(Int.MAX_VALUE)

    /**
     * Receives failures and metadata, separately from the Player.Listener passed to play.
     */
    private var listener: PlaybackListener? = null

    companion object {
        @Volatile private var instance: ExoPlayerManager? = null

        private fun setInstance(newInstance: ExoPlayerManager?) {
            instance = newInstance
        }

        fun getInstance(): ExoPlayerManager {
            return instance ?: synchronized(this) {
                instance ?: ExoPlayerManager().also { setInstance(it) }
            }
        }
    }

    /**
     * Null when no player exists, for example after release.
     */
    fun getVolume(): Float? {
        return exoPlayer?.volume
    }

    /**
     * Because mute, pause, play and applyVolume all go through here, each of them can create a
     * player.
     */
    private fun getOrInitPlayer(context: Context): ExoPlayer {
        return exoPlayer ?: createPlayer(context).also { exoPlayer = it }
    }

    /**
     * Reads the listener when metadata arrives, so a listener set after the player was built still
     * receives it.
     */
    private fun notifyMetadata(metadata: Metadata) {
        listener?.onMetadata(metadata)
    }

    private fun createPlayer(context: Context): ExoPlayer {
        Timber.d("Timber: audioplayerservice: initializing exo player")
        // Audio-only renderers: an audio renderer plus a metadata renderer
        val renderersFactory = RenderersFactory { handler, _, audioRendererEventListener, _, _ ->
            val mainAudioRenderer = MediaCodecAudioRenderer(
                context,
                MediaCodecSelector.DEFAULT,
                handler,
                audioRendererEventListener
            )
            // Metadata is delivered on the looper of the handler the player supplies to the
            // factory.
            val metadataRenderer = MetadataRenderer(MetadataOutput { metadata ->
                notifyMetadata(metadata)
            }, handler.looper)
            arrayOf<Renderer>(mainAudioRenderer, metadataRenderer)
        }

        // Buffers at least 5 s and at most 30 s of audio, and starts or resumes after 2 s is
        // buffered; prioritising time lets buffering continue to the 5 s minimum even when the
        // byte target is reached.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
            .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
            .setBufferDurationsMs(5000, 30000, 2000, 2000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // TrafficStats tags sockets opened on the thread that calls createPlayer with statsTag.
        TrafficStats.setThreadStatsTag(statsTag)
        val mediaSourceFactory = DefaultMediaSourceFactory(
            OkHttpDataSource.Factory(
                OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).build()
            )
        )
        // setHandleAudioBecomingNoisy pauses playback when the audio output becomes noisy, such as
        // when headphones are unplugged.
        return ExoPlayer.Builder(context, renderersFactory, mediaSourceFactory)
                .setLoadControl(loadControl)
                .setHandleAudioBecomingNoisy(true)
                .build()
    }

    // Reports a failure when playback has not started within ten seconds;
    // the check is restarted while a full-screen ad is showing.
    private fun startTimeoutTimer() {
        timeoutTimer = object : CountDownTimer(10_000, 10_000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                // While a full-screen interstitial shows, the timer restarts instead of judging.
                // For example, with an ad open from 3 s to 25 s, the checks at 10 s and 20 s
                // restart the timer, and the check at 30 s runs normally.
                if (InterstitialAds.getInstance().fullScreenShowing) {
                    cancel()
                    start()
                    return
                }
                val status = AppSettings.getInstance().playbackState.value
                // MUTED counts as success because a muted stream is still playing at zero volume.
                if (!hasFailed && status != PlaybackState.PLAYING && status != PlaybackState.MUTED) {
                    hasFailed = true
                    Timber.d("Timber: audioplayerservice: exoplayer timeout triggered, throwing error because status is: %s", status)
                    exoPlayer?.setPlayWhenReady(false)
                    exoPlayer?.pause()
                    listener?.onPlaybackFailed()
                }
            }
        }.apply { start() }
    }

    /**
     * Reached because play registers this object as a player listener; cancelling the timer here
     * stops a second report.
     */
    override fun onPlayerError(error: PlaybackException) {
        try {
            Timber.d("Timber: audioplayerservice: exoplayer failed to start: %s", error.message)
            hasFailed = true
            exoPlayer?.setPlayWhenReady(false)
            exoPlayer?.pause()
            timeoutTimer?.cancel()
            listener?.onPlaybackFailed()
        } catch (_: Exception) {
        }
    }

    fun mute(context: Context) {
        val player = getOrInitPlayer(context)
        // The volume stays at zero until applyVolume or the next play finds a saved volume.
        player.setVolume(0f)
    }

    fun setListener(listener: PlaybackListener?) {
        this.listener = listener
    }

    fun clearListener() {
        this.listener = null
    }

    fun play(context: Context, url: String, listener: Player.Listener) {
        val player = getOrInitPlayer(context)
        // playWhenReady is set before prepare so playback starts as soon as enough is buffered.
        player.setPlayWhenReady(true)
        player.addListener(listener)
        player.addListener(this)

        Timber.d("Timber: audioplayerservice: exo playing url: %s", url)
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)))

        player.prepare()
        player.play()

        // The old timer is cancelled and hasFailed reset before a new ten-second window starts for
        // this URL.
        timeoutTimer?.cancel()
        hasFailed = false
        startTimeoutTimer()
        // With no saved volume the player keeps its current volume, which may be zero after mute.
        AppSettings.getInstance().savedVolume?.let {
            player.setVolume(it)
        }
    }

    fun pause(context: Context) {
        timeoutTimer?.cancel()
        hasFailed = false
        val player = getOrInitPlayer(context)
        player.setPlayWhenReady(false)
        player.pause()
    }

    /**
     * The PlaybackListener is cleared too, so setListener must be called again before failures or
     * metadata are reported.
     */
    fun release() {
        hasFailed = false
        listener = null
        timeoutTimer?.cancel()
        exoPlayer?.release()
        exoPlayer = null
    }

    fun applyVolume(context: Context) {
        // Nothing happens when no volume is saved; otherwise a missing player is created first.
        AppSettings.getInstance().savedVolume?.let {
            getOrInitPlayer(context).setVolume(it)
        }
    }
}
