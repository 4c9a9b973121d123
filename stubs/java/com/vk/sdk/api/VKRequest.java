// Stand-in for the VK SDK (a sign-in service that cannot be had here): a VK API call, answered on the main thread
// from the signed-in account's data (standin.social.SocialAccounts): users.get gives the account, friends.get its
// friends, wall.post succeeds, messages.send succeeds to a friend and fails (VKError.VK_API_ERROR) to anyone
// else. With no account signed in it is answered with VKError.VK_CANCELED.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.social.SocialAccounts;

public class VKRequest {
	public final String methodName;
	private final VKParameters parameters;

	public VKRequest(String method, VKParameters parameters) {
		this.methodName = method;
		this.parameters = parameters;
	}

	public void executeWithListener(final VKRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				VKAccessToken token = VKAccessToken.currentToken();
				JSONObject account = token == null ? null : SocialAccounts.withToken("VK", token.accessToken);
				if (account == null) {
					listener.onError(new VKError(VKError.VK_CANCELED));
					return;
				}
				VKResponse response = answer(account);
				if (response == null) {
					listener.onError(new VKError(VKError.VK_API_ERROR));
				} else {
					listener.onComplete(response);
				}
			}
		});
	}

	/** The answer to this call for the account, or null when VK refuses it. */
	private VKResponse answer(JSONObject account) {
		VKResponse response = new VKResponse();
		JSONArray friends = account.optJSONArray("friends");
		switch (methodName) {
			case "users.get": {
				VKUsersArray users = new VKUsersArray();
				users.add(user(account));
				response.parsedModel = users;
				break;
			}
			case "friends.get": {
				VKUsersArray users = new VKUsersArray();
				for (int i = 0; i < friends.length(); i++) {
					users.add(user(friends.optJSONObject(i)));
				}
				response.parsedModel = users;
				break;
			}
			case "messages.send": {
				for (int i = 0; i < friends.length(); i++) {
					if (friends.optJSONObject(i).optString("id").equals(String.valueOf(parameters.get("user_id")))) {
						return response;
					}
				}
				return null;
			}
			// Any other method, wall.post among them, succeeds with an empty response; the real
			// API answers an unknown method with an error.
			default:
				break;
		}
		return response;
	}

	private static VKApiUserFull user(JSONObject person) {
		VKApiUserFull user = new VKApiUserFull();
		String[] name = person.optString("name").split(" ", 2);
		user.id = Integer.parseInt(person.optString("id"));
		user.first_name = name[0];
		user.last_name = name.length > 1 ? name[1] : "";
		user.photo_50 = SocialAccounts.photoUrl(person);
		return user;
	}

	public static abstract class VKRequestListener {
		public void onComplete(VKResponse response) {
			// The SDK's listener ignores what its subclass does not handle.
		}

		public void onError(VKError error) {
			// The SDK's listener ignores what its subclass does not handle.
		}
	}
}
