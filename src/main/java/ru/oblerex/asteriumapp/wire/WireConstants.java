package ru.oblerex.asteriumapp.wire;

public class WireConstants {
	/** Social domain of a plain (password or demo) login. Callers compare it with ==. */
	public static final String NONE = "NONE";
}
