/*
 * Stand-in for Google Play services Plus sharing (PlusShare): the real share box needs the Play services
 * and Google+ apps, which cannot run here. Builder builds a plain ACTION_SEND Intent carrying the post as
 * extras; getDeepLinkId reads the deep link (path and query) from an incoming intent's data URI.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class PlusShare {
    public static String getDeepLinkId(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || data.getPath() == null) {
            return null;
        }
        return data.getQuery() == null ? data.getPath() : data.getPath() + "?" + data.getQuery();
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");

        public Builder(Activity launchingActivity) {
            intent.putExtra("callingPackage", launchingActivity.getPackageName());
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            Bundle action = new Bundle();
            action.putString("label", label);
            action.putParcelable("uri", uri);
            action.putString("deepLinkId", deepLinkId);
            intent.putExtra("callToAction", action);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra("contentUri", uri);
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            intent.putExtra("contentDeepLinkId", deepLinkId);
            intent.putExtra("contentTitle", title);
            intent.putExtra("contentDescription", description);
            intent.putExtra("contentThumbnailUri", thumbnailUri);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
