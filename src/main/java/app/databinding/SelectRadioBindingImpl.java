/*
 * Shows the name of the selected RadioNameAndId in the title view. setSelection stores the
 * selection, sets a dirty bit under the object's lock and requests a rebind. executeBindings then
 * takes and clears the flags and writes the name, or null when there is no selection.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import androidx.databinding.adapters.TextViewBindingAdapter;

import com.seldefen.haitiradios.BR;
import com.seldefen.haitiradios.R;

public class SelectRadioBindingImpl extends SelectRadioBinding  {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // Only the radio image is mapped by id, into slot 2; slot 1 holds the title, which is the one
    // view this binding writes.
    sViewsWithIds.put(R.id.ivRadioItemImage, 2);
  }
  // bit 0: selection changed, bit 1: full rebind requested
  private long mDirtyFlags = -1L;

  public SelectRadioBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private SelectRadioBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.TextView) bindings[1]
        );
    this.root.setTag(null);
    this.titleText.setTag(null);
    setRootTag(root);
    // Starting with only the full-rebind bit set makes the first pass write the title even if no
    // selection was ever given.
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
  public void setSelection(app.radios.RadioNameAndId Selection) {
    this.mSelection = Selection;
    synchronized(this) {
      mDirtyFlags |= 0b1L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    // Ids other than the selection's id are refused with false and leave the binding unchanged.
    if (BR.selection == variableId) {
      setSelection((app.radios.RadioNameAndId) variable);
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
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String selectionName = null;
    app.radios.RadioNameAndId selection = mSelection;

    // Either bit passes the 0b11 mask, so both lead to rereading the name. For example, the word
    // is 0b1 after setSelection and 0b10 after invalidateAll.
    if ((dirtyFlags & 0b11L) != 0) {

                if (selection != null) {
                    // read selection.name
                    selectionName = selection.getName();
                }
    }
    if ((dirtyFlags & 0b11L) != 0) {
        TextViewBindingAdapter.setText(this.titleText, selectionName);
    }
  }

}
