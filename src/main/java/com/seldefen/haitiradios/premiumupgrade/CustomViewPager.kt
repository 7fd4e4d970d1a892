/*
 * A ViewPager that sets its height from an overlay view's natural height when one is set, and
 * measures normally otherwise. setOverlay stores the view and asks for a new layout. clearOverlay
 * only drops the reference, so the pager keeps its size until another layout pass. Measurement
 * errors are logged and the default sizes are used instead.
 */
package com.seldefen.haitiradios.premiumupgrade

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import timber.log.Timber

class CustomViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    private var overlayView: View? = null

    fun clearOverlay() {
        overlayView = null
    }

    fun setOverlay(view: View?) {
        overlayView = view
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            if (overlayView == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                return
            }

            // Measure the overlay with unbounded height and size the pager to it
            overlayView!!.measure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            var measuredHeight = overlayView!!.measuredHeight
            // Clamped because the height is used as an EXACTLY spec size.
            if (measuredHeight <= 0) {
                measuredHeight = 0
            }

            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight,
                MeasureSpec.EXACTLY))
        } catch (e: Exception) {
            Timber.d("Timber: premiumupgrade: error onMeasure: %s", e.toString())
            // With a size of 0, getDefaultSize takes the spec size for AT_MOST and EXACTLY, and 0
            // for UNSPECIFIED.
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
        }
    }
}
