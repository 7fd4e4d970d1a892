/*
 * Connects fragment_favorites to FragmentFavoritesBinding by finding its eight id-bearing views
 * and casting them into the base constructor. No expression or observable field is bound, so the
 * view model setter only stores its argument, onFieldChange never reports a change, and the dirty
 * flags just record that a pass is pending until executeBindings resets them.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.seldefen.haitiradios.BR;
import com.seldefen.haitiradios.R;

import app.favorites.FavoritesViewModel;

/**
 * Maps the views of fragment_favorites. It binds no expressions, so executeBindings only clears
 * the flags.
 */
public class FragmentFavoritesBindingImpl extends FragmentFavoritesBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Slot numbers from this table index the bindings array. Example: R.id.recycler_view_tracks is
	 * slot 8, passed on as recyclerViewTracks.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		sViewsWithIds.put(R.id.radiosTab, 1);
		sViewsWithIds.put(R.id.tracksTab, 2);
		sViewsWithIds.put(R.id.radiosLayout, 3);
		sViewsWithIds.put(R.id.radiosEmptyView, 4);
		sViewsWithIds.put(R.id.recycler_view_radios, 5);
		sViewsWithIds.put(R.id.tracksLayout, 6);
		sViewsWithIds.put(R.id.tracksEmptyView, 7);
		sViewsWithIds.put(R.id.recycler_view_tracks, 8);
	}
	// views
	private final ConstraintLayout rootLayout;

	/**
	 * All bits set at first; the constructor's invalidateAll sets it to 0x2, and executeBindings
	 * sets it to 0.
	 */
	private long mDirtyFlags = -1L;

	public FragmentFavoritesBindingImpl(DataBindingComponent bindingComponent, View root) {
		// 9 slots: the root at 0 and ids 1 to 8.
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
	}

	private FragmentFavoritesBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		super(bindingComponent, root, 0
				, (TextView) bindings[4]
				, (ConstraintLayout) bindings[3]
				, (Button) bindings[1]
				, (RecyclerView) bindings[5]
				, (RecyclerView) bindings[8]
				, (TextView) bindings[7]
				, (ConstraintLayout) bindings[6]
				, (Button) bindings[2]
		);
		this.rootLayout = (ConstraintLayout) bindings[0];
		// The layout tag was only needed by the mapper; clearing it means a second getDataBinder
		// call on this root fails on a null tag.
		this.rootLayout.setTag(null);
		setRootTag(root);
		invalidateAll();
	}

	@Override
	public void setViewModel(FavoritesViewModel viewModel) {
		// Stored only; no expression reads it.
		this.mViewModel = viewModel;
	}

	/**
	 * Any variable id except BR.viewModel is reported as not set.
	 */
	@Override
	public boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		if (BR.viewModel == variableId) {
			setViewModel((FavoritesViewModel) variable);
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
