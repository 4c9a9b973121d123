/*
 * Switches a Google map between five display modes and remembers the choice in Prefs. setMapMode
 * does nothing when the mode is unchanged. Otherwise it saves the mode, removes any tile overlay
 * it added earlier, and then either sets a built-in map type or, for modes 2 to 4, blanks the base
 * map and adds a tile overlay. release removes the overlay, and applyStoredMode reapplies the
 * saved mode.
 */
package ru.oblerex.asteriumapp.core;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import ru.oblerex.asteriumapp.tiles.AlternateTileProvider;
import ru.oblerex.asteriumapp.tiles.MapQuestTileProvider;
import ru.oblerex.asteriumapp.tiles.OsmTileProvider;
import ru.oblerex.core.Prefs;

public class MapModeController {
  private final GoogleMap map;
  private TileOverlay tileOverlay = null;
  /**
   * -1 matches no mode, so the first setMapMode call always takes effect.
   */
  private int mode = -1;
  
  public MapModeController(final GoogleMap map) {
    this.map = map;
  }
  
  private void clearTileOverlay() {
    if (null != tileOverlay) {
      tileOverlay.remove();
      tileOverlay = null;
    }
  }
  
  public void release() {
    clearTileOverlay();
  }
  
  public void setMapMode(final int newMode) {
    if (mode != newMode) {
      mode = newMode;
      Prefs.getInstance().setMapLayer(mode);
      // The overlay is always removed before the switch, so at most one overlay exists; modes 0
      // and 1 depend on this to show the base map without leftover tiles.
      clearTileOverlay();
      
      switch (mode) {
        case 0:
          map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
          break;
        case 1:
          map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
          break;
        case 2: {
          // MAP_TYPE_NONE hides the base tiles, so only the provider's tiles, drawn at zIndex 10,
          // are visible.
          map.setMapType(GoogleMap.MAP_TYPE_NONE);
          final OsmTileProvider tileProvider = new OsmTileProvider();
          tileOverlay = map.addTileOverlay(new TileOverlayOptions()
                             .tileProvider(tileProvider)
                             .zIndex(10.0f));
        }
        break;
        case 3: {
          map.setMapType(GoogleMap.MAP_TYPE_NONE);
          final MapQuestTileProvider tileProvider = new MapQuestTileProvider();
          tileOverlay = map.addTileOverlay(new TileOverlayOptions()
                             .tileProvider(tileProvider)
                             .zIndex(10.0f));
        }
        break;
        case 4: {
          map.setMapType(GoogleMap.MAP_TYPE_NONE);
          final AlternateTileProvider tileProvider = new AlternateTileProvider();
          tileOverlay = map.addTileOverlay(new TileOverlayOptions()
                             .tileProvider(tileProvider)
                             .zIndex(10.0f));
        }
        break;
        // An unknown mode is still saved and still clears the overlay, but it leaves the map type
        // as it was.
        default:
          break;
      }
    }
  }
  
  public void applyStoredMode() {
    setMapMode(Prefs.getInstance().getMapLayer());
  }
}
