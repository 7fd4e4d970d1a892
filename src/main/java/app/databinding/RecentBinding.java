/*
 * Gives typed access to twelve views of fragment_recent and carries a TrackViewModel as the model.
 * The views are two Buttons, three ConstraintLayouts, two RecyclerViews, two TextViews, a View and
 * two FrameLayouts. The static inflate methods create the layout and return its binding. A
 * subclass fills the fields through the protected constructor and defines what setModel does.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.seldefen.haitiradios.R;
import com.seldefen.haitiradios.track.TrackViewModel;

public abstract class RecentBinding extends ViewDataBinding {

	public final Button bRecentRadios;
	public final Button bRecentSongs;
	public final ConstraintLayout clRecentRadios;
	public final ConstraintLayout clRecentSongs;
	public final ConstraintLayout rootLayout;
	public final RecyclerView recyclerViewRecentRadios;
	public final RecyclerView recyclerViewRecentTracks;
	public final TextView tvNoRecentRadios;
	public final TextView tvNoRecentSongs;
	public final View vDividerBottom;
	public final FrameLayout vFragment;
	public final FrameLayout vFragmentRadios;

	// variables
	protected TrackViewModel mModel;

	/**
	 * Several parameters share a type (three ConstraintLayouts, and two each of Button,
	 * RecyclerView, TextView and FrameLayout). Passing them out of order still compiles but binds
	 * the wrong views, so callers must keep this exact order.
	 */
	protected RecentBinding(Object _bindingComponent, View _root, int _localFieldCount, Button bRecentRadios, Button bRecentSongs, ConstraintLayout clRecentRadios, ConstraintLayout clRecentSongs, ConstraintLayout rootLayout, RecyclerView recyclerViewRecentRadios, RecyclerView recyclerViewRecentTracks, TextView tvNoRecentRadios, TextView tvNoRecentSongs, View vDividerBottom, FrameLayout vFragment, FrameLayout vFragmentRadios) {
		super(_bindingComponent, _root, _localFieldCount);
		this.bRecentRadios = bRecentRadios;
		this.bRecentSongs = bRecentSongs;
		this.clRecentRadios = clRecentRadios;
		this.clRecentSongs = clRecentSongs;
		this.rootLayout = rootLayout;
		this.recyclerViewRecentRadios = recyclerViewRecentRadios;
		this.recyclerViewRecentTracks = recyclerViewRecentTracks;
		this.tvNoRecentRadios = tvNoRecentRadios;
		this.tvNoRecentSongs = tvNoRecentSongs;
		this.vDividerBottom = vDividerBottom;
		this.vFragment = vFragment;
		this.vFragmentRadios = vFragmentRadios;
	}

	public static RecentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return inflateInternal(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static RecentBinding inflateInternal(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
		// The cast holds only if the binding created for fragment_recent is a RecentBinding
		// subtype; otherwise it throws ClassCastException.
		return (RecentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_recent, root, attachToRoot, component);
	}

	public abstract void setModel(TrackViewModel model);

	/**
	 * Returns the last model stored by setModel, or null before the first call.
	 */
	public TrackViewModel getModel() {
		return mModel;
	}

}
