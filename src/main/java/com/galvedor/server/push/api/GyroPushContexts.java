package com.galvedor.server.push.api;

import com.galvedor.ILog;
import com.galvedor.WorkerTask;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.push.PushChannelProps;
import com.galvedor.push.VAPIDKeys;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.push.engine.PushEngine;
import com.galvedor.server.user.AuthenticatedUser;

import java.net.InetSocketAddress;

/**
 * Factories connecting the Server Push implementation to the Gyro sessions: the
 * {@link IPushSessionContext} adapters of the session-bound Push APIs, and the Gyro
 * lifecycle hooks which prepare the Push channel of connecting clients.
 */
public final class GyroPushContexts
{
	private GyroPushContexts()
	{
	}

	// ------------------------------------------------------------- contexts

	/**
	 * The Push session context of a client session.
	 *
	 * @param session the client session; non-null
	 * @return the context; never null
	 */
	public static IPushSessionContext forClient( ClientSessionGyro session )
	{
		return new IPushSessionContext()
		{
			@Override
			public String getAppID()
			{
				// Every getter reads the session again on each call, so a user authenticated after
				// this context was created is seen.
				return session.getAppSessionGyro().getAppFactory().getAppID();
			}

			@Override
			public long getUserID()
			{
				return currentUserId( session.getAppSessionGyro() );
			}

			@Override
			public String getUserName()
			{
				return currentUserName( session.getAppSessionGyro() );
			}

			@Override
			public boolean isDisposed()
			{
				return session.isDisposed();
			}

			@Override
			public boolean post( WorkerTask< ?, ?, ? > task )
			{
				return session.getClientWorker().post( task );
			}

			@Override
			public PushEngine getEngine()
			{
				// May be null when the server has no Push engine or does not support one.
				return pushEngineOf( session.getAppSessionGyro().getServer() );
			}

			@Override
			public boolean ownsClient( IClientSessionGyro client )
			{
				// a client session-bound context owns no other client session
				return false;
			}

			@Override
			public String describe()
			{
				String text = "client session " + session.getClientSessionInfo().getConnectionIDString(); //$NON-NLS-1$
				return text;
			}

			@Override
			public PushChannelProps getChannel()
			{
				return PushChannelProps.of( session.getEnvironment() );
			}

			@Override
			public String getHostName()
			{
				return session.getClientSessionInfo().getHostName();
			}

			@Override
			public String getRemoteAddress()
			{
				// Null unless the remote address is an InetSocketAddress with a resolved address.
				return session.getClientSessionInfo().getRemoteAddress() instanceof InetSocketAddress socketAddress && socketAddress.getAddress() != null
						? socketAddress.getAddress().getHostAddress()
						: null;
			}
		};
	}

	/**
	 * Prepares the Push Notification channel of a connecting client, if present: the
	 * valid VAPID public keys of the App's and of the wildcard configuration, the
	 * Server ID and App ID, the authenticated state and the receipt listener are set,
	 * and an authenticated session is auto-subscribed when so configured.
	 *
	 * @param session the connected client session; non-null
	 */
	public static void onClientSessionCreated( ClientSessionGyro session )
	{
		PushChannelProps channel = PushChannelProps.of( session.getEnvironment() );
		// A client without a Push channel gets no Push setup at all.
		if ( channel == null )
			return;
		AppSessionGyro app = session.getAppSessionGyro();
		PushEngine engine = pushEngineOf( app.getServer() );
		// the per-App configuration provides the App's key, the wildcard configuration
		// the server key
		PushProps ownProps = engine != null ? engine.getConfigs().get( app.getAppFactory().getAppID() ) : null;
		String ownKey = ownProps != null ? ownProps.getPublicVAPIDKey() : null;
		// A key is set only when validatePublicKey returns null for it. Otherwise the channel is
		// left without that key.
		if ( ownKey != null && VAPIDKeys.validatePublicKey( ownKey ) == null )
			channel.setPublicKey( ownKey );
		PushProps wildcard = engine != null ? engine.getConfigs().get( "*" ) : null;
		String serverKey = wildcard != null ? wildcard.getPublicVAPIDKey() : null;
		if ( serverKey != null && VAPIDKeys.validatePublicKey( serverKey ) == null )
			channel.setServerPublicKey( serverKey );
		// Without an engine, no configs are read and the channel gets no Server ID or App ID.
		if ( engine != null)
			channel.setServer( engine.getServerId(), app.getAppFactory().getAppID() );
		// currentUserId returns -1 for "no user", so any ID of zero or above counts as
		// authenticated.
		channel.setAuthenticated( currentUserId( app ) >= 0 );
		channel.setReceiptListener( ( message, click ) -> reportReceipt( session, channel, message, click ) );
		// IMMEDIATE auto-subscription: a client connecting AFTER a (re-)authentication
		// still registers its Push Subscription
		if ( currentUserId( app ) >= 0 )
			subscribeOnSignIn( session, engine );
	}

	/**
	 * Re-evaluates the authenticated state of all connected client sessions of the
	 * application session: every Push channel gets the current state, and when
	 * authenticated, the client is auto-subscribed when so configured.
	 *
	 * @param app the application session; non-null
	 */
	public static void onUserAuthenticated( AppSessionGyro app )
	{
		// On a sign-out the channels are only marked unauthenticated; nothing is unsubscribed
		// here.
		boolean authenticated = currentUserId( app ) >= 0;
		PushEngine engine = pushEngineOf( app.getServer() );
		for ( ClientSessionGyro session : app.getClientSessionGyros() )
		{
			PushChannelProps channel = PushChannelProps.of( session.getEnvironment() );
			if ( channel != null )
			{
				channel.setAuthenticated( authenticated );
				// auto-subscription also for the client sessions already connected
				if ( authenticated )
					subscribeOnSignIn( session, engine );
			}
		}
	}

