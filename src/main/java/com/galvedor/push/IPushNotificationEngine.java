package com.galvedor.push;

import com.galvedor.push.flow.IRoutingPlan;
import com.galvedor.push.region.IRegionTree;

import java.util.concurrent.CompletableFuture;

/**
 * The push notification engine of a server.
 */
public interface IPushNotificationEngine {

	PushEngineState getState();

	boolean isDisposed();

	void dispose();

	IPushSettings getSettings();

	IRegionTree getRegionTree();

	IPushNotificationMessageBuilder newMessageBuilder();

	IPushUserRegistry getPushUserRegistry();

	/**
	 * Resolves the targets of a send without sending.
	 */
	IRoutingPlan planSend(IPushSendRequest request) throws PushAuthorizationException;

	/**
	 * Sends; the future completes with the result when every target was dispatched.
	 *
	 * @param listener follows the progress, may be null
	 */
	CompletableFuture<PushResult> send(IPushSendRequest request, IPushProgressListener listener);
}
