/*
 * Turns a layout resource id and its inflated root view into the matching binding object, and
 * answers the reverse lookups. getDataBinder maps the resource id to a private number through
 * INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag against the one accepted string for that
 * layout, and then constructs the concrete binding. getLayoutId goes from that tag string back to
 * the resource id, and convertBrIdToString turns a variable id into its name. The constants, the
 * static lookup, the switch and InnerLayoutIdLookup must all name the same twelve layouts, or the
 * two directions stop agreeing.
 */
package androidx.databinding;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.seldefen.haitiradios.R;

import java.util.HashMap;

import app.databinding.AlarmItemBindingImpl;
import app.databinding.FragmentAudioPlayerBindingImpl;
import app.databinding.FragmentFavoritesBindingImpl;
import app.databinding.RadioDetailsBindingImpl;
import app.databinding.RadioItemGridBindingImpl;
import app.databinding.RadioItemListBindingImpl;
import app.databinding.RadiosAllBindingImpl;
import app.databinding.RecentBindingImpl;
import app.databinding.SelectRadioBindingImpl;
import app.databinding.SettingsBindingImpl;
import app.databinding.TrackBindingImpl;
import app.databinding.TrackItemListBindingImpl;

/**
 * Maps each binding layout to its binding class; DataBindingUtil creates one at class load.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The private numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 is
   * left to mean a layout this mapper does not handle.
   */
  private static final int LAYOUT_FRAGMENTAUDIOPLAYER = 1;

  private static final int LAYOUT_FRAGMENTFAVORITES = 2;

  private static final int LAYOUT_FRAGMENTRADIODETAILS = 3;

  private static final int LAYOUT_FRAGMENTRADIOSALL = 4;

  private static final int LAYOUT_FRAGMENTRECENT = 5;

  private static final int LAYOUT_FRAGMENTSETTINGS = 6;

  private static final int LAYOUT_LAYOUTALARMITEMLIST = 7;

  private static final int LAYOUT_LAYOUTRADIOITEMGRID = 8;

  private static final int LAYOUT_LAYOUTRADIOITEMLIST = 9;

  private static final int LAYOUT_LAYOUTSELECTRADIO = 10;

  private static final int LAYOUT_LAYOUTTRACKCARD = 11;

  private static final int LAYOUT_LAYOUTTRACKITEMLIST = 12;

  /**
   * Keyed by R.layout id and valued by the constants above; the capacity of 12 matches the layouts
   * listed, and the array grows if more are put.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(12);

  static {
    // Adding a layout needs an entry here, a case in getDataBinder and a tag entry in
    // InnerLayoutIdLookup; a layout missing here makes getDataBinder return null for it.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_audio_player, LAYOUT_FRAGMENTAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_favorites, LAYOUT_FRAGMENTFAVORITES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_radio_details, LAYOUT_FRAGMENTRADIODETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_radios_all, LAYOUT_FRAGMENTRADIOSALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_recent, LAYOUT_FRAGMENTRECENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_settings, LAYOUT_FRAGMENTSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_alarm_item_list, LAYOUT_LAYOUTALARMITEMLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_radio_item_grid, LAYOUT_LAYOUTRADIOITEMGRID);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_radio_item_list, LAYOUT_LAYOUTRADIOITEMLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_select_radio, LAYOUT_LAYOUTSELECTRADIO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_track_card, LAYOUT_LAYOUTTRACKCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_track_item_list, LAYOUT_LAYOUTTRACKITEMLIST);
  }

  /**
   * Example: R.layout.fragment_favorites gives 2, the root tag must equal the favorites tag
   * string, and a FragmentFavoritesBindingImpl is returned.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An id not in the table yields 0, which skips the whole block and returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The binding constructors clear this tag once they have mapped their views, so a root
      // already bound here comes back with a null tag and throws.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case builds exactly one class, and some class names do not follow the layout name:
      // fragment_radio_details builds RadioDetailsBindingImpl, layout_alarm_item_list builds
      // AlarmItemBindingImpl and layout_track_card builds TrackBindingImpl.
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTAUDIOPLAYER: {
          // Calling equals on the string constant means a tag of any other type simply fails the
          // match instead of throwing a ClassCastException.
          if ("layout/fragment_audio_player_0".equals(tag)) {
            return new FragmentAudioPlayerBindingImpl(component, view);
          }
          // A wrong tag is an error rather than a null result, because the resource id has already
          // claimed this layout.
          throw new IllegalArgumentException("The tag for fragment_audio_player is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFAVORITES: {
          if ("layout/fragment_favorites_0".equals(tag)) {
            return new FragmentFavoritesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_favorites is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTRADIODETAILS: {
          if ("layout/fragment_radio_details_0".equals(tag)) {
            return new RadioDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_radio_details is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTRADIOSALL: {
          if ("layout/fragment_radios_all_0".equals(tag)) {
            return new RadiosAllBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_radios_all is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTRECENT: {
          if ("layout/fragment_recent_0".equals(tag)) {
            return new RecentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_recent is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETTINGS: {
          if ("layout/fragment_settings_0".equals(tag)) {
            return new SettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTALARMITEMLIST: {
          if ("layout/layout_alarm_item_list_0".equals(tag)) {
            return new AlarmItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_alarm_item_list is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTRADIOITEMGRID: {
          if ("layout/layout_radio_item_grid_0".equals(tag)) {
            return new RadioItemGridBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_radio_item_grid is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTRADIOITEMLIST: {
          if ("layout/layout_radio_item_list_0".equals(tag)) {
            return new RadioItemListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_radio_item_list is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTSELECTRADIO: {
          if ("layout/layout_select_radio_0".equals(tag)) {
            return new SelectRadioBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_select_radio is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTTRACKCARD: {
          if ("layout/layout_track_card_0".equals(tag)) {
            return new TrackBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_track_card is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTTRACKITEMLIST: {
          if ("layout/layout_track_item_list_0".equals(tag)) {
            return new TrackItemListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_track_item_list is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids absent from INTERNAL_LAYOUT_ID_LOOKUP; every case above either
    // returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // No layout has a <merge> root, so none binds several root views.
    return null;
  }

  /**
   * Reverse of the tag check in getDataBinder. Example: "layout/fragment_recent_0" gives
   * R.layout.fragment_recent, and a null or unknown tag gives 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // InnerLayoutIdLookup is a nested class, so its map is built on the first call here rather
    // than when this class loads.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id outside 0 to 6, so an unknown id gives null rather
    // than throwing.
    return InnerBrLookup.sKeys.get(localId);
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(7);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "model");
      sKeys.put(2, "radio");
      sKeys.put(3, "track");
      sKeys.put(4, "presenter");
      sKeys.put(5, "selection");
      sKeys.put(6, "viewModel");
    }
  }

  /**
   * Its keys must be the same strings the switch in getDataBinder compares, or getLayoutId would
   * return an id whose binding then fails the tag check.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(12);

    static {
      sKeys.put("layout/fragment_audio_player_0", R.layout.fragment_audio_player);
      sKeys.put("layout/fragment_favorites_0", R.layout.fragment_favorites);
      sKeys.put("layout/fragment_radio_details_0", R.layout.fragment_radio_details);
      sKeys.put("layout/fragment_radios_all_0", R.layout.fragment_radios_all);
      sKeys.put("layout/fragment_recent_0", R.layout.fragment_recent);
      sKeys.put("layout/fragment_settings_0", R.layout.fragment_settings);
      sKeys.put("layout/layout_alarm_item_list_0", R.layout.layout_alarm_item_list);
      sKeys.put("layout/layout_radio_item_grid_0", R.layout.layout_radio_item_grid);
      sKeys.put("layout/layout_radio_item_list_0", R.layout.layout_radio_item_list);
      sKeys.put("layout/layout_select_radio_0", R.layout.layout_select_radio);
      sKeys.put("layout/layout_track_card_0", R.layout.layout_track_card);
      sKeys.put("layout/layout_track_item_list_0", R.layout.layout_track_item_list);
    }
  }
}
