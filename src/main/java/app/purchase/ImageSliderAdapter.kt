/*
 * Supplies three fixed drawable images as pages to a pager. Each page is inflated from an item
 * layout, gets its image, and is attached to the container. Pages are removed on destroy and
 * matched by identity, and both steps cast the inflated root to LinearLayout. When the pager
 * reports a new primary page, that page's first child is handed to the CustomViewPager as its
 * overlay. currentPosition stops repeat calls for the same page.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import com.seldefen.haitiradios.R
import com.seldefen.haitiradios.premiumupgrade.CustomViewPager

class ImageSliderAdapter(private val mLayoutInflater: LayoutInflater) : PagerAdapter() {

    /**
     * -1 matches no page index, so the first setPrimaryItem call always tries to set an overlay.
     */
    private var currentPosition = -1

    /**
     * Images which will be shown in this slider
     */
    private val mImageResIds = intArrayOf(
            R.drawable.premium1,
            R.drawable.premium2,
            R.drawable.premium3
    )

    /**
     * This defines the item container which holds one slider image and other views
     */
    override fun instantiateItem(container: ViewGroup, position: Int): View {
        val itemView = mLayoutInflater.inflate(R.layout.item_imageslider, container, false)
        val imageView = itemView.findViewById<ImageView>(R.id.imageViewMain)
        imageView.setImageResource(mImageResIds[position])
        // The adapter adds the view itself, and the returned view is the key object later given to
        // destroyItem and isViewFromObject.
        container.addView(itemView)
        return itemView
    }

    override fun getCount(): Int {
        return mImageResIds.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as LinearLayout)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object` as LinearLayout
    }

    /**
     * To keep track of which image is showing and set its overlay on the pager
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        if (position != currentPosition) {
            val view = `object` as LinearLayout
            val viewPager = container as CustomViewPager
            // If the page has no child, currentPosition is left unchanged, so the next call for
            // this position tries again.
            val currentOverlay = view.getChildAt(0) ?: return
            this.currentPosition = position
            viewPager.setOverlay(currentOverlay)
        }
    }
}
