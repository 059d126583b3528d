package com.galvedor.push;

/**
 * Offers the push notification engine.
 */
public interface IPushNotificationService {

	/**
	 * @return the engine, or null when none runs
	 * @throws UnsupportedOperationException when push notifications are not supported
	 */
	IPushNotificationEngine getPushNotificationEngine();
}
