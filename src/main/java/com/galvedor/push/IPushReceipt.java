package com.galvedor.push;

/**
 * A client reported that a notification was shown or clicked.
 */
public interface IPushReceipt {

	/** The ID of the message. */
	String getMessageID();

	/** The device that reported. */
	String getDeviceUUID();

	long getUserID();

	String getAppID();
}
