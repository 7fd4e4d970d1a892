/*
 * Exposes the three views of fragment_radios_all (a button, a RecyclerView and a text view)
 * together with a RadiosViewModel held as the presenter. It also offers static methods that
 * inflate the layout and return its binding. The subclass supplies the views through the
 * constructor and defines what setPresenter does.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.seldefen.haitiradios.R;

import app.radios.RadiosViewModel;

public abstract class RadiosAllBinding extends ViewDataBinding {

	public final Button bGetRadios;
	public final RecyclerView recyclerView;
	public final TextView tvNoExactQueryMatch;

	// variables
	protected RadiosViewModel mPresenter;

	protected RadiosAllBinding(Object _bindingComponent, View _root, int _localFieldCount, Button bGetRadios, RecyclerView recyclerView, TextView tvNoExactQueryMatch) {
		super(_bindingComponent, _root, _localFieldCount);
		this.bGetRadios = bGetRadios;
		this.recyclerView = recyclerView;
		this.tvNoExactQueryMatch = tvNoExactQueryMatch;
	}

	public static RadiosAllBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return inflateInternal(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static RadiosAllBinding inflateInternal(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
		// The cast assumes the library creates a RadiosAllBinding subtype for fragment_radios_all;
		// any other type throws ClassCastException.
		return (RadiosAllBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_radios_all, root, attachToRoot, component);
	}

	public abstract void setPresenter(RadiosViewModel presenter);

	/**
	 * Returns the last presenter stored by setPresenter, or null before one is set.
	 */
	public RadiosViewModel getPresenter() {
		return mPresenter;
	}

}
