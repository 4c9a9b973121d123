// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): the invite dialog needs the Facebook
// app, which is not installed here, so it cannot show.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
	public static boolean canShow() {
		return false;
	}

	public static void show(Activity activity, AppInviteContent appInviteContent) {
		Log.w("AppInviteDialog", "no Facebook app to show the invite");
	}
}
