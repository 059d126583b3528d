package com.galvedor.push;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * The push operations of every session. The operations run asynchronously; the callback gets the
 * result or the {@link PushNotificationException}, on the session's worker.
 */
public interface IPushNotificationCommonAPI {

	IPushNotificationMessageBuilder newMessageBuilder();

	/**
	 * The subscriptions of the session's user and application.
	 *
	 * @param topic the topic, null for all
	 */
	void querySubscriptions(String topic, BiFunction<List<IPushSubscriptionInfo>, Exception, Void> callback);

	/** The transports configured for the session's application. */
	void queryAvailableTransports(BiFunction<Set<PushTransport>, Exception, Void> callback);

	boolean addPushNotificationListener(IPushNotificationListener listener);

	boolean removePushNotificationListener(IPushNotificationListener listener);
}
