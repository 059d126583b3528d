package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.Loggers;
import com.galvedor.NotFoundException;
import com.galvedor.IWebServerCompression;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.XMLUtilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.jetty.FrontEndBindingCheck;
import com.galvedor.jdbc.JDBCHelper;
import com.galvedor.jetty.IWebServerDirectoryMapper;
import com.galvedor.jetty.IntegratedWebServer;
import com.galvedor.js.build.ISourceResolver;
import com.galvedor.log.ConsoleRedirector;
import com.galvedor.log.SlotLogFile;
import com.galvedor.mail.MailSender;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.os.OSSystemInfo;
import com.galvedor.os.ThreadDeadlockDetector;
import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.push.IPushNotificationEngine;
import com.galvedor.push.PushNotificationEngineProvider;
import com.galvedor.server.api.IWebServerRequestPrinter;
import com.galvedor.server.app.AppAuthenticationUI;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.AppModuleReferences;
import com.galvedor.server.app.DBApp;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBFunctions;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.geo.ip2location.IP2LocationModule;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.hub.HubClusterId;
import com.galvedor.server.hub.HubClusterKey;
import com.galvedor.server.hub.HubDefinition;
import com.galvedor.server.hub.HubMemberClient;
import com.galvedor.server.loadbalancer.LoadBalancer;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.monitor.VirtualizedMonitorEndPoint;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.server.push.engine.PushServerModule;
import com.galvedor.server.run.remote.RemoteBuilderEndPointConstructor;
import com.galvedor.server.secrets.SecretsLifecycle;
import com.galvedor.server.security.ServerSecurityManager;
import com.galvedor.server.tools.ServerUpdater;
import com.galvedor.server.tools.ServiceWrapper;
import com.galvedor.server.upload.FileUploadModule;
import com.galvedor.server.user.ActiveUserSessions;
import com.galvedor.server.user.AdministratorSeed;
import com.galvedor.server.user.passkey.PasskeyWellKnown;
import com.galvedor.server.vsviewer.VSViewerEndPointConstructor;
import com.galvedor.server.web.FrontEndProxyCheck;
import com.galvedor.server.webengine.WebEngineHistory;
import com.galvedor.server.webengine.WebEngineRefresher;
import com.galvedor.server.webengine.WebEngineStats;
import com.galvedor.server.wsfile.WSFileProviderEngine;
import com.galvedor.txp.ITXPCoordinator;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.internet.AddressException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.transform.TransformerException;

/**
 * The standalone server: the program's start ({@link #main}) and the shell the whole server
 * reaches through {@link #getInstance()}.
 * <p>
 * The server works in its server directory: its configuration in {@code conf/server.xml}
 * (created with defaults on the first start), its web root in {@code root/}, its logs in
 * {@code logs/} and its updates in {@code updates/}. A {@code server.stop} file in the server
 * directory stops it, as the service supervisor asks.
 */
public class ServerShell implements IServer {

	/** Exit code asking the supervisor for a restart. */
	public static final int EXIT_RESTART = 100;

	/** Exit code asking the supervisor for an update, then a restart. */
	public static final int EXIT_UPDATE = 101;

	/** Exit code of bad command-line arguments. */
	public static final int EXIT_BAD_ARGUMENTS = 9;

	/** Exit code of a start that failed. */
	public static final int EXIT_START_FAILED = 8;

	/** The server configuration file, in the server directory. */
	public static final String CONFIG_FILE = "conf/server.xml";

	/** The web root, in the server directory. */
	public static final String ROOT_DIRECTORY = "root";

	/** The log directory, in the server directory. */
	public static final String LOG_DIRECTORY = "logs";

	/** The path of the WebSocket links of the server monitor. */
	public static final String MONITOR_PATH = "/monitor.ws";

	/** The directory of the files the web server provides when the settings name none, in the server directory. */
	public static final String FILES_DIRECTORY = "files";

	/** The port of the HTTP port configuration of a new configuration file. */
	public static final int DEFAULT_HTTP_PORT = 8080;

	/** The ID of the administration application, which the server loads at start. */
	public static final String ADMIN_APP_ID = "com.galvedor.serveradmin";

	/** The directory, in the server directory, where the Module projects of the administration application are laid down. */
	public static final String ADMIN_APP_DIRECTORY = "admin";

	/** The Module projects of the administration application, shipped as resources of the server. */
	private static final String[] ADMIN_APP_MODULES = { "/com/galvedor/serveradmin/ServerAdmin", "/com/galvedor/signin/SignIn" };

	/** The files of the web root laid down when it is missing. */
	private static final String[] ROOT_FILES = { "iiziApp.html", "iz/css/dir.css", "apps/iiziServer-devel-index.html", "apps/iiziServer-prod-index.html" };

	/**
	 * The supervisor the server runs under, from the -supervisor option.
	 */
	public enum Supervisor {
		/** No supervisor: an exit ends the server. */
		NONE("none"),
		/** The service supervisor (ServiceWrapper). */
		WRAPPER("wrapper");

		/** The option value, as shown. */
		public final String option;

		Supervisor(String option) {
			this.option = option;
		}
	}

	/**
	 * Why an exit (stop, restart or update) is refused.
	 */
	public enum ExitRefusal {
		/** A restart or an update needs a supervisor to start the server again. */
		UNSUPERVISED,
		/** The development server is not restarted nor updated. */
		DEVELOPMENT_SERVER,
		/** No update package is chosen. */
		NO_UPDATE_PENDING,
		/** The update request file could not be written. */
		UPDATE_REQUEST_FAILED,
		/** The server is already going down. */
		ALREADY_EXITING
	}

	/** The shell, set by the constructor. */
	private static volatile ServerShell instance;

	/** The supervisor, from the command line. */
	private static volatile Supervisor supervisor = Supervisor.NONE;

	/** Whether an unsigned update package may be installed, from the command line. */
	private static volatile boolean allowUnsignedUpdate;

	/**
	 * An application of the command line: its ID and its application jar, or its Module project
	 * directories.
	 */
	record CommandLineApplication(String id, List<File> files) {
	}

	/** The applications of the command line. */
	private static final List<CommandLineApplication> commandLineApplications = new CopyOnWriteArrayList<>();

	/** The milliseconds between two looks for the applications whose hot deploy has settled changes. */
	private static final long HOT_DEPLOY_POLL = 500L;

	/** The update package chosen for the next update, null when none. */
	private static volatile File pendingUpdate;

	/** The exit code asked for, -1 when none. */
	private volatile int exitCode = -1;

	/** The server directory. */
	private final File currentDirectory;

	/** The file redirections of the web server, by path in the server. */
	protected final Map<String, File> fileRedirections;

	private final File serverConfigFile;

	private final PropFactory propFactory;

	private final PropMgr propMgr;

	private final ServerProps serverProps;

	private final VirtualThreadGroup serverThreadGroup;

	private final CopyOnWriteArrayList<IServerDisposeListener> disposeListeners = new CopyOnWriteArrayList<>();

	/** The constructors of the end points of the WebSocket links. */
	private final CopyOnWriteArrayList<IEndPointConstructor<?>> endPointConstructors = new CopyOnWriteArrayList<>();

	/**
	 * The end points of the server itself: the server monitor, at {@link #MONITOR_PATH}.
	 */
	private final IEndPointConstructor<Object> monitorConstructor = new IEndPointConstructor<Object>() {

		@Override
		public String[] getHandledContextPaths() {
			return new String[] { MONITOR_PATH };
		}

		@Override
		public Object isHandled(ServerShell server, IWebSocketComm comm, String path, String query, Map<String, List<String>> headers) {
			return Boolean.TRUE;
		}

		@Override
		public IEndPoint createInstance(ServerShell server, long sessionID, IWebSocketComm comm, String path, String query,
				Map<String, List<String>> headers, Object hint) throws IOException {
			return new VirtualizedMonitorEndPoint(sessionID, comm, server);
		}
	};

