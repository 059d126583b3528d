package com.galvedor.push;

/**
 * One stored push subscription: a device of a user subscribed to a topic of an application.
 */
public interface IPushSubscriptionInfo {

	String getUserName();

	String getDeviceUUID();
}
