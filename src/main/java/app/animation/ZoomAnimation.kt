/*
 * Gives a ConstraintLayout a brief pulse. zoomInOut shrinks both axes from their current scale to
 * 0.9 over 30 ms, and ZoomEndListener then scales them back to 1 over another 30 ms and notifies
 * the optional ZoomCallback. Only the restoring animator is stored in the shared animator field,
 * which each call overwrites.
 */
package app.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import timber.log.Timber

object ZoomAnimation {

    private var animator: ObjectAnimator? = null

    fun zoomInOut(container: ConstraintLayout, callback: ZoomCallback?) {
        Timber.d("Timber: animation: zoom in out animation")
        try {
            // Single-value holders start from the view's current scale, so a view that is already
            // at 0.9 does not visibly shrink.
            ObjectAnimator.ofPropertyValuesHolder(
                    container,
                    PropertyValuesHolder.ofFloat("scaleX", 0.9f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.9f)
            ).apply {
                interpolator = DecelerateInterpolator()
                duration = 30L
                addListener(ZoomEndListener(container, callback))
                start()
            }
        } catch (e: Exception) {
            Timber.d("Timber: error in flip around animation")
            Timber.e(e)
        }
    }

    private class ZoomEndListener(
            private val layout: ConstraintLayout,
            private val callback: ZoomCallback?
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            animator = ObjectAnimator.ofPropertyValuesHolder(
                    layout,
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f)
            )
            animator?.apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 30L
                start()
            }
            // Called right after the restoring animator starts, about 30 ms before the view is
            // back at full size.
            callback?.onZoomFinished()
        }
    }

    interface ZoomCallback {
        fun onZoomFinished()
    }

}
