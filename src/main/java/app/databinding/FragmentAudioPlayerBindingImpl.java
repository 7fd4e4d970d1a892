/*
 * Finds the views of the audio player layout by id and hands them to FragmentAudioPlayerBinding.
 * The public constructor calls mapBindings with sViewsWithIds to fill a slot array, and the
 * private constructor casts each slot to its view type. The dirty flags only track whether a pass
 * is due: invalidateAll sets them, hasPendingBindings reads them and executeBindings clears them,
 * each under the object's lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.seldefen.haitiradios.BR;
import com.seldefen.haitiradios.R;

import app.audio.AudioPlayerViewModel;

/**
 * Maps the views of fragment_audio_player. It binds no expressions, so executeBindings only
 * clears the flags.
 */
public class FragmentAudioPlayerBindingImpl extends FragmentAudioPlayerBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Maps each view id to its slot in the bindings array, with slot 0 kept for the root. Example:
	 * R.id.alarm is slot 14, which the private constructor passes as the alarm Button.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		sViewsWithIds.put(R.id.clContainer, 1);
		sViewsWithIds.put(R.id.ivCurrentRadioImage, 2);
		sViewsWithIds.put(R.id.currentRadio, 3);
		sViewsWithIds.put(R.id.slogan, 4);
		sViewsWithIds.put(R.id.trackImage, 5);
		sViewsWithIds.put(R.id.nowPlayingTitle, 6);
		sViewsWithIds.put(R.id.nowPlayingInfo, 7);
		sViewsWithIds.put(R.id.ibPlayPause, 8);
		sViewsWithIds.put(R.id.pbLoading, 9);
		sViewsWithIds.put(R.id.icon, 10);
		sViewsWithIds.put(R.id.showDetails, 11);
		sViewsWithIds.put(R.id.gotoPremium, 12);
		sViewsWithIds.put(R.id.sleepTimer, 13);
		sViewsWithIds.put(R.id.alarm, 14);
		sViewsWithIds.put(R.id.theme, 15);
	}
	// views
	private final ConstraintLayout rootLayout;

	/**
	 * Starts with all bits set and is narrowed to 0x2 by the constructor's call to invalidateAll.
	 */
	private long mDirtyFlags = -1L;

	public FragmentAudioPlayerBindingImpl(DataBindingComponent bindingComponent, View root) {
		// 16 slots: the root at 0 and ids 1 to 15.
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
	}

	private FragmentAudioPlayerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		super(bindingComponent, root, 0
				, (Button) bindings[14]
				, (ConstraintLayout) bindings[1]
				, (TextView) bindings[3]
				, (Button) bindings[12]
				, (ImageButton) bindings[8]
				, (ImageView) bindings[10]
				, (ImageView) bindings[2]
				, (TextView) bindings[7]
				, (TextView) bindings[6]
				, (ProgressBar) bindings[9]
				, (TextView) bindings[11]
				, (Button) bindings[13]
				, (TextView) bindings[4]
				, (Button) bindings[15]
				, (ImageView) bindings[5]
		);
		this.rootLayout = (ConstraintLayout) bindings[0];
		// Clears the layout tag that DataBinderMapperImpl matched, so calling getDataBinder again
		// on this root throws for a null tag.
		this.rootLayout.setTag(null);
		setRootTag(root);
		invalidateAll();
	}

	@Override
	public void setViewModel(AudioPlayerViewModel viewModel) {
		// Stored only; no expression reads it.
		this.mViewModel = viewModel;
	}

	/**
	 * Returns false for any id other than BR.viewModel, telling the caller this layout has no such
	 * variable.
	 */
	@Override
	public boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		if (BR.viewModel == variableId) {
			setViewModel((AudioPlayerViewModel) variable);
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

	/**
	 * The flag is written under the same lock that executeBindings takes to clear it;
	 * requestRebind runs outside the lock.
	 */
	@Override
	public void invalidateAll() {
		synchronized (this) {
			mDirtyFlags = 0x2L;
		}
		requestRebind();
	}

}
