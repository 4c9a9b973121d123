// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): the error of a Facebook call.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
