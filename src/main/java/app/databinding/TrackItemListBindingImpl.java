/*
 * Copies the current Track's album, year, title, artist and favored state onto the list item's
 * text views and buttons. setTrack stores the track, sets a dirty bit under the object's lock and
 * requests a rebind. executeBindings later takes and clears the flags, picks the filled or empty
 * star, and builds content descriptions for the lyrics and favor buttons from string resources
 * plus the artist and title. Either a new track or a full invalidation refreshes every view at
 * once.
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

public class TrackItemListBindingImpl extends TrackItemListBinding  {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Only the image and scroll view are mapped by id, to slots 7 and 8. Slots 1 to 6 are the title,
   * artist, album, year, lyrics and favor views that the constructor's casts read.
   */
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.ivTrackItemImage, 7);
    sViewsWithIds.put(R.id.hsvTrack, 8);
  }
  // bit 0: track changed, bit 1: full rebind requested
  private long mDirtyFlags = -1L;

  public TrackItemListBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private TrackItemListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (android.widget.HorizontalScrollView) bindings[8]
        , (android.widget.ImageButton) bindings[5]
        , (android.widget.ImageButton) bindings[6]
        , (android.widget.ImageView) bindings[7]
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[1]
        , (android.widget.TextView) bindings[4]
        );
    // The root and every view written by executeBindings have their tags cleared, now that
    // mapBindings has put each one in its slot.
    this.root.setTag(null);
    this.lyricsButton.setTag(null);
    this.favorButton.setTag(null);
    this.albumText.setTag(null);
    this.artistText.setTag(null);
    this.titleText.setTag(null);
    this.yearText.setTag(null);
    setRootTag(root);
    // Sets the full-rebind bit so the first pass fills all four texts, the star and both
    // descriptions.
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
    // The track is stored before the dirty bit, so the pass requested next reads it.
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
    // Swapping the flags out under the lock lets a setTrack call made during this pass leave a bit
    // for the next pass.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String trackArtist = null;
    java.lang.String trackArtistLyricsButtonResourcesGetStringRCStringShowLyricsTrackArtist = null;
    java.lang.String trackAlbum = null;
    java.lang.String trackArtistFavorButtonResourcesGetStringRCStringFavorTrackTrackArtist = null;
    com.seldefen.haitiradios.track.Track track = mTrack;
    java.lang.String trackTitle = null;
    java.lang.String trackYear = null;
    boolean trackFavored = false;
    android.graphics.drawable.Drawable trackFavorButtonDrawable = null;

    if ((dirtyFlags & 0b11L) != 0) {

            // For a null track, every string stays null and favored stays false. The texts are set
            // to null, the empty star is shown, and each description reads the resource text
            // followed by null twice, since Java concatenation writes null that way.
            if (track != null) {
                // read track.album
                trackAlbum = track.getAlbum();
                // read track.year
                trackYear = track.getYear();
                // read track.title
                trackTitle = track.getTitle();
                // read track.favored
                trackFavored = track.getFavored();
                // read track.artist
                trackArtist = track.getArtist();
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
                // read lyricsButton.getResources().getString(R.string.show_lyrics) + (" ") + track.artist + (" ") + track.title
                trackArtistLyricsButtonResourcesGetStringRCStringShowLyricsTrackArtist = lyricsButton.getResources().getString(R.string.show_lyrics) + (" ") + trackArtist + (" ") + (trackTitle);
                // read favorButton.getResources().getString(R.string.favorTrack) + (" ") + track.artist + (" ") + track.title
                trackArtistFavorButtonResourcesGetStringRCStringFavorTrackTrackArtist = favorButton.getResources().getString(R.string.favorTrack) + (" ") + trackArtist + (" ") + (trackTitle);
    }
    // For artist A and title T, the favor description is the favorTrack string, a space, A, a
    // space and T; the lyrics description follows the same pattern with show_lyrics. Both
    // descriptions are applied only when the build SDK value is at least 4, while the drawable and
    // texts are written on every pass that gets here.
    if ((dirtyFlags & 0b11L) != 0) {
        if (getBuildSdkInt() >= 4) {
            lyricsButton.setContentDescription(trackArtistLyricsButtonResourcesGetStringRCStringShowLyricsTrackArtist);
            favorButton.setContentDescription(trackArtistFavorButtonResourcesGetStringRCStringFavorTrackTrackArtist);
        }
        ImageViewBindingAdapter.setImageDrawable(this.favorButton, trackFavorButtonDrawable);
        TextViewBindingAdapter.setText(this.albumText, trackAlbum);
        TextViewBindingAdapter.setText(this.artistText, trackArtist);
        TextViewBindingAdapter.setText(this.titleText, trackTitle);
        TextViewBindingAdapter.setText(this.yearText, trackYear);
    }
  }

}
