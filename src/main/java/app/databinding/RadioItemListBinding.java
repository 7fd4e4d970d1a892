/*
 * Holds typed references to the views of the list radio item layout and to the MinimalRadio shown
 * in it. setRadio is left for a subclass to implement, so the subclass can schedule the view
 * updates. The inflate overloads inflate that layout through the data binding library and cast the
 * result; the shorter one supplies the default binding component.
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

public abstract class RadioItemListBinding extends ViewDataBinding {
  public final ConstraintLayout root;

  public final ImageButton favorButton;

  public final ImageView radioImage;

  public final TextView titleText;

  /**
   * Set only through the subclass's setRadio; unlike the grid binding, this class has no getter
   * for it.
   */
  protected MinimalRadio mRadio;

  protected RadioItemListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout root, ImageButton favorButton, ImageView radioImage, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.root = root;
    this.favorButton = favorButton;
    this.radioImage = radioImage;
    this.titleText = titleText;
  }

  public abstract void setRadio(MinimalRadio radio);

  public static RadioItemListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean deep) {
    return inflate(inflater, parent, deep, DataBindingUtil.getDefaultComponent());
  }

  public static RadioItemListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean deep, Object component) {
    return ((RadioItemListBinding)inflateInternal(inflater, R.layout.layout_radio_item_list, parent, deep, component));
  }
}
