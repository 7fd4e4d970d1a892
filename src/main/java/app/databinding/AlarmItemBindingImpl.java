/*
 * Maps the alarm row's views into its base binding and keeps the name text in step with the Alarm
 * model through a dirty-flag cycle. setModel and invalidateAll set bits under the object lock and
 * request a rebind. executeBindings later takes and clears those bits in one locked step, then
 * writes the name only when a bit in 0x3 was set. No other view follows the model.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import androidx.databinding.adapters.TextViewBindingAdapter;

import com.seldefen.haitiradios.BR;
import com.seldefen.haitiradios.R;

import app.alarm2.Alarm;

public class AlarmItemBindingImpl extends AlarmItemBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * These ids fill slots 2–5 of the mapped array; slot 0 is the root and slot 1 the name view,
	 * the two views whose tags the constructor resets.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		sViewsWithIds.put(R.id.tvAlarmTime, 2);
		sViewsWithIds.put(R.id.tvAlarmDay, 3);
		sViewsWithIds.put(R.id.ibEditAlarm, 4);
		sViewsWithIds.put(R.id.ibDeleteAlarm, 5);
	}

	// 0x1: model changed, 0x2: full rebind
	private long mDirtyFlags = -1L;

	public AlarmItemBindingImpl(DataBindingComponent bindingComponent, View root) {
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
	}

	private AlarmItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Zero local fields are registered, so nothing is observed, which is why onFieldChange
		// always returns false.
		super(bindingComponent, root, 0
				, (ConstraintLayout) bindings[0]
				, (ImageButton) bindings[5]
				, (ImageButton) bindings[4]
				, (TextView) bindings[3]
				, (TextView) bindings[1]
				, (TextView) bindings[2]
		);
		this.rootLayout.setTag(null);
		this.tvAlarmName.setTag(null);
		setRootTag(root);
		// mDirtyFlags starts with every bit set, so hasPendingBindings is true from the start;
		// this call narrows it to 0x2 and schedules the first pass.
		invalidateAll();
	}

	@Override
	public void setModel(Alarm model) {
		this.mModel = model;
		synchronized (this) {
			mDirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(BR.model);
		super.requestRebind();
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		if (BR.model == variableId) {
			setModel((Alarm) variable);
		} else {
			variableSet = false;
		}
		return variableSet;
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags;
		synchronized (this) {
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
		Alarm model = mModel;
		String strModelName = null;

		// A null model leaves strModelName null, so the name view is cleared rather than keeping
		// the previous alarm's text.
		if ((dirtyFlags & 0x3L) != 0 && model != null) {
			strModelName = model.getName();
		}
		if ((dirtyFlags & 0x3L) != 0) {
			TextViewBindingAdapter.setText(this.tvAlarmName, strModelName);
		}
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized (this) {
			if (mDirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			mDirtyFlags = 0x2L;
		}
		requestRebind();
	}

}
