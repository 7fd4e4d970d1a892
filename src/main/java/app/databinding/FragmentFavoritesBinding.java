/*
 * Gives the favorites screen typed access to its two tabs, their sections, lists and empty-state
 * texts, plus a slot for its view model. inflate goes through the binding library with this
 * layout's resource id, and the object returned is the concrete subclass that DataBinderMapperImpl
 * builds for that layout, which sets these final fields from its own slot array.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.seldefen.haitiradios.R;

import app.favorites.FavoritesViewModel;

/**
 * Base for fragment_favorites: a radios tab and a songs tab, each with its section, list and
 * empty-state text. It holds the FavoritesViewModel variable.
 */
public abstract class FragmentFavoritesBinding extends ViewDataBinding {

	public final TextView radiosEmptyView;
	public final ConstraintLayout radiosLayout;
	public final Button radiosTab;
	public final RecyclerView recyclerViewRadios;
	public final RecyclerView recyclerViewTracks;
	public final TextView tracksEmptyView;
	public final ConstraintLayout tracksLayout;
	public final Button tracksTab;

	// variables
	protected FavoritesViewModel mViewModel;

	/**
	 * Arguments come in name order, not layout order, so each pair of same-typed views, such as
	 * the two RecyclerViews, is told apart only by its position.
	 */
	protected FragmentFavoritesBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView radiosEmptyView, ConstraintLayout radiosLayout, Button radiosTab, RecyclerView recyclerViewRadios, RecyclerView recyclerViewTracks, TextView tracksEmptyView, ConstraintLayout tracksLayout, Button tracksTab) {
		super(_bindingComponent, _root, _localFieldCount);
		this.radiosEmptyView = radiosEmptyView;
		this.radiosLayout = radiosLayout;
		this.radiosTab = radiosTab;
		this.recyclerViewRadios = recyclerViewRadios;
		this.recyclerViewTracks = recyclerViewTracks;
		this.tracksEmptyView = tracksEmptyView;
		this.tracksLayout = tracksLayout;
		this.tracksTab = tracksTab;
	}

	/**
	 * attachToRoot behaves as for LayoutInflater; the cast holds because the mapper returns a
	 * FragmentFavoritesBindingImpl for this layout, or throws if the root tag does not match.
	 */
	public static FragmentFavoritesBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		// Uses the default binding component.
		return (FragmentFavoritesBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_favorites, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public abstract void setViewModel(FavoritesViewModel viewModel);

	/**
	 * Null until setViewModel has been called.
	 */
	public FavoritesViewModel getViewModel() {
		return mViewModel;
	}

}
