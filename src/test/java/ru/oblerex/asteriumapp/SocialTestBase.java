package ru.oblerex.asteriumapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

/**
 * What the social tests share: signing in with a network's button, the networks' sign-in screens (their
 * stand-ins, whose setting standin.social.NETWORK a test may switch to "cancel" or "fail").
 */
public abstract class SocialTestBase extends ServerTest {

	@After
	public void signOut() {
		VKSdk.logout();
		LoginManager.getInstance().logOut();
		Core.getInstance().setPhotoUrl(null);
		for (String network : new String[]{"google", "vk", "facebook"}) {
			System.clearProperty("standin.social." + network);
		}
	}

	protected static void setSignIn(String network, String value) {
		System.setProperty("standin.social." + network, value);
	}

	/** Clicks the network's button on the login screen and, for Google and VK, plays their sign-in screen. */
	protected static void signIn(LoginActivityNew screen, String domain) throws Exception {
		switch (domain) {
			case "Google":
				// Google sign-in is played here only with GET_ACCOUNTS already granted.
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
				screen.findViewById(R.id.btnLoginGoogle).performClick();
				finishSignIn(screen);
				break;
			case "VK":
				screen.findViewById(R.id.btnLoginVk).performClick();
				finishSignIn(screen);
				break;
			// Any other domain is taken as Facebook. No sign-in screen is played for it and no
			// result is handed back here.
			default:
				screen.findViewById(R.id.btnLoginFacebook).performClick();
				break;
		}
	}

	/** Runs the sign-in screen the activity started for a result, and hands the result back. */
	protected static void finishSignIn(Activity activity) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The same start, from the list nextScreen reads.
		shadowOf(activity).getNextStartedActivity();
		// Only create() runs, so the result handed back is whatever the sign-in screen set while
		// being created.
		Activity signIn = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
				started.intent).create().get();
		// Delivered as if the sign-in screen had finished, with the same intent the login screen
		// started.
		shadowOf(activity).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
	}

	/** Signs in with the network on a new login screen and returns the next screen's intent. */
	protected Intent socialLogin(String domain) throws Exception {
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		signIn(screen, domain);
		return nextScreen(screen);
	}

	/** Signs in with the network and opens the map once the objects have come. */
	protected MapsActivity openSocialMap(String domain) throws Exception {
		Intent next = socialLogin(domain);
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		return Robolectric.buildActivity(MapsActivity.class, next).setup().get();
	}

	/** The message of the latest dialog, or null when none was shown. */
	protected static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