	/**
	 * The auto-subscription at login: subscribes the client through its
	 * {@link ClientSessionPushAPI} when the configuration stored in the Push
	 * Notification Engine enables it. No - or a foreign - Push Notification Engine
	 * disables the feature.
	 *
	 * @param session the client session; non-null
	 * @param engine  the server-wide Push Notification Engine, or null
	 */
	static void subscribeOnSignIn( ClientSessionGyro session, PushEngine engine )
	{
		if ( !hasSubscribeAtSignIn( engine, session.getAppSessionGyro().getAppFactory().getAppID() ) )
			return;
		// Only a ClientSessionPushAPI is auto-subscribed; any other API implementation is skipped
		// silently.
		if ( session.getPushNotificationAPI() instanceof ClientSessionPushAPI clientAPI )
			clientAPI.subscribeAtSignIn();
	}

	/** Whether the stored configuration of the given App enables the auto-subscription at login. */
	static boolean hasSubscribeAtSignIn( PushEngine engine, String appID )
	{
		// Only the App's own config is consulted, not the "*" one, so the wildcard entry never
		// enables auto-subscription.
		PushProps props = engine != null ? engine.getConfigs().get( appID ) : null;
		return props != null && props.isSubscribeAtSignIn();
	}

	/**
	 * The receipt listener of a client channel: converts the reported status into a
	 * {@link PushReceiptImpl} and hands it to the engine's event reporter, with the
	 * action of a CLICKED report. Without a running engine or an authenticated user,
	 * the report is dropped and logged.
	 *
	 * @param session the client session whose channel reported; non-null
	 * @param channel the reporting channel; non-null
	 * @param message the reported data; non-null
	 * @param clicked {@code true} for a CLICKED report, else SHOWN
	 */
	static void reportReceipt( ClientSessionGyro session, PushChannelProps channel, PropCnr message, boolean clicked )
	{
		AppSessionGyro app = session.getAppSessionGyro();
		PushEngine engine = pushEngineOf( app.getServer() );
		long uid = currentUserId( app );
		// Both checks run on every report, because the engine and the user may have changed since
		// the listener was installed.
		if ( engine == null || uid < 0 )
		{
			String reason = engine == null ? "no Push Notification engine is running" : "the session has no authenticated user"; //$NON-NLS-1$
			ILog.INFO( GyroPushContexts.class, "Push Notification " + ( clicked ? "CLICKED" : "SHOWN" ) + " report of message " + message.getString( "message" ) + " dropped: " + reason + " (client session " + session.getClientSessionInfo().getConnectionIDString() + ")" ); //$NON-NLS-1$
			return;
		}
		PushReceiptImpl receipt = PushReceiptImpl.of( message, uid, channel.getDeviceUUID(), app.getAppFactory().getAppID() );
		// The action is passed only for a CLICKED report; SHOWN reports pass null.
		engine.getEvents().report( receipt, clicked ? PushReceiptImpl.action( message ) : null, receipt.server() );
	}

	/**
	 * The Push session context of an application session.
	 *
	 * @param session the application session; non-null
	 * @return the context; never null
	 */
	public static IPushSessionContext forApp( AppSessionGyro session )
	{
		return new IPushSessionContext()
		{
			@Override
			public String getAppID()
			{
				return session.getAppFactory().getAppID();
			}

			@Override
			public long getUserID()
			{
				return currentUserId( session );
			}

			@Override
			public String getUserName()
			{
				return currentUserName( session );
			}

			@Override
			public boolean isDisposed()
			{
				return session.isDisposed();
			}

			@Override
			public boolean post( WorkerTask< ?, ?, ? > task )
			{
				return session.getAppWorker().post( task );
			}

			@Override
			public PushEngine getEngine()
			{
				return pushEngineOf( session.getServer() );
			}

			@Override
			public boolean ownsClient( IClientSessionGyro client )
			{
				// Ownership is identity: the very same object must be among this session's client
				// sessions.
				for ( ClientSessionGyro owned : session.getClientSessionGyros() )
					if ( owned == client )
						return true;
				return false;
			}

			@Override
			public String describe()
			{
				String text = "application session " + session.getAppSessionInfo().getConnectionIDString(); //$NON-NLS-1$
				return text;
			}
		};
	}

	// ------------------------------------------------------------- helpers

	/** The authenticated user ID of an application session, or -1. */
	static long currentUserId( AppSessionGyro session )
	{
		AuthenticatedUser user = session.getAuthenticatedUser();
		// Returns -1 when there is no user, the user is undefined or its basic info is missing.
		return user != null && !user.isUndefined() && user.getBasicUserInfo() != null ? user.getBasicUserInfo().id : -1L;
	}

	/** The authenticated user name of an application session, or {@code null}. */
	static String currentUserName( AppSessionGyro session )
	{
		AuthenticatedUser user = session.getAuthenticatedUser();
		return user != null && !user.isUndefined() && user.getBasicUserInfo() != null ? user.getBasicUserInfo().userName : null;
	}

	/** The server-side Push Notification Engine, or {@code null} if there is none or it is not supported. */
	static PushEngine pushEngineOf( ServerShell server )
	{
		try
		{
			// Returns null both for an engine of another type and when the server throws
			// UnsupportedOperationException.
			return server.getPushNotificationEngine() instanceof PushEngine pushEngine ? pushEngine : null;
		}
		catch ( UnsupportedOperationException unsupported )
		{
			return null;
		}
	}
}
