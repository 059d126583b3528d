package com.galvedor.server.push.engine.store;

import com.galvedor.push.PushTransport;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One row of {@code IZS.SUBSCRIPTIONS}: a device of a user subscribed to a Topic of an
 * application.
 *
 * @param subId the transport's endpoint material: the PushSubscription JSON for VAPID, the device
 *            token for FCM
 * @param created when the subscription was made, epoch milliseconds
 * @param lastSeen when the device was last seen, epoch milliseconds
 * @param region the region code the device was last seen in, or null
 * @param vapidKey the fingerprint of the VAPID public key the subscription was made with, or null
 * @param fcmProject the Firebase project of an FCM subscription, or null
 */
public record SubscriptionRecord(long uid, String appId, String topic, String deviceUuid, PushTransport transport,
		String subId, String domain, String userAgent, long created, long lastSeen, String lastIp, String region,
		String vapidKey, String fcmProject) {

	/**
	 * The key of the subscription in the push spool: the user ID, the application, the Topic and
	 * the device, URL-encoded and joined by '/'.
	 */
	public String spoolKey() {
		return uid + "/" + encode(appId) + '/' + encode(topic) + '/' + encode(deviceUuid); //$NON-NLS-1$
	}

	/**
	 * @return the user ID, the application, the Topic and the device of a spool key; null for a
	 *         malformed key
	 */
	public static String[] parseSpoolKey(String key) {
		if(key == null)
			return null;
		final String[] parts = key.split("/", -1); //$NON-NLS-1$
		if(parts.length != 4)
			return null;
		try {
			Long.parseLong(parts[0]);
			for(int i = 1; i < 4; i++)
				parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
			return parts;
		}
		catch(IllegalArgumentException e) {
			return null;
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
