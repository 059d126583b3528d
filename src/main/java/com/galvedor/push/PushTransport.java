package com.galvedor.push;

/**
 * The transports a push subscription is delivered through.
 * <p>
 * The ordinal of a constant is stored with each subscription, so the order of the constants must
 * never change.
 */
public enum PushTransport {

	/** Web Push to a browser's push service, signed with a VAPID key pair. */
	VAPID,
	/** Firebase Cloud Messaging to a device token. */
	FCM,
	/** Apple Push Notification service. */
	APNS;

	private static final PushTransport[] VALUES = values();

	/**
	 * @return the transport of a stored ordinal, or null if no constant has it
	 */
	public static PushTransport fromOrdinal(int ordinal) {
		return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
	}
}
