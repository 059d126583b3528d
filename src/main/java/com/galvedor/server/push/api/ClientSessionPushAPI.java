package com.galvedor.server.push.api;

import com.galvedor.ILog;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.push.PushChannelProps;
import com.galvedor.push.IPushDeviceState;
import com.galvedor.push.IPushNotification;
import com.galvedor.push.IPushNotificationAPI;
import com.galvedor.push.IPushSendResult;
import com.galvedor.push.IPushSubscribeResult;
import com.galvedor.push.PushNotificationException;
import com.galvedor.push.PushSendOptions;
import com.galvedor.push.PushTransport;
import com.galvedor.server.push.engine.PushEngine;
import com.galvedor.server.push.engine.PushMessage;
import com.galvedor.server.push.engine.PushResultImpl;
import com.galvedor.server.push.engine.PushSendRequest;
import com.galvedor.server.push.engine.SubscriptionFilter;
import com.galvedor.server.push.engine.store.SubscriptionStore;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

/**
 * The notification API of a client session, on the device of its {@link PushChannelProps push
 * channel}: the device subscribes in the client with one of the VAPID keys the channel offers, or
 * through FCM, and reports its subscription in the channel; the operations here register that
 * subscription under the session's user and application, remove it, and send to the device.
 */
public final class ClientSessionPushAPI extends PushSessionAPI implements IPushNotificationAPI
{
	/** The Topic a client is subscribed to when its user signs in: the application's general one. */
	public static final String SIGN_IN_TOPIC = ""; //$NON-NLS-1$

	/** The push state of the device. */
	record DeviceState() implements IPushDeviceState
	{
	}

	/** The outcome of a subscription. */
	record SubscribeResult() implements IPushSubscribeResult
	{
	}

	public ClientSessionPushAPI( IPushSessionContext ctx )
	{
		super( ctx );
	}

	/** The channel of the session, or a {@code no_device} fault. */
	private PushChannelProps channel( String operation ) throws PushNotificationException
	{
		PushChannelProps channel = ctx.getChannel();
		if ( channel == null || channel.isDisposed() || channel.getDeviceUUID() == null )
			throw new PushNotificationException( "no_device", operation + ": the client session has no push channel or device ID" ); //$NON-NLS-1$ //$NON-NLS-2$
		return channel;
	}

	@Override
	public void queryDeviceState( BiFunction< IPushDeviceState, Exception, Void > callback )
	{
		Objects.requireNonNull( callback, "callback" ); //$NON-NLS-1$
		runOff( "queryDeviceState", callback, () -> { //$NON-NLS-1$
			channel( "queryDeviceState" ); //$NON-NLS-1$
			return new DeviceState();
		} );
	}

	@Override
	public void subscribe( String topic, BiFunction< IPushSubscribeResult, Exception, Void > callback )
	{
		Objects.requireNonNull( topic, "topic" ); //$NON-NLS-1$
		Objects.requireNonNull( callback, "callback" ); //$NON-NLS-1$
		runOff( "subscribe", callback, () -> { //$NON-NLS-1$
			long uid = user( "subscribe" ); //$NON-NLS-1$
			PushEngine engine = engine();
			PushChannelProps channel = channel( "subscribe" ); //$NON-NLS-1$
			String subscription = channel.getSubscription();
			PushTransport transport = channel.getTransport();
			if ( subscription == null || transport == null )
				throw new PushNotificationException( "no_subscription", "subscribe: the device has not subscribed to push notifications" ); //$NON-NLS-1$ //$NON-NLS-2$
			PushProps props = engine.getConfigs().get( ctx.getAppID() );
			String host = ctx.getHostName();
			SubscriptionStore store = engine.getStore();
			store.register( uid, ctx.getAppID(), topic, channel.getDeviceUUID(), transport, subscription,
					host != null ? host : "", null, ctx.getRemoteAddress(), channel.getSubscriptionKey(), //$NON-NLS-1$
					props != null ? props.getFCMProjectID() : null );
			String region = regionOf( engine, ctx.getRemoteAddress() );
			if ( region != null )
				store.setRegion( uid, channel.getDeviceUUID(), region );
			return new SubscribeResult();
		} );
	}

