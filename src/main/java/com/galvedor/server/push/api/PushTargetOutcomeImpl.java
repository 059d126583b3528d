/*
 * Flattens a resolved delivery target and its outcome into the public per-target result of a send.
 * The application, Topic, device and transport come from the target, and the user name comes from
 * the caller.
 */
package com.galvedor.server.push.api;

import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.IPushSendResult;
import com.galvedor.push.PushTransport;
import com.galvedor.server.push.engine.DeliveryTarget;

/**
 * The outcome of one target of a send, as the session APIs hand it out.
 */
public record PushTargetOutcomeImpl( String userName, String appID, String topic, String deviceUUID, PushTransport transport,
		DeliveryOutcome outcome, String detail ) implements IPushSendResult.ITargetOutcome
{
	public static PushTargetOutcomeImpl of( DeliveryTarget target, DeliveryOutcome outcome, String detail, String userName )
	{
		// A null detail becomes the empty string, so results built through this factory never
		// report a null detail.
		return new PushTargetOutcomeImpl( userName, target.getAppId(), target.getTopic(), target.getDeviceUuid(),
				target.getTransport(), outcome, detail != null ? detail : "" ); //$NON-NLS-1$
	}

	@Override
	public DeliveryOutcome getOutcome()
	{
		return outcome;
	}

	@Override
	public String getDetail()
	{
		return detail;
	}
}
