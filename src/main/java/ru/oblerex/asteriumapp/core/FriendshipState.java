package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

/**
 * Links a social-network user id to the app: the user's skytag, whether a friendship request was
 * sent, and whether the user is already a friend.
 */
public class FriendshipState implements Serializable {
	/**
	 * The social-network user id; getId() and getUserId() both return it.
	 */
	String id;
	String skytag;
	boolean requestSent;
	/**
	 * Set when the user is already a friend.
	 */
	boolean starred;

	public String getId() {
		return id;
	}

	public String getUserId() {
		return id;
	}

	public String getSkytag() {
		return skytag;
	}

	public boolean isRequestSent() {
		return requestSent;
	}

	public boolean isStarred() {
		return starred;
	}
}
