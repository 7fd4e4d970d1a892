/*
 * Keeps at most one CountDownTimer, shared through getInstance, and fans its events out to the
 * registered listeners. start replaces any running timer and ticks once a second. At the end the
 * timer clears itself, asks listeners to stop playback and then reports the stop. cancel clears
 * the timer and reports the stop only.
 */
package app.sleeptimer

import android.os.CountDownTimer
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The one sleep timer: ticks every second to its listeners, asks them to stop playback at the end,
 * and tells them when it stopped (ended or cancelled).
 */
class SleepTimerManager {

    interface Listener {
        fun onSleepTimerTick(millisUntilFinished: Long)
        fun onSleepTimerStopped() {}
        fun onStopRequested() {}
    }

    /**
     * Copy-on-write set: a listener may add or remove itself during a callback without disturbing
     * the loop, and adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private var timer: CountDownTimer? = null

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun isRunning(): Boolean = timer != null

    fun start(minutes: Int) {
        // Cancelling first means a restart never leaves an old timer ticking; for example,
        // start(15) followed by start(30) leaves a single timer of 1,800,000 ms.
        timer?.cancel()
        timer = object : CountDownTimer(minutes * 60_000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                listeners.forEach { it.onSleepTimerTick(millisUntilFinished) }
            }

            override fun onFinish() {
                // Cleared before the callbacks, so listeners already see isRunning() as false.
                timer = null
                listeners.forEach { it.onStopRequested() }
                listeners.forEach { it.onSleepTimerStopped() }
            }
        }.start()
    }

    fun cancel() {
        timer?.cancel()
        timer = null
        // Sent even when no timer was running.
        listeners.forEach { it.onSleepTimerStopped() }
    }

    companion object {
        private val instance = SleepTimerManager()

        fun getInstance(): SleepTimerManager = instance
    }
}
