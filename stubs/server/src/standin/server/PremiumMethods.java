/*
 * Stand-in server (see StandInServer): premium bought from the balance, and coin packs bought through
 * Google Play, whose purchases it checks (signature, product, not counted before) before adding their coins.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import standin.server.StandInServer.Refusal;

class PremiumMethods {
	/** What the billing stand-in (stubs/java/com/android/billingclient) signs Google Play purchases with. */
	private static final String PLAY_SIGNING_SECRET = "stand-in google play signing secret";

	static void register(final StandInServer server) {
		server.methods.put("buy_premium_account", (session, arg) -> {
			long days = arg.getLong("days");
			JSONObject prices = server.data.getJSONObject("prices");
			if (!prices.has("PREMIUM_" + days)) {
				throw new Refusal(StandInServer.FAILED);
			}
			JSONObject user = session.user;
			server.pay(user, prices.getLong("PREMIUM_" + days));
			user.put("premiumUntil", Math.max(System.currentTimeMillis(), user.optLong("premiumUntil")) + days * 24 * 3600 * 1000L);
			return new JSONObject().put("premiumUntil", user.getLong("premiumUntil"));
		});
		server.methods.put("process_purchase", (session, arg) -> {
			String json = arg.getString("signedPurchase");
			// The signature is checked as a Base64 HMAC-SHA256 of the purchase JSON under a key
			// kept in this class. Google Play itself signs purchase data with RSA, and a server
			// checks that signature against the app's public key.
			if (!"GOOGLE_PLAY".equals(arg.getString("domain")) || !sign(json).equals(arg.getString("signature"))) {
				throw new Refusal(StandInServer.FAILED);
			}
			JSONObject purchase = new JSONObject(json);
			JSONObject packs = server.data.getJSONObject("coinPacks");
			String orderId = purchase.getString("orderId");
			if (!packs.has(purchase.getString("productId")) || server.find("purchases", "orderId", orderId) != null) {
				throw new Refusal(StandInServer.FAILED);
			}
			JSONObject user = session.user;
			server.list("purchases").put(new JSONObject().put("orderId", orderId).put("user", user.getLong("id")));
			user.put("balance", user.getLong("balance") + packs.getLong(purchase.getString("productId")));
			server.push(user.getLong("id"), "balance_changed", new JSONObject().put("balance", user.getLong("balance")));
			return null;
		});
	}

	private static String sign(String json) throws JSONException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(PLAY_SIGNING_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
