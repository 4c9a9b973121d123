/*
 * Stand-in for Google Play services app invites (AppInviteInvitation): the real invite screen needs the
 * Play services app, which cannot run here. IntentBuilder builds a plain invite Intent carrying the
 * title, message and deep link as extras.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    public static final class IntentBuilder {
        private final Intent intent = new Intent("appInvite");

        public IntentBuilder(CharSequence title) {
            intent.putExtra("title", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("deepLink", deepLink);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
