package com.galvedor.push;

/**
 * The outcome of delivering a notification to one target of a send.
 */
public enum DeliveryOutcome {

	/** The push service or device accepted the notification. */
	DELIVERED,
	/** The notification reached a live client session of the user. */
	DELIVERED_IN_SESSION,
	/** The push service refused it for now: it is spooled and tried again. */
	SPOOLED,
	/** The subscription is no longer valid; it is removed. */
	ENDPOINT_STALE,
	/** The notification's time to live ran out before it could be delivered. */
	EXPIRED,
	/** The subscription was made with a VAPID key that no longer signs for it. */
	KEY_MISMATCH,
	/** The transport is not configured for the application. */
	TRANSPORT_NOT_CONFIGURED,
	/** The push service or transport refused the notification for good. */
	TRANSPORT_REJECTED,
	/** No server may deliver to the target under the residency policy of the send. */
	UNRESOLVABLE_RESIDENCY,
	/** The user's client sessions were all closed when the notification was to be delivered in session. */
	IN_APP_SESSION_USER_CLOSED_ALL_SESSIONS,
	/** No client session of the user could take the notification. */
	IN_APP_SESSION_USER_NOT_FOUND
}
