/*
 * Stand-in for Google Play services (Scope): the real client needs the Play services app, which cannot
 * run here. A plain OAuth scope URI.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
