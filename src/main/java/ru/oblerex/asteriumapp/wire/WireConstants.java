package ru.oblerex.asteriumapp.wire;

/**
 * Equal to what Prefs.getSocialDomain returns for a plain login.
 */
public class WireConstants {
	/** Social domain of a plain (password or demo) login: null, so the callers' == and null checks agree. */
	public static final String NONE = null;
}
