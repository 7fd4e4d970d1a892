/*
 * Shows a list of MinimalRadio entries as grid cells through a ListAdapter whose diffing is done
 * by RadioDiffCallback. Each bind fills the cell's data binding, then loads the radio's
 * "<id>.webp" image from one Firebase Storage folder through the injected Glide RequestBuilder.
 * The same storage references are handed to Glide's ListPreloader, so images can load before a
 * cell appears. Cell clicks and favorite clicks both pass a shared debouncer. An item click plays
 * a zoom and calls onItemClick only when the zoom finishes; a favorite click calls onFavoriteClick
 * at once and then rebinds that cell twice.
 */
package app.radio.grid

import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.animation.ZoomAnimation
import app.databinding.RadioItemGridBinding
import app.radios.MinimalRadio
import app.settings.AppSettings
import app.util.OwnStringUtils
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.seldefen.haitiradios.R
import timber.log.Timber
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class RadioGridAdapter(private val requestBuilder: RequestBuilder<Drawable>) : ListAdapter<MinimalRadio, RadioGridAdapter.RadioViewHolder>(
    RadioDiffCallback()), ListPreloader.PreloadModelProvider<StorageReference> {

    // Radio
    private var selectedId: String? = null

    // Click Listener
    var onItemClick: ((MinimalRadio) -> Unit)? = null
    var onFavoriteClick: ((MinimalRadio) -> Unit)? = null

    // Returns the position of the radio with the given id, or 0 if it is not in the list
    private fun indexOfId(id: String): Int {
        // Linear scan of currentList; if ids repeat, the first match wins.
        currentList.forEachIndexed { index, item ->
            if (item.id == id) return index
        }
        // Because of this fallback, setSelectedId with an id not in the list refreshes the first
        // cell instead.
        return 0
    }

    override fun onBindViewHolder(holder: RadioViewHolder, position: Int) {
        Timber.d("Timber: AllRadiosGridAdapter: onBind viewHolder")
        if (position < 0) return

        val item = getItem(position)
        // The highlight below comes from AppSettings' current radio, not from selectedId, so
        // setSelectedId only causes this rebind.
        holder.bind(item)

        // Update style
        holder.itemLayout.isSelected =
            item.id == AppSettings.getInstance().currentRadio.value?.id

        // Load image
        requestBuilder.load(storageRef.child("${item.id}" + ".webp"))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transform(centerCrop, roundedCorners)
            .transition(DrawableTransitionOptions.withCrossFade())
            .placeholder(R.drawable.ic_radio)
            .into(holder.imageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioViewHolder {
        return RadioViewHolder(
            RadioItemGridBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    /**
     * Stores the new id and rebinds the cells for the new and previous ids. A null id refreshes
     * only the old cell, and passing the same id twice notifies one position twice.
     */
    fun setSelectedId(id: String?) {
        val prevSelectedId: String? = selectedId
        Timber.d("Timber: updating radio with id %s and %s", id, prevSelectedId)
        selectedId = id

        id?.let {
            notifyItemChanged(indexOfId(it))
        }
        prevSelectedId?.let {
            notifyItemChanged(indexOfId(it))
        }
    }

    // Support for firebase
    private val uid = "YOUR_FIREBASE_UID"
    /**
     * Every image is read from "<uid>/fullsize/<id>.webp". getPreloadRequestBuilder relies on the
     * uid appearing in these paths.
     */
    private val storageRef = Firebase.storage.reference.child(uid + "/fullsize/")
    /**
     * The transformations are built once and shared by every bind.
     */
    private val centerCrop = CenterCrop()
    private val roundedCorners = RoundedCorners(
        OwnStringUtils.getInstance().dpToPx(6)
    )

    /**
     * Returns at most one reference per position, matching the single image each bind loads.
     */
    override fun getPreloadItems(position: Int): MutableList<StorageReference> {
        Timber.d("Timber: AllRadiosGridAdapter: getting preload items")
        val references = mutableListOf<StorageReference>()

        // Put a try-catch in the case it's a radio not in our list
        try {
            // A failing getItem is logged and yields an empty list, so that position is not
            // preloaded.
            if (itemCount > 0 && itemCount >= position) {
                val item = getItem(position)
                val reference = storageRef.child("${item.id}.webp")
                references.add(reference)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }

        return references
    }

    /**
     * A reference counts as ours when its string form contains the uid; references made from
     * storageRef always do.
     */
    override fun getPreloadRequestBuilder(item: StorageReference): RequestBuilder<*>? {
        // Only references inside our storage folder are loaded from Firebase
        return if (item.toString().contains(uid)) {
            requestBuilder.load(item)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
        } else {
            // Any other reference preloads only the placeholder drawable.
            requestBuilder.load(R.drawable.ic_radio)
        }
    }

    /**
     * Implements ZoomCallback so that ZoomAnimation can report when the click animation ends.
     */
    inner class RadioViewHolder(private val binding: RadioItemGridBinding) : RecyclerView.ViewHolder(binding.root), ZoomAnimation.ZoomCallback {
        private val root: View = binding.root
        val itemLayout: ConstraintLayout = root.findViewById(R.id.clRadioItem)
        val imageView: ImageView = root.findViewById(R.id.ivRadioItemImage)
        private val favoriteButton: ImageButton = root.findViewById(R.id.ibRadioItemFavorite)

        init {
            Timber.d("Timber: AllRadiosGridAdapter: initializing item view holder")
            // Listeners are set once per holder, so the position is read at click time because
            // holders get rebound.
            itemLayout.setOnClickListener { onItemClicked(this, it) }
            favoriteButton.setOnClickListener { onFavoriteClicked(this, this@RadioGridAdapter, it) }
        }

        /**
         * Notify item change with delay
         */
        private fun notifyDelayed(position: Int, delay: Long) {
            // With the countdown and interval both equal to delay, onFinish runs once after delay
            // ms and rebinds the position captured when it was scheduled.
            object : CountDownTimer(delay, delay) {
                override fun onFinish() {
                    this@RadioGridAdapter.notifyItemChanged(position)
                }

                override fun onTick(millisUntilFinished: Long) {}
            }.start()
        }

        override fun onZoomFinished() {
            val pos = layoutPosition
            // NO_POSITION is -1, so this accepts any real position, including 0.
            if (pos > RecyclerView.NO_POSITION) {
                this@RadioGridAdapter.onItemClick?.let {
                    val item = getItem(pos)
                    it(item)
                }
            }
        }

        fun bind(radio: MinimalRadio) {
            binding.radio = radio
            binding.executePendingBindings()
        }

        private fun onItemClicked(holder: RadioViewHolder, view: View) {
            // The debouncer is shared by every cell; a rejected click does nothing and starts no
            // animation.
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return
            ZoomAnimation.zoomInOut(holder.itemLayout, holder)
        }

        private fun onFavoriteClicked(holder: RadioViewHolder, adapter: RadioGridAdapter, view: View) {
            if (!AppSettings.getInstance().debouncer.tryAcquire()) return
            val pos = holder.layoutPosition
            if (pos > RecyclerView.NO_POSITION) {
                adapter.onFavoriteClick?.let {
                    val item = getItem(pos)
                    it(item)
                }
                // Only update the item containing the favorite
                holder.notifyDelayed(pos, 100)
                // Together with the previous line, this rebinds the cell 100 ms and then 500 ms
                // after the click.
                holder.notifyDelayed(pos, 500)
            }
        }
    }
}
