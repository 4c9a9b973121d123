/*
 * Callback that receives a list of cached icons once they are loaded.
 */
package ru.oblerex.asteriumapp.core;

import java.util.List;

public interface IconListener {
  void onIconsLoaded(List<CachedIcon> icons);
}
