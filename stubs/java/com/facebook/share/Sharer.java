// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): names the result of a share.
package com.facebook.share;

public interface Sharer {
	// The app reads nothing from a share's result.
	final class Result {
	}
}
