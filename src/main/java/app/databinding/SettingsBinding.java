/*
 * Gives typed access to the 39 views of the settings layout: twelve ConstraintLayouts, twelve
 * ImageViews and eleven TextViews, plus a View, an ImageButton, a FragmentContainerView and a
 * ScrollView. It declares no model variable and no setter, so the binding itself never writes to
 * these views. The static inflate methods create the layout and return its binding. A subclass
 * supplies every view through the protected constructor.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.seldefen.haitiradios.R;

public abstract class SettingsBinding extends ViewDataBinding {

	public final ConstraintLayout clAlarm;
	public final ConstraintLayout clAudioProblems;
	public final ConstraintLayout clCloseApp;
	public final ConstraintLayout clDarkMode;
	public final ConstraintLayout clDownloadAlbumCover;
	public final ConstraintLayout clGDPR;
	public final ConstraintLayout clPlayOnStartup;
	public final ConstraintLayout clPremium;
	public final ConstraintLayout clPrivacyPolicy;
	public final ConstraintLayout clRate;
	public final ConstraintLayout clSleepTimer;
	public final ConstraintLayout clTermsAndServices;
	/**
	 * The only field typed as a plain View; the subclass passes slot 38 of the mapped array here.
	 */
	public final View fader;
	public final ImageButton ibHide;
	public final ImageView ivAds;
	public final ImageView ivAlarm;
	public final ImageView ivAudioProblems;
	public final ImageView ivCloseApp;
	public final ImageView ivDarkMode;
	public final ImageView ivDownloadAlbumCover;
	public final ImageView ivPlayOnStartup;
	public final ImageView ivPremium;
	public final ImageView ivPrivacy;
	public final ImageView ivRate;
	public final ImageView ivSleepTimer;
	public final ImageView ivTermsAndServices;
	/**
	 * Typed as FragmentContainerView, so it can host a fragment; the subclass fills it from slot
	 * 39.
	 */
	public final FragmentContainerView lAudioPlayer;
	public final TextView tvAlarm;
	public final TextView tvAudioProblems;
	public final TextView tvCloseApp;
	public final TextView tvDarkMode;
	public final TextView tvDownloadAlbumCover;
	public final TextView tvOptimizedBattery;
	public final TextView tvPlayOnStartup;
	public final TextView tvPremiumUpgrade;
	public final TextView tvSleepTimer;
	public final TextView tvSleepTimerRemainingTime;
	public final TextView tvVersionName;
	/**
	 * Typed as ScrollView and filled from slot 2 of the mapped array.
	 */
	public final ScrollView vFragment;

	/**
	 * The 39 views arrive in a fixed positional order that must match the subclass's call. Because
	 * up to twelve parameters share a type, a swapped pair still compiles yet binds the wrong
	 * view. Any new view therefore needs a parameter, a field and a cast added in the same
	 * position.
	 */
	protected SettingsBinding(Object _bindingComponent, View _root, int _localFieldCount, ConstraintLayout clAlarm, ConstraintLayout clAudioProblems, ConstraintLayout clCloseApp, ConstraintLayout clDarkMode, ConstraintLayout clDownloadAlbumCover, ConstraintLayout clGDPR, ConstraintLayout clPlayOnStartup, ConstraintLayout clPremium, ConstraintLayout clPrivacyPolicy, ConstraintLayout clRate, ConstraintLayout clSleepTimer, ConstraintLayout clTermsAndServices, View fader, ImageButton ibHide, ImageView ivAds, ImageView ivAlarm, ImageView ivAudioProblems, ImageView ivCloseApp, ImageView ivDarkMode, ImageView ivDownloadAlbumCover, ImageView ivPlayOnStartup, ImageView ivPremium, ImageView ivPrivacy, ImageView ivRate, ImageView ivSleepTimer, ImageView ivTermsAndServices, FragmentContainerView lAudioPlayer, TextView tvAlarm, TextView tvAudioProblems, TextView tvCloseApp, TextView tvDarkMode, TextView tvDownloadAlbumCover, TextView tvOptimizedBattery, TextView tvPlayOnStartup, TextView tvPremiumUpgrade, TextView tvSleepTimer, TextView tvSleepTimerRemainingTime, TextView tvVersionName, ScrollView vFragment) {
		// _localFieldCount is passed straight to ViewDataBinding; the subclass gives 0, so no
		// observable fields are tracked.
		super(_bindingComponent, _root, _localFieldCount);
		this.clAlarm = clAlarm;
		this.clAudioProblems = clAudioProblems;
		this.clCloseApp = clCloseApp;
		this.clDarkMode = clDarkMode;
		this.clDownloadAlbumCover = clDownloadAlbumCover;
		this.clGDPR = clGDPR;
		this.clPlayOnStartup = clPlayOnStartup;
		this.clPremium = clPremium;
		this.clPrivacyPolicy = clPrivacyPolicy;
		this.clRate = clRate;
		this.clSleepTimer = clSleepTimer;
		this.clTermsAndServices = clTermsAndServices;
		this.fader = fader;
		this.ibHide = ibHide;
		this.ivAds = ivAds;
		this.ivAlarm = ivAlarm;
		this.ivAudioProblems = ivAudioProblems;
		this.ivCloseApp = ivCloseApp;
		this.ivDarkMode = ivDarkMode;
		this.ivDownloadAlbumCover = ivDownloadAlbumCover;
		this.ivPlayOnStartup = ivPlayOnStartup;
		this.ivPremium = ivPremium;
		this.ivPrivacy = ivPrivacy;
		this.ivRate = ivRate;
		this.ivSleepTimer = ivSleepTimer;
		this.ivTermsAndServices = ivTermsAndServices;
		this.lAudioPlayer = lAudioPlayer;
		this.tvAlarm = tvAlarm;
		this.tvAudioProblems = tvAudioProblems;
		this.tvCloseApp = tvCloseApp;
		this.tvDarkMode = tvDarkMode;
		this.tvDownloadAlbumCover = tvDownloadAlbumCover;
		this.tvOptimizedBattery = tvOptimizedBattery;
		this.tvPlayOnStartup = tvPlayOnStartup;
		this.tvPremiumUpgrade = tvPremiumUpgrade;
		this.tvSleepTimer = tvSleepTimer;
		this.tvSleepTimerRemainingTime = tvSleepTimerRemainingTime;
		this.tvVersionName = tvVersionName;
		this.vFragment = vFragment;
	}

	/**
	 * Uses the default binding component; inflateInternal takes an explicit one instead.
	 */
	public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return inflateInternal(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static SettingsBinding inflateInternal(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
		// The cast holds only when the binding created for fragment_settings is a SettingsBinding
		// subtype; otherwise it throws ClassCastException.
		return (SettingsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_settings, root, attachToRoot, component);
	}

}
