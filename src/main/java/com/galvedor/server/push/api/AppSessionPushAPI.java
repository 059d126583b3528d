/*
 * Serves the application session's Push notification calls in two ways. Sends and subscription
 * counts run through runOff against the server Push engine. Each of them is narrowed to this
 * session's App ID, waits up to 120 seconds for the engine's result, and turns it into a send
 * result. The calls that target a client session first check that this application session owns
 * that client. They then hand the work to the client's own notification API, wrapping the callback
 * so that completion goes through complete. Argument checks run on the calling thread before any
 * dispatch, so they throw to the caller instead of reaching the callback.
 */
package com.galvedor.server.push.api;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.push.IAppSessionPushNotificationAPI;
import com.galvedor.push.IPushDeviceState;
import com.galvedor.push.IPushNotification;
import com.galvedor.push.IPushNotificationAPI;
import com.galvedor.push.IPushSendResult;
import com.galvedor.push.IPushSubscribeResult;
import com.galvedor.push.PushSendOptions;
import com.galvedor.server.push.engine.PushEngine;
import com.galvedor.server.push.engine.PushMessage;
import com.galvedor.server.push.engine.PushResultImpl;
import com.galvedor.server.push.engine.PushSendRequest;
import com.galvedor.server.push.engine.SubscriptionFilter;
import com.galvedor.server.push.engine.store.UserDirectory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * The notification API of an application session: the server-side counterpart of
 * the Client API's {@code IPushNotificationAPI} ({@link ClientSessionPushAPI}).
 *
 * <p>All operations are asynchronous and callback-based: the sends and counts are
 * run off the application worker, and their outcome is delivered to the callback.
 * The client-session operations are only allowed on client sessions of this
 * application session.</p>
 */
public final class AppSessionPushAPI extends PushSessionAPI implements IAppSessionPushNotificationAPI
{
	public AppSessionPushAPI( IPushSessionContext ctx )
	{
		super( ctx );
	}

	@Override
	public void sendToUser( IPushNotification message, String topic, PushSendOptions options,
			BiFunction< IPushSendResult, Exception, Void > callback )
	{
		// These null checks run before runOff, so a missing argument throws here and the callback
		// is never invoked.
		Objects.requireNonNull( message, "notification" );
		Objects.requireNonNull( topic, "topic" );
		Objects.requireNonNull( callback, "callback" );
		// Validating the options before dispatch means a bad time-to-live fails the call itself,
		// not the asynchronous outcome.
		PushRequestSupport.validateTimeToLive( options );
		runOff( "sendToUser", callback, () -> {
			// The user is looked up inside the off-worker action, so the user is whoever is
			// authenticated when the action runs, not when the call was made.
			long uid = user( "sendToUser" );
			PushEngine engine = engine();
			// a targeted send to the own user, narrowed to the own App: a multi-App user
			// does not receive the Push of its other Apps' installations here
			SubscriptionFilter target = new SubscriptionFilter().users( uid ).applications( ctx.getAppID() ).topics( topic );
			return sendPush( engine, target, message, topic, options );
		} );
	}

