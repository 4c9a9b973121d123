/*
 * GeozoneData subtype built from a Geozone and stored in serializable fragment arguments.
 */
package ru.oblerex.asteriumapp.geozone;

public class GeozoneSnapshot extends GeozoneData {
  public GeozoneSnapshot() {
  }

  public GeozoneSnapshot(Geozone model) {
    super(model);
  }
}
