/*
 * Serializable geozone model: id, name, a list of points, a center and radius, a set of object
 * ids, and enter, exit and dwell flags. A fixed ascending table of radius steps backs a slider,
 * with getRadiusStep mapping an index to a radius and indexOfRadius mapping a radius back to an
 * index.
 */
package ru.oblerex.asteriumapp.geozone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.oblerex.asteriumapp.core.GeoPoint;

public class Geozone implements Serializable {
  /**
   * Ascending radii; slider positions 0 to 13 select one of these 14 values.
   */
  private static final int[] radiusSteps = new int[]{50, 100, 150, 200, 250, 500, 750, 1000, 1500, 2500, 5000, 10000, 20000, 50000};
  public List<GeoPoint> points = new ArrayList<>();
  public long geozoneId;
  public String name;
  /**
   * A set, so adding the same object id twice keeps a single entry.
   */
  public Set<Long> objectIds = new HashSet<>();
  private GeoPoint center = new GeoPoint(0, 0);
  /**
   * Zero until set; DefaultGeozone starts at the first step, 50.
   */
  private double radius = 0;
  private boolean enterEnabled;
  private boolean exitEnabled;
  private boolean dwellEnabled;

  public Geozone(long id, String name) {
    this.name = name;
    this.geozoneId = id;
  }

  public static int getRadiusStepCount() {
    return radiusSteps.length;
  }

  /**
   * Clamps out-of-range indexes: -1 gives 50 and 20 gives 50000.
   */
  public static int getRadiusStep(int step) {
    if (0 > step) return radiusSteps[0];
    else if (step >= radiusSteps.length) return radiusSteps[radiusSteps.length - 1];

    return radiusSteps[step];
  }

  /**
   * Returns the exact index on a match, else the nearest step; ties keep the lower index because
   * only a strictly smaller distance replaces it. Example: 300 gives index 4 (250, distance 50);
   * 125 gives index 1 (100), tied with 150.
   */
  public static int indexOfRadius(int radius) {
    int minimum = Integer.MAX_VALUE;
    int index = 0;
    for (int i = 0; i < radiusSteps.length; i++) {
      if (radiusSteps[i] == radius) return i;

      int diff = Math.abs(radiusSteps[i] - radius);
      if (diff < minimum) {
        minimum = diff;
        index = i;
      }
    }

    return index;
  }

  public static double getDefaultRadius() {
    return getRadiusStep(0);
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  public void addObjectId(long id) {
    objectIds.add(id);
  }

  public void addPoint(GeoPoint point) {
    points.add(point);
  }

  public void setEnterEnabled(boolean value) {
    enterEnabled = value;
  }

  public GeoPoint getCenter() {
    return center;
  }

  public void setCenter(GeoPoint value) {
    center = value;
  }

  public void setExitEnabled(boolean value) {
    exitEnabled = value;
  }

  public double getRadius() {
    return radius;
  }

  public void setDwellEnabled(boolean value) {
    dwellEnabled = value;
  }

  public boolean isEnterEnabled() {
    return enterEnabled;
  }

  public boolean isExitEnabled() {
    return exitEnabled;
  }

  public boolean isDwellEnabled() {
    return dwellEnabled;
  }
}
