/*
 * Keeps one map marker per geozone id, built from Core's geozones, and controls which markers are
 * shown. With all zones visible every marker is on; with them hidden, setActive shows one chosen
 * zone and hides the one it replaces. Markers are created only in rebuild, so rebuild must run
 * again after Core's geozones change.
 */
package ru.oblerex.asteriumapp.geozone2;

import com.google.android.gms.maps.GoogleMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.geozone.DefaultGeozone;
import ru.oblerex.asteriumapp.geozone.Geozone;

public class GeozoneManager {
  private Map<Long, GeozoneMarker> geozones = new ConcurrentHashMap<>();
  private long activeId = 0;
  private final GoogleMap map;
  private boolean visible;
  
  public GeozoneManager(final GoogleMap map, final boolean visible) {
    this.map = map;
    this.visible = visible;
    rebuild();
  }
  
  public void clearAll() {
    for (final GeozoneMarker marker : geozones.values()) {
      marker.clear();
    }
    geozones = new ConcurrentHashMap<>();
  }
  
  public void setActive(final long newActiveId) {
    // While all zones are visible there is nothing to toggle, so only the active id is reset.
    // Otherwise, e.g. with 5 active, setActive(8) shows marker 8, hides marker 5 and makes 8
    // active.
    if (visible) {
      activeId = 0;
    } else {
      final GeozoneMarker newMarker = geozones.get(newActiveId);
      if (null != newMarker) {
        newMarker.setVisible(true);
      }
    
      if (0 < activeId && activeId != newActiveId && !visible) {
        final GeozoneMarker oldMarker = geozones.get(activeId);
        if (null != oldMarker) {
          oldMarker.setVisible(false);
        }
      }
      activeId = newActiveId;
    }
  }
  
  public void setAllVisible(final boolean visible) {
    this.visible = visible;
    for (final GeozoneMarker marker : geozones.values()) {
      marker.setVisible(visible);
    }
    activeId = 0;
  }
  
  public void rebuild() {
    clearAll();
    for (final Geozone geozone : Core.getInstance().getGeozones().values()) {
      GeozoneMarker marker = null;
      // Only a DefaultGeozone gets a marker, drawn as a circle; other kinds are skipped.
      if (geozone instanceof DefaultGeozone) {
        marker = new GeozoneCircle(map, visible, geozone);
      }
      if (null != marker) {
        geozones.put(geozone.geozoneId, marker);
      }
    }
  }
}
