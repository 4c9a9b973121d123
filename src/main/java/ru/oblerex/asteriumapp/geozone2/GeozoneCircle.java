/*
 * Draws a circle geozone as its parent's name label plus a filled circle at the zone's center and
 * radius. It keeps the two in step when they are shown, hidden or removed.
 */
package ru.oblerex.asteriumapp.geozone2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import ru.oblerex.asteriumapp.geozone.Geozone;

public class GeozoneCircle extends GeozoneMarker {
  public Circle circle;
  
  public GeozoneCircle(final GoogleMap map, final boolean visible, final Geozone geozone) {
    super(map, visible, geozone);
    // The circle starts with the same visibility as the label, and CircleOptions takes the radius
    // in metres.
    circle = map.addCircle(new CircleOptions()
        .center(new LatLng(geozone.getCenter().lat, geozone.getCenter().lon))
        .radius(geozone.getRadius())
        .fillColor(FILL_COLOR)
        .strokeColor(STROKE_COLOR)
        .strokeWidth(2.0f)
        .zIndex(99.0f)
        .visible(visible));
  }
  
  @Override
  public void clear() {
    super.clear();
    if (null != circle) {
      circle.remove();
      circle = null;
    }
  }
  
  @Override
  public void setVisible(final boolean visible) {
    super.setVisible(visible);
    circle.setVisible(visible);
  }
}