	@Override
	public void sendToUsers( Collection< String > recipients, IPushNotification message, String topic,
			PushSendOptions options, BiFunction< IPushSendResult, Exception, Void > callback )
	{
		Objects.requireNonNull( recipients, "recipients" );
		Objects.requireNonNull( message, "notification" );
		Objects.requireNonNull( topic, "topic" );
		Objects.requireNonNull( callback, "callback" );
		// An empty list is refused outright, because an empty user list in the filter could widen
		// the target instead of narrowing it.
		if ( recipients.isEmpty() )
			throw new IllegalArgumentException(
					"recipients is empty: a broadcast is sendToTopic, never an empty list" ); //$NON-NLS-1$
		// detected BEFORE the off-worker dispatch, like the empty-list case: a recipient
		// list must never silently become a broadcast to everybody
		List< String > resolved = new ArrayList<>( recipients );
		// The loop checks the copy, and that same copy is later resolved, so entries added to the
		// caller's collection afterwards are never sent. A null entry is rejected, and " * "
		// counts as "*" because of trim.
		for ( String recipient : resolved )
			if ( recipient == null || "*".equals( recipient.trim() ) )
				throw new IllegalArgumentException( "recipients must not contain '*': a broadcast is sendToTopic" ); //$NON-NLS-1$
		PushRequestSupport.validateTimeToLive( options );
		runOff( "sendToUsers", callback, () -> {
			PushEngine engine = engine();
			// Names are turned into user references on the off-worker thread. Only the references
			// returned here become targets.
			List< UserDirectory.UserRef > targets = engine.getUsers().resolve( resolved );
			if ( targets.isEmpty() ) // nobody to deliver to -> the same in-flight envelope, empty
				return new PushSendResultImpl( UUID.randomUUID().toString(), List.of() );
			// For example, three resolved references give a three-element uid array in the same
			// order, and the filter then matches any of those users within the own App.
			long[] uids = new long[ targets.size() ];
			for ( int i = 0; i < uids.length; i++ )
				uids[ i ] = targets.get( i ).uid();
			SubscriptionFilter target = new SubscriptionFilter().users( uids ).applications( ctx.getAppID() ).topics( topic );
			return sendPush( engine, target, message, topic, options );
		} );
	}

	@Override
	public void sendToTopic( String topic, IPushNotification message, PushSendOptions options,
			BiFunction< IPushSendResult, Exception, Void > callback )
	{
		Objects.requireNonNull( topic, "topic" );
		Objects.requireNonNull( message, "notification" );
		Objects.requireNonNull( callback, "callback" );
		PushRequestSupport.validateTimeToLive( options );
		runOff( "sendToTopic", callback, () -> {
			PushEngine engine = engine();
			// a broadcast, narrowed to the own App's subscriptions
			SubscriptionFilter target = new SubscriptionFilter().applications( ctx.getAppID() ).topics( topic );
			return sendPush( engine, target, message, topic, options );
		} );
	}

	@Override
	public void countSubscriptions( String topic, BiFunction< Integer, Exception, Void > callback )
	{
		Objects.requireNonNull( callback, "callback" );
		runOff( "countSubscriptions", callback, () -> {
			PushEngine engine = engine();
			// Counts the own App's subscriptions. The topic is not null-checked in this method and
			// goes through topics(...) as given. The first argument is null and the last list is
			// empty.
			return engine.getStore().count( null, List.of( ctx.getAppID() ), topics( topic ), List.of() );
		} );
	}

	/**
	 * Sends a message to the subscriptions matching the filter, waits up to 120 seconds
	 * for the engine's result and converts it into a result envelope.
	 */
	private PushSendResultImpl sendPush( PushEngine engine, SubscriptionFilter target, IPushNotification message,
			String topic, PushSendOptions options ) throws Exception
	{
		// One correlation ID is put into the pushed message and also into the returned result, so
		// the two can be matched.
		String correlationID = UUID.randomUUID().toString();
		PushMessage push = PushRequestSupport.buildMessage( message, ctx.getAppID(), topic, correlationID, engine.getServerId(),
				PushRequestSupport.timeToLiveMillis( message, options ) );
		PushSendRequest request = new PushSendRequest( push, target, null,
				PushRequestSupport.urgency( options ), PushRequestSupport.deliveryMode( options ), null );
		// This blocks the off-worker thread for up to 120 seconds. A timeout or a failed future
		// throws out of the action passed to runOff. The cast expects the engine's future to
		// produce a PushResultImpl.
		PushResultImpl result = ( PushResultImpl ) engine.send( request, null ).get( 120L, TimeUnit.SECONDS );
		return PushRequestSupport.buildSendResult( correlationID, result, engine.getUsers() );
	}

	private IPushNotificationAPI resolveClientApi( IClientSessionGyro client )
	{
		Objects.requireNonNull( client, "client" );
		// A foreign client session throws right away on the caller's thread. An owned client
		// session is accepted even when it is disposed.
		if ( !ctx.ownsClient( client ) )
			throw new IllegalArgumentException( "the client session belongs to another application session" ); //$NON-NLS-1$
		// Null marks a disposed client session, which runForApi reports as a failure through the
		// callback.
		return client.isDisposed() ? null : client.getPushNotificationAPI();
	}

