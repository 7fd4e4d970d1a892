/*
 * Maps the settings layout into SettingsBinding and binds no data: there is no model, and
 * executeBindings only clears the dirty flags. mapBindings fills a 40-slot array, with the root at
 * slot 0 and the 39 views with ids at slots 1–39 as listed in the id table. The constructor then
 * casts each slot into the base class's parameter order. The dirty flags only feed
 * hasPendingBindings, which reports work from construction until the first pass.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.seldefen.haitiradios.R;

public class SettingsBindingImpl extends SettingsBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		// Each slot number here must match the cast used for it in the constructor; for example,
		// ibHide is slot 1 and arrives as the ImageButton, and vFragment is slot 2 and arrives as
		// the ScrollView.
		sViewsWithIds.put(R.id.ibHide, 1);
		sViewsWithIds.put(R.id.vFragment, 2);
		sViewsWithIds.put(R.id.tvOptimizedBattery, 3);
		sViewsWithIds.put(R.id.clAudioProblems, 4);
		sViewsWithIds.put(R.id.ivAudioProblems, 5);
		sViewsWithIds.put(R.id.tvAudioProblems, 6);
		sViewsWithIds.put(R.id.clCloseApp, 7);
		sViewsWithIds.put(R.id.ivCloseApp, 8);
		sViewsWithIds.put(R.id.tvCloseApp, 9);
		sViewsWithIds.put(R.id.clDownloadAlbumCover, 10);
		sViewsWithIds.put(R.id.ivDownloadAlbumCover, 11);
		sViewsWithIds.put(R.id.tvDownloadAlbumCover, 12);
		sViewsWithIds.put(R.id.clPremium, 13);
		sViewsWithIds.put(R.id.ivPremium, 14);
		sViewsWithIds.put(R.id.tvPremiumUpgrade, 15);
		sViewsWithIds.put(R.id.clRate, 16);
		sViewsWithIds.put(R.id.ivRate, 17);
		sViewsWithIds.put(R.id.clSleepTimer, 18);
		sViewsWithIds.put(R.id.ivSleepTimer, 19);
		sViewsWithIds.put(R.id.tvSleepTimer, 20);
		sViewsWithIds.put(R.id.tvSleepTimerRemainingTime, 21);
		sViewsWithIds.put(R.id.clAlarm, 22);
		sViewsWithIds.put(R.id.ivAlarm, 23);
		sViewsWithIds.put(R.id.tvAlarm, 24);
		sViewsWithIds.put(R.id.clDarkMode, 25);
		sViewsWithIds.put(R.id.ivDarkMode, 26);
		sViewsWithIds.put(R.id.tvDarkMode, 27);
		sViewsWithIds.put(R.id.clPlayOnStartup, 28);
		sViewsWithIds.put(R.id.ivPlayOnStartup, 29);
		sViewsWithIds.put(R.id.tvPlayOnStartup, 30);
		sViewsWithIds.put(R.id.clGDPR, 31);
		sViewsWithIds.put(R.id.ivAds, 32);
		sViewsWithIds.put(R.id.clPrivacyPolicy, 33);
		sViewsWithIds.put(R.id.ivPrivacy, 34);
		sViewsWithIds.put(R.id.clTermsAndServices, 35);
		sViewsWithIds.put(R.id.ivTermsAndServices, 36);
		sViewsWithIds.put(R.id.tvVersionName, 37);
		sViewsWithIds.put(R.id.fader, 38);
		sViewsWithIds.put(R.id.lAudioPlayer, 39);
	}
	// views
	private final ConstraintLayout rootLayout;

	private long mDirtyFlags = -1L;

	public SettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 40, sIncludes, sViewsWithIds));
	}

	private SettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Casts follow the base constructor's parameter order, not slot order: the first argument
		// is clAlarm from slot 22, then clAudioProblems from slot 4.
		super(bindingComponent, root, 0
				, (ConstraintLayout) bindings[22]
				, (ConstraintLayout) bindings[4]
				, (ConstraintLayout) bindings[7]
				, (ConstraintLayout) bindings[25]
				, (ConstraintLayout) bindings[10]
				, (ConstraintLayout) bindings[31]
				, (ConstraintLayout) bindings[28]
				, (ConstraintLayout) bindings[13]
				, (ConstraintLayout) bindings[33]
				, (ConstraintLayout) bindings[16]
				, (ConstraintLayout) bindings[18]
				, (ConstraintLayout) bindings[35]
				, (View) bindings[38]
				, (ImageButton) bindings[1]
				, (ImageView) bindings[32]
				, (ImageView) bindings[23]
				, (ImageView) bindings[5]
				, (ImageView) bindings[8]
				, (ImageView) bindings[26]
				, (ImageView) bindings[11]
				, (ImageView) bindings[29]
				, (ImageView) bindings[14]
				, (ImageView) bindings[34]
				, (ImageView) bindings[17]
				, (ImageView) bindings[19]
				, (ImageView) bindings[36]
				, (FragmentContainerView) bindings[39]
				, (TextView) bindings[24]
				, (TextView) bindings[6]
				, (TextView) bindings[9]
				, (TextView) bindings[27]
				, (TextView) bindings[12]
				, (TextView) bindings[3]
				, (TextView) bindings[30]
				, (TextView) bindings[15]
				, (TextView) bindings[20]
				, (TextView) bindings[21]
				, (TextView) bindings[37]
				, (ScrollView) bindings[2]
		);
		// Slot 0, the root, has no id entry and no field in the base class, so it is held here and
		// its tag is reset after mapping.
		this.rootLayout = (ConstraintLayout) bindings[0];
		this.rootLayout.setTag(null);
		setRootTag(root);
		// Sets the flags to 0x2 and requests the first pass, which only clears them.
		invalidateAll();
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		return variableSet;
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		// Always false: zero local fields were registered, so there is nothing observable to react
		// to.
		return false;
	}

	@Override
	protected void executeBindings() {
		// Clears the flags under the same lock hasPendingBindings uses, so after this pass it
		// returns false until invalidateAll runs again.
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
