package com.galvedor.push;

import com.galvedor.gyro.IClientSessionGyro;

import java.util.Collection;
import java.util.function.BiFunction;

/**
 * The push operations of an application session: sends to its users, and the device operations
 * of its client sessions.
 */
public interface IAppSessionPushNotificationAPI extends IPushNotificationCommonAPI {

	/** Sends to the session's user. */
	void sendToUser(IPushNotification message, String topic, PushSendOptions options,
			BiFunction<IPushSendResult, Exception, Void> callback);

	/** Sends to users by name or ID; an empty list is refused, a broadcast is {@link #sendToTopic}. */
	void sendToUsers(Collection<String> recipients, IPushNotification message, String topic, PushSendOptions options,
			BiFunction<IPushSendResult, Exception, Void> callback);

	/** Sends to every subscriber of a topic of the application. */
	void sendToTopic(String topic, IPushNotification message, PushSendOptions options,
			BiFunction<IPushSendResult, Exception, Void> callback);

	/**
	 * @param topic the topic, null for all
	 */
	void countSubscriptions(String topic, BiFunction<Integer, Exception, Void> callback);

	void queryDeviceState(IClientSessionGyro client, BiFunction<IPushDeviceState, Exception, Void> callback);

	void subscribe(IClientSessionGyro client, String topic, BiFunction<IPushSubscribeResult, Exception, Void> callback);

	void unsubscribe(IClientSessionGyro client, String topic, BiFunction<Integer, Exception, Void> callback);

	void resetDevice(IClientSessionGyro client, BiFunction<Integer, Exception, Void> callback);

	void resetDeviceEverywhere(IClientSessionGyro client, BiFunction<Integer, Exception, Void> callback);

	void sendToClient(IClientSessionGyro client, IPushNotification message, String topic, PushSendOptions options,
			BiFunction<IPushSendResult, Exception, Void> callback);
}