	private < R > BiFunction< R, Exception, Void > completeWith( String operation, BiFunction< R, Exception, Void > callback )
	{
		// Turns the client API's result and error pair into one complete call, tagged with the
		// operation name. The null return satisfies the Void result type.
		return ( result, error ) -> {
			complete( operation, callback, result, error );
			return null;
		};
	}

	private < R > void runForApi( String operation, IPushNotificationAPI notificationAPI, BiFunction< R, Exception, Void > callback, Consumer< BiFunction< R, Exception, Void > > action )
	{
		// Here a disposed client session is reported as a "no_device" failure through the callback
		// and is not thrown.
		if ( notificationAPI == null )
			fail( operation, callback, "no_device", operation + ": the client session is disposed" );
		else
			action.accept( completeWith( operation, callback ) );
	}

	@Override
	public void queryDeviceState( IClientSessionGyro client, BiFunction< IPushDeviceState, Exception, Void > callback )
	{
		// The callback is checked before the client is resolved, so a null callback and a null
		// client both fail with NullPointerException before anything is dispatched.
		Objects.requireNonNull( callback, "callback" );
		IPushNotificationAPI notificationAPI = resolveClientApi( client );
		runForApi( "queryDeviceState", notificationAPI, callback, call -> notificationAPI.queryDeviceState( call ) );
	}

	@Override
	public void subscribe( IClientSessionGyro client, String topic, BiFunction< IPushSubscribeResult, Exception, Void > callback )
	{
		Objects.requireNonNull( topic, "topic" );
		Objects.requireNonNull( callback, "callback" );
		IPushNotificationAPI notificationAPI = resolveClientApi( client );
		runForApi( "subscribe", notificationAPI, callback, call -> notificationAPI.subscribe( topic, call ) );
	}

	@Override
	public void unsubscribe( IClientSessionGyro client, String topic, BiFunction< Integer, Exception, Void > callback )
	{
		Objects.requireNonNull( topic, "topic" );
		Objects.requireNonNull( callback, "callback" );
		IPushNotificationAPI notificationAPI = resolveClientApi( client );
		runForApi( "unsubscribe", notificationAPI, callback, call -> notificationAPI.unsubscribe( topic, call ) );
	}

	@Override
	public void resetDevice( IClientSessionGyro client, BiFunction< Integer, Exception, Void > callback )
	{
		Objects.requireNonNull( callback, "callback" );
		IPushNotificationAPI notificationAPI = resolveClientApi( client );
		runForApi( "resetDevice", notificationAPI, callback, call -> notificationAPI.resetDevice( call ) );
	}

	@Override
	public void resetDeviceEverywhere( IClientSessionGyro client, BiFunction< Integer, Exception, Void > callback )
	{
		Objects.requireNonNull( callback, "callback" );
		IPushNotificationAPI notificationAPI = resolveClientApi( client );
		runForApi( "resetDeviceEverywhere", notificationAPI, callback, call -> notificationAPI.resetDeviceEverywhere( call ) );
	}

	@Override
	public void sendToClient( IClientSessionGyro client, IPushNotification message, String topic, PushSendOptions options,
			BiFunction< IPushSendResult, Exception, Void > callback )
	{
		Objects.requireNonNull( message, "notification" );
		Objects.requireNonNull( topic, "topic" );
		Objects.requireNonNull( callback, "callback" );
		// thrown synchronously, before the client session is even resolved - like every
		// other argument precondition of this class
		PushRequestSupport.validateTimeToLive( options );
		IPushNotificationAPI notificationAPI = resolveClientApi( client );
		// The message, topic and options go unchanged to the client session's own send, which
		// builds and targets the notification itself. This class's sendPush path is not used here.
		runForApi( "sendToClient", notificationAPI, callback, call -> notificationAPI.sendToClient( message, topic, options, call ) );
	}
}
