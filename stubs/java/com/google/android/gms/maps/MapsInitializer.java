/*
 * Stand-in for Google Play services maps (MapsInitializer): the real map needs the Play services app,
 * which cannot run here. There is nothing to initialise, so it reports success.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    public static int initialize(Context context) {
        // Always SUCCESS here, where the real one can return a failure code.
        return ConnectionResult.SUCCESS;
    }
}
