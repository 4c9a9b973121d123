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
            intent.putExtra("com.google.android.apps.plus.CALLING_PACKAGE", launchingActivity.getPackageName());
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            Bundle action = new Bundle();
            action.putString("label", label);
            action.putParcelable("url", uri);
            action.putString("deepLinkId", deepLinkId);
            intent.putExtra("com.google.android.apps.plus.CALL_TO_ACTION", action);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra("com.google.android.apps.plus.CONTENT_URL", uri);
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            intent.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_ID", deepLinkId);
            intent.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA_TITLE", title);
            intent.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA_DESCRIPTION", description);
            intent.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA_THUMBNAIL_URL", thumbnailUri);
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
