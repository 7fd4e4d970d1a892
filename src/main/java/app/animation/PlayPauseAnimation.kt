/*
 * Animates a play/pause ImageButton and a companion progress view to match a PlaybackState.
 * animatePlayPauseButton cancels any animators still held from an earlier call, then shrinks the
 * button's scaleX to 0 over 100 ms. PlayPauseEndListener then creates turnAnimator to expand the
 * button again and picks what to show. STOPPED and MUTED switch to the play image at once. PLAYING
 * and BUFFERING first show a circle, then wait for turnAnimator to end before showing the pause
 * image or the progress bar. Both animators live in object-wide fields, so every button shares
 * them.
 */
package app.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.drawable.AnimatedVectorDrawable
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import app.audio.PlaybackState
import com.seldefen.haitiradios.R
import timber.log.Timber

object PlayPauseAnimation {

    private var playAnimator: ObjectAnimator? = null
    private var turnAnimator: ObjectAnimator? = null

    /**
     * Swaps only when the progress bar is visible; otherwise both visibilities stay as they are.
     */
    private fun hideProgressBar(progressBar: View, button: ImageButton) {
        Timber.d("Timber: animation: hiding progress bar")
        if (progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.INVISIBLE
            button.visibility = View.VISIBLE
        }
    }

    /**
     * Starting the drawable relies on animation_circle_pause inflating to an
     * AnimatedVectorDrawable; the cast throws otherwise.
     */
    private fun showPauseImage(button: ImageButton, progressBar: View) {
        Timber.d("Timber: animation: showing pause image")
        hideProgressBar(progressBar, button)
        button.setImageResource(R.drawable.animation_circle_pause)
        (button.drawable as AnimatedVectorDrawable).start()
    }

    private fun showPlayImage(button: ImageButton, progressBar: View) {
        Timber.d("Timber: animation: showing play image")
        hideProgressBar(progressBar, button)
        button.setImageResource(R.drawable.ic_play)
    }

    /**
     * Mirror of hideProgressBar: swaps only when the button is currently visible.
     */
    private fun showProgressBar(button: ImageButton, progressBar: View) {
        Timber.d("Timber: animation: showing progress bar")
        if (button.visibility == View.VISIBLE) {
            button.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * shows the circle image and runs the callback once the turn animation ends
     */
    private fun showCircleAndThen(button: ImageButton, progressBar: View, callback: (ImageButton, View) -> Unit) {
        // turnAnimator was created and started by PlayPauseEndListener just before this call, so
        // the callback runs when that 100 ms expansion ends. If turnAnimator is null, no listener
        // is added and the callback never runs.
        try {
            button.setImageResource(R.drawable.ic_circle)
            turnAnimator?.addListener(ButtonAnimationListener(callback, button, progressBar))
        } catch (e: Exception) {
            Timber.d("Timber: could not do turn button animation")
            Timber.e(e)
        }
    }

    /**
     * A null playbackState, or any value not listed in PlayPauseEndListener, still plays the
     * shrink and grow but leaves the image and the visibilities unchanged.
     */
    fun animatePlayPauseButton(playbackState: PlaybackState?, playPauseButton: ImageButton, progressBar: View) {
        Timber.d("Timber: animation: play pause button animation")
        try {
            playAnimator?.cancel()
            turnAnimator?.cancel()

            playAnimator = ObjectAnimator.ofFloat(playPauseButton, "scaleX", 1.0f, 0.0f)
            playAnimator?.apply {
                interpolator = DecelerateInterpolator()
                duration = 100L
                addListener(PlayPauseEndListener(playPauseButton, playbackState, progressBar))
                start()
            }
        } catch (e: Exception) {
            Timber.d("Timber: could not animate play pause button")
            Timber.e(e)
        }
    }

    private class PlayPauseEndListener(
            private val button: ImageButton,
            private val playbackState: PlaybackState?,
            private val view: View
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // Detaches this listener from playAnimator so it cannot fire again for the same
            // animator.
            playAnimator?.removeAllListeners()
            turnAnimator = ObjectAnimator.ofFloat(button, "scaleX", 0.0f, 1.0f)
            turnAnimator?.apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 100L
                start()
            }
            // The circle is set while the button is still at scaleX 0, so it appears as the button
            // expands.
            when (playbackState) {
                PlaybackState.PLAYING -> showCircleAndThen(button, view, ::showPauseImage)
                PlaybackState.STOPPED, PlaybackState.MUTED -> showPlayImage(button, view)
                PlaybackState.BUFFERING -> showCircleAndThen(button, view, ::showProgressBar)
                else -> {
                }
            }
        }

    }

    private class ButtonAnimationListener(
            private val callback: (ImageButton, View) -> Unit,
            private val button: ImageButton,
            private val view: View) : AnimatorListenerAdapter() {
        /**
         * Invokes the deferred step, then clears every listener on turnAnimator, including this
         * one, so the step runs once.
         */
        override fun onAnimationEnd(animation: Animator) {
            callback.invoke(button, view)
            turnAnimator?.removeAllListeners()
        }
    }

}
