package com.galvedor.push;

import java.util.Map;

/**
 * A push notification: a title and the options of the Web Notifications API (body, icon, badge,
 * tag, data, actions...).
 */
public interface IPushNotification {

	/** The title; never empty. */
	String getTitle();

	/** The options, by their names in the Web Notifications API. */
	Map<String, Object> getOptions();

	/** The time to live in milliseconds; negative when unset, the server's default then applies. */
	long getTimeToLiveMillis();
}
