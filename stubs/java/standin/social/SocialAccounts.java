/*
 * Part of the sign-in stand-ins for Google Play services, the Facebook SDK and the VK SDK (services that cannot
 * be had here): their setting and data, read from stubs/social/accounts.json. Per network ("Google", "VK",
 * "Facebook") the file names the account a sign-in gives ("signIn"), or "cancel" or "fail"; the system property
 * standin.social.<network in lower case> overrides it. Each account has its id, token, e-mail, name, photo
 * and friends.
 */
package standin.social;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocialAccounts {
	public static final String CANCEL = "cancel", FAIL = "fail";

	private SocialAccounts() {
	}

	private static JSONObject network(String network) {
		try {
			return new JSONObject(new String(Files.readAllBytes(new File("stubs/social/accounts.json").toPath()), StandardCharsets.UTF_8))
					.getJSONObject(network);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What a sign-in gives: an account's name, CANCEL or FAIL. */
	public static String signIn(String network) {
		return System.getProperty("standin.social." + network.toLowerCase(Locale.ROOT), network(network).optString("signIn"));
	}

	/** The account a sign-in gives now, or null when it is cancelled or fails. */
	public static JSONObject signedIn(String network) {
		return network(network).optJSONObject("accounts").optJSONObject(signIn(network));
	}

	/** The account that holds the token, or null. */
	public static JSONObject withToken(String network, String token) {
		JSONObject accounts = network(network).optJSONObject("accounts");
		JSONArray names = accounts.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			JSONObject account = accounts.optJSONObject(names.optString(i));
			if (account.optString("token").equals(token)) {
				return account;
			}
		}
		return null;
	}

	/** The file: URL of a person's photo, or null when there is none. */
	public static String photoUrl(JSONObject person) {
		return person.isNull("photo") ? null : new File(person.optString("photo")).toURI().toString();
	}
}
