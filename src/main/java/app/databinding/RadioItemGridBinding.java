/*
 * Holds typed references to the views of the grid radio item layout and to the MinimalRadio they
 * display. The work of updating those views is left to a subclass, which implements setRadio. The
 * inflate overloads inflate that layout through the data binding library and cast the result to
 * this type. The three-argument form passes the default binding component on to the four-argument
 * one. After inflation a caller sets a radio, and the subclass schedules the view refresh.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.radios.MinimalRadio;

import com.seldefen.haitiradios.R;

public abstract class RadioItemGridBinding extends ViewDataBinding {
  public final ConstraintLayout root;

  public final ImageButton favorButton;

  public final ImageView radioImage;

  public final ImageView helperImage;

  public final TextView titleText;

  /**
   * Written only by the subclass setter and returned as is by getRadio; it is null until a radio
   * is set.
   */
  protected MinimalRadio mRadio;

  public final View helperView;

  protected RadioItemGridBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout root, ImageButton favorButton, ImageView radioImage, ImageView helperImage,
      TextView titleText, View helperView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.root = root;
    this.favorButton = favorButton;
    this.radioImage = radioImage;
    this.helperImage = helperImage;
    this.titleText = titleText;
    this.helperView = helperView;
  }

  public abstract void setRadio(MinimalRadio radio);

  public MinimalRadio getRadio() {
    return mRadio;
  }

  public static RadioItemGridBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean deep) {
    return inflate(inflater, parent, deep, DataBindingUtil.getDefaultComponent());
  }

  public static RadioItemGridBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean deep, Object component) {
    return ((RadioItemGridBinding)inflateInternal(inflater, R.layout.layout_radio_item_grid, parent, deep, component));
  }
}
