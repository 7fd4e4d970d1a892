/*
 * Turns the raw touch events of a view into single click callbacks. createTouchListener wraps a
 * ClickCallback in an OnTouchListener that hands every MotionEvent to a GestureDetector. Its
 * listener maps each gesture callback it overrides (press, taps, double taps, scroll, fling, long
 * press, context click) to the same onClick. One touch usually raises several of these callbacks,
 * starting with onDown, so each one first asks the shared debouncer from AppSettings and only the
 * one that acquires it fires. That debouncer is global, so touches on different views also block
 * each other while it is not ready.
 */
package app.util

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import timber.log.Timber
import app.settings.AppSettings

class ClickTouchListeners {
    /**
     * Gets one onClick for each gesture that passes the debouncer; no event data is passed on.
     */
    interface ClickCallback {
        fun onClick()
    }

    /**
     * Each call builds a new listener with its own GestureDetector, so a returned listener should
     * be attached to only one view.
     */
    fun createTouchListener(
        c: Context,
        l: ClickCallback
    ): View.OnTouchListener {
        return ClickTouchListener(c, l)
    }

    private class ClickTouchListener(
        private val context: Context, private val callback: ClickCallback
    ) : View.OnTouchListener {
        // One GestureDetector per view sees every touch event, so gestures spanning several
        // events are recognised and a lifted finger cancels the pending press timers.
        private val detector = GestureDetector(context, ClickGestureListener(callback))

        /**
         * A true result stops the view's own onTouchEvent for that event.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            return detector.onTouchEvent(event)
        }

    }

    // Treats every gesture as a click, debounced so that one touch fires only once
    private class ClickGestureListener(private val callback: ClickCallback) :
        GestureDetector.SimpleOnGestureListener() {
        override fun onContextClick(e: MotionEvent): Boolean {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: Touch: handling click from context click")
                callback.onClick()
            }
            return true
        }

        /**
         * Runs first on every ACTION_DOWN, so it normally takes the debouncer for the whole touch.
         * Returning true makes the detector report the DOWN as handled, which keeps the following
         * MOVE and UP events of the gesture coming to this view.
         */
        override fun onDown(e: MotionEvent): Boolean {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: Touch: handling click from down")
                callback.onClick()
            }
            return true
        }

        /**
         * Runs when a finger rests briefly without moving or lifting; it returns nothing, so it
         * has no effect on event consumption.
         */
        override fun onShowPress(e: MotionEvent) {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: Touch: handling click from show press")
                callback.onClick()
            }
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: Touch: handling click from single tap up")
                callback.onClick()
            }
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: Touch: handling click from single tap confirmed")
                callback.onClick()
            }
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: Touch: handling click from double tap")
                callback.onClick()
            }
            return true
        }

        /**
         * Called for each event of the second tap (down, moves, up), so it can ask the debouncer
         * several times in one double tap.
         */
        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: Touch: handling click from double tap")
                callback.onClick()
            }
            return true
        }

        /**
         * Called repeatedly while the finger moves, once per move event; e1 is nullable and is not
         * read here.
         */
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: Touch: handling click from scroll")
                callback.onClick()
            }
            return true
        }

        /**
         * Runs once when the press is held past the long-press timeout.
         */
        override fun onLongPress(e: MotionEvent) {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: Touch: handling click from long press")
                callback.onClick()
            }
        }

        /**
         * Called on lift when the finger was moving fast enough.
         */
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: Touch: handling click from fling")
                callback.onClick()
            }
            return true
        }
    }
}