	/** The end points, by session ID. */
	private final ConcurrentHashMap<Long, IEndPoint> endPoints = new ConcurrentHashMap<>();

	private final CopyOnWriteArrayList<IEndPointListener> endPointListeners = new CopyOnWriteArrayList<>();

	/** The last session ID given to an end point. */
	private final AtomicLong nextSessionID = new AtomicLong();

	private ServerLogger serverLogger;

	/** Runs the tasks of the server: the sending of the mails, ... */
	private final ExecutorService executorService = Executors.newVirtualThreadPerTaskExecutor();

	private IntegratedWebServer webServer;

	private volatile ServerSecurityManager securityManager;

	/** Refreshes the web engine support table, null when it is off. */
	private volatile WebEngineRefresher webEngineRefresher;

	/** The web engines of the clients since the start. */
	private final WebEngineStats webEngineStats = new WebEngineStats(java.time.Clock.systemDefaultZone());

	/** The web engines of the clients by day, in the server database; null without one. */
	private volatile WebEngineHistory webEngineHistory;

	/** The history of the system information, with the activity of the users. */
	private final OSSystemInfo<UserInfoHistoryEntry> osSystemInfo = new OSSystemInfo<>(this::getUserInfo);

	private volatile long startTime;

	private volatile boolean disposed;

	/** The transaction coordinator of the application sessions, null after the shutdown. */
	private volatile ITXPCoordinator txpCoordinator = new ITXPCoordinator() {
	};

	/** The hub definition named by the system property or the environment, standalone when none is. */
	private final HubDefinition hubDefinition = HubDefinition.fromConfiguration();

	/** The cluster key of the hub, null without one. */
	private volatile HubClusterKey hubClusterKey;

	/** The client of this hub member, null when the server runs standalone. */
	private volatile HubMemberClient hubMemberClient;

	private volatile State state = State.NOT_STARTED;

	/** The modules, in the order they were added. */
	private final CopyOnWriteArrayList<IServerModule<?>> modules = new CopyOnWriteArrayList<>();

	/** The end-point constructors of the modules. */
	private final ConcurrentHashMap<IServerModule<?>, IEndPointConstructor<?>> moduleConstructors = new ConcurrentHashMap<>();

	/** Whether the web server has started: the modules added later are told at once. */
	private volatile boolean serverReady;

	/** The applications, by ID. */
	private final ConcurrentHashMap<String, AppDefinition> applications = new ConcurrentHashMap<>();

	/** The applications, by alias. */
	private final ConcurrentHashMap<String, AppDefinition> applicationAliases = new ConcurrentHashMap<>();

	/** The users signed in and their sessions. */
	private final ActiveUserSessions activeUserSessions = new ActiveUserSessions();

	/** The application pages of the web server, null before it starts. */
	private volatile ExternalBrowserPagesImpl externalBrowserPages;

	/** The files the web server provides, null before the start. */
	private volatile WSFileProviderEngine fileProviderEngine;

	/** Loads the server plug-ins the applications name. */
	private final PluginLoader pluginLoader;

	/**
	 * Creates the shell, loads the server configuration (created with defaults when missing) and
	 * makes the shell the instance.
	 *
	 * @param directory The server directory, null for the working directory.
	 * @param fileRedirections The file redirections of the web server, by path in the server.
	 */
	protected ServerShell(File directory, Map<String, File> fileRedirections) throws IOException, PropException {
		this.currentDirectory = Utilities.getCanonicalFile(directory != null ? directory : new File(System.getProperty("user.dir")));
		this.fileRedirections = fileRedirections != null ? fileRedirections : new ConcurrentHashMap<>();
		this.serverThreadGroup = new VirtualThreadGroup(ThreadGroupType.SYSTEM, "Server", null);
		endPointConstructors.add(monitorConstructor);
		endPointConstructors.add(new RemoteBuilderEndPointConstructor());
		endPointConstructors.add(new ClientEndPointConstructor());
		endPointConstructors.add(new VSViewerEndPointConstructor());
		this.propFactory = new PropFactory(1);
		this.pluginLoader = new PluginLoader(propFactory, ServerShell.class.getClassLoader());
		propFactory.loadPropDefinitions();
		this.propMgr = propFactory.createPropertyManager(1, null);
		SecretsLifecycle.installServerStore(propFactory);
		this.serverConfigFile = new File(currentDirectory, CONFIG_FILE);
		if (!serverConfigFile.isFile()) {
			createServerConfig(serverConfigFile);
		}
		this.serverProps = ServerProps.createServerProps(propMgr);
		serverProps.loadServerSettings(this, serverConfigFile);
		instance = this;
	}

	/**
	 * Writes a new server configuration file with the default settings: one HTTP port
	 * configuration on {@link #DEFAULT_HTTP_PORT} and the default environment.
	 */
	private void createServerConfig(File file) throws IOException, PropException {
		ServerSettings settings = new ServerSettings(Atom.SETTINGS);
		settings.setString(Atom.DESCR, "Server configuration");
		WebServerPortConfig http = new WebServerPortConfig(Atom.get("http"));
		http.setInt(WebServerPortConfig.PORT, DEFAULT_HTTP_PORT);
		http.setInt(WebServerPortConfig.PROTOCOL, 0);
		settings.addProp(http);
		settings.addProp(new ServerConfigEnvProps(Atom.DEFAULT));
		settings.setString(ServerSettings.DEFAULT_CONFIG_ENV, Atom.DEFAULT.getAtomName());
		file.getParentFile().mkdirs();
		saveFile(file, settings);
		ILog.INFO(getClass(), "Server configuration file created with the default settings: " + file);
	}

	/**
	 * @return The shell, null before it is created.
	 */
	public static ServerShell getInstance() {
		return instance;
	}

	/**
	 * @return The life-cycle state of the shell, NOT_STARTED before it is created.
	 */
	public static State _getState() {
		ServerShell shell = instance;
		return shell != null ? shell.state : State.NOT_STARTED;
	}

	@Override
	public State getState() {
		return state;
	}

	/**
	 * @return The supervisor the server runs under.
	 */
	public static Supervisor getSupervisor() {
		return supervisor;
	}

	/**
	 * @return The update package chosen for the next update, null when none.
	 */
	public static File getPendingUpdate() {
		return pendingUpdate;
	}

	/**
	 * @param file The update package for the next update, null for none.
	 */
	public static void setPendingUpdate(File file) {
		pendingUpdate = file;
	}

	/**
	 * @return The server directory.
	 */
	public File getCurrentDirectory() {
		return currentDirectory;
	}

	/**
	 * @return The directory of the update packages, requests and results.
	 */
	public File getUpdatesDirectory() {
		return new File(currentDirectory, ServerUpdater.UPDATES);
	}

	/**
	 * @return The thread group of the threads of the server itself.
	 */
	public VirtualThreadGroup getServerThreadGroup() {
		return serverThreadGroup;
	}

	/**
	 * @return The log of the server, null when the server runs without one.
	 */
	public ServerLogger getServerLogger() {
		return serverLogger;
	}

	/**
	 * @return The time the server was started, 0 before.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return The system information, which gathers its history while the server runs.
	 */
	public OSSystemInfo<UserInfoHistoryEntry> getOSSystemInfo() {
		return osSystemInfo;
	}

	/**
	 * @return The web engines of the clients since the start or the last reset.
	 */
	public WebEngineStats getWebEngineStats() {
		return webEngineStats;
	}

	/**
	 * @return The web engines of the clients by day, null without a server database.
	 */
	public WebEngineHistory getWebEngineHistory() {
		return webEngineHistory;
	}

	/**
	 * @return The history of the system information since a time, 0 for all of it.
	 */
	public OSSystemInfo.HistoryEntry<UserInfoHistoryEntry>[] getHistory(long since) {
		return osSystemInfo.getHistory(since);
	}

