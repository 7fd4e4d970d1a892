package com.seldefen.haitiradios.alarm

import android.app.AlarmManager
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.alarm.AlarmScheduler
import app.settings.AppSettings
import com.seldefen.haitiradios.R

/**
 * Shown over the lock screen while an alarm rings ("radioId"), or after a snooze ("snoozingUntil"),
 * with Stop and, while ringing, Snooze.
 */
class AlarmRingingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val alarm = AppSettings.getInstance().alarm.value ?: return finish()
        val radioId = intent.getStringExtra("radioId") ?: alarm.radio
        val snoozingUntil = intent.getStringExtra("snoozingUntil")
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager?

        val title = TextView(this).apply {
            textSize = 24f
            gravity = Gravity.CENTER
            text = if (snoozingUntil != null) getString(R.string.alarm_snoozed_until, snoozingUntil) else alarm.name
        }
        val snooze = Button(this).apply {
            text = getString(R.string.snooze_alarm)
            setOnClickListener {
                AlarmScheduler().snoozeAlarm(this@AlarmRingingActivity, alarmManager, alarm, radioId, AlarmBroadcastReceiver.SNOOZE_MINUTES)
                finish()
            }
        }
        val stop = Button(this).apply {
            text = getString(R.string.stop_alarm)
            setOnClickListener {
                AlarmScheduler().stopAlarm(this@AlarmRingingActivity, alarmManager, alarm, radioId)
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(title)
            if (snoozingUntil == null) addView(snooze)
            addView(stop)
        })
    }
}
