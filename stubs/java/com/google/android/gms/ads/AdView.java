/*
 * Stand-in for Google Play services ads (AdView): the real ads need the Play services app, which cannot
 * run here. A plain empty view group that keeps its size, unit id, listener, last request and paused
 * state; it shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest request;
    private boolean paused;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        request = null;
    }
}
