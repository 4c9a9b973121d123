/*
 * Draws a geozone's name as a map marker: a label view is inflated, rendered to a bitmap and
 * placed at the zone's center. The two color constants are shared with the circle subclass, and
 * clear removes the marker from the map.
 */
package ru.oblerex.asteriumapp.geozone2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.geozone.Geozone;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class GeozoneMarker {
  /**
   * Fill and stroke use the same color, with a higher alpha byte on the stroke so the outline is
   * more opaque.
   */
  public static final int FILL_COLOR = Color.parseColor("#6590D4B0");
  public static final int STROKE_COLOR = Color.parseColor("#AF90D4B0");
  
  public final long geozoneId;
  public Marker marker;
  
  public GeozoneMarker(final GoogleMap map, final boolean visible, final Geozone geozone) {
    geozoneId = geozone.geozoneId;
    
    final LayoutInflater inflater = (LayoutInflater) MyApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final TextView title = (TextView) inflater.inflate(R.layout.map_geozone_title, null);
    title.setText(geozone.name);
    final Bitmap icon = Utils.captureView(title);
    marker = map.addMarker(new MarkerOptions()
        .position(new LatLng(geozone.getCenter().lat, geozone.getCenter().lon))
        .anchor(0.0f, 0.0f));
    marker.setVisible(visible);
    marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
    // The bitmap is recycled only after setIcon has built the descriptor from it.
    icon.recycle();
  }
  
  public void clear() {
    if (null != marker) {
      marker.remove();
      marker = null;
    }
  }
  
  public void setVisible(final boolean visible) {
    marker.setVisible(visible);
  }
}
