/*
 * Stand-in for Google Play services (PendingResult): the real client needs the Play services app, which
 * cannot run here. Stand-in calls finish at once, so the result is already there and is handed to the
 * callback right away.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
