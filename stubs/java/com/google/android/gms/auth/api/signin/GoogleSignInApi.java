/*
 * Stand-in for Google Play services sign-in (GoogleSignInApi): the real sign-in needs the Play services
 * app, which cannot run here. The sign-in intent opens the stand-in GoogleSignInActivity; the result read back
 * from an intent is the account it carries (Bundle extra "googleSignInAccount" with "idToken", "email",
 * "photoUrl"), or else the status in "googleSignInStatus" (12501, cancelled, when none). Sign-out succeeds at
 * once.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import standin.social.GoogleSignInActivity;

public class GoogleSignInApi {
    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * The client's sign-in options are not passed on, so requested scopes do not shape the
     * account, unlike the library.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), GoogleSignInActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Bundle account = data == null ? null : data.getBundleExtra("googleSignInAccount");
        if (account == null) {
            return new GoogleSignInResult(null, new Status(data == null ? SIGN_IN_CANCELLED : data.getIntExtra("googleSignInStatus", SIGN_IN_CANCELLED)));
        }
        String photoUrl = account.getString("photoUrl");
        return new GoogleSignInResult(new GoogleSignInAccount(account.getString("idToken"), account.getString("email"),
                photoUrl == null ? null : Uri.parse(photoUrl)), new Status(0));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
