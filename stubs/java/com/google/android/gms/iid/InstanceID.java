/*
 * Stand-in for Google Play services Instance ID (InstanceID): the real push registration needs the Play
 * services app, which cannot run here. One id per app instance, made at first use; a token names the id and
 * the sender it is for.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;

    /**
     * New in each process; the library keeps it across restarts.
     */
    private final String id = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return id + ":" + authorizedEntity;
    }
}
