/*
 * Model updates follow a locked dirty-flag cycle: setModel marks bit 0x1 and requests a rebind,
 * invalidateAll resets the flags to 0x2, and executeBindings snapshots and clears them before
 * reading the model. When either bit is set, it reads tags, favored state, slogan and name in one
 * pass and writes all four views together. Each pass also forwards to the binding of the track
 * view stub once that stub has been inflated, so the nested layout refreshes on the same schedule.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.gms.ads.AdView;
import com.seldefen.haitiradios.BR;
import com.seldefen.haitiradios.R;

import app.radios.DetailedRadio;

/**
 * Binds a DetailedRadio to fragment_radio_details. The view fields live in RadioDetailsBinding, and
 * only the name, slogan, tags and favorite icon follow the model.
 */
public class RadioDetailsBindingImpl extends RadioDetailsBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		// Slots 5–13 come from view ids; slots 1–4 (name, slogan, tags, favorite button) and the
		// root at slot 0 are the views whose tags the constructor resets.
		sViewsWithIds.put(R.id.ivLess, 5);
		sViewsWithIds.put(R.id.ibSettings, 6);
		sViewsWithIds.put(R.id.svContent, 7);
		sViewsWithIds.put(R.id.hsvRadio, 8);
		sViewsWithIds.put(R.id.ivRadioImage, 9);
		sViewsWithIds.put(R.id.stubClTrack, 10);
		sViewsWithIds.put(R.id.avRectangleBanner, 11);
		sViewsWithIds.put(R.id.fader, 12);
		sViewsWithIds.put(R.id.lAudioPlayer, 13);
	}

	// 0x1: model changed, 0x2: full rebind
	private long mDirtyFlags = -1L;

	public RadioDetailsBindingImpl(DataBindingComponent bindingComponent, View root) {
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
	}

	private RadioDetailsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		super(bindingComponent, root, 0
				, (AdView) bindings[11]
				, (ConstraintLayout) bindings[0]
				, (View) bindings[12]
				, (HorizontalScrollView) bindings[8]
				, (ImageButton) bindings[4]
				, (ImageButton) bindings[6]
				, (ImageView) bindings[5]
				, (ImageView) bindings[9]
				, (FragmentContainerView) bindings[13]
				, new ViewStubProxy((ViewStub) bindings[10])
				, (ScrollView) bindings[7]
				, (TextView) bindings[1]
				, (TextView) bindings[2]
				, (TextView) bindings[3]
		);
		this.clRoot.setTag(null);
		this.ibFavorite.setTag(null);
		// Links the stub's binding, once inflated, to this binding so it can be driven from
		// executeBindings below.
		this.stubClTrack.setContainingBinding(this);
		this.tvName.setTag(null);
		this.tvSlogan.setTag(null);
		this.tvTags.setTag(null);
		setRootTag(root);
		invalidateAll();
	}

	@Override
	public void setModel(DetailedRadio model) {
		this.mModel = model;
		synchronized (this) {
			mDirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(2);
		super.requestRebind();
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		if (BR.model == variableId) {
			setModel((DetailedRadio) variable);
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
		String strModelTags = null;
		String strModelSlogan = null;
		String strModelName = null;
		Drawable favoriteDrawable = null;
		DetailedRadio model = mModel;
		boolean modelIsFavorite = false;

		if ((dirtyFlags & 0x3L) != 0) {

			// With a null model every string stays null and the favorite flag stays false, so the
			// texts are cleared and the empty star is shown.
			if (model != null) {
				strModelTags = model.getTags();
				modelIsFavorite = model.getFavored();
				strModelSlogan = model.getSlogan();
				strModelName = model.getName();
			}

			if ((dirtyFlags & 0x3L) != 0) {
				if (modelIsFavorite) {
					dirtyFlags |= 8L;
				} else {
					dirtyFlags |= 4L;
				}
			}

			// The drawable is resolved against the button's own context; for example getFavored()
			// true gives ic_star, and false gives ic_star_empty.
			favoriteDrawable = modelIsFavorite ? AppCompatResources.getDrawable(ibFavorite.getContext(), R.drawable.ic_star) : AppCompatResources.getDrawable(ibFavorite.getContext(), R.drawable.ic_star_empty);
		}
		if ((dirtyFlags & 0x3L) != 0) {
			ImageViewBindingAdapter.setImageDrawable(this.ibFavorite, favoriteDrawable);
			TextViewBindingAdapter.setText(this.tvName, strModelName);
			TextViewBindingAdapter.setText(this.tvSlogan, strModelSlogan);
			TextViewBindingAdapter.setText(this.tvTags, strModelTags);
		}
		// The stub's binding is null until the ViewStub has been inflated, so this step is skipped
		// until then; afterwards each pass also runs the nested binding's pending work.
		if (this.stubClTrack.getBinding() != null) {
			ViewDataBinding.executeBindingsOn(this.stubClTrack.getBinding());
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