	/**
	 * @return The activity of the users now: the client sessions are the end points of the
	 *         clients.
	 */
	private UserInfoHistoryEntry getUserInfo() {
		int clients = 0;
		for (IEndPoint endPoint : endPoints.values()) {
			switch (endPoint.getEndPointType()) {
			case EDITOR, JAVA_CLIENT, JAVASCRIPT_CLIENT -> clients++;
			default -> {
			}
			}
		}
		SessionConnectionStatistics.Global stats = SessionConnectionStatistics.getGlobalInstance();
		return new UserInfoHistoryEntry(activeUserSessions.getCurrentAppSessionCount(), clients, activeUserSessions.getCurrentUserCount(),
				stats.getTransactionsReceived(), stats.getTransactionsSent(), stats.getBytesReceived(), stats.getBytesSent());
	}

	//
	// Configuration
	//

	public PropFactory getPropertyFactory() {
		return propFactory;
	}

	public PropMgr getPropertyManager() {
		return propMgr;
	}

	/**
	 * Server properties: they may be read by any thread of any session at any time.
	 */
	public ServerProps getServerProperties() {
		return serverProps;
	}

	public ServerSettings getServerSettings() {
		return serverProps.getServerSettings();
	}

	/**
	 * @return The server configuration file.
	 */
	public File getServerConfigFile() {
		return serverConfigFile;
	}

	/**
	 * Saves the server settings to the server configuration file.
	 *
	 * @return true when the file changed, false when it already held the settings.
	 */
	public boolean saveServerConfig() throws IOException {
		byte[] before = serverConfigFile.isFile() ? Files.readAllBytes(serverConfigFile.toPath()) : null;
		try {
			saveFile(serverConfigFile, getServerSettings());
		} catch (PropException e) {
			throw new IOException("Failed saving the server configuration " + serverConfigFile.getAbsolutePath(), e);
		}
		return before == null || !Arrays.equals(before, Files.readAllBytes(serverConfigFile.toPath()));
	}

	/**
	 * Loads a property tree file.
	 *
	 * @return The property container the file holds.
	 */
	public PropCnr loadFile(File file) throws IOException, PropException {
		return propFactory.loadPropTree(propMgr, file, true);
	}

	/**
	 * Loads a property file from a stream, e.g. an entry of an application jar.
	 */
	public PropCnr loadFile(String name, InputStream in) throws IOException, PropException {
		return propFactory.loadPropTree(propMgr, name, in, true);
	}

	/**
	 * Loads the server plug-ins of a list, if not loaded yet.
	 */
	public List<IPluginDescriptor<?>> loadPlugins(String pluginList) throws IOException {
		return pluginLoader.loadPlugins(pluginList);
	}

