/*
 * Keeps the list item's favor button and title in step with the current MinimalRadio. setRadio
 * sets a dirty bit and requests a rebind. executeBindings then reads favored and name, picks the
 * filled or empty star, and builds the button's content description from the favorizeRadio string
 * and the name. The shared dirty-flag word is changed only under the object's lock.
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

public class RadioItemListBindingImpl extends RadioItemListBinding  {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // Only the radio image is mapped by id, into slot 3. Slots 0 to 2 hold the root, the title and
    // the favor button, as the constructor's casts show.
    sViewsWithIds.put(R.id.ivRadioItemImage, 3);
  }
  // bit 0: radio changed, bit 1: full rebind requested
  private long mDirtyFlags = -1L;

  public RadioItemListBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private RadioItemListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (android.widget.ImageButton) bindings[2]
        , (android.widget.ImageView) bindings[3]
        , (android.widget.TextView) bindings[1]
        );
    // These views are already in their slots, so their tags are cleared before the root is tagged
    // with this binding.
    this.root.setTag(null);
    this.favorButton.setTag(null);
    this.titleText.setTag(null);
    setRootTag(root);
    // Sets the full-rebind bit so the first pass fills the title, the star and the description.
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
    // The radio is stored before the dirty bit, so the rebind that follows reads it.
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
    synchronized(this) {
      // Taking and zeroing the flags in one locked step keeps a change made during this pass for
      // the next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String favorButtonAndroidContentDescriptionRadioName = null;
    app.radios.MinimalRadio radio = mRadio;
    java.lang.String radioName = null;
    android.graphics.drawable.Drawable radioFavorButtonDrawable = null;
    boolean radioFavored = false;

    if ((dirtyFlags & 0b11L) != 0) {

            // For a null radio, favored stays false and the name stays null. The empty star is
            // shown, the title is set to null, and the description ends in the text null, because
            // Java string concatenation writes null that way.
            if (radio != null) {
                // read radio.favored
                radioFavored = radio.getFavored();
                // read radio.name
                radioName = radio.getName();
            }
        if((dirtyFlags & 0b11L) != 0) {
            if(radioFavored) {
                    dirtyFlags |= 0b1000L;
            }
            else {
                    dirtyFlags |= 0b100L;
            }
        }

                // read radio.favored ? @drawable/ic_star : @drawable/ic_star_empty
                radioFavorButtonDrawable = AppCompatResources.getDrawable(favorButton.getContext(), radioFavored ? R.drawable.ic_star : R.drawable.ic_star_empty);
                // read favorButton.getResources().getString(R.string.favorizeRadio) + (" ") + radio.name
                favorButtonAndroidContentDescriptionRadioName = favorButton.getResources().getString(R.string.favorizeRadio) + (" ") + radioName;
    }
    if ((dirtyFlags & 0b11L) != 0) {
        // The content description is applied only when the build SDK value is at least 4; the
        // drawable and title are set on every pass that gets here.
        if (getBuildSdkInt() >= 4) {
            favorButton.setContentDescription(favorButtonAndroidContentDescriptionRadioName);
        }
        ImageViewBindingAdapter.setImageDrawable(this.favorButton, radioFavorButtonDrawable);
        TextViewBindingAdapter.setText(this.titleText, radioName);
    }
  }

}
