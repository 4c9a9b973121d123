/*
 * Stand-in for Google Play services (ResultCallback): the real client needs the Play services app, which
 * cannot run here. Receives the result of a PendingResult.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
