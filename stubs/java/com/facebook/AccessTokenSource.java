// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): where an access token came from.
package com.facebook;

public enum AccessTokenSource {
	WEB_VIEW
}
