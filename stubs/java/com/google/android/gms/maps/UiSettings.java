/*
 * Stand-in for Google Play services maps (UiSettings): the real map needs the Play services app, which
 * cannot run here. Keeps the zoom-controls flag as plain state; shows no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
