/*
 * Stand-in for Google Play services ads (AdSize): the real ads need the Play services app, which cannot
 * run here. A plain banner size (-1 = full width, -2 = auto height).
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
