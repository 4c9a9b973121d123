/*
 * Edits a circular geozone on a Google Map, keeping a map Circle in step with the GeozoneEditor
 * state: radius and center changes update the base state first, then the circle, and reset also
 * removes the circle from the map.
 */
package ru.oblerex.asteriumapp.geozone;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import ru.oblerex.asteriumapp.core.GeoPoint;

public class CircleGeozoneOverlay extends GeozoneEditor {

  private Circle circle;

  public CircleGeozoneOverlay(GeozoneData model, GoogleMap map, Listener listener) {
    super(model, map, listener);

    // Built after super so the circle starts from the model's center and radius.
    createCircle(map);
  }

  @Override
  public void reset() {
    super.reset();

    circle.remove();
  }


  @Override
  public void setRadius(double value) {
    super.setRadius(value);

    circle.setRadius(value);
  }


  private void createCircle(GoogleMap map) {
    // zIndex 1 draws the circle above shapes left at the default zIndex 0.
    circle = map.addCircle(new CircleOptions()
      .center(new LatLng(getShape().lat, getShape().lon))
      .radius(getRadius())
      .fillColor(Color.parseColor("#65D49090"))
      .strokeColor(Color.parseColor("#AFD49090"))
      .strokeWidth(2.0f)
      .zIndex(1.0f)
    );
  }


  @Override
  public void setShape(GeoPoint position) {
    super.setShape(position);

    circle.setCenter(new LatLng(position.lat, position.lon));
  }

}
