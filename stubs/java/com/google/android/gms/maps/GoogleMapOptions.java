/*
 * Stand-in for Google Play services maps (GoogleMapOptions): the real map needs the Play services app,
 * which cannot run here. Keeps the lite-mode flag as plain state.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    boolean liteMode;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }
}
