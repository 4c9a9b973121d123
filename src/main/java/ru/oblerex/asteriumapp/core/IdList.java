/*
 * Serializable wrapper carrying a list of ids, keeping the list reference it was given.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class IdList implements Serializable {
  private List<Long> ids;

  public IdList(final List<Long> ids) {
    this.ids = ids;
  }

  public List<Long> getIds() {
    return ids;
  }
}
