package com.galvedor.push;

import java.util.List;

/**
 * The push state of the device of a client session.
 */
public interface IPushDeviceState {

	String getDeviceUUID();

	/** The notification permission the client reports: granted, denied, default, or null when unknown. */
	String getPermission();

	/** The transport of the device's push subscription, or null when the device has none. */
	PushTransport getTransport();

	/** The topics of the application the device is subscribed to. */
	List<String> getTopics();
}
