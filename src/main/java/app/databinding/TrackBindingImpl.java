/*
 * Keeps the favor button of a track view in step with the current Track's favored state; the other
 * views held by the base class are not written here. setTrack stores the track, sets a dirty bit
 * under the object's lock and requests a rebind. executeBindings later takes and clears the flags
 * and picks the filled or empty star drawable.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.adapters.ImageViewBindingAdapter;

import com.seldefen.haitiradios.BR;
import com.seldefen.haitiradios.R;

public class TrackBindingImpl extends TrackBinding  {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Maps seven view ids to slots 2 through 8, which cover the scroll view, the image, the four
   * text views and the lyrics button. Slots 0 and 1 hold the root and the favor button, the only
   * views whose tags the constructor clears.
   */
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.hsvTrack, 2);
    sViewsWithIds.put(R.id.ivTrackImage, 3);
    sViewsWithIds.put(R.id.tvTrackTitle, 4);
    sViewsWithIds.put(R.id.tvTrackArtist, 5);
    sViewsWithIds.put(R.id.tvTrackAlbum, 6);
    sViewsWithIds.put(R.id.tvTrackYear, 7);
    sViewsWithIds.put(R.id.bShowLyrics, 8);
  }
  // bit 0: track changed, bit 1: full rebind requested
  private long mDirtyFlags = -1L;

  public TrackBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private TrackBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The argument order follows the base constructor, not slot order. For example, slot 8 is
    // passed first as showLyricsButton and slot 7 last as yearText.
    super(bindingComponent, root, 0
        , (android.widget.Button) bindings[8]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (android.widget.HorizontalScrollView) bindings[2]
        , (android.widget.ImageButton) bindings[1]
        , (android.widget.ImageView) bindings[3]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[4]
        , (android.widget.TextView) bindings[7]
        );
    this.root.setTag(null);
    this.favorButton.setTag(null);
    setRootTag(root);
    // Sets only the full-rebind bit, so the first pass shows the empty star until a favored track
    // is set.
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
  public void setTrack(com.seldefen.haitiradios.track.Track Track) {
    this.mTrack = Track;
    synchronized(this) {
      mDirtyFlags |= 0b1L;
    }
    notifyPropertyChanged(BR.track);
    super.requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    // Ids other than the track's id return false and change nothing.
    if (BR.track == variableId) {
      setTrack((com.seldefen.haitiradios.track.Track) variable);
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
    boolean trackFavored = false;
    com.seldefen.haitiradios.track.Track track = mTrack;
    android.graphics.drawable.Drawable trackFavorButtonDrawable = null;

    if ((dirtyFlags & 0b11L) != 0) {

            // With a null track, trackFavored stays false, so the button shows the empty star.
            if (track != null) {
                // read track.favored
                trackFavored = track.getFavored();
            }
        if((dirtyFlags & 0b11L) != 0) {
            if(trackFavored) {
                    dirtyFlags |= 0b1000L;
            }
            else {
                    dirtyFlags |= 0b100L;
            }
        }

                // read track.favored ? @drawable/ic_star : @drawable/ic_star_empty
                trackFavorButtonDrawable = AppCompatResources.getDrawable(favorButton.getContext(), trackFavored ? R.drawable.ic_star : R.drawable.ic_star_empty);
    }
    // The drawable is written on every pass whose flags include either bit, even when favored has
    // not changed.
    if ((dirtyFlags & 0b11L) != 0) {
        ImageViewBindingAdapter.setImageDrawable(this.favorButton, trackFavorButtonDrawable);
    }
  }

}
