/*
 * Keeps the grid item views in step with the current MinimalRadio. setRadio stores the radio, sets
 * a dirty bit and requests a rebind. executeBindings later copies the radio's favored state,
 * unavailability and name onto the favor button, helper image and title. The dirty-flag word is
 * guarded by the object's lock, so setters and invalidateAll can record changes while
 * executeBindings takes and clears it in one step.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.seldefen.haitiradios.BR;
import com.seldefen.haitiradios.R;

public class RadioItemGridBindingImpl extends RadioItemGridBinding  {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Maps the ids of the radio image and helper view to slots 4 and 5, the slots the private
   * constructor reads for radioImage and helperView.
   */
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.ivRadioItemImage, 4);
    sViewsWithIds.put(R.id.vHelper, 5);
  }
  // bit 0: radio changed, bit 1: full rebind requested
  private long mDirtyFlags = -1L;

  public RadioItemGridBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private RadioItemGridBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (android.widget.ImageButton) bindings[1]
        , (android.widget.ImageView) bindings[4]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.TextView) bindings[3]
        , (android.view.View) bindings[5]
        );
    // mapBindings has already placed these views into their slots, so their tags are cleared
    // before the root is tagged with this binding.
    this.root.setTag(null);
    this.favorButton.setTag(null);
    this.helperImage.setTag(null);
    this.titleText.setTag(null);
    setRootTag(root);
    // Replaces the initial all-ones flag word with the full-rebind bit, so the first binding pass
    // writes every view.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0b10L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public void setRadio(app.radios.MinimalRadio Radio) {
    // The field is written before the dirty bit and the rebind request, so the pass that follows
    // reads the new radio.
    this.mRadio = Radio;
    synchronized(this) {
      mDirtyFlags |= 0b1L;
    }
    notifyPropertyChanged(BR.radio);
    super.requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    // Any other variable id leaves the binding unchanged and returns false; a value that is not a
    // MinimalRadio fails in the cast.
    if (BR.radio == variableId) {
      setRadio((app.radios.MinimalRadio) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Taking and zeroing the flags under the lock means a setter that runs during this pass sets a
    // fresh bit for the next pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String radioName = null;
    app.radios.MinimalRadio radio = mRadio;
    android.graphics.drawable.Drawable radioFavorButtonDrawable = null;
    boolean radioFavored = false;
    boolean radioUnavailable = false;
    int radioUnavailableViewVISIBLEViewGONE1 = 0;

    if ((dirtyFlags & 0b11L) != 0) {

            // A null radio keeps the defaults of not favored, available and no name. The button
            // then gets the empty star, the helper image is GONE and the title text is set to
            // null.
            if (radio != null) {
                // read radio.favored
                radioFavored = radio.getFavored();
                // read radio.unavailable
                radioUnavailable = radio.getUnavailable();
                // read radio.name
                radioName = radio.getName();
            }
        if((dirtyFlags & 0b11L) != 0) {
            if(radioFavored) {
                    dirtyFlags |= 0b100000L;
            }
            else {
                    dirtyFlags |= 0b10000L;
            }
        }
        if((dirtyFlags & 0b11L) != 0) {
            if(radioUnavailable) {
                    dirtyFlags |= 0b1000L;
            }
            else {
                    dirtyFlags |= 0b100L;
            }
        }

                // read radio.favored ? @drawable/ic_star : @drawable/ic_star_empty
                radioFavorButtonDrawable = AppCompatResources.getDrawable(favorButton.getContext(), radioFavored ? R.drawable.ic_star : R.drawable.ic_star_empty);
                // read radio.unavailable ? View.VISIBLE : View.GONE
                radioUnavailableViewVISIBLEViewGONE1 = (radioUnavailable) ? (View.VISIBLE) : (View.GONE);
    }
    if ((dirtyFlags & 0b11L) != 0) {
        ImageViewBindingAdapter.setImageDrawable(this.favorButton, radioFavorButtonDrawable);
        this.helperImage.setVisibility(radioUnavailableViewVISIBLEViewGONE1);
        TextViewBindingAdapter.setText(this.titleText, radioName);
    }
  }

}
