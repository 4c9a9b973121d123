/*
 * Activity with no layout that turns the link into a login intent, starts it and finishes at once.
 */
package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.oblerex.asteriumapp.core.Command;
import ru.oblerex.core.Prefs;

/**
 * Reads the deep link from the launching intent and forwards it to the login screen.
 */
public class ParseDeepLinkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uri = com.google.android.gms.plus.PlusShare.getDeepLinkId(getIntent());
		if (uri == null) {
			uri = "";
		}
		Intent intent = buildIntent(uri);
		if (intent != null) {
			startActivity(intent);
		}
		finish();
	}


	private Intent buildIntent(String ref) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), LoginActivityNew.class);
		// Clears the existing task so the login screen starts a fresh one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// For "/invite_by/42" the inviter id is "42"; any other link, or an empty one, yields a
		// plain login intent.
		if (ref.startsWith("/invite_by/")) {
			String inviterId = ref.replace("/invite_by/", "");
			Command cmdCompanion = Command.newLastTextCommand(Prefs.getInstance().getAuthUserId(), inviterId);
			intent.putExtra("deepLink", cmdCompanion);
		}
		return intent;
	}
}
