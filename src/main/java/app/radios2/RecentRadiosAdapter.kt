/*
 * Binds recent-radio rows on top of RadioListAdapter. It highlights the current radio, hides the
 * favorite button and loads each row's thumbnail from Firebase Storage. The Glide request builder
 * passed in is reused for every thumbnail, and each row loads "<radio id>.webp" under a fixed
 * thumbnails folder, center-cropped and then rounded by 6dp.
 */
package app.radios2

import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber
import app.radio.grid.RadioListAdapter
import app.util.OwnStringUtils
import app.settings.AppSettings
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.seldefen.haitiradios.R

class RecentRadiosAdapter(
    requestBuilder: RequestBuilder<Drawable>
) : RadioListAdapter(requestBuilder) {
    private val thumbnailRequestBuilder: RequestBuilder<Drawable> = requestBuilder
    private val storageUserId = "YOUR_STORAGE_UID"
    private val thumbnailsRef: StorageReference =
        Firebase.storage.reference.child("$storageUserId/thumbnails/")
    /**
     * The transformations are created once and shared by every row.
     */
    private val centerCrop = CenterCrop()
    private val roundedCorners = RoundedCorners(OwnStringUtils.getInstance().dpToPx(6))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Timber.d("Timber: RecentRadiosListAdapter: onBindViewHolder")
        // Negative positions are skipped, and rows with a view type above 0 get no binding from
        // this override.
        if (position < 0 || holder.itemViewType > 0) return
        // Any exception during binding, such as a holder that is not a RadioViewHolder, ends the
        // bind silently and can leave the row partly bound.
        try {
            val radioHolder = holder as RadioListAdapter.RadioViewHolder
            val radio = getRadioAt(position)
            radioHolder.bind(radio)
            val currentRadio = AppSettings.getInstance().currentRadio.value
            // A row is selected when its id equals the current radio's id.
            radioHolder.container.isSelected = currentRadio?.id == radio.id
            radioHolder.favoriteButton.visibility = View.GONE
            // DiskCacheStrategy.ALL caches both the fetched file and the transformed result. The
            // crop runs before the rounding so the corners are cut on the final square, and the
            // placeholder shows until the image arrives.
            thumbnailRequestBuilder.load(thumbnailsRef.child("${radio.id}.webp"))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(centerCrop, roundedCorners)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.drawable.ic_radio)
                .into(radioHolder.imageView)
        } catch (_: Exception) {
        }
    }
}
