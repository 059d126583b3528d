package com.galvedor.push;

/**
 * One stored push subscription: a device of a user subscribed to a topic of an application.
 */
public interface IPushSubscriptionInfo {

	String getUserName();

	String getAppID();

	String getTopic();

	String getDeviceUUID();

	PushTransport getTransport();

	/** When the subscription was made, in epoch milliseconds. */
	long getCreated();

	/** When the device was last seen, in epoch milliseconds. */
	long getLastSeen();

	String getUserAgent();
}
