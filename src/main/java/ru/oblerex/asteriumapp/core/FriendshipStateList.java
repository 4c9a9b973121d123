package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class FriendshipStateList implements Serializable {
	private final List<FriendshipState> items;

	public FriendshipStateList(List<FriendshipState> items) {
		this.items = items;
	}

	public List<FriendshipState> getItems() {
		return items;
	}
}
