/*
 * Process-wide cache of tinted icon bitmaps keyed by resource id and snapped hue; it loads a
 * bitmap on the first request and recycles them all on clear.
 */
package ru.oblerex.asteriumapp.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.ui2.ColorUtils;

public class BitmapCache {
  private static final BitmapCache INSTANCE = new BitmapCache();
  
  private Map<String, Bitmap> cache = new ConcurrentHashMap<>();
  
  public static BitmapCache getInstance() {
    return INSTANCE;
  }
  
  public Bitmap getBitmap(final Context context, final int iconRes, final int customColor) {
    final int hue = ColorUtils.snapHue(customColor);
    // The hue is snapped first, so colors that snap to the same hue share one entry; e.g. resource
    // 5 with hue 120 uses key 5_120.
    final String key = iconRes + "_" + hue;
    Bitmap bitmap = cache.get(key);
    if (null == bitmap) {
      bitmap = ColorUtils.loadTintedIcon(context, iconRes, hue);
      cache.put(key, bitmap);
    }
    return bitmap;
  }
  
  public void clear() {
    // The map is swapped before recycling, so later lookups load fresh bitmaps; bitmaps handed out
    // earlier are recycled and must not be drawn again.
    final Map<String, Bitmap> old = cache;
    cache = new ConcurrentHashMap<>();
    for (final Bitmap bitmap : old.values()) {
      bitmap.recycle();
    }
    old.clear();
  }
}
