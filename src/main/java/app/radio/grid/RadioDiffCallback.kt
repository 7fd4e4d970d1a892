/*
 * Lets ListAdapter's differ match radios by id and rebind a matched radio only when it no longer
 * equals its new value.
 */
package app.radio.grid

import androidx.recyclerview.widget.DiffUtil
import app.radios.MinimalRadio

class RadioDiffCallback : DiffUtil.ItemCallback<MinimalRadio>() {

    override fun areItemsTheSame(oldItem: MinimalRadio, newItem: MinimalRadio): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: MinimalRadio, newItem: MinimalRadio): Boolean {
        return oldItem == newItem
    }
}
