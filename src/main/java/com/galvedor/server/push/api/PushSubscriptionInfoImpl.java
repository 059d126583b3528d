package com.galvedor.server.push.api;

import com.galvedor.push.IPushSubscriptionInfo;
import com.galvedor.push.PushTransport;
import com.galvedor.server.push.engine.store.SubscriptionRecord;

/**
 * A stored subscription as the session APIs hand it out.
 */
public record PushSubscriptionInfoImpl( String userName, String appID, String topic, String deviceUUID,
		PushTransport transport, long created, long lastSeen, String userAgent ) implements IPushSubscriptionInfo
{
	public static PushSubscriptionInfoImpl of( SubscriptionRecord record, String userName )
	{
		return new PushSubscriptionInfoImpl( userName, record.appId(), record.topic(), record.deviceUuid(), record.transport(),
				record.created(), record.lastSeen(), record.userAgent() );
	}

	@Override
	public String getUserName()
	{
		return userName;
	}

	@Override
	public String getAppID()
	{
		return appID;
	}

	@Override
	public String getTopic()
	{
		return topic;
	}

	@Override
	public String getDeviceUUID()
	{
		return deviceUUID;
	}

	@Override
	public PushTransport getTransport()
	{
		return transport;
	}

	@Override
	public long getCreated()
	{
		return created;
	}

	@Override
	public long getLastSeen()
	{
		return lastSeen;
	}

	@Override
	public String getUserAgent()
	{
		return userAgent;
	}
}
