/*
 * Wires the views of fragment_radios_all into the base binding and stores the presenter, but no
 * view depends on it. setPresenter keeps the reference without marking anything dirty, and
 * executeBindings only clears the flags. As a result, hasPendingBindings is true from construction
 * until the first pass, and true again only after invalidateAll.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.seldefen.haitiradios.BR;
import com.seldefen.haitiradios.R;

import app.radios.RadiosViewModel;

public class RadiosAllBindingImpl extends RadiosAllBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		sViewsWithIds.put(R.id.bGetRadios, 1);
		sViewsWithIds.put(R.id.tvNoExactQueryMatch, 2);
		sViewsWithIds.put(R.id.recycler_view, 3);
	}
	// views
	private final LinearLayout rootLayout;

	/**
	 * Written only by invalidateAll and executeBindings, each under the object lock.
	 */
	private long mDirtyFlags = -1L;

	public RadiosAllBindingImpl(DataBindingComponent bindingComponent, View root) {
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
	}

	private RadiosAllBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		super(bindingComponent, root, 0
				, (Button) bindings[1]
				, (RecyclerView) bindings[3]
				, (TextView) bindings[2]
		);
		// Slot 0 of the mapped array is the root; it has no id entry and no base-class field, so
		// it is held here and its tag is reset.
		this.rootLayout = (LinearLayout) bindings[0];
		this.rootLayout.setTag(null);
		setRootTag(root);
		invalidateAll();
	}

	@Override
	public void setPresenter(RadiosViewModel presenter) {
		// No dirty bit is set and no rebind is requested, so a new presenter never changes what
		// the views show.
		this.mPresenter = presenter;
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		// Any other id returns false, so callers can tell the variable does not belong to this
		// layout.
		if (BR.presenter == variableId) {
			setPresenter((RadiosViewModel) variable);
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
