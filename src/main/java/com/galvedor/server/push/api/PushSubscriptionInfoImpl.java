/*
 * Presents a stored subscription record as the public subscription info, pairing the record's
 * device UUID with a user name the caller supplies rather than one taken from the record.
 */
package com.galvedor.server.push.api;

import com.galvedor.push.IPushSubscriptionInfo;
import com.galvedor.server.push.engine.store.SubscriptionRecord;

/**
 * A stored subscription as the session APIs hand it out.
 */
public record PushSubscriptionInfoImpl( String userName, String deviceUUID ) implements IPushSubscriptionInfo
{
	public static PushSubscriptionInfoImpl of( SubscriptionRecord record, String userName )
	{
		return new PushSubscriptionInfoImpl( userName, record.deviceUuid() );
	}

	@Override
	public String getUserName()
	{
		return userName;
	}

	@Override
	public String getDeviceUUID()
	{
		return deviceUUID;
	}
}
