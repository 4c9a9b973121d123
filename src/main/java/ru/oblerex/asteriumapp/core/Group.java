package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

/**
 * A hub: a group of users who share objects.
 */
public class Group implements Serializable {
	/**
	 * Some screens get only this id, as the extra "hubId".
	 */
	public long id;
	public String name;
	public String description;
	/** Skytag of the hub's owner. */
	public String owner;
	/** True when the user may manage the hub. */
	public boolean own;
	/** The member limit of the hub. */
	public long capacity;
	/**
	 * There are no setters; the counts are filled within this package.
	 */
	int memberCount;
	int objectCount;

	/** Number of members. */
	public int getMemberCount() {
		return memberCount;
	}

	/** Number of shared objects. */
	public int getObjectCount() {
		return objectCount;
	}
}
