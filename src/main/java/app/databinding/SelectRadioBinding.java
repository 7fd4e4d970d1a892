/*
 * Holds the root, radio image and title views of the select-radio layout, together with the
 * RadioNameAndId currently shown. setSelection is left to a subclass, which refreshes the views.
 * The inflate overloads inflate that layout through the data binding library and cast the result;
 * the three-argument form passes the default binding component to the four-argument one.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.radios.RadioNameAndId;

import com.seldefen.haitiradios.R;

public abstract class SelectRadioBinding extends ViewDataBinding {
  public final ConstraintLayout root;

  public final ImageView radioImage;

  public final TextView titleText;

  /**
   * Null until setSelection is first called.
   */
  protected RadioNameAndId mSelection;

  protected SelectRadioBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout root, ImageView radioImage, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.root = root;
    this.radioImage = radioImage;
    this.titleText = titleText;
  }

  public abstract void setSelection(RadioNameAndId selection);

  public static SelectRadioBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean deep) {
    return inflate(inflater, parent, deep, DataBindingUtil.getDefaultComponent());
  }

  public static SelectRadioBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean deep, Object component) {
    return ((SelectRadioBinding)inflateInternal(inflater, R.layout.layout_select_radio, parent, deep, component));
  }
}
