package com.galvedor.push;

/**
 * Follows the push events of the user and application of a session.
 */
public interface IPushNotificationListener {

	void onSubscriptionCreated(IPushSubscriptionInfo subscription);

	void onSubscriptionRemoved(IPushSubscriptionInfo subscription, String reason);

	/** A send failed for one target. */
	void onSendFailed(String sendID, IPushSendResult.ITargetOutcome outcome);

	/** A notification was shown. */
	void onNotificationReceived(IPushReceipt receipt);

	/** A notification or one of its actions was clicked. */
	void onNotificationAction(IPushReceipt receipt, String actionID);
}
