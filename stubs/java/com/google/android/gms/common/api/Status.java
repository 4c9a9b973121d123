/*
 * Stand-in for Google Play services (Status): the real client needs the Play services app, which cannot
 * run here. A plain status code (0 = success).
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
