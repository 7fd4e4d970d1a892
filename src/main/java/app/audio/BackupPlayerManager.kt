/*
 * Plays a stream URL with a platform MediaPlayer held by a lazily created singleton, and reports
 * the result to one registered BackupPlayerListener. play releases the previous player, builds a
 * new one, arms a ten-second timer and prepares asynchronously. When preparation completes, the
 * player starts. The timer, play, pause, stop and releasePlayer all read or reset the shared
 * failed flag.
 */
package app.audio

import android.media.AudioAttributes
import timber.log.Timber
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.CountDownTimer
import app.settings.AppSettings
import java.io.IOException

class BackupPlayerManager {
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set by the timer when it reports an error, so each play reports at most once; play, pause,
     * stop and releasePlayer clear it.
     */
    private var failed = false
    private var timeoutTimer: CountDownTimer? = null
    private var listener: BackupPlayerListener? = null

    companion object {
        @Volatile private var instance: BackupPlayerManager? = null

        private fun setInstance(newInstance: BackupPlayerManager?) {
            instance = newInstance
        }

        fun getInstance(): BackupPlayerManager {
            // Double-checked locking: @Volatile publishes the instance to other threads, and the
            // second null check inside synchronized stops two threads creating two instances.
            return instance ?: synchronized(this) {
                instance ?: BackupPlayerManager().also { setInstance(it) }
            }
        }
    }

    interface BackupPlayerListener {
        fun onBackupPrepared()
        fun onBackupError()
    }

    /**
     * Starts the mediaPlayer field, not the passed player, and notifies the listener only if
     * isPlaying is true right after start().
     */
    private fun startOnPrepared(player: MediaPlayer) {
        mediaPlayer?.start()
        if (mediaPlayer?.isPlaying == true) {
            listener?.onBackupPrepared()
        }
    }

    // Reports an error when the backup player is not playing within ten seconds
    private fun startTimeoutTimer() {
        Timber.d("Timber: audioplayerservice: starting backup player timeout check")
        timeoutTimer = object : CountDownTimer(10_000, 10_000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                // Reads the app-wide playback state from AppSettings rather than this player, so
                // the error is skipped whenever that state is PLAYING.
                if (!failed && AppSettings.getInstance().playbackState.value != PlaybackState.PLAYING) {
                    failed = true
                    Timber.d("Timber: audioplayerservice: backup player timeout triggered, throwing error")
                    try {
                        // The inner try lets release() still run when stop() throws.
                        try { mediaPlayer?.stop() } catch (_: Exception) { }
                        mediaPlayer?.release()
                    } catch (_: Exception) {
                    }
                    // Reported outside the try, as stop() throws while preparing
                    listener?.onBackupError() ?: Timber.d(
                        "Timber: audioplayerservice: could not reach listener, is null"
                    )
                }
            }
        }.apply { start() }
    }

    fun getVolumeFraction(audioManager: AudioManager?): Float {
        // A null AudioManager yields 0; otherwise, for example, index 6 of a maximum of 15 gives
        // 0.4.
        val volIndex = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: return 0f
        val maxIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return volIndex.toFloat() / maxIndex
    }

    fun mute() {
        try {
            mediaPlayer?.setVolume(0f, 0f)
        } catch (_: Exception) {
        }
    }

    fun registerListener(listener: BackupPlayerListener) {
        Timber.d("Timber: audioplayerservice: registering listener for custom media player")
        this.listener = listener
    }

    fun unregisterListener() {
        Timber.d("Timber: audioplayerservice: removing listener for custom media player")
        listener = null
    }

    @Throws(IOException::class)
    fun play(url: String?) {
        // A null URL returns before the current player is released.
        if (url == null) return

        releasePlayer()
        failed = false

        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
        }
        // An IOException here leaves play after the old player is released but before the timer is
        // armed.
        mediaPlayer?.setDataSource(url)

        // Arming the timer before prepareAsync makes the ten seconds include preparation.
        startTimeoutTimer()

        mediaPlayer?.apply {
            setOnPreparedListener { player ->
                startOnPrepared(player)
            }
            prepareAsync() // non-blocking prepare
        }
    }

    fun pause() {
        // Cancelling the timer stops a paused stream from being reported as a timeout.
        try {
            timeoutTimer?.cancel()
            failed = false
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
            }
        } catch (_: Exception) {
        }
    }

    fun stop() {
        try {
            timeoutTimer?.cancel()
            failed = false
            // Only a player that is currently playing is stopped and released; the timer is
            // cancelled in every case.
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
            }
        } catch (_: Exception) {
        }
    }

    fun releasePlayer() {
        try {
            timeoutTimer?.cancel()
            failed = false
            mediaPlayer?.release()
        } catch (_: Exception) {
        }
    }

    fun applyVolume() {
        try {
            // With no saved volume nothing changes; the same value goes to both channels.
            val volume = AppSettings.getInstance().savedVolume ?: return
            mediaPlayer?.setVolume(volume, volume)
        } catch (_: Exception) {
        }
    }
}
