/*
 * Stand-in for Google Play services sign-in (GoogleSignInOptions): the real sign-in needs the Play services
 * app, which cannot run here. Keeps the requested options as plain state.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    String idTokenClientId;
    String serverAuthCodeClientId;
    boolean email;
    final List<Scope> scopes = new ArrayList<>();

    public static final class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions seed) {
            options.idTokenClientId = seed.idTokenClientId;
            options.serverAuthCodeClientId = seed.serverAuthCodeClientId;
            options.email = seed.email;
            options.scopes.addAll(seed.scopes);
        }

        public Builder requestIdToken(String serverClientId) {
            options.idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            options.serverAuthCodeClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            options.email = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            options.scopes.add(scope);
            options.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        /**
         * Returns the builder's single object rather than a copy, so later calls on this builder
         * still change options already built, unlike Play services, whose build() makes a new
         * object.
         */
        public GoogleSignInOptions build() {
            return options;
        }
    }
}
