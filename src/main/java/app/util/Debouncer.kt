package app.util

import android.os.Handler
import android.os.Looper
import timber.log.Timber

class Debouncer {
    private var ready = true

    // Lets one action through, then blocks further ones until emitInMillis has passed
    fun tryAcquire(emitInMillis: Long = 500): Boolean {
        return if (ready) {
            ready = false
            // ready is reset on the main looper after emitInMillis; until then every call returns
            // false.
            Handler(Looper.getMainLooper()).postDelayed({ ready = true }, emitInMillis)
            Timber.d("Timber: Debouncer: done")
            true
        } else {
            Timber.d("Timber: Debouncer: not ready")
            false
        }
    }
}
