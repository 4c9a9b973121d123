/*
 * Delivers a finished bitmap paired with its string id.
 */
package ru.oblerex.asteriumapp.core;

import android.graphics.Bitmap;

public interface BitmapCallback {
    public void onBitmapReady(String id, Bitmap image);
}
