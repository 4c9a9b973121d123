// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): a login that Facebook refused.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
