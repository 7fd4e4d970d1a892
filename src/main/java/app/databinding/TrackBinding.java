/*
 * Holds typed references to the views of a track layout, together with the Track they present. The
 * views range from the lyrics button and scroll view to the title, artist, album and year texts. A
 * subclass implements setTrack to schedule the view updates, and getTrack returns whichever track
 * was last stored.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.seldefen.haitiradios.track.Track;

public abstract class TrackBinding extends ViewDataBinding {
  public final Button showLyricsButton;

  public final ConstraintLayout root;

  public final HorizontalScrollView scrollView;

  public final ImageButton favorButton;

  public final ImageView trackImage;

  public final TextView albumText;

  public final TextView artistText;

  public final TextView titleText;

  public final TextView yearText;

  /**
   * Null until setTrack runs; getTrack returns this field as is.
   */
  protected Track mTrack;

  protected TrackBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button showLyricsButton, ConstraintLayout root, HorizontalScrollView scrollView,
      ImageButton favorButton, ImageView trackImage, TextView albumText, TextView artistText,
      TextView titleText, TextView yearText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.showLyricsButton = showLyricsButton;
    this.root = root;
    this.scrollView = scrollView;
    this.favorButton = favorButton;
    this.trackImage = trackImage;
    this.albumText = albumText;
    this.artistText = artistText;
    this.titleText = titleText;
    this.yearText = yearText;
  }

  public abstract void setTrack(Track track);

  public Track getTrack() {
    return mTrack;
  }
}
