/*
 * Matches alarms by id and redraws a matched row only when equals reports that its data changed.
 */
package app.alarm

import androidx.recyclerview.widget.DiffUtil
import app.alarm2.Alarm

class AlarmItemDiffCallback : DiffUtil.ItemCallback<Alarm>() {
    override fun areItemsTheSame(oldItem: Alarm, newItem: Alarm): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Alarm, newItem: Alarm): Boolean {
        return oldItem == newItem
    }

}
