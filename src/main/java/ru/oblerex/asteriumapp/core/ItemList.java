/*
 * Serializable wrapper carrying a list of FriendshipState items, keeping the list reference it was
 * given.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class ItemList implements Serializable {
  private final List<FriendshipState> items;
  
  public ItemList(final List<FriendshipState> items) {
    this.items = items;
  }
  
  public List<FriendshipState> getItems() {
    return items;
  }
}
