/*
 * Carries a weak AudioPlayingService reference inside a Binder; clear() empties it.
 */
package app.audio

import android.os.Binder
import com.seldefen.haitiradios.audioplayer.AudioPlayingService
import java.lang.ref.WeakReference

class AudioPlayerBinder(val audioPlayingService: WeakReference<AudioPlayingService>) : Binder() {
    fun clear() {
        audioPlayingService.clear()
    }
}
