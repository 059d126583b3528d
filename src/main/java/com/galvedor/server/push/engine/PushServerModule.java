package com.galvedor.server.push.engine;

import com.galvedor.ILog;
import com.galvedor.geo.RegionLocation;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.push.PNSpoolerRoot;
import com.galvedor.prop.push.PushNotificationsProps;
import com.galvedor.push.PushNotificationEngineProvider;
import com.galvedor.push.PushTransport;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.push.engine.http.PushHttpHandler;
import com.galvedor.server.push.engine.http.PushServlet;
import com.galvedor.server.push.engine.http.ServerAuthenticator;
import com.galvedor.server.push.engine.store.SubscriptionStore;
import com.galvedor.server.push.engine.store.UserDirectory;
import com.galvedor.server.push.engine.transport.ApnsTransport;
import com.galvedor.server.push.engine.transport.FcmTransport;
import com.galvedor.server.push.engine.transport.VapidTransport;
import com.galvedor.server.user.UserSessions;
import com.galvedor.user.IAuthenticatedUser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;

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

	/**
	 * Assembles the engine from its parts. The shell is required for the applications registry, the
	 * active user sessions and the spool files; a non-shell server falls back to the shell instance for
	 * those, but its application registry yields no push configurations.
	 */
	static PushEngine createEngine(IServer server)
	{
		// A non-shell server still gets settings, spool storage and sessions from the shell
		// instance, but the configs below use the given server, so it sees no push credentials.
		var shell = server instanceof ServerShell ? (ServerShell)server : ServerShell.getInstance();

		var config = new PushEngine.Config();
		config.settings = loadSettings(shell);
		// The store and the user directory take pooled database connections on demand rather than
		// holding one.
		config.store = new SubscriptionStore(DBUtilities::getPooledConnection);
		config.users = new UserDirectory(DBUtilities::getPooledConnection);
		config.configs = AppPushConfigs.forServer(server);
		// Depends on the settings loaded above, so that assignment must come first.
		config.spool = new PushSpool(PushEngine.spoolFile(config.settings, shell.getCurrentDirectory()), new ShellSpoolStorage(shell));
		config.sessions = new ShellSessionEnumerator(shell);
		config.geo = new GeoLocator();
		// One client is shared by the VAPID and FCM transports. Redirects are not followed, and
		// the connect timeout is 15,000 ms.
		config.httpClient = new HttpClient();
		config.httpClient.setFollowRedirects(false);
		config.httpClient.setConnectTimeout(15_000);
		config.transports = new EnumMap<>(PushTransport.class);
		config.transports.put(PushTransport.VAPID, new VapidTransport(config.httpClient, config.configs));
		config.transports.put(PushTransport.FCM, new FcmTransport(config.httpClient, config.configs));
		// APNS gets neither the HTTP client nor the configs.
		config.transports.put(PushTransport.APNS, new ApnsTransport());
		return new PushEngine(config);
	}

	/**
	 * Effective engine settings: the server settings' push notifications container when present,
	 * all defaults otherwise.
	 */
	static PushNotificationsProps loadSettings(ServerShell shell)
	{
		var serverSettings = shell.getServerSettings();
		// Missing server settings, or a missing container, both fall through to the defaults.
		var settings = serverSettings != null ? serverSettings.<PushNotificationsProps> getProp(PushNotificationsProps.ATOM, PushNotificationsProps.class, false) : null;
		if (settings != null)
			return settings;

		ILog.INFO(PushServerModule.class, "Server settings carry no '" + PushNotificationsProps.ATOM.getAtomName() + "' container; using the push defaults");
		// A fresh default container, not attached to the server settings.
		return new PushNotificationsProps(PushNotificationsProps.ATOM);
	}

	/** {@link PushSpool.Storage} over the shell's file loading and saving. */
	static final class ShellSpoolStorage implements PushSpool.Storage
	{
		private final ServerShell shell;

		ShellSpoolStorage(ServerShell shell)
		{
			this.shell = shell;
		}

		@Override
		public PNSpoolerRoot load(File file) throws IOException, PropException
		{
			var atom = shell.loadFile(file);
			if (atom instanceof PNSpoolerRoot)
				return (PNSpoolerRoot)atom;

			// Any other loaded atom is rejected rather than cast; the exception carries that atom.
			throw new PropException(atom, "File " + file.getAbsolutePath() + " is not a push spool");
		}

		@Override
		public void save(File file, PNSpoolerRoot spool) throws IOException, PropException
		{
			this.shell.saveFile(file, spool);
		}
	}

	/** Live sessions through the shell's active user sessions registry. */
	static final class ShellSessionEnumerator implements PushResolver.ISessionEnumerator
	{
		private final ServerShell shell;

		ShellSessionEnumerator(ServerShell shell)
		{
			this.shell = shell;
		}

		@Override
		public List<PushResolver.LiveSession> sessions()
		{
			var live = new ArrayList<PushResolver.LiveSession>();
			if (this.shell.getActiveUserSessions() == null)
				return live;

			for (var userSessions : this.shell.getActiveUserSessions().getUserSessions())
			{
				for (var appGyro : userSessions.getAllAppSessionGyros())
				{
					var authUser = appGyro.getAuthenticatedUser();
					// Sessions without a defined, identified user are skipped, since there is no
					// user ID to match subscriptions against.
					if (authUser == null || authUser.isUndefined() || authUser.getBasicUserInfo() == null)
						continue;
					var userID = authUser.getBasicUserInfo().id;

					for (var clientGyro : appGyro.getClientSessionGyros())
					{
						InetAddress address = null;
						var clientInfo = clientGyro.getClientSessionInfo();
						var remote = clientInfo != null ? clientInfo.getRemoteAddress() : null;
						// A remote address of any other kind leaves the address null; the session
						// is still listed, and the geo locator returns null for it.
						if (remote instanceof InetSocketAddress)
							address = ((InetSocketAddress)remote).getAddress();

						// One entry per client session, so a user with several clients or
						// applications appears several times.
						live.add(new PushResolver.LiveSession(userID, appGyro.getAppID(), clientGyro, address, null));
					}
				}
			}
			return live;
		}
	}

	/**
	 * Region lookup for a client address with a short wait. Loopback, site-local, link-local and
	 * wildcard addresses are skipped outright; without a configured default regions service the
	 * lookup is off.
	 */
	static final class GeoLocator implements PushResolver.IGeoLocator
	{
		@Override
		public RegionLocation locate(InetAddress address)
		{
			// These addresses have no public region, so they are never sent to the lookup service.
			if (address == null || address.isLoopbackAddress() || address.isSiteLocalAddress()
					|| address.isLinkLocalAddress() || address.isAnyLocalAddress())
				return null;

			try
			{
				if (RegionLocationService.getDefaultName() == null) // no regions database configured: lookup disabled
					return null;
				// The wait is bounded; a timeout or interruption is caught below and yields no
				// location.
				var info = RegionLocationService.getInstance(null).createRegionLocation(address).getInfo(3000, null);
				// A reply that is not valid counts as no location.
				return info != null && info.isValid() ? info : null;
			}
			catch (TimeoutException | InterruptedException | RuntimeException e)
			{
				// best effort: a failed lookup yields no location
				ILog.FINE(GeoLocator.class, "Region lookup of " + address.getHostAddress() + " failed: " + e);
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				return null;
			}
		}
	}
}
