package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

/**
 * A text note attached to an owner (an object or a member).
 */
public class Note implements Serializable {
	public final long ownerId;
	public final long id;
	public final String text;

	/**
	 * Every field is final, so a different text needs a new Note.
	 */
	public Note(long ownerId, long id, String text) {
		this.ownerId = ownerId;
		this.id = id;
		this.text = text;
	}
}
