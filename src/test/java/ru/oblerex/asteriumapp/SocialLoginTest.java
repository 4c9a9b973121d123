/*
 * Covers signing in through Google, VK and Facebook on the login screen. It checks the permission
 * request that comes before Google sign-in, the map and profile photo that follow, and a later
 * start signing in with VK again by itself. It also covers cancelled and failed sign-ins, an
 * account the server refuses, logout from the map's drawer, and registration for pushes. Outcomes
 * are set with setSignIn and run with signIn, finishSignIn and socialLogin from SocialTestBase.
 * Results are read from Core, Prefs, Wire and the in-process server.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.android.gms.iid.InstanceID;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.push.RegistrationIntentService;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.core.Prefs;
import ru.umka.umkaapp.R;

public class SocialLoginTest extends SocialTestBase {

	private static String string(int res, Object... args) {
		return RuntimeEnvironment.getApplication().getString(res, args);
	}

	@Test
	public void googleLoginAsksForTheAccountsFirstAndOpensTheMapWithTheProfilePhoto() throws Exception {
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		screen.findViewById(R.id.btnLoginGoogle).performClick();
		// The Google button first asks for the accounts permission; the request code and
		// permission are checked before sign-in goes on.
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(101, asked.requestCode);
		assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
		// The system's permission screen.
		shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).getNextStartedActivity();
		// The permission is granted in the shadow and the result is then delivered by hand, since
		// no system dialog answers here.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		screen.onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		finishSignIn(screen);
		Intent next = nextScreen(screen);
		assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
		// The skytag comes from the server's account for the signed-in user.
		assertEquals("alice#0002", Core.getInstance().getSkytag());
		assertEquals("Google", Prefs.getInstance().getSocialDomain());

		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		MapsActivity map = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
		ImageView photo = map.drawer.getHeader().findViewById(R.id.imgPhoto);
		// The wait ends only when the header shows the very Bitmap object Core holds, compared by
		// identity, not just any photo.
		Screens.waitFor(() -> Core.getInstance().getProfilePhoto() != null && photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap() == Core.getInstance().getProfilePhoto());
	}

	@Test
	public void vkLoginOpensTheMapAndTheNextStartLogsInWithVkAgain() throws Exception {
		assertEquals(MapsActivity.class.getName(), socialLogin("VK").getComponent().getClassName());
		assertEquals("alice#0002", Core.getInstance().getSkytag());
		assertEquals("VK", Prefs.getInstance().getLastSocial());

		// With the connection dropped, a new login screen signs in again with the stored network
		// and no clicks, so nextScreen sees the map.
		Wire.getInstance().disconnect();
		LoginActivityNew again = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		assertEquals(MapsActivity.class.getName(), nextScreen(again).getComponent().getClassName());
		assertEquals("VK", Wire.getInstance().getSocialDomain());
		assertTrue(Wire.getInstance().isConnected());
	}

	@Test
	public void facebookLoginOpensTheMap() throws Exception {
		assertEquals(MapsActivity.class.getName(), socialLogin("Facebook").getComponent().getClassName());
		assertEquals("alice#0002", Core.getInstance().getSkytag());
		assertEquals("Facebook", Wire.getInstance().getSocialDomain());
	}

	@Test
	public void cancelledGoogleAndVkSignInsStayQuietAndFacebookSaysSo() throws Exception {
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		// All three networks are set to cancel before any sign-in starts.
		setSignIn("google", "cancel");
		setSignIn("vk", "cancel");
		setSignIn("facebook", "cancel");
		signIn(screen, "Google");
		signIn(screen, "VK");
		// The VK button being enabled again marks that sign-in as finished, so the null check
		// after it is meaningful.
		Screens.waitFor(() -> screen.findViewById(R.id.btnLoginVk).isEnabled());
		assertNull(dialogMessage());
		signIn(screen, "Facebook");
		Screens.waitFor(() -> dialogMessage() != null);
		assertEquals(string(R.string.abc_fb_login_cancelled), dialogMessage());
		// A cancelled sign-in opens no screen and leaves Wire disconnected.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(Wire.getInstance().isConnected());
	}

	@Test
	public void failedSignInsAndARefusedAccountShowTheirDialogs() throws Exception {
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		setSignIn("google", "fail");
		signIn(screen, "Google");
		// Each failure's code is formatted into its network's message, and the exact text is
		// waited for.
		Screens.waitFor(() -> string(R.string.abc_gplus_login_failed_with_code, 12500).equals(dialogMessage()));
		setSignIn("vk", "fail");
		signIn(screen, "VK");
		Screens.waitFor(() -> string(R.string.abc_vk_login_failed_with_code, -101).equals(dialogMessage()));
		setSignIn("facebook", "fail");
		signIn(screen, "Facebook");
		// Formatting with an empty code and comparing only the start leaves the Facebook code
		// itself unchecked.
		Screens.waitFor(() -> dialogMessage().startsWith(string(R.string.abc_fb_login_failed_with_code, "")));
		// An account the server does not know.
		setSignIn("google", "stranger");
		signIn(screen, "Google");
		Screens.waitFor(() -> string(R.string.abc_auth_dialog_message).equals(dialogMessage()));
		// A refused account leaves Wire disconnected and the Google button enabled for another
		// try.
		assertFalse(Wire.getInstance().isConnected());
		assertTrue(screen.findViewById(R.id.btnLoginGoogle).isEnabled());
	}

	@Test
	public void socialLogoutFromTheDrawerSignsOutOfTheNetwork() throws Exception {
		MapsActivity map = openSocialMap("VK");
		// Fires drawer position 5's click; the intent it starts must carry socialLogout.
		map.drawer.setSelection(5, true);
		Intent next = nextScreen(map);
		assertTrue(next.getBooleanExtra("socialLogout", false));
		// The login screen built from that intent signs out of VK and clears the stored social
		// domain.
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class, next).setup().get();
		assertFalse(VKSdk.isLoggedIn());
		assertNull(Prefs.getInstance().getSocialDomain());
		// The wait for the enabled button comes before the check that no next screen was started.
		Screens.waitFor(() -> screen.findViewById(R.id.btnLoginVk).isEnabled());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(Wire.getInstance().isConnected());
	}

	@Test
	public void theLoginScreenRegistersThePhoneForPushes() throws Exception {
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Other services may be started first, so intents are taken until the registration
		// service's one.
		while (!RegistrationIntentService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		// The service's work is run directly on this thread instead of waiting for it.
		Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
		screen.findViewById(R.id.btnDemo).performClick();
		nextScreen(screen);
		Context app = RuntimeEnvironment.getApplication();
		// Fetches the instance token for the app's sender id, under which the server's
		// registration record is looked up.
		String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM");
		Screens.waitFor(() -> registration(token) != null);
		// The demo login binds the registration to user 1.
		assertEquals(1, registration(token).getLong("user"));
	}

	private JSONObject registration(String token) {
		try {
			// The checked exception is wrapped so the lookup can be used inside the waitFor
			// lambda.
			return server.find("pushRegistrations", "instance", token);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
