package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

/**
 * The user's balance account, passed to the price and purchase helpers of CoreUtils.
 */
public class AccountInfo implements Serializable {
	public String currency;
	/**
	 * Set from the session's balance at login and replaced on each balance_changed push.
	 */
	public long amount;
}
