/*
 * Stand-in for Google Play services (Api): the real client needs the Play services app, which cannot run
 * here. A plain token naming an API for GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
