/*
 * Serializable wrapper that carries a list of cached icons, keeping the list reference it was
 * given.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class CachedIconList implements Serializable {
  private final List<CachedIcon> icons;
  
  public CachedIconList(final List<CachedIcon> icons) {
    this.icons = icons;
  }
  
  public List<CachedIcon> getIcons() {
    return icons;
  }
}