	private static String regionOf( PushEngine engine, String address )
	{
		try
		{
			return address != null ? engine.getResolver().regionOf( InetAddress.getByName( address ) ) : null;
		}
		catch ( UnknownHostException e )
		{
			return null;
		}
	}

	/**
	 * Subscribes the device to the {@link #SIGN_IN_TOPIC} when its user signs in; the outcome is
	 * only logged.
	 */
	public void subscribeAtSignIn()
	{
		subscribe( SIGN_IN_TOPIC, ( result, error ) -> {
			if ( error != null )
				ILog.FINE( ClientSessionPushAPI.class, "Push subscription at sign-in not made (" + ctx.describe() + "): " + error.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		} );
	}

	@Override
	public void unsubscribe( String topic, BiFunction< Integer, Exception, Void > callback )
	{
		Objects.requireNonNull( topic, "topic" ); //$NON-NLS-1$
		Objects.requireNonNull( callback, "callback" ); //$NON-NLS-1$
		runOff( "unsubscribe", callback, () -> //$NON-NLS-1$
			engine().getStore().unregister( user( "unsubscribe" ), ctx.getAppID(), topic, channel( "unsubscribe" ).getDeviceUUID() ) ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void resetDevice( BiFunction< Integer, Exception, Void > callback )
	{
		Objects.requireNonNull( callback, "callback" ); //$NON-NLS-1$
		runOff( "resetDevice", callback, () -> //$NON-NLS-1$
			engine().getStore().unregister( user( "resetDevice" ), ctx.getAppID(), null, channel( "resetDevice" ).getDeviceUUID(), "reset" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public void resetDeviceEverywhere( BiFunction< Integer, Exception, Void > callback )
	{
		Objects.requireNonNull( callback, "callback" ); //$NON-NLS-1$
		runOff( "resetDeviceEverywhere", callback, () -> { //$NON-NLS-1$
			user( "resetDeviceEverywhere" ); //$NON-NLS-1$
			return engine().getStore().removeByDevice( channel( "resetDeviceEverywhere" ).getDeviceUUID() ); //$NON-NLS-1$
		} );
	}

	@Override
	public void sendToClient( IPushNotification message, String topic, PushSendOptions options,
			BiFunction< IPushSendResult, Exception, Void > callback )
	{
		Objects.requireNonNull( message, "notification" ); //$NON-NLS-1$
		Objects.requireNonNull( topic, "topic" ); //$NON-NLS-1$
		Objects.requireNonNull( callback, "callback" ); //$NON-NLS-1$
		PushRequestSupport.validateTimeToLive( options );
		runOff( "sendToClient", callback, () -> { //$NON-NLS-1$
			long uid = user( "sendToClient" ); //$NON-NLS-1$
			PushEngine engine = engine();
			String device = channel( "sendToClient" ).getDeviceUUID(); //$NON-NLS-1$
			String correlationID = UUID.randomUUID().toString();
			PushMessage push = PushRequestSupport.buildMessage( message, ctx.getAppID(), topic, correlationID, engine.getServerId(),
					PushRequestSupport.timeToLiveMillis( message, options ) );
			SubscriptionFilter target = new SubscriptionFilter().users( uid ).applications( ctx.getAppID() ).topics( topic ).devices( device );
			PushResultImpl result = ( PushResultImpl ) engine.send( new PushSendRequest( push, target, null, PushRequestSupport.urgency( options ),
					PushRequestSupport.deliveryMode( options ), null ), null ).get( 120L, TimeUnit.SECONDS );
			return PushRequestSupport.buildSendResult( correlationID, result, engine.getUsers() );
		} );
	}
}
