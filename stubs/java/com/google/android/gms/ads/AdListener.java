/*
 * Stand-in for Google Play services ads (AdListener): the real ads need the Play services app, which
 * cannot run here. The stand-in AdView loads no ads, so no event is ever reported.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
}
