/*
 * Process-wide registry of icon descriptions by key, backed by Core's image cache for their
 * bitmaps. loadIcons and addIcons both register icons, replacing any earlier icon with the same
 * key. loadIcons fetches missing bitmaps with loadBitmap and reports each icon to the callback,
 * while addIcons only passes missing ones to requestBitmap.
 */
package ru.oblerex.asteriumapp.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IconCache {
  private static final IconCache INSTANCE = new IconCache();
  
  private final Map<String, CachedIcon> icons = new ConcurrentHashMap<>();
  
  private IconCache() {
  }
  
  public static IconCache getInstance() {
    return INSTANCE;
  }
  
  public CachedIcon getIcon(final String key) {
    return icons.get(key);
  }
  
  public void loadIcons(final Context context, final List<CachedIcon> source, final BitmapCallback callback) {
    for (final CachedIcon icon : source) {
      icons.put(icon.key, icon);
      Bitmap bitmap = Core.getInstance().getImageCache().getBitmap(icon.key);
      // Only icons with a url and no cached bitmap are loaded. Otherwise the callback gets the
      // cached bitmap, which is null when there is neither a url nor a cached bitmap.
      if (null != icon.url && null == bitmap) {
        bitmap = Core.getInstance().getImageCache().loadBitmap(context, icon.key, icon.url);
      }
      callback.onBitmapReady(icon.key, bitmap);
    }
  }
  
  public void addIcons(final List<CachedIcon> source) {
    for (final CachedIcon icon : source) {
      icons.put(icon.key, icon);
      if (null != icon.url && null == Core.getInstance().getImageCache().getBitmap(icon.key)) {
        Core.getInstance().getImageCache().requestBitmap(icon.key, icon.url);
      }
    }
  }
  
  public Boolean isOnline(final String key) {
    final CachedIcon icon = null == key ? null : icons.get(key);
    // Unknown keys, and no key, count as offline.
    return null != icon && icon.online;
  }
  
  /**
   * Clears and recycles only the bitmap fields on registered icons; the image cache's own bitmaps
   * are not touched here.
   */
  public void recycleBitmaps() {
    for (final CachedIcon cachedIcon : icons.values()) {
      final Bitmap bitmap = cachedIcon.bitmap;
      cachedIcon.bitmap = null;
      // An icon without a bitmap, or already recycled, has nothing to recycle.
      if (null != bitmap) {
        bitmap.recycle();
      }
    }
  }
}
