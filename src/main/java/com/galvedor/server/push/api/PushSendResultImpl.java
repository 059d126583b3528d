package com.galvedor.server.push.api;

import com.galvedor.push.IPushSendResult;

import java.util.List;

/**
 * The outcome of a send per target, as the session APIs hand it out.
 */
public final class PushSendResultImpl implements IPushSendResult
{
	private final String sendID;
	private final List< ITargetOutcome > outcomes;

	public PushSendResultImpl( String sendID, List< ? extends ITargetOutcome > outcomes )
	{
		this.sendID = sendID;
		this.outcomes = List.copyOf( outcomes );
	}

	@Override
	public List< ITargetOutcome > getOutcomes()
	{
		return outcomes;
	}

	@Override
	public String toString()
	{
		return "PushSendResult[" + sendID + ", " + outcomes.size() + " target(s)]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
