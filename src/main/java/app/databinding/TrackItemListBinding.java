/*
 * Holds typed references to every view of the track list item layout, together with the Track they
 * present. The views are two image buttons for lyrics and favoring, an image, a scroll view and
 * four text views. A subclass implements setTrack to schedule the view updates. The inflate
 * overloads inflate the track list item layout through the data binding library and cast the
 * result to this type; the three-argument form passes the default binding component on to the
 * four-argument one.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.seldefen.haitiradios.R;
import com.seldefen.haitiradios.track.Track;

public abstract class TrackItemListBinding extends ViewDataBinding {
  public final ConstraintLayout root;

  public final HorizontalScrollView scrollView;

  public final ImageButton lyricsButton;

  public final ImageButton favorButton;

  public final ImageView trackImage;

  public final TextView albumText;

  public final TextView artistText;

  public final TextView titleText;

  public final TextView yearText;

  /**
   * Written by the subclass's setTrack. There is no getter here, so callers keep their own
   * reference to the track.
   */
  protected Track mTrack;

  protected TrackItemListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout root, HorizontalScrollView scrollView, ImageButton lyricsButton,
      ImageButton favorButton, ImageView trackImage, TextView albumText, TextView artistText,
      TextView titleText, TextView yearText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.root = root;
    this.scrollView = scrollView;
    this.lyricsButton = lyricsButton;
    this.favorButton = favorButton;
    this.trackImage = trackImage;
    this.albumText = albumText;
    this.artistText = artistText;
    this.titleText = titleText;
    this.yearText = yearText;
  }

  public abstract void setTrack(Track track);

  public static TrackItemListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean deep) {
    return inflate(inflater, parent, deep, DataBindingUtil.getDefaultComponent());
  }

  public static TrackItemListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean deep, Object component) {
    return ((TrackItemListBinding)inflateInternal(inflater, R.layout.layout_track_item_list, parent, deep, component));
  }
}
