package com.galvedor.push;

/**
 * How a send reaches a user who has a live client session.
 */
public enum DeliveryMode {

	/**
	 * A user with a live client session of the application gets the notification in the session;
	 * the user's devices get it only when no session takes it.
	 */
	PREFER_IN_SESSION,
	/** The notification goes to the user's device subscriptions only. */
	REQUIRE_DEVICE
}
