/*
 * Declares the typed view references and the view model variable that callers use for the audio
 * player layout. The subclass finds the views and passes them to the protected constructor, which
 * stores each one once, so every field is final and set before any caller sees the object.
 * Assigning the view model goes through the abstract setter that the subclass implements.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import app.audio.AudioPlayerViewModel;

/**
 * Base for fragment_audio_player, the mini player: radio image, name, slogan, now playing texts,
 * play/pause with its spinner, the details toggle and the premium, timer, alarm and theme buttons.
 * It holds the player view model variable.
 */
public abstract class FragmentAudioPlayerBinding extends ViewDataBinding {

	/**
	 * Each field is assigned once in the constructor from the view the subclass found by id and is
	 * never reassigned.
	 */
	public final Button alarm;
	public final ConstraintLayout clContainer;
	public final TextView currentRadio;
	public final Button gotoPremium;
	public final ImageButton ibPlayPause;
	public final ImageView icon;
	public final ImageView ivCurrentRadioImage;
	public final TextView nowPlayingInfo;
	public final TextView nowPlayingTitle;
	public final ProgressBar pbLoading;
	public final TextView showDetails;
	public final Button sleepTimer;
	public final TextView slogan;
	public final Button theme;
	public final ImageView trackImage;

	// variables
	protected AudioPlayerViewModel mViewModel;

	/**
	 * The argument order must match the order in which FragmentAudioPlayerBindingImpl casts its
	 * slots, since same-typed views such as the four Buttons are told apart only by position.
	 */
	protected FragmentAudioPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount, Button alarm, ConstraintLayout clContainer, TextView currentRadio, Button gotoPremium, ImageButton ibPlayPause, ImageView icon, ImageView ivCurrentRadioImage, TextView nowPlayingInfo, TextView nowPlayingTitle, ProgressBar pbLoading, TextView showDetails, Button sleepTimer, TextView slogan, Button theme, ImageView trackImage) {
		super(_bindingComponent, _root, _localFieldCount);
		this.alarm = alarm;
		this.clContainer = clContainer;
		this.currentRadio = currentRadio;
		this.gotoPremium = gotoPremium;
		this.ibPlayPause = ibPlayPause;
		this.icon = icon;
		this.ivCurrentRadioImage = ivCurrentRadioImage;
		this.nowPlayingInfo = nowPlayingInfo;
		this.nowPlayingTitle = nowPlayingTitle;
		this.pbLoading = pbLoading;
		this.showDetails = showDetails;
		this.sleepTimer = sleepTimer;
		this.slogan = slogan;
		this.theme = theme;
		this.trackImage = trackImage;
	}

	public abstract void setViewModel(AudioPlayerViewModel viewModel);

	/**
	 * Returns null until a view model has been set.
	 */
	public AudioPlayerViewModel getViewModel() {
		return mViewModel;
	}

}
