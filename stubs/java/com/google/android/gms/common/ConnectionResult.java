/*
 * Stand-in for Google Play services (ConnectionResult): the real client needs the Play services app,
 * which cannot run here. Only the success code; stand-in connections never fail.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
