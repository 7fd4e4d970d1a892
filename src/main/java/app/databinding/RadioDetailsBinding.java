/*
 * Holds the typed views of the radio details screen and the DetailedRadio it shows.
 * RadioDetailsBindingImpl finds the views, passes them to the protected constructor, and then
 * drives the name, slogan, tags and favorite button from the model through setModel and
 * executeBindings. The track card is reached through a ViewStubProxy, because its view and binding
 * exist only after the stub inflates.
 */
package app.databinding;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.gms.ads.AdView;

import app.radios.DetailedRadio;

/**
 * Base for fragment_radio_details: the radio image, name, slogan, tags and favorite button, the
 * track card stub, the banner and the player container. It holds the DetailedRadio variable.
 */
public abstract class RadioDetailsBinding extends ViewDataBinding {

	public final AdView avRectangleBanner;
	public final ConstraintLayout clRoot;
	public final View fader;
	public final HorizontalScrollView hsvRadio;
	public final ImageButton ibFavorite;
	public final ImageButton ibSettings;
	public final ImageView ivLess;
	public final ImageView ivRadioImage;
	public final FragmentContainerView lAudioPlayer;
	/**
	 * Wraps the ViewStub; the track card's binding stays null until the stub inflates, and
	 * RadioDetailsBindingImpl refreshes it only after that.
	 */
	public final ViewStubProxy stubClTrack;
	public final ScrollView svContent;
	public final TextView tvName;
	public final TextView tvSlogan;
	public final TextView tvTags;

	// variables
	protected DetailedRadio mModel;

	/**
	 * Same-typed views, such as the three TextViews and the two ImageButtons, are matched to their
	 * slots only by argument position.
	 */
	protected RadioDetailsBinding(Object _bindingComponent, View _root, int _localFieldCount, AdView avRectangleBanner, ConstraintLayout clRoot, View fader, HorizontalScrollView hsvRadio, ImageButton ibFavorite, ImageButton ibSettings, ImageView ivLess, ImageView ivRadioImage, FragmentContainerView lAudioPlayer, ViewStubProxy stubClTrack, ScrollView svContent, TextView tvName, TextView tvSlogan, TextView tvTags) {
		super(_bindingComponent, _root, _localFieldCount);
		this.avRectangleBanner = avRectangleBanner;
		this.clRoot = clRoot;
		this.fader = fader;
		this.hsvRadio = hsvRadio;
		this.ibFavorite = ibFavorite;
		this.ibSettings = ibSettings;
		this.ivLess = ivLess;
		this.ivRadioImage = ivRadioImage;
		this.lAudioPlayer = lAudioPlayer;
		this.stubClTrack = stubClTrack;
		this.svContent = svContent;
		this.tvName = tvName;
		this.tvSlogan = tvSlogan;
		this.tvTags = tvTags;
	}

	public abstract void setModel(DetailedRadio model);

	/**
	 * Null until setModel has run.
	 */
	public DetailedRadio getModel() {
		return mModel;
	}

}
