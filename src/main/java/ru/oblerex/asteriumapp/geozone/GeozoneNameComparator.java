/*
 * Orders geozones by name with case-sensitive String.compareTo; a null name throws
 * NullPointerException.
 */
package ru.oblerex.asteriumapp.geozone;

import java.util.Comparator;

public class GeozoneNameComparator implements Comparator {

  public int compareNames(Geozone geozone1, Geozone geozone2) {
    return geozone1.name.compareTo(geozone2.name);
  }

  public int compare(Object o1, Object o2) {
    return compareNames((Geozone) o1, (Geozone) o2);
  }
}
