package com.galvedor.push;

/**
 * The outcome of subscribing a device to a topic.
 */
public interface IPushSubscribeResult {

	String getTopic();

	PushTransport getTransport();

	/** Whether the subscription is new, rather than renewed. */
	boolean isCreated();
}
