package com.galvedor.push;

import com.galvedor.push.region.IRegionScope;

/**
 * A send: the notification, the subscriptions it goes to and its options. A null option takes the
 * engine's default.
 */
public interface IPushSendRequest {

	IPushNotification getNotification();

	ISubscriptionFilter getFilter();

	ResidencyPolicy getResidencyPolicy();

	DeliveryUrgency getUrgency();

	DeliveryMode getDeliveryMode();

	/** The regions the sender may reach; never null. */
	IRegionScope getAuthorizationScope();
}
