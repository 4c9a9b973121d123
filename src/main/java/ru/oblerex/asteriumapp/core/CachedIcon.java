package ru.oblerex.asteriumapp.core;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One icon entry, looked up by key in IconCache.
 */
public class CachedIcon implements Serializable {
  public String key;
  public boolean online;
  public String url;
  /** Not serialized: a bitmap is not Serializable. */
  public transient Bitmap bitmap;
  public boolean friend;
}
