/*
 * Stand-in for Google Play services ads (AdSize): the real ads need the Play services app, which cannot
 * run here. The banner size the app asks for, as a plain token.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