	/**
	 * Saves a property tree to a file, through a temporary file that replaces it.
	 */
	public void saveFile(File file, PropCnr prop) throws IOException, PropException {
		File tmp = new File(file.getPath() + ".tmp");
		try {
			XMLUtilities.saveXMLDocument(propFactory.createDocument(prop), tmp);
		} catch (TransformerException e) {
			throw new IOException("Failed transforming the XML document for file " + file.getAbsolutePath(), e);
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * @return The executor of the tasks of the server.
	 */
	public ExecutorService getExecutorService() {
		return executorService;
	}

	//
	// Mail
	//

	/**
	 * Gets the mail sender marked as default in the server settings.
	 *
	 * @return the sender, made when there is none yet.
	 * @throws NotFoundException if no mail sender is marked as default.
	 * @throws IOException if its queue directory cannot be made.
	 */
	public MailSender getDefaultMailSender() throws NotFoundException, AddressException, NoSuchProviderException, IOException {
		MailProps props = MailProps.findDefaultSender(getServerSettings().getProps(MailProps.class));
		if (props == null) {
			throw new NotFoundException("No default mail sender is configured");
		}
		return props.getMailSender(executorService, currentDirectory);
	}

	/**
	 * Gets a mail sender of the server settings.
	 *
	 * @param servername the name of its mail settings.
	 * @return the sender, made when there is none yet.
	 * @throws NotFoundException if the server settings have no mail sender of the name.
	 * @throws IOException if its queue directory cannot be made.
	 */
	public MailSender getMailSender(String servername) throws NotFoundException, AddressException, NoSuchProviderException, IOException {
		MailProps props = getServerSettings().getProp(servername, MailProps.class);
		if (props == null) {
			throw new NotFoundException("No mail sender \"" + servername + "\" is configured");
		}
		return props.getMailSender(executorService, currentDirectory);
	}

	/**
	 * Makes the mail senders of the server settings: each one sends the mails left in its queue.
	 */
	private void startMailSenders() {
		for (MailProps props : getServerSettings().getProps(MailProps.class)) {
			try {
				props.getMailSender(executorService, currentDirectory);
			} catch (Exception e) {
				ILog.SEVERE(getClass(), "The mail sender \"" + props.getPropName() + "\" could not be made", e);
			}
		}
	}

	/**
	 * Waits up to 10 s for the queued mails, then disposes of the mail senders.
	 */
	private void stopMailSenders() {
		if (MailSender.getInstances().length == 0) {
			return;
		}
		try {
			int left = MailSender.stopAll(10000L);
			if (left > 0) {
				ILog.WARNING(getClass(), left + " mails are not sent yet: they stay queued");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (MailProps props : getServerSettings().getProps(MailProps.class)) {
			props.resetInstance();
		}
	}

	//
	// Web server
	//

	/** Gets the root directory path valid at this time, for resolving embedded relative paths. */
	public String getRootDirectory() {
		return getRootCanonicalDirectory().getPath();
	}

	/** Gets the root directory valid at this time, for resolving embedded relative paths. */
	public File getRootCanonicalDirectory() {
		return Utilities.getCanonicalFile(new File(currentDirectory, ROOT_DIRECTORY));
	}

	/**
	 * @return The web server, which compresses the web resources.
	 */
	public IWebServerCompression getWebServerCompression() {
		return webServer;
	}

	public IWebServerDirectoryMapper getWebServerDirectoryMapper() {
		return null;
	}

	/**
	 * @param name A location of the web server, e.g. the name of a project or of a built file.
	 * @return The file or directory the web server serves for it, null when none.
	 */
	public File getWebServerMapping(String name) {
		return fileRedirections.get(name);
	}

	/**
	 * @return The resolver of the dependencies that the HTML sources of the web root name: a
	 *         "$location$/path" is in the web server mapping of the location, any other path in
	 *         the web root.
	 */
	public ISourceResolver getSourceResolver() {
		return path -> {
			if (path.startsWith("$")) {
				int end = path.indexOf('$', 1);
				File mapping = end > 0 ? getWebServerMapping(path.substring(1, end)) : null;
				if (mapping != null) {
					String rest = path.substring(end + 1);
					return rest.isEmpty() || rest.equals("/") ? mapping : new File(mapping, rest.startsWith("/") ? rest.substring(1) : rest);
				}
			}
			return new File(getRootCanonicalDirectory(), path);
		};
	}

	/**
	 * @return Whether the HTML pages that are not compressed by the build are compressed.
	 */
	public boolean doCompressNormalHTML() {
		return SystemConfig.WEB_COMPRESS;
	}

	/**
	 * @return The proxy to reach a URL, as the JVM's proxy settings give it.
	 */
	public Proxy getProxy(URL url) {
		return RunMode.getWebServiceConfigurator().getProxy(url);
	}

	/**
	 * Prepares a connection for the proxy it goes through: the JVM's proxy settings need nothing
	 * more.
	 */
	public void configureProxy(HttpURLConnection connection) {
		// The JVM's proxy settings apply to the connection as it is.
	}

	/**
	 * Registers the servlet.
	 *
	 * @return true if the addition was successful
	 */
	public boolean registerServlet(String contextPath, HttpServlet servlet) {
		IntegratedWebServer ws = webServer;
		return ws != null && ws.registerServlet(contextPath, servlet);
	}

	/**
	 * Removes a previously registered servlet.
	 *
	 * @return true if the removal was successful.
	 */
	public boolean unregisterServlet(String contextPath, HttpServlet servlet) {
		IntegratedWebServer ws = webServer;
		return ws != null && ws.unregisterServlet(contextPath, servlet);
	}

	/**
	 * Registers the printer of the answers to the requests of a target path of the web server.
	 *
	 * @return false when the target has a printer already, or the web server has no application
	 *         pages.
	 */
	public boolean registerRequestPrinter(String path, IWebServerRequestPrinter printer) {
		ExternalBrowserPagesImpl pages = externalBrowserPages;
		return pages != null && pages.registerRequestPrinter(path, printer);
	}

	/**
	 * Removes the printer of a target path.
	 *
	 * @return false when the target has another printer or none.
	 */
	public boolean unregisterRequestPrinter(String path, IWebServerRequestPrinter printer) {
		ExternalBrowserPagesImpl pages = externalBrowserPages;
		return pages != null && pages.unregisterRequestPrinter(path, printer);
	}

	/**
	 * Gives the environments whose applications a request may reach: those whose allowed domains
	 * hold the host the request was sent to, over TLS when the environment requires it.
	 *
	 * @param allowed Receives the environments.
	 * @return false when there is none.
	 */
	public boolean getAccessibleEnvironments(HttpServletRequest request, ArrayList<ServerConfigEnvProps> allowed) {
		for (ServerConfigEnvProps env : getServerSettings().getProps(ServerConfigEnvProps.class)) {
			if ((request.isSecure() || !env.isTLSRequired()) && env.isDomainAccessAllowed(request.getServerName(), true)) {
				allowed.add(env);
			}
		}
		return !allowed.isEmpty();
	}

	/**
	 * Tells whether a page of another origin may read the answers of the server: when an
	 * environment that names its allowed domains holds both the host of the origin and the host the
	 * request was sent to, the origin over TLS when the environment requires it.
	 *
	 * @param origin The origin of the page, "scheme://host[:port]".
	 * @param target The host the request was sent to.
	 */
	public boolean isOriginAllowedForCORS(String origin, String target) {
		String host;
		try {
			host = URI.create(origin).getHost();
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (host == null || target == null) {
			return false;
		}
		for (ServerConfigEnvProps env : getServerSettings().getProps(ServerConfigEnvProps.class)) {
			if (env.getAllowedDomains() != null && (origin.startsWith("https:") || !env.isTLSRequired())
					&& env.isDomainAccessAllowed(host, true) && env.isDomainAccessAllowed(target, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return The base URL of the server as seen from outside: the external URL setting, else the
	 *         external host name and port of the first port configuration that has one; null when
	 *         none is set.
	 */
	public String getExternalWebServerBaseURL() {
		String url = getServerSettings().getExternalHostName();
		if (url != null) {
			return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		}
		for (WebServerPortConfig c : getServerSettings().getPortConfigurations()) {
			String host = c.getExternalHostName();
			if (host != null) {
				boolean secure = !c.isLocalHTTP() || c.isFrontEndSecured();
				int port = c.getExternalPort();
				return (secure ? "https://" : "http://") + host + (port > 0 && port != (secure ? 443 : 80) ? ":" + port : "");
			}
		}
		return null;
	}

	//
	// Sessions and services
	//

	/**
	 * @return The transaction coordinator of the application sessions, null after the shutdown.
	 */
	public ITXPCoordinator getTXPCoordinator() {
		return txpCoordinator;
	}

	/**
	 * @return The push notification engine, null when none runs.
	 */
	public IPushNotificationEngine getPushNotificationEngine() {
		return PushNotificationEngineProvider.get();
	}

	/**
	 * @return Whether the users may sign in to the server: the server has no switch of its own,
	 *         each application has its own.
	 */
	public boolean isUserLoginEnabled() {
		return true;
	}

	/**
	 * @return Whether the users may sign in now: the server has no times of its own when they may
	 *         not, each application has its own.
	 */
	public boolean isUserLoginPermittedNow() {
		return true;
	}

	/**
	 * @return The hub definition, standalone when none is configured.
	 */
	public HubDefinition getHubDefinition() {
		return hubDefinition;
	}

	/**
	 * @return The cluster key of the hub, null when the hub definition names none.
	 */
	public HubClusterKey getHubClusterKey() {
		return hubClusterKey;
	}

	/**
	 * Joins the hub as a member: ensures the hub's shared-DB identity and starts the member client
	 * that connects to the other eligible members.
	 */
	private void startHubMember() {
		if (hubDefinition.isStandalone()) {
			return;
		}
		try {
			HubClusterId.ensure(hubDefinition.getHubName());
		} catch (SQLException e) {
			ILog.WARNING(getClass(), "Hub \"" + hubDefinition.getHubName() + "\" has no shared-DB identity (" + e.getSQLState() + "): a local-DB member");
		}
		hubMemberClient = new HubMemberClient(hubDefinition, propFactory, hubClusterKey, HubMemberClient.factsOf(this, hubDefinition.getHubName()),
				RunMode.isServerRunDevelopmentMode() || SystemConfig.isDevelopmentMode, null);
		hubMemberClient.start();
	}

	/**
	 * Loads the hub definition and the cluster key it names, in the directory of the definition
	 * when the name is relative.
	 */
	private void startHub() {
		hubDefinition.start();
		String keyPath = hubDefinition.getKeyPath();
		if (keyPath != null) {
			try {
				hubClusterKey = HubClusterKey.load(hubDefinition.getFile().getParent().resolve(keyPath));
			} catch (HubClusterKey.Refusal e) {
				ILog.SEVERE(getClass(), "The cluster key of hub \"" + hubDefinition.getHubName() + "\" is refused: " + e.getMessage());
			}
		}
	}

	/**
	 * Registers the region location providers the settings name, before the IP2Location provider
	 * that its module registers: the web providers, when they are enabled. None is part of this
	 * server, so the IP2Location provider serves alone.
	 *
	 * @param replace Whether providers already registered are registered again.
	 */
	public static void registerRegionLocationServiceProviders(ServerSettings settings, boolean replace) {
		if (settings.isGeoWebProvidersEnabled()) {
			ILog.WARNING(ServerShell.class, "The region location web providers are enabled, but none is part of this server");
		}
	}

	/**
	 * Lays down the files of the web root that are missing.
	 */
	private void createRoot(File root) throws IOException {
		for (String name : ROOT_FILES) {
			File file = new File(root, name);
			if (!file.isFile()) {
				file.getParentFile().mkdirs();
				try (InputStream in = ServerShell.class.getResourceAsStream("root/" + name)) {
					if (in == null) {
						throw new IOException("The resource root/" + name + " of the web root is missing");
					}
					Files.copy(in, file.toPath());
				}
			}
		}
	}

	/**
	 * Starts the web server on the port configurations, with the keystore of the first HTTPS
	 * port configuration.
	 *
	 * @return The HTTP port, 0 when none is bound.
	 */
	private int startWebServer() throws Exception {
		ServerSettings settings = getServerSettings();
		File root = getRootCanonicalDirectory();
		createRoot(root);
		WebServerPortConfig[] configs = settings.getPortConfigurations();
		PortConfig[] ports = new PortConfig[configs.length];
		KeyStore keyStore = null;
		String keyStorePassword = null;
		for (int i = 0; i < configs.length; i++) {
			ports[i] = new PortConfig(configs[i], configs[i].getPort());
			configs[i].setConfig(ports[i]);
			if (ports[i].isHTTPS && keyStore == null) {
				StringBuilder password = new StringBuilder();
				keyStore = configs[i].getKeyStore(password);
				keyStorePassword = password.toString();
			}
		}
		File logs = new File(currentDirectory, LOG_DIRECTORY);
		logs.mkdirs();
		IntegratedWebServer ws = new IntegratedWebServer(logs, fileRedirections, root.getPath());
		webServer = ws;
		externalBrowserPages = new ExternalBrowserPagesImpl(this);
		int port = ws.startWebServer(externalBrowserPages, fileProviderEngine, acceptor, settings.getExternalHostName(), ports, keyStore,
				keyStorePassword, false);
		if (ws.getStartFailure() != null) {
			throw new IOException("The web server could not start: " + ws.getStartFailure());
		}
		FrontEndBindingCheck.warnOpenBinding(ports);
		FrontEndProxyCheck.warn(ports, settings.getGeoTrustedProxies());
		return port;
	}

	/**
	 * Accepts the WebSocket links of the web server: each one goes to the end-point constructor
	 * that handles its path, which creates its end point when the link is upgraded.
	 */
	private final WebSocketAcceptor acceptor = new WebSocketAcceptor() {

		@Override
		public String[] getHandledContextPaths() {
			LinkedHashSet<String> paths = new LinkedHashSet<>();
			for (IEndPointConstructor<?> c : endPointConstructors) {
				String[] handled = c.getHandledContextPaths();
				if (handled != null) {
					paths.addAll(Arrays.asList(handled));
				}
			}
			return paths.toArray(new String[paths.size()]);
		}

		@Override
		public Object isRequestURIAccepted(IWebSocketComm comm, String requestURI, Map<String, List<String>> headers) {
			int q = requestURI.indexOf('?');
			String path = q < 0 ? requestURI : requestURI.substring(0, q);
			String query = q < 0 ? null : requestURI.substring(q + 1);
			for (IEndPointConstructor<?> c : endPointConstructors) {
				String[] handled = c.getHandledContextPaths();
				if (handled != null && Arrays.asList(handled).contains(path)) {
					try {
						IEndPoint endPoint = accept(c, comm, path, query, headers);
						if (endPoint != null) {
							return endPoint.getWebSocketCommListener(comm);
						}
						if (headers == null && c.isHandled(ServerShell.this, comm, path, query, headers) != null) {
							return c;
						}
					} catch (IOException | RuntimeException e) {
						ILog.SEVERE(ServerShell.class, "The WebSocket link to " + path + " could not be accepted", e);
						return null;
					}
				}
			}
			return null;
		}
	};

	/**
	 * Creates the end point of an upgraded link when the constructor handles it.
	 *
	 * @param headers The headers of the upgrade request: null before the upgrade, when no end
	 *            point is created.
	 * @return The end point, null when none is created.
	 */
	private <T> IEndPoint accept(IEndPointConstructor<T> c, IWebSocketComm comm, String path, String query,
			Map<String, List<String>> headers) throws IOException {
		if (headers == null || disposed) {
			return null;
		}
		T hint = c.isHandled(this, comm, path, query, headers);
		if (hint == null) {
			return null;
		}
		IEndPoint endPoint = c.createInstance(this, nextSessionID.incrementAndGet(), comm, path, query, headers, hint);
		if (endPoint != null) {
			endPoints.put(endPoint.getServerSessionID(), endPoint);
			for (IEndPointListener listener : endPointListeners) {
				listener.onEndPointCreated(endPoint);
			}
		}
		return endPoint;
	}

	/**
	 * Gets all the existing end points, or an empty array if none.
	 *
	 * @return a new array.
	 */
	public IEndPoint[] getEndPointsInstances() {
		return endPoints.values().toArray(new IEndPoint[0]);
	}

	/**
	 * An end point is disposed: it is forgotten and the listeners are told.
	 */
	public void onEndPointDisposed(IEndPoint endPoint) {
		if (endPoints.remove(endPoint.getServerSessionID(), endPoint)) {
			for (IEndPointListener listener : endPointListeners) {
				listener.onEndPointDisposed(endPoint);
			}
		}
	}

	/**
	 * Adds an end-point listener.
	 *
	 * @return the existing end points, or an empty array if none
	 */
	public IEndPoint[] addEndPointListener(IEndPointListener listener) {
		endPointListeners.addIfAbsent(listener);
		return getEndPointsInstances();
	}

	/**
	 * Removes a previously added end-point listener.
	 */
	public boolean removeEndPointListener(IEndPointListener listener) {
		return endPointListeners.remove(listener);
	}

	//
	// Life-cycle
	//

	/**
	 * Adds an optional listener to the server life-cycle.
	 *
	 * @return true if added, false if it was already added.
	 */
	public boolean addDisposeListener(IServerDisposeListener listener) {
		return disposeListeners.addIfAbsent(listener);
	}

	/**
	 * Removes a listener to the server life-cycle.
	 *
	 * @return true if removed.
	 */
	public boolean removeDisposeListener(IServerDisposeListener listener) {
		return disposeListeners.remove(listener);
	}

	/**
	 * Starts the server.
	 *
	 * @throws Throwable if there is an error during startup.
	 */
	public void startServer() throws Throwable {
		state = State.STARTING;
		onStartServer();
		loadApplications();
		webEngineRefresher = WebEngineRefresher.start(getServerSettings(), currentDirectory);
		osSystemInfo.startHistory(OSSystemInfo.DEFAULT_INTERVAL);
		startTime = System.currentTimeMillis();
		state = State.STARTED;
		ILog.INFO(getClass(), "Server started in " + currentDirectory);
	}

	/**
	 * Starts the parts of the server: the server keys, the mail senders, the hub definition, the
	 * database, the modules, the web server on the configured ports; then the modules are told
	 * that the server is ready.
	 */
	public void onStartServer() throws Throwable {
		securityManager = ServerSecurityManager.getInstance();
		securityManager.loadKeys(new File(currentDirectory, ServerSecurityManager.DEFAULT_SERVER_KEYS_FILENAME));
		startMailSenders();
		startHub();
		openDatabase();
		String files = getServerSettings().getFileProviderRoot();
		File filesDirectory = currentDirectory.toPath().resolve(files != null ? files : FILES_DIRECTORY).toFile();
		filesDirectory.mkdirs();
		fileProviderEngine = new WSFileProviderEngine(filesDirectory);
		if (hubDefinition.isEligible()) {
			addModule(new LoadBalancer());
		}
		startHubMember();
		addModule(new IP2LocationModule());
		addModule(new PushServerModule());
		addModule(new FileUploadModule());
		startWebServer();
		PasskeyWellKnown.register(this);
		serverReady = true;
		for (IServerModule<?> module : modules) {
			readyModule(module);
		}
	}

	/**
	 * Opens the server database: the one that conf/dbconf.properties describes when there is one,
	 * else the embedded Derby database in the directory $dbDirectory (db in the server directory by
	 * default), served on $dbHost:$dbPort (localhost:1527 by default). Without it the parts of the
	 * server that need it fail in their turn.
	 */
	private void openDatabase() {
		ServerSettings settings = getServerSettings();
		try {
			File conf = new File(currentDirectory, "conf");
			if (new File(conf, "dbconf.properties").isFile()) {
				DBUtilities.setDBConfDir(conf.getPath());
			} else {
				String host = settings.getString(ServerSettings.DB_HOST);
				if (host != null && !host.isBlank()) {
					DBUtilities.setServerHost(host.trim());
				}
				String dir = settings.getString(ServerSettings.DB_DIRECTORY);
				File directory = currentDirectory.toPath().resolve(dir != null && !dir.isBlank() ? dir.trim() : DBUtilities.DEFAULT_DATABASE_DIRECTORY).toFile();
				directory.mkdirs();
				DBUtilities.setDirectory(directory.getPath());
				int port = settings.getInt(ServerSettings.DB_PORT, 0);
				if (port > 0) {
					DBUtilities.setServerPort(port);
				}
				DBUtilities.setServerAutoStart(settings.getBool(ServerSettings.DB_AUTO_START, true));
			}
			DBUtilities.setAutoCreate(settings.getBool(ServerSettings.DB_AUTO_CREATE, true));
			DBFunctions.getInstance();
			AdministratorSeed.onServerStart();
			webEngineHistory = new WebEngineHistory(DBUtilities::getPooledConnection, Clock.systemDefaultZone(), WebEngineHistory.Settings.DEFAULT,
					this::getWebEngineThreshold, webEngineStats);
		} catch (Exception e) {
			ILog.SEVERE(getClass(), "The server database could not be opened", e);
		}
	}

	/**
	 * @return The web engine threshold percentage of an application, smaller than 0 for none.
	 */
	private int getWebEngineThreshold(String appID) {
		AppFactory factory = getApplication(appID);
		ServerAppConfig config = factory != null ? ServerAppConfig.of(factory) : null;
		return config != null ? config.getWebEngineThreshold() : -1;
	}

	//
	// Modules
	//

	@Override
	public boolean addModule(IServerModule<?> module) {
		if (disposed || modules.contains(module)) {
			return false;
		}
		IEndPointConstructor<?> constructor;
		try {
			constructor = module.initialize(this);
		} catch (Exception e) {
			ILog.SEVERE(getClass(), "The module " + module.getModuleName() + " could not start", e);
			return false;
		}
		if (constructor != null) {
			moduleConstructors.put(module, constructor);
			endPointConstructors.add(constructor);
		}
		modules.add(module);
		ILog.INFO(getClass(), "Module " + module.getModuleName() + " (" + module.getModuleDescripion() + ") started");
		if (serverReady) {
			readyModule(module);
		}
		return true;
	}

	/**
	 * Tells a module that the server is ready.
	 */
	private void readyModule(IServerModule<?> module) {
		try {
			module.onServerReady(this);
		} catch (RuntimeException e) {
			ILog.SEVERE(getClass(), "The module " + module.getModuleName() + " failed when the server became ready", e);
		}
	}

	@Override
	public boolean removeModule(IServerModule<?> module) {
		if (!modules.remove(module)) {
			return false;
		}
		IEndPointConstructor<?> constructor = moduleConstructors.remove(module);
		if (constructor != null) {
			endPointConstructors.remove(constructor);
		}
		try {
			module.dispose();
		} catch (RuntimeException e) {
			ILog.SEVERE(getClass(), "The module " + module.getModuleName() + " failed when disposed", e);
		}
		return true;
	}

	//
	// Applications
	//

	/**
	 * Loads the applications: those of the command line, those whose jar an environment names, and
	 * the enabled ones of the database, each after the applications whose Module projects it
	 * references. An application that fails to load is left out; a circular reference stops the
	 * start. The hot deploy of the loaded applications is then followed.
	 */
	public void loadApplications() throws Throwable {
		ServerSettings settings = getServerSettings();
		for (String problem : settings.checkApplicationDefinitions(null)) {
			ILog.WARNING(getClass(), problem);
		}
		ArrayList<AppDefinition> apps = new ArrayList<>();
		HashSet<String> ids = new HashSet<>();
		for (CommandLineApplication app : commandLineApplications) {
			File jar = app.files().size() == 1 && app.files().get(0).isFile() ? app.files().get(0) : null;
			AppDefinition definition = new AppDefinition(app.id(), Set.of(), null, jar, jar == null);
			if (jar == null) {
				for (File dir : app.files()) {
					definition.addModuleDirectory(dir);
				}
			}
			apps.add(definition);
			ids.add(app.id());
		}
		for (ServerAppConfig config : settings.getAllServerAppConfigs()) {
			String fileName = config.getFileName();
			if (fileName != null && !fileName.isEmpty() && ids.add(config.getAppID())) {
				apps.add(new AppDefinition(config.getAppID(), Set.of(config.getAliasNames()), config.getServerConfigEnvironment().getPropName(),
						currentDirectory.toPath().resolve(fileName).toFile(), false));
			}
		}
		if (ids.add(ADMIN_APP_ID)) {
			AppDefinition admin = new AppDefinition(ADMIN_APP_ID, Set.of(), null, null, false);
			for (String module : ADMIN_APP_MODULES) {
				admin.addModuleDirectory(layDownModule(module, new File(currentDirectory, ADMIN_APP_DIRECTORY)));
			}
			apps.add(admin);
		}
		if (DBUtilities.getServerDatabaseReady() == 1) {
			for (DBApp app : DBFunctions.getEnabledApps(ids)) {
				apps.add(new AppDefinition(app, false));
			}
		}
		for (AppDefinition definition : AppModuleReferences.orderForLoad(this, apps)) {
			try {
				definition.loadApplication(this);
				ILog.INFO(getClass(), "Application " + definition.id + " loaded");
			} catch (AppModuleReferences.ReferenceException e) {
				if (e.isCircular()) {
					throw e;
				}
				ILog.SEVERE(getClass(), "Application " + definition.id + " is not loaded: " + e.getMessage());
			} catch (PropException | IOException | ServerApplicationSetupException | RuntimeException e) {
				ILog.SEVERE(getClass(), "Application " + definition.id + " could not be loaded", e);
			}
		}
		serverThreadGroup.startThread(this::followHotDeploy, "HotDeploy");
	}

	/**
	 * Lays down a Module project shipped as a resource (a directory of the class path or of the
	 * server's jar) in a directory, with an empty bin directory: its classes are the server's own.
	 *
	 * @return The Module project directory.
	 */
	private static File layDownModule(String resource, File directory) throws IOException, URISyntaxException {
		URI uri = ServerShell.class.getResource(resource).toURI();
		try (FileSystem jar = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Map.of()) : null) {
			Path source = Path.of(uri);
			Path target = directory.toPath().resolve(source.getFileName().toString());
			try (java.util.stream.Stream<Path> files = Files.walk(source)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Path copy = target.resolve(source.relativize(file).toString());
					if (Files.isDirectory(file)) {
						Files.createDirectories(copy);
					} else {
						Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			Files.createDirectories(target.resolve("bin"));
			return target.toFile();
		}
	}

	/**
	 * Reloads the applications whose hot deploy has settled changes, until the server is disposed.
	 */
	private void followHotDeploy() {
		while (!disposed) {
			for (AppDefinition definition : applications.values()) {
				if (definition.isHotDeployEnabled()) {
					try {
						definition.reload(this, false);
					} catch (PropException | IOException | ServerApplicationSetupException | RuntimeException e) {
						ILog.SEVERE(getClass(), "Application " + definition.id + " could not be reloaded: the one loaded before stays", e);
					}
				}
			}
			try {
				Thread.sleep(HOT_DEPLOY_POLL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	public synchronized AppDefinition registerApplication(String appID, AppDefinition appInstance) throws ServerApplicationSetupException {
		checkApplicationID(appID, "ID", appID);
		for (String alias : appInstance.getAppAliases()) {
			checkApplicationID(appID, "alias", alias);
			AppDefinition other = applications.get(alias);
			if (other != null) {
				throw new ServerApplicationSetupException("The alias \"" + alias + "\" of application \"" + appID + "\" is the ID of application \"" + other.id + "\"");
			}
		}
		getServerSettings().onApplicationLoad(appInstance.getFactory());
		AppDefinition previous = applications.put(appID, appInstance);
		if (previous != null) {
			applicationAliases.values().removeIf(definition -> definition == previous);
		}
		for (String alias : appInstance.getAppAliases()) {
			applicationAliases.put(alias, appInstance);
		}
		return previous;
	}

	/**
	 * Checks an ID or an alias of an application: it must be valid and no alias of another
	 * application.
	 */
	private void checkApplicationID(String appID, String what, String name) throws ServerApplicationSetupException {
		IServer.InvalidAppID invalid = IServer.validateAppID(name);
		if (invalid != null) {
			throw new ServerApplicationSetupException("The " + what + " \"" + name + "\" of application \"" + appID + "\" is refused: " + invalid.englishText);
		}
		AppDefinition other = applicationAliases.get(name);
		if (other != null && !other.id.equals(appID)) {
			throw new ServerApplicationSetupException("The " + what + " \"" + name + "\" of application \"" + appID + "\" is an alias of application \"" + other.id + "\"");
		}
	}

	/**
	 * Forgets an application, which its environment's plug-ins release.
	 *
	 * @return false when it was not registered.
	 */
	public synchronized boolean unregisterApplication(AppDefinition appInstance) {
		if (!applications.remove(appInstance.id, appInstance)) {
			return false;
		}
		applicationAliases.values().removeIf(definition -> definition == appInstance);
		AppFactory factory = appInstance.getFactory();
		if (factory != null) {
			getServerSettings().onApplicationUnload(factory);
		}
		return true;
	}

	/**
	 * @param appID The ID or an alias of an application.
	 * @return The definition of the application, null when none is loaded.
	 */
	public AppDefinition getAppDefinition(String appID) {
		AppDefinition definition = applications.get(appID);
		return definition != null ? definition : applicationAliases.get(appID);
	}

	/**
	 * @return The definitions of the loaded applications.
	 */
	public AppDefinition[] getAppDefinitions() {
		return applications.values().toArray(new AppDefinition[0]);
	}

	/**
	 * @param appID The ID or an alias of an application.
	 * @return The application, null when none is loaded.
	 */
	public AppFactory getApplication(String appID) {
		AppDefinition definition = getAppDefinition(appID);
		return definition != null ? definition.getFactory() : null;
	}

	/**
	 * @return The loaded applications.
	 */
	public AppFactory[] getApplications() {
		ArrayList<AppFactory> factories = new ArrayList<>();
		for (AppDefinition definition : applications.values()) {
			AppFactory factory = definition.getFactory();
			if (factory != null) {
				factories.add(factory);
			}
		}
		return factories.toArray(new AppFactory[factories.size()]);
	}

	/**
	 * An application session starts: its application counts it.
	 */
	public void onApplicationSessionStarted(AppSessionGyro gyro) {
		gyro.getAppFactory().onApplicationSessionStarted(gyro);
	}

	/**
	 * An application session ends: its application counts it, and releases its resources after
	 * the last one when it is disposed.
	 */
	public void onApplicationSessionStopped(AppSessionGyro gyro) {
		gyro.getAppFactory().onApplicationSessionStopped(gyro);
	}

	/**
	 * @return The users signed in and their sessions.
	 */
	public ActiveUserSessions getActiveUserSessions() {
		return activeUserSessions;
	}

	/**
	 * @return The files the web server provides, null before the start.
	 */
	public WSFileProviderEngine getFileProviderEngine() {
		return fileProviderEngine;
	}

	/**
	 * @param user The user of the address.
	 * @param email The address to verify.
	 * @param baseUrl The page the link opens, e.g. the page of an application.
	 * @return The link of the mail that verifies an address: it opens the page with the parameter
	 *         that the application's sign-in completes.
	 */
	public String getEmailVerificationURL(BasicUserInfo user, String email, String baseUrl) {
		return baseUrl + (baseUrl.indexOf('?') < 0 ? '?' : '&') + AppAuthenticationUI.EMAIL_VERIFICATION_PARAMETER + "=" + user.id + "."
				+ AppAuthenticationUI.emailVerificationToken(user, email);
	}

	/**
	 * Disposes of the server: the web server is stopped, the queued mails are waited for, the
	 * database connection pools closed, the server keys and the secrets store released.
	 *
	 * @return true if disposed now, false if it was already disposed.
	 */
	public boolean dispose() {
		synchronized (this) {
			if (disposed) {
				return false;
			}
			disposed = true;
			// disposed without an exit asked (e.g. by the licence shutdown): the wait for the exit ends as a stop
			if (exitCode < 0) {
				exitCode = 0;
				notifyAll();
			}
		}
		state = State.STOPPING;
		for (IServerDisposeListener listener : disposeListeners) {
			try {
				listener.onDispose(this);
			} catch (RuntimeException e) {
				ILog.SEVERE(getClass(), "A dispose listener failed", e);
			}
		}
		for (int i = modules.size() - 1; i >= 0; i--) {
			removeModule(modules.get(i));
		}
		for (AppDefinition definition : getAppDefinitions()) {
			AppFactory factory = definition.getFactory();
			if (factory != null) {
				factory.dispose();
			}
			definition.dispose();
			unregisterApplication(definition);
		}
		IntegratedWebServer ws = webServer;
		if (ws != null && !ws.stopWebServer(10000L)) {
			ILog.WARNING(getClass(), "The web server did not stop within 10 s");
		}
		WSFileProviderEngine engine = fileProviderEngine;
		if (engine != null) {
			engine.dispose();
		}
		WebEngineRefresher refresher = webEngineRefresher;
		if (refresher != null) {
			refresher.close();
		}
		stopMailSenders();
		HubMemberClient member = hubMemberClient;
		if (member != null) {
			member.close();
		}
		hubDefinition.close();
		txpCoordinator = null;
		JDBCHelper.disposeAll();
		osSystemInfo.stopHistory();
		ServerSecurityManager security = securityManager;
		if (security != null) {
			security.dispose();
		}
		executorService.shutdown();
		SecretsLifecycle.flush();
		SecretsLifecycle.dispose();
		for (IServerDisposeListener listener : disposeListeners) {
			try {
				listener.onDisposed(this);
			} catch (RuntimeException e) {
				ILog.SEVERE(getClass(), "A dispose listener failed", e);
			}
		}
		state = State.STOPPED;
		ILog.INFO(getClass(), "Server stopped");
		return true;
	}

	/**
	 * Tells why an exit with a code would be refused.
	 *
	 * @param code 0 to stop, 100 to restart, 101 to update then restart.
	 * @return null when the exit is possible.
	 */
	public ExitRefusal getExitRefusal(int code) {
		if (exitCode >= 0) {
			return ExitRefusal.ALREADY_EXITING;
		}
		if (code == 0) {
			return null;
		}
		if (this instanceof JettyRunConfiguration) {
			return ExitRefusal.DEVELOPMENT_SERVER;
		}
		if (supervisor == Supervisor.NONE) {
			return ExitRefusal.UNSUPERVISED;
		}
		if (code == EXIT_UPDATE && pendingUpdate == null) {
			return ExitRefusal.NO_UPDATE_PENDING;
		}
		return null;
	}

	/**
	 * Stops the server.
	 *
	 * @param who Who asks, for the log.
	 * @return null when the stop goes on, else why it is refused.
	 */
	public ExitRefusal stop(String who) {
		return exit(0, who);
	}

	/**
	 * Restarts the server through its supervisor, with the pending update when asked.
	 *
	 * @param applyUpdate true to apply the pending update first.
	 * @param who Who asks, for the log.
	 * @return null when the restart goes on, else why it is refused.
	 */
	public ExitRefusal restart(boolean applyUpdate, String who) {
		return exit(applyUpdate ? EXIT_UPDATE : EXIT_RESTART, who);
	}

	/**
	 * Asks the end of the server with an exit code, after writing the update request for 101.
	 */
	private synchronized ExitRefusal exit(int code, String who) {
		ExitRefusal refusal = getExitRefusal(code);
		if (refusal != null) {
			return refusal;
		}
		if (code == EXIT_UPDATE && !writeUpdateRequest(pendingUpdate, who)) {
			return ExitRefusal.UPDATE_REQUEST_FAILED;
		}
		ILog.INFO(getClass(), (code == 0 ? "Stop" : code == EXIT_RESTART ? "Restart" : "Update") + " asked by " + who);
		exitCode = code;
		notifyAll();
		return null;
	}

	/**
	 * Writes the update request that the updater reads.
	 *
	 * @return true when written.
	 */
	private boolean writeUpdateRequest(File pkg, String who) {
		File updates = getUpdatesDirectory();
		updates.mkdirs();
		Properties request = new Properties();
		request.setProperty("package", pkg.getAbsolutePath());
		request.setProperty("requestedBy", who);
		if (allowUnsignedUpdate) {
			request.setProperty("allowUnsigned", "true");
		}
		try (FileOutputStream out = new FileOutputStream(new File(updates, ServerUpdater.REQUEST))) {
			request.store(out, "Update request");
			return true;
		} catch (IOException e) {
			ILog.SEVERE(getClass(), "Failed writing the update request", e);
			return false;
		}
	}

	/**
	 * @return The file the supervisor writes to ask the stop.
	 */
	File getStopFile() {
		return new File(currentDirectory, ServiceWrapper.SERVER_STOP);
	}

	/**
	 * Waits until the stop file appears or an exit is asked, then disposes of the server.
	 *
	 * @return The exit code: 0 to stop, 100 to restart, 101 to update then restart.
	 */
	public int waitForExit() throws InterruptedException {
		File stopFile = getStopFile();
		synchronized (this) {
			while (exitCode < 0) {
				if (stopFile.isFile()) {
					ILog.INFO(getClass(), "Stop asked by the supervisor (" + stopFile + ")");
					stopFile.delete();
					exitCode = 0;
					break;
				}
				wait(250L);
			}
		}
		dispose();
		return exitCode;
	}

	//
	// The program's start
	//

	/**
	 * Reads the command-line options: {@code -supervisor <none|wrapper>},
	 * {@code -ntEventLog <off|on|info>}, {@code -ntEventSource <name>},
	 * {@code -allowUnsignedUpdate [true|false]}, and the applications: {@code -app <appID>}
	 * followed by its jar or by {@code -project <Module project directory>} options.
	 *
	 * @return null when they are valid, else the problem.
	 */
	static String readOptions(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			String value = i + 1 < args.length ? args[i + 1] : null;
			if (a.equalsIgnoreCase("-supervisor")) {
				Supervisor s = null;
				for (Supervisor k : Supervisor.values()) {
					if (k.option.equalsIgnoreCase(value)) {
						s = k;
					}
				}
				if (s == null) {
					return "-supervisor " + value + ": none or wrapper expected";
				}
				supervisor = s;
				i++;
			} else if (a.equalsIgnoreCase("-ntEventLog")) {
				NTEventLogListener.Level l = NTEventLogListener.Level.parse(value);
				if (l == null) {
					return "-ntEventLog " + value + ": off, on or info expected";
				}
				NTEventLogListener.setLevel(l);
				i++;
			} else if (a.equalsIgnoreCase("-ntEventSource")) {
				if (value == null) {
					return "-ntEventSource: a name is expected";
				}
				NTEventLogListener.setSource(value);
				i++;
			} else if (a.equalsIgnoreCase("-allowUnsignedUpdate")) {
				allowUnsignedUpdate = true;
				if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
					allowUnsignedUpdate = Boolean.parseBoolean(value);
					i++;
				}
			} else if (a.equalsIgnoreCase("-app")) {
				if (value == null || IServer.validateAppID(value) != null) {
					return "-app " + value + ": an application ID is expected";
				}
				commandLineApplications.add(new CommandLineApplication(value, new ArrayList<>()));
				i++;
			} else if (a.equalsIgnoreCase("-project")) {
				File dir = value != null ? new File(value).getAbsoluteFile() : null;
				String problem = addApplicationFile(dir, dir != null && dir.isDirectory(), "-project " + value + ": a Module project directory");
				if (problem != null) {
					return problem;
				}
				i++;
			} else if (a.startsWith("-")) {
				return "Unknown option " + a;
			} else {
				File jar = new File(a).getAbsoluteFile();
				String problem = addApplicationFile(jar, jar.isFile(), a + ": an application jar");
				if (problem != null) {
					return problem;
				}
			}
		}
		return null;
	}

	/**
	 * Adds a file to the last application of the command line: its jar, or one of its Module
	 * project directories.
	 *
	 * @return null when it is added, else the problem.
	 */
	private static String addApplicationFile(File file, boolean exists, String what) {
		if (commandLineApplications.isEmpty()) {
			return what + " follows no -app option";
		}
		if (!exists) {
			return what + " is expected";
		}
		List<File> files = commandLineApplications.get(commandLineApplications.size() - 1).files();
		if (!files.isEmpty() && (file.isFile() || files.get(0).isFile())) {
			return what + ": an application is one jar or Module project directories";
		}
		files.add(file);
		return null;
	}

	/**
	 * Applies the log settings: the level ($logLevel, 1 SEVERE to 7 FINEST) and the console
	 * ($logToConsole).
	 */
	private void applyLogSettings() {
		ServerSettings settings = getServerSettings();
		int level = settings.getInt("$logLevel", 0);
		if (level >= 1 && level <= 7) {
			Loggers.setLogLevel(level);
		}
		if (!settings.getBool("$logToConsole", true)) {
			Loggers.setRedirector(entry -> {
			});
		}
	}

	/**
	 * Starts the standalone server in the working directory, waits for its end and exits with
	 * the code the supervisor expects: 0 stopped, 100 restart, 101 update then restart, 8 failed
	 * start, 9 bad arguments.
	 */
	public static void main(String[] args) {
		System.out.println("\nServer, Version " + SystemConfig.VERSION_BUILD + "\n" + SystemConfig.COPYRIGHT_2 + "\n");
		String problem = readOptions(args);
		if (problem != null) {
			System.err.println(problem);
			System.err.println("Usage: ServerShell [-supervisor none|wrapper] [-ntEventLog off|on|info] [-ntEventSource <name>]"
					+ " [-allowUnsignedUpdate [true|false]] [-app <appID> (<application jar> | -project <Module project directory>...)]...");
			System.exit(EXIT_BAD_ARGUMENTS);
			return;
		}
		File directory = Utilities.getCanonicalFile(new File(System.getProperty("user.dir")));
		ServerLogger logger = new ServerLogger(ServerLogger.DEFAULT_HISTORY_SIZE);
		logger.initialize();
		if (SystemConfig.isWindows) {
			NTEventLogListener.install(directory, logger);
		}
		File logs = new File(directory, LOG_DIRECTORY);
		ServerShell shell;
		try {
			logs.mkdirs();
			BinaryTrace.setupTraceFileNames(new File(logs, "trace-1.log").getPath(), new File(logs, "trace-2.log").getPath());
			BinaryTrace.setMaximumFileSize(10L * 1024 * 1024);
			BinaryTrace.setTraceFileName(new File(logs, "trace-1.log").getPath(), true);
			ConsoleRedirector.intialize();
			SlotLogFile.open(logs, "server", 5, 10L * 1024 * 1024,
					List.of("Server " + SystemConfig.VERSION_BUILD + " in " + directory, "Java " + SystemConfig.javaVersion + ", " + SystemConfig.osName));
			ThreadDeadlockDetector.startDeadlockCheck();
			RunMode.setRunMode(RunMode.SERVER);
			shell = new ServerShell(directory, new ConcurrentHashMap<>());
			shell.serverLogger = logger;
			shell.applyLogSettings();
			shell.getStopFile().delete();
			shell.startServer();
		} catch (Throwable th) {
			ILog.SEVERE(ServerShell.class, "The server failed to start", th);
			ServerShell failed = instance;
			if (failed != null) {
				failed.dispose();
			}
			System.exit(EXIT_START_FAILED);
			return;
		}
		int code;
		try {
			code = shell.waitForExit();
		} catch (InterruptedException e) {
			shell.dispose();
			code = 0;
		}
		ThreadDeadlockDetector.stopDeadlockCheck();
		SlotLogFile file = SlotLogFile.getCurrent();
		if (file != null) {
			file.close();
		}
		System.exit(code);
	}
}
