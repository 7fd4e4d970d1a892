/*
 * Holds typed references to the six views of the alarm list row layout and the Alarm the row
 * shows, and offers static entry points that inflate the layout and return its binding. A subclass
 * fills the view fields through the protected constructor and decides how setModel updates the
 * views.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.seldefen.haitiradios.R;

import app.alarm2.Alarm;

public abstract class AlarmItemBinding extends ViewDataBinding {

	public final ConstraintLayout rootLayout;
	public final ImageButton ibDeleteAlarm;
	public final ImageButton ibEditAlarm;
	public final TextView tvAlarmDay;
	public final TextView tvAlarmName;
	public final TextView tvAlarmTime;

	// variables
	protected Alarm mModel;

	protected AlarmItemBinding(Object _bindingComponent, View _root, int _localFieldCount, ConstraintLayout rootLayout, ImageButton ibDeleteAlarm, ImageButton ibEditAlarm, TextView tvAlarmDay, TextView tvAlarmName, TextView tvAlarmTime) {
		super(_bindingComponent, _root, _localFieldCount);
		this.rootLayout = rootLayout;
		this.ibDeleteAlarm = ibDeleteAlarm;
		this.ibEditAlarm = ibEditAlarm;
		this.tvAlarmDay = tvAlarmDay;
		this.tvAlarmName = tvAlarmName;
		this.tvAlarmTime = tvAlarmTime;
	}

	/**
	 * Uses the process-wide default binding component; call inflateInternal directly to supply
	 * another one.
	 */
	public static AlarmItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return inflateInternal(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static AlarmItemBinding inflateInternal(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
		// The cast succeeds only when the binding the library creates for layout_alarm_item_list
		// is an AlarmItemBinding subtype; otherwise it throws ClassCastException.
		return (AlarmItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.layout_alarm_item_list, root, attachToRoot, component);
	}

	public abstract void setModel(Alarm model);

	/**
	 * Returns whatever the subclass's setModel last stored, or null before the first call.
	 */
	public Alarm getModel() {
		return mModel;
	}

}
