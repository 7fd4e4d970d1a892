package com.seldefen.haitiradios.track

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.databinding.TrackItemListBinding
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.seldefen.haitiradios.R

/**
 * Rows of songs (recent and favourite): cover, texts, favourite star and lyrics button.
 */
class TrackListAdapter(private val requestBuilder: RequestBuilder<Drawable>) :
    ListAdapter<Track, TrackListAdapter.TrackViewHolder>(TrackDiffCallback()),
    ListPreloader.PreloadModelProvider<Track> {
    var onFavoriteClick: ((Track) -> Unit)? = null
    var showLyricsClick: ((Track) -> Unit)? = null

    class TrackViewHolder(val binding: TrackItemListBinding) : RecyclerView.ViewHolder(binding.root)

    private class TrackDiffCallback : DiffUtil.ItemCallback<Track>() {
        override fun areItemsTheSame(oldItem: Track, newItem: Track) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Track, newItem: Track) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder =
        TrackViewHolder(TrackItemListBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val track = getItem(position)
        val b = holder.binding
        b.setTrack(track)
        b.executePendingBindings()
        b.favorButton.setOnClickListener { onFavoriteClick?.invoke(track) }
        b.lyricsButton.setOnClickListener { showLyricsClick?.invoke(track) }
        // A track without a cover shows the song icon.
        val request = if (track.imageUrl.isBlank()) requestBuilder.clone().load(R.drawable.ic_track)
            else requestBuilder.clone().load(track.imageUrl)
        request.placeholder(R.drawable.ic_track).into(b.trackImage)
    }

    override fun getPreloadItems(position: Int): List<Track> =
        listOf(getItem(position)).filter { it.imageUrl.isNotBlank() }

    override fun getPreloadRequestBuilder(item: Track): RequestBuilder<*> =
        requestBuilder.clone().load(item.imageUrl)
}
