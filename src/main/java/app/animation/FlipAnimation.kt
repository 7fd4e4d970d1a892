/*
 * Plays a two-stage flip on a ConstraintLayout. flipAround collapses the view vertically over 200
 * ms, and FlipEndListener then reopens it over another 200 ms and notifies the optional
 * FlipCallback. Only the reopening animator is kept in the shared animator field.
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

object FlipAnimation {

    private var animator: ObjectAnimator? = null
    fun flipAround(container: ConstraintLayout, callback: FlipCallback?) {
        Timber.d("Timber: animation: flip around animation")
        try {
            // With a single value, scaleX animates from the view's current scale to 0.9, so the
            // view narrows slightly while scaleY goes from 1 to 0.
            ObjectAnimator.ofPropertyValuesHolder(
                    container,
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.0f),
                    PropertyValuesHolder.ofFloat("scaleX", 0.9f)
            ).apply {
                interpolator = DecelerateInterpolator()
                duration = 200L
                addListener(FlipEndListener(container, callback))
                start()
            }
        } catch (e: Exception) {
            Timber.d("Timber: error in flip around animation")
            Timber.e(e)
        }
    }

    private class FlipEndListener(
            private val layout: ConstraintLayout,
            private val callback: FlipCallback?
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // This reverses the first stage: scaleY reopens from 0 to 1, and scaleX returns from
            // its current value (0.9 after the first stage) to 1.
            animator = ObjectAnimator.ofPropertyValuesHolder(
                    layout,
                    PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f),
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f)
            )
            animator?.apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 200L
                start()
            }
            // The callback runs right after start(), while the reopening is still in progress, not
            // when it ends.
            callback?.onFlipFinished()
        }
    }

    interface FlipCallback {
        fun onFlipFinished()
    }

}
