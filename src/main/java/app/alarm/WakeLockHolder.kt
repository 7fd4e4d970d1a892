package app.alarm

import android.os.PowerManager

/**
 * Holds the wake lock that wakes the device and keeps it awake while an alarm rings.
 */
class WakeLockHolder {

    private var wakeLock: PowerManager.WakeLock? = null

    fun acquireWakeLock(pm: PowerManager) {
        // Releases any earlier lock first, so a second ring does not leave the old lock held.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP
                    or PowerManager.ON_AFTER_RELEASE, "alarmringing:wakelocktag"
        )
        // The timeout frees the lock after 600,000 ms even if releaseWakeLock is never called.
        wakeLock?.acquire(10 * 60 * 1000L /*10 minutes*/)
    }

    fun releaseWakeLock() {
        // A lock its timeout already freed is not released again.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
    }

    companion object {
        @Volatile
        private var _instance: WakeLockHolder? = null

        /**
         * The volatile read skips locking once an instance exists; the synchronized re-check
         * ensures only one is created.
         */
        val instance: WakeLockHolder
            get() {
                _instance?.let {
                    return it
                }

                synchronized(this) {
                    var inst = _instance
                    return if (inst == null) {
                        inst = WakeLockHolder()
                        _instance = inst
                        inst
                    } else {
                        inst
                    }
                }
            }

    }
}
