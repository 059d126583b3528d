package com.galvedor.comm.session;

/**
 * The ID of a client session, with which its client reconnects.
 */
public class SessionID {

	/** The number of leading characters an ID keeps when masked. */
	private static final int SHOWN = 4;

	/**
	 * @param id A session ID, or null.
	 * @return The ID with all but its first characters masked, for the logs; null stays null.
	 */
	public static String maskID(String id) {
		if (id == null) {
			return null;
		}
		return (id.length() > 2 * SHOWN ? id.substring(0, SHOWN) : "") + "***";
	}
}
