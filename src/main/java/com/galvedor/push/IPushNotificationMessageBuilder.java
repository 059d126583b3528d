package com.galvedor.push;

/**
 * Builds one {@link IPushNotification}.
 */
public interface IPushNotificationMessageBuilder {

	IPushNotificationMessageBuilder title(String title);

	IPushNotificationMessageBuilder body(String body);

	IPushNotificationMessageBuilder icon(String icon);

	IPushNotificationMessageBuilder badge(String badge);

	IPushNotificationMessageBuilder tag(String tag);

	/** Adds an entry to the notification's data object. */
	IPushNotificationMessageBuilder data(String key, Object value);

	/** Sets an option by its name in the Web Notifications API; null removes it. */
	IPushNotificationMessageBuilder option(String option, Object value);

	/** The time to live in milliseconds. */
	IPushNotificationMessageBuilder timeToLive(long millis);

	/**
	 * @throws IllegalStateException without a title, or when already built
	 */
	IPushNotification build();
}
