package com.galvedor.server.push.engine;

import com.galvedor.ILog;
import com.galvedor.push.PushNotificationEngineProvider;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.push.engine.http.PushHttpHandler;
import com.galvedor.server.push.engine.http.PushServlet;
import com.galvedor.server.push.engine.http.ServerAuthenticator;

/**
 * {@link IServerModule} wrapping the Push Notification engine for a {@link ServerShell}: transports, subscription
 * store, spool and the {@code /iizi-push/*} servlet.
 *
 * <h2>Lifecycle</h2>
 * <ul>
 * <li>{@link #initialize} builds the engine (settings → store → spool → transports) and registers
 * it with the {@link PushNotificationEngineProvider}, but opens nothing;
 * <li>{@link #onServerReady} starts the engine and registers the HTTP endpoints;
 * <li>{@link #dispose} removes the endpoints, disposes the engine and unregisters it from the provider.
 * </ul>
 *
 * <h2>HTTP endpoints</h2>
 * The endpoints mount at {@value #ENDPOINT_BASE} + {@code /*} as {@link PushServlet}, registered through the
 * server's {@code registerServlet}.
 */
public final class PushServerModule implements IServerModule<Object>
{
	/** Prefix the push endpoints mount under; the servlet is registered at {@code <prefix>/*}. */
	public static final String ENDPOINT_BASE = "/iizi-push";

	private IServer server;
	private PushEngine engine;
	private PushHttpHandler httpHandler;
	private PushServlet servlet;

	@Override
	public String getModuleName()
	{
		return "Push Notification";
	}

	@Override
	public String getModuleDescripion()
	{
		return "Push Notification engine: VAPID and FCM transports, subscription store, "
				+ "spool and the " + ENDPOINT_BASE + "/* servlet";
	}

	@Override
	public IEndPointConstructor<Object> initialize(IServer server) throws Exception
	{
		// Kept so that dispose can unregister the servlet from the same server.
		this.server = server;
		engine = PushEngineFactory.build(server);
		// The engine is visible through the provider from here on, although onServerReady has not
		// started it yet.
		PushNotificationEngineProvider.register(engine);
		// No endpoint constructor is returned; the endpoints come later as a servlet in
		// onServerReady.
		return null;
	}

	@Override
	public void onServerReady(IServer server)
	{
		// The engine is started only once the server is ready, not during module initialization.
		try
		{
			engine.start();
		}
		catch (Exception e)
		{
			ILog.SEVERE(getClass(), "Push Notification engine failed to start; the " + ENDPOINT_BASE + "/* servlet is not registered", e);
			// Returning here leaves the handler and servlet null, so dispose skips the unregister
			// step but still disposes the engine.
			return;
		}

		// Built only after a successful start; the authenticator checks credentials against the
		// engine's push credentials, then the server's users.
		httpHandler = new PushHttpHandler(engine, new ServerAuthenticator(engine.getCredentials()));
		this.servlet = new PushServlet(httpHandler);

		// The servlet field stays set even when registration fails, so dispose still calls
		// unregister with it.
		var status = server.registerServlet(ENDPOINT_BASE + "/*", servlet);
		if (status)
		{
			ILog.INFO(getClass(), "Push Notification endpoints registered: servlet at " + ENDPOINT_BASE + "/*");
		}
		else
		{
			ILog.SEVERE(getClass(), "Push Notification endpoints NOT registered: " + ENDPOINT_BASE
					+ "/* is taken or the web server is not started");
		}
	}

	@Override
	public void dispose()
	{
		// Both stay null when initialize or onServerReady never ran, or when the engine failed to
		// start.
		if (servlet != null && server != null)
		{
			server.unregisterServlet(ENDPOINT_BASE + "/*", servlet);
			servlet = null;
			httpHandler = null;
		}
		if (engine != null)
		{
			// The engine is disposed before it is removed from the provider. The field is not
			// cleared.
			engine.dispose();
			PushNotificationEngineProvider.unregister(engine);
		}
	}

	/** Engine built by {@link #initialize}; null before that. */
	public PushEngine getEngine()
	{
		return engine;
	}
}
