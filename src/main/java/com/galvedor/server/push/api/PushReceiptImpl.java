package com.galvedor.server.push.api;

import com.galvedor.prop.PropCnr;
import com.galvedor.push.IPushReceipt;

/**
 * A client's report that a notification was shown or clicked.
 *
 * @param server the push server ID the notification names, or null
 */
public record PushReceiptImpl( String messageID, String deviceUUID, long userID, String appID, String server )
		implements IPushReceipt
{
	/**
	 * The receipt of a client's report: its "message" ID and its "server".
	 */
	public static PushReceiptImpl of( PropCnr message, long uid, String deviceUuid, String appID )
	{
		return new PushReceiptImpl( message.getString( "message" ), deviceUuid, uid, appID, message.getString( "server" ) ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The action a CLICKED report states, or null when the notification itself was clicked. */
	public static String action( PropCnr message )
	{
		return message.getString( "action" ); //$NON-NLS-1$
	}

	@Override
	public String getMessageID()
	{
		return messageID;
	}

	@Override
	public String getDeviceUUID()
	{
		return deviceUUID;
	}

	@Override
	public long getUserID()
	{
		return userID;
	}

	@Override
	public String getAppID()
	{
		return appID;
	}
}
