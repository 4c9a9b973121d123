/*
 * Geozone that starts with the smallest radius step, 50, instead of 0.
 */
package ru.oblerex.asteriumapp.geozone;

public class DefaultGeozone extends Geozone {

  public DefaultGeozone(long id, String name) {
    super(id, name);
    this.setRadius(getDefaultRadius());
  }
}
