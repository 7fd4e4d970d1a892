package app.audio

import android.content.Context
import timber.log.Timber
import android.net.TrafficStats
import android.net.Uri
import android.os.CountDownTimer
import app.ads.InterstitialAds
import app.settings.AppSettings
import okhttp3.OkHttpClient
import p5.e_2
import p5.f_2
import rd.c_2
import w4.b3_2
import w4.k_2
import w4.n2_2
import w4.r2_2
import w4.r_2
import w4.x1_2
import w4.y2_2
import w6.o_2
import y4.d0_2

class ExoPlayerManager : r2_2.d_2 {
    interface PlaybackListener {
        fun onPlaybackFailed()
        fun onMetadata(metadata: p5.a_2)
    }

    private var exoPlayer: r_2? = null
    private var hasFailed = false
    private var timeoutTimer: CountDownTimer? = null

    // Random tag used for the player's network traffic statistics
    private val statsTag = c_2.a.c(Int.MAX_VALUE)

    private var listener: PlaybackListener? = null

    companion object {
        @Volatile private var instance: ExoPlayerManager? = null

        private fun setInstance(newInstance: ExoPlayerManager?) {
            instance = newInstance
        }

        fun getInstance(): ExoPlayerManager {
            // Double-checked locking: the volatile field is re-read inside the lock, so concurrent
            // first calls still create only one instance.
            return instance ?: synchronized(this) {
                instance ?: ExoPlayerManager().also { setInstance(it) }
            }
        }
    }

    fun getVolume(): Float? {
        return exoPlayer?.volume
    }

    private fun getOrInitPlayer(context: Context): r_2 {
        // The player is created on first use and reused until release() drops it; any later call
        // builds a fresh one.
        return exoPlayer ?: createPlayer(context).also { exoPlayer = it }
    }

    private fun notifyMetadata(metadata: p5.a_2) {
        listener?.onMetadata(metadata)
    }

    private fun createPlayer(context: Context): r_2 {
        Timber.d("Timber: audioplayerservice: initializing exo player")
        // Audio-only renderers: an audio renderer plus a metadata renderer
        val renderersFactory = b3_2 { handler, _, audioRendererEventListener, _, _ ->
            val mainAudioRenderer = d0_2(
                context,
                o5.q_2.a,
                handler,
                audioRendererEventListener
            )
            val trackInfoFetcher = f_2(e_2 { metadata ->
                notifyMetadata(metadata)
            }, handler.looper)
            arrayOf<y2_2>(mainAudioRenderer, trackInfoFetcher)
        }

        val loadControl = k_2.a_2()
            .b(o_2(true, 65536))
            .e(-1)
            .c(5000, 30000, 2000, 2000)
            .d(true)
            .a()

        // The stats tag applies to sockets opened afterwards on this calling thread, not to other
        // threads.
        TrafficStats.setThreadStatsTag(statsTag)
        val dataSourceFactory = z5.q_2(
            b5.a_2.b_2(
                OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).build()
            )
        )
        val player =
            r_2.b_2(context, renderersFactory, dataSourceFactory)
                .r(loadControl)
                .q(true)
                .h()
        return player
    }

    // Reports a failure when playback has not started within ten seconds;
    // the check is restarted while a full-screen ad is showing.
    private fun startTimeoutTimer() {
        timeoutTimer = object : CountDownTimer(10_000, 10_000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                if (InterstitialAds.instance.isFullScreenShowing()) {
                    cancel()
                    start()
                    return
                }
                val status = AppSettings.instance.playerStatus.e()
                // hasFailed limits the report to once per play() call. A muted stream counts as
                // started.
                if (!hasFailed && status != PlaybackState2.PLAYING && status != PlaybackState2.MUTED) {
                    hasFailed = true
                    Timber.d("Timber: audioplayerservice: exoplayer timeout triggered, throwing error because status is: %s", status)
                    exoPlayer?.x(false)
                    exoPlayer?.pause()
                    listener?.onPlaybackFailed()
                }
            }
        }.apply { start() }
    }

    /**
     * Marks the failure and cancels the timer so the timeout does not report it a second time.
     * Anything thrown here is swallowed rather than escaping the player callback.
     */
    override fun Q(error: n2_2) {
        try {
            Timber.d("Timber: audioplayerservice: exoplayer failed to start: %s", error.message)
            hasFailed = true
            exoPlayer?.x(false)
            exoPlayer?.pause()
            timeoutTimer?.cancel()
            listener?.onPlaybackFailed()
        } catch (_: Exception) {
        }
    }

    fun mute(context: Context) {
        val player = getOrInitPlayer(context)
        player.setVolume(0f)
    }

    fun setListener(listener: PlaybackListener?) {
        this.listener = listener
    }

    fun clearListener() {
        this.listener = null
    }

    fun play(context: Context, url: String, listener: r2_2.d_2) {
        val player = getOrInitPlayer(context)
        player.x(true)
        player.L(listener)
        player.L(this)

        Timber.d("Timber: audioplayerservice: exo playing url: %s", url)
        player.H(x1_2.d(Uri.parse(url)))

        player.a()
        player.d()

        // The old timer is cancelled before the flag is reset, so a timer left over from an
        // earlier URL cannot report against this one.
        timeoutTimer?.cancel()
        hasFailed = false
        startTimeoutTimer()
        // Re-applies the stored volume, which undoes a previous mute(). A null setting leaves the
        // player's current volume unchanged.
        AppSettings.instance.volume?.let {
            player.setVolume(it)
        }
    }

    /**
     * Cancelling the timer means a deliberate pause is never reported as a failed start.
     */
    fun pause2(context: Context) {
        timeoutTimer?.cancel()
        hasFailed = false
        val player = getOrInitPlayer(context)
        player.x(false)
        player.pause()
    }

    /**
     * The listener is dropped too, so setListener() must be called again after the next player is
     * created.
     */
    fun release() {
        hasFailed = false
        listener = null
        timeoutTimer?.cancel()
        exoPlayer?.release()
        exoPlayer = null
    }

    fun applyVolume(context: Context) {
        AppSettings.instance.volume?.let {
            getOrInitPlayer(context).setVolume(it)
        }
    }
}
