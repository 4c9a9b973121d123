/*
 * Builds a map bounds box centred on a point that reaches a given distance in metres toward each
 * side.
 */
package ru.oblerex.asteriumapp.core;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

public class MapBounds {
  public static LatLngBounds boundsAround(final LatLng center, final double radiusOfBounds) {
    final double SQRT2 = Math.sqrt(2.0);
    // Corners lie radius × √2 away at bearings 225 and 45, so each edge is about radius from the
    // center; e.g. a radius of 1000 m puts the corners about 1414 m away.
    final double distanceFromCenterToCorner = radiusOfBounds * SQRT2;
    final LatLng southwestCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0);
    final LatLng northeastCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0);
    return new LatLngBounds(southwestCorner, northeastCorner);
  }
}
