package com.galvedor.push;

import java.util.function.BiFunction;

/**
 * The push operations of a client session, on its device.
 */
public interface IPushNotificationAPI extends IPushNotificationCommonAPI {

	void queryDeviceState(BiFunction<IPushDeviceState, Exception, Void> callback);

	/** Subscribes the device for the session's user to a topic of the application. */
	void subscribe(String topic, BiFunction<IPushSubscribeResult, Exception, Void> callback);

	/** Unsubscribes the device from a topic; the callback gets the number of subscriptions removed. */
	void unsubscribe(String topic, BiFunction<Integer, Exception, Void> callback);

	/** Removes the subscriptions of the device for the session's user and application. */
	void resetDevice(BiFunction<Integer, Exception, Void> callback);

	/** Removes every subscription of the device. */
	void resetDeviceEverywhere(BiFunction<Integer, Exception, Void> callback);

	/** Sends a notification to this device. */
	void sendToClient(IPushNotification message, String topic, PushSendOptions options,
			BiFunction<IPushSendResult, Exception, Void> callback);
}
