// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): a Graph request, answered on the
// main thread from the data of the token's account (standin.social.SocialAccounts): /me gives the account,
// /me/friends its friends who use the app, /me/taggable_friends all its friends. Without an account (or for
// another path) it is answered without data.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.social.SocialAccounts;

public class GraphRequest {
	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;

	/**
	 * Parameters and method are ignored here, so requested fields change nothing, unlike the SDK,
	 * which sends them with the request.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject account = accessToken == null ? null : SocialAccounts.withToken("Facebook", accessToken.getToken());
				try {
					callback.onCompleted(new GraphResponse(account == null ? null : answer(account)));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private JSONObject answer(JSONObject account) throws JSONException {
		JSONArray friends = account.getJSONArray("friends");
		JSONArray data = new JSONArray();
		switch (graphPath) {
			case "/me":
				return person(account).put("email", account.getString("email"));
			case "/me/friends":
			case "/me/taggable_friends":
				for (int i = 0; i < friends.length(); i++) {
					if (graphPath.equals("/me/taggable_friends") || friends.getJSONObject(i).getBoolean("usesApp")) {
						data.put(person(friends.getJSONObject(i)));
					}
				}
				return new JSONObject().put("data", data);
			default:
				return null;
		}
	}

	private static JSONObject person(JSONObject person) throws JSONException {
		String photo = SocialAccounts.photoUrl(person);
		return new JSONObject().put("id", person.getString("id")).put("name", person.getString("name"))
				.put("picture", new JSONObject().put("data", new JSONObject().put("is_silhouette", photo == null).put("url", photo)));
	}

	public interface Callback {
		void onCompleted(GraphResponse response);
	}
}
