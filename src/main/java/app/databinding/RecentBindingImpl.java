/*
 * Maps the twelve slots found in fragment_recent into the base binding's fields and stores the
 * model, which no view reads. setModel neither marks a dirty bit nor requests a rebind, and
 * executeBindings only clears the flags. So pending bindings are reported from construction until
 * the first pass, and again only after invalidateAll.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.seldefen.haitiradios.BR;
import com.seldefen.haitiradios.R;
import com.seldefen.haitiradios.track.TrackViewModel;

public class RecentBindingImpl extends RecentBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		// These ids fill slots 1–11; the root layout is slot 0 and is the only view whose tag the
		// constructor resets.
		sViewsWithIds.put(R.id.bRecentRadios, 1);
		sViewsWithIds.put(R.id.bRecentSongs, 2);
		sViewsWithIds.put(R.id.vDividerBottom, 3);
		sViewsWithIds.put(R.id.clRecentRadios, 4);
		sViewsWithIds.put(R.id.tvNoRecentRadios, 5);
		sViewsWithIds.put(R.id.vFragmentRadios, 6);
		sViewsWithIds.put(R.id.recycler_view_recent_radios, 7);
		sViewsWithIds.put(R.id.clRecentSongs, 8);
		sViewsWithIds.put(R.id.tvNoRecentSongs, 9);
		sViewsWithIds.put(R.id.vFragment, 10);
		sViewsWithIds.put(R.id.recycler_view_recent_tracks, 11);
	}

	private long mDirtyFlags = -1L;

	public RecentBindingImpl(DataBindingComponent bindingComponent, View root) {
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
	}

	private RecentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Arguments follow the base constructor's parameter order, not slot order; for example,
		// clRecentRadios comes from slot 4 and rootLayout from slot 0. Editing the id table means
		// updating the matching cast here.
		super(bindingComponent, root, 0
				, (Button) bindings[1]
				, (Button) bindings[2]
				, (ConstraintLayout) bindings[4]
				, (ConstraintLayout) bindings[8]
				, (ConstraintLayout) bindings[0]
				, (RecyclerView) bindings[7]
				, (RecyclerView) bindings[11]
				, (TextView) bindings[5]
				, (TextView) bindings[9]
				, (View) bindings[3]
				, (FrameLayout) bindings[10]
				, (FrameLayout) bindings[6]
		);
		this.rootLayout.setTag(null);
		setRootTag(root);
		// Sets the flags to 0x2 and schedules the first pass, which is what clears them.
		invalidateAll();
	}

	@Override
	public void setModel(TrackViewModel model) {
		// No rebind is requested, so changing the model has no effect on the views.
		this.mModel = model;
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		if (BR.model == variableId) {
			setModel((TrackViewModel) variable);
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
		synchronized (this) {
			mDirtyFlags = 0;
			return;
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
