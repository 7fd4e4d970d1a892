/*
 * Shows alarms as list rows, each with its time and either the weekday names or the date of a
 * one-time alarm. List changes are compared on a background thread with AlarmItemDiffCallback, and
 * getItem and getItemCount read the differ's currentList. Each row handles three kinds of tap.
 * Tapping the row plays a zoom animation, and when it ends onEditClick is called. The edit and
 * delete buttons first pass the shared debouncer, then call their callback and redraw the row 300
 * ms later.
 */
package app.alarm

import android.os.CountDownTimer
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.alarm2.Alarm
import app.animation.ZoomAnimation
import app.databinding.AlarmItemBinding
import timber.log.Timber
import app.settings.AppSettings
import com.seldefen.haitiradios.R
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

/**
 * dayNames is read at indexes 0 to 6. When it is null, repeated alarms show an empty day line.
 */
class AlarmAdapter(private val dayNames: Array<String>?) :
    ListAdapter<Alarm, RecyclerView.ViewHolder>(
        AsyncDifferConfig.Builder(AlarmItemDiffCallback()).build()
    ) {

    /**
     * When a callback is left null, a button click still schedules the row refresh but nothing
     * else happens.
     */
    var onEditClick: ((Alarm) -> Unit)? = null
    var onDeleteClick: ((Alarm) -> Unit)? = null

    inner class AlarmViewHolder(val binding: AlarmItemBinding) :
        RecyclerView.ViewHolder(binding.root), ZoomAnimation.ZoomCallback {

        private val root: View = binding.root
        private val alarmLayout: ConstraintLayout = root.findViewById(R.id.clAlarmItem)
        private val timeText = root.findViewById<TextView>(R.id.tvAlarmTime)
        /**
         * Nullable so that a layout without the day view still binds; every write to it uses a
         * safe call.
         */
        private val daysText: TextView? = root.findViewById(R.id.tvAlarmDay)

        private val editButton = root.findViewById<ImageButton>(R.id.ibEditAlarm)
        private val deleteButton = root.findViewById<ImageButton>(R.id.ibDeleteAlarm)

        init {
            alarmLayout.setOnClickListener { v ->
                onItemClick(v)
            }

            editButton.setOnClickListener { v ->
                onEditClick(v)
            }

            deleteButton.setOnClickListener { v ->
                onDeleteClick(v)
            }
        }

        private fun onItemClick(v: View?) {
            ZoomAnimation.zoomInOut(alarmLayout, this)
        }

        private fun onEditClick(v: View?) {
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                val pos = layoutPosition
                // layoutPosition is -1 (RecyclerView.NO_POSITION) when the row is not currently
                // laid out, so the click is dropped.
                if (pos > -1) {
                    onEditClick?.invoke(getItem(layoutPosition))
                    scheduleItemRefresh(pos)
                }
            }
        }

        private fun onDeleteClick(view: View?) {
            Timber.d("Timber: alarm: adapter delete click detected, starting debouncer")
            if (AppSettings.getInstance().debouncer.tryAcquire()) {
                Timber.d("Timber: alarm: adapter debouncer done")
                val pos = layoutPosition
                if (pos > -1) {
                    onDeleteClick?.invoke(getItem(layoutPosition))
                    scheduleItemRefresh(pos)
                }
            }
        }

        /**
         * The position is captured at click time. CountDownTimer(300, 300) finishes once after
         * about 300 ms, and its onFinish then rebinds that row.
         */
        private fun scheduleItemRefresh(pos: Int) {
            // Redraw the item shortly after the click has been handled.
            object : CountDownTimer(300L, 300L) {

                override fun onTick(millisUntilFinished: Long) {
                    // ignore
                }

                override fun onFinish() {
                    notifyItemChanged(pos)
                }
            }.start()
        }

        /**
         * Called by ZoomAnimation when the row tap's zoom ends, so a tap opens edit without
         * passing the debouncer and without the delayed refresh.
         */
        override fun onZoomFinished() {
            val pos = layoutPosition
            if (pos > -1) {
                onEditClick?.invoke(getItem(pos))
            }
        }

        fun bind(alarm: Alarm) {
            binding.model = alarm
            // Both values are zero-padded to two digits, so hour 7 and minute 5 give "07:05".
            val hour = String.format("%02d", alarm.hour)
            val minute = String.format("%02d", alarm.minute)
            val time = "$hour:$minute"
            timeText.text = time

            // Only the first seven characters are used. The length check keeps chars[0..6] in
            // range, and any character other than '0' counts as active: "1000001" lights the first
            // and last day names.
            if (alarm.isRepeated && alarm.daysActive.length > 6 && dayNames != null) {
                // Active days are shown in white, inactive ones in grey.
                val chars = alarm.daysActive.toCharArray()
                var daysHtml = ""
                for (i in 0 until 7) {
                    daysHtml += "<font color=#${if (chars[i] == '0') "888888" else "FFFFFF"}>${dayNames[i]}</font>"
                }
                daysText?.text =
                    Html.fromHtml(
                        daysHtml,
                        Html.FROM_HTML_MODE_LEGACY
                    )
            } else if (!alarm.isRepeated && alarm.alarmDate != null) {
                // alarmDate is in epoch milliseconds and is shown as a short date in the device
                // locale.
                val cal: Calendar = Calendar.getInstance()
                cal.timeInMillis = alarm.alarmDate!!
                daysText?.text = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                    .format(cal.timeInMillis)
            } else {
                // Cleared so that a recycled row does not keep the previous alarm's days or date.
                daysText?.text = ""
            }

            // Applies binding.model at once, so the row is drawn with this alarm in the current
            // frame.
            binding.executePendingBindings()
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AlarmViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val binding = AlarmItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AlarmViewHolder(binding)
    }

    /**
     * An index outside currentList throws, and onBindViewHolder catches that.
     */
    override fun getItem(position: Int): Alarm {
        return currentList[position]
    }

    override fun getItemCount() = currentList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only view types of 0 or below are bound. If bind throws, the row keeps whatever it
        // showed before.
        if (position >= 0 && holder.itemViewType <= 0) {
            try {
                (holder as AlarmViewHolder).bind(getItem(position))
            } catch (e: Exception) {
                // ignore, but don't crash app in case of unexpected exception
            }
        }
    }
}
