/*
 * Stand-in for Google Play services sign-in (GoogleSignInAccount): the real sign-in needs the Play
 * services app, which cannot run here. A plain signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String idToken;
    private final String email;
    private final Uri photoUrl;

    GoogleSignInAccount(String idToken, String email, Uri photoUrl) {
        this.idToken = idToken;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
