/*
 * Gives each grid item equal spacing on the left, right and bottom, and adds top spacing only to
 * the item at adapter position 0.
 */
package app.radio.grid

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        with(outRect) {
            left = spacing
            right = spacing
            bottom = spacing
            top = when {
                // getChildAdapterPosition returns -1 for views being removed, so those views get
                // no top spacing.
                parent.getChildAdapterPosition(view) == 0 -> spacing // add top padding to first item only
                else -> 0
            }
        }
    }
}
