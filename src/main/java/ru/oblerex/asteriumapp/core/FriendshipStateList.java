package ru.oblerex.asteriumapp.core;

import java.util.List;

/**
 * The friendship states Core broadcasts as USER_FRIENDSHIP_STATE_OK's "list"; an ItemList, as
 * which some screens read it.
 */
public class FriendshipStateList extends ItemList {
	/**
	 * The states are passed to ItemList as given.
	 */
	public FriendshipStateList(List<FriendshipState> items) {
		super(items);
	}
}
