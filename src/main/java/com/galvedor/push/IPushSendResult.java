package com.galvedor.push;

import java.util.List;

/**
 * The outcome of a send per target.
 */
public interface IPushSendResult {

	/** The ID of the send, also in the message's data. */
	String getSendID();

	List<ITargetOutcome> getOutcomes();

	/**
	 * The outcome of one target.
	 */
	interface ITargetOutcome {

		String getUserName();

		String getAppID();

		String getTopic();

		String getDeviceUUID();

		/** The transport, or null for a delivery in a client session. */
		PushTransport getTransport();

		DeliveryOutcome getOutcome();

		/** Why, for an outcome that is no delivery; never null. */
		String getDetail();
	}
}
