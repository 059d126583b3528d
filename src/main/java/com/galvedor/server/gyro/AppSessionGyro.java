package com.galvedor.server.gyro;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.LocaleInfo;
import com.galvedor.RunMode;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.FocusVetoException;
import com.galvedor.gyro.IAppSessionDisposeListener;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionConnectionListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFileUploadService;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.gyro.ILockState;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.gyro.IMessageBoxReply;
import com.galvedor.gyro.IToaster;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.gyro.ProgressIndicatorDelay;
import com.galvedor.gyro.history.IAppHistory;
import com.galvedor.prop.AppLanguages;
import com.galvedor.prop.AppPaletteCSS;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ColorResolver;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropMgrInfoProvider;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ThemeSheetPalette;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.ui.MessageBox;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.push.IAppSessionPushNotificationAPI;
import com.galvedor.security.SecurityEventKind;
import com.galvedor.security.SecuritySeverity;
import com.galvedor.server.ServerShell;
import com.galvedor.server.WorkerThread;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.IRuntimeReferenceLookup;
import com.galvedor.server.app.IVirtualizedReferenceLookup;
import com.galvedor.server.app.IVirtualsContainer;
import com.galvedor.server.app.VirtualizedItem;
import com.galvedor.server.app.VirtualsContainer;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.client.ClientEndPoint;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.client.ClientTransactionProcessor;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.push.api.AppSessionPushAPI;
import com.galvedor.server.push.api.GyroPushContexts;
import com.galvedor.server.upload.FileUploadModule;
import com.galvedor.server.upload.IUploadSessionContext;
import com.galvedor.server.user.AdministratorAccess;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.SecurityEventLog;
import com.galvedor.server.user.SignInRecorder;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserAuthenticationInfo;
import com.galvedor.server.user.UserSessions;
import com.galvedor.server.vsviewer.VSViewerAccess;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.util.PrettyLocaledTexts;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.timeout.engine.TimerEngine;
import com.galvedor.txp.ITXPCoordinator;
import com.galvedor.urn.URNResourceType;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserIdentifier;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side state of one application session, shared by its client sessions: virtualized
 * VirtualSpaces and plug-in virtuals, focus, UI lock, history, message boxes, the authenticated
 * user and per-session services. It is disposed once: when its worker thread ends, when the last
 * client session leaves and there is no application timeout, or when that timeout expires with no
 * client back.
 */
public class AppSessionGyro implements IAppSessionGyro, IFocusEngineProvider, IRuntimeReferenceLookup, IVirtualizedReferenceLookup, IGyroFocusEngineOwner
{
	/**
	 * Creation timestamp.
	 */
	private final long creationTime = System.currentTimeMillis();

	/**
	 * Server
	 */
	final private ServerShell server;

	/**
	 * This SessionInfo also holds this instance as private data under STORAGE_NAME.
	 */
	final private SessionInfo appSessionInfo;

	/**
	 * AppSession-specific thread group, member of the appSessionInfo
	 */
	final private VirtualThreadGroup appThreadGroup;

	/**
	 * Serial execution (only) thread
	 */
	final private Worker appWorker;

	/**
	 * Application ID, not null
	 */
	final private String appID;

	/**
	 * Established in the constructor
	 */
	private volatile UserSessions userSessions;

	/**
	 * Established in the constructor
	 */
	private volatile SessionUserIdentifier sessionUserIdentifier;

	/**
	 * One per AppSessionGyro
	 */
	final private VirtualSpaceFocusEngine focusEngine;

	/**
	 * Application ServerConfiguration
	 */
	final private ServerConfigEnvProps serverConfigEnvironment;

	/**
	 * Application AppFactory, not null
	 */
	final private AppFactory appFactory;

	/**
	 * Application AppPropCnr, not null
	 */
	final private AppPropCnr appPropCnr;

	/**
	 * VirtualSpace instances owned by this AppSessionGyro.
	 */
	final private VirtualsContainer<VirtualSpace> virtualSpaceContainer;

	/**
	 * Virtual instances owned by this AppSessionGyro, except for VirtualSpace instances.
	 */
	final private HashMap<String, VirtualsContainer<?>> virtualsContainers = new HashMap<>();

	/**
	 * Synchronizes the VirtualSpace virtualization
	 */
	final private Object virtualizeLock;

	/**
	 * ClientSessionGyro collection
	 */
	final private ArrayList<ClientSessionGyro> clientSessions = new ArrayList<>();

	/**
	 * clientSessions cache, invalidated on changes of clientSessions, read and rebuilt if null
	 */
	private volatile ClientSessionGyro[] clientSessionGyrosCache;

	/**
	 * Set at first Client session.
	 */
	private EnvProps environment;

	/**
	 * When True, the AppSessionGyro is disposed of
	 */
	private volatile boolean disposed;

	/**
	 * Ensures the session-stopped notification of the server is sent once, and only after the session-started one.
	 */
	private final SessionStartState sessionState = new SessionStartState();

	/**
	 * When non null, this is the current VirtualSpace having the focus (owned by one of the virtualSpaceInstances)
	 */
	private VirtualSpace currentVirtualSpace;

	/**
	 * If True, the UI is locked by lockUI().
	 */
	private volatile boolean uiLockRequested;

	/**
	 * When > 0, client-sources don't accept user entries (programmatic).
	 */
	private volatile int uiLockCount;

	/**
	 * Message to be submitted to the client-source's progress indicator
	 */
	private volatile KString lockMessage;

	/**
	 * Message last sent to the clients
	 */
	private KString sentLockMessage;

	/**
	 * Delay for showing the progress indicator, -2 to force hide
	 */
	volatile private int lockDelay = -2;

	/**
	 * Delay last sent to the clients
	 */
	private int sentLockDelay = -2;

	/**
	 * Progress as a %age, -1, not valid.
	 */
	volatile private int lockProgress = -1;

	/**
	 * Progress last sent to the clients
	 */
	private int sentLockProgress = -1;

	/**
	 * Focus provider of the application, may be null
	 */
	private final IAppSessionFocusProvider focusProvider;

	/**
	 * see onFocusChanged()
	 */
	private boolean focusPending;

	/**
	 * Accumulates whether the VirtualSpace changed across the focus changes deferred while the UI
	 * is locked.
	 */
	private boolean focusVirtualSpaceChanged;

	/**
	 * VSComponent passed to onFocusChanged()
	 */
	private IVSComponent pendingFocusComponent;

	/**
	 * prop passed to onFocusChanged()
	 */
	private IGProp<?> pendingFocusProp;

	/**
	 * fieldFocus passed to onFocusChanged()
	 */
	private boolean pendingFocusFlag;

	/**
	 * api flag of a focus request made while the UI is locked, see requestFocus()
	 */
	private boolean pendingFocusEx;

	/**
	 * Application history
	 */
	private final AppSessionHistory appHistory = new AppSessionHistory(this);

	/**
	 * Cached by getLanguageCode().
	 */
	private String languageCode;

	/**
	 * These listeners are invoked when the AppSession gets disposed of
	 */
	private volatile GenericListener<IAppSessionDisposeListener> disposeListeners;

	/**
	 * Created when the first listener is added.
	 */
	private GenericListener<IClientSessionConnectionListener> clientConnectionListeners;

	/**
	 * Created on demand while the session isn't disposed, and disposed with the session.
	 */
	private volatile WSFileProvider fileProvider;

	/**
	 * Created on demand while the session isn't disposed, and disposed with the session.
	 */
	private volatile AppGyroFileUploaderService fileUploadService;

	/**
	 * Authenticated user
	 */
	private AuthenticatedUser authenticatedUser;

	/**
	 * Timestamp of the authentication
	 */
	private volatile long authenticationTime;

	private PrettyLocaledTexts prettyLocaledTexts;

	/**
	 * Created on demand by getApplicationTimerEngine() and disposed with the session.
	 */
	private volatile ITimerEngine applicationTimerEngine;

	/**
	 * Created on demand by getPushNotificationAPI() and disposed with the session.
	 */
	private volatile AppSessionPushAPI pushAPI;

	/**
	 * Application timeout timer, null when there is at least one Client session.
	 */
	private ITimeoutTask appTimeoutTask;

	/**
	 * Images registered by the application
	 */
	private final HashMap<String, RuntimeImageDefinition> imageCache = new HashMap<>();

	/**
	 * Created on demand by getPrivateStorageMap().
	 */
	private volatile Map<String, Object> privateStorage;
	/**
	 * MessageBoxes active, removed when closed
	 */
	private final ArrayList<MessageBox> messageBoxes = new ArrayList<>();
	/**
	 * Created on demand by getLocationService().
	 */
	private AppSessionLocationService locationService;

	/**
	 * Returns the AppSessionGyro instance of the current SessionInfo, retrieving it from the session's private data storage. If no AppSessionGyro is defined, returns null.
	 *
	 * @return an AppSessionGyro , null if none set
	 */
	public static AppSessionGyro getSessionInstance ()
	{
		return getSessionInstance(SessionInfo.getSessionInfo());
	}

	/**
	 * Returns the AppSessionGyro instance for the specified SessionInfo, retrieving it from the session's private data storage. If no AppSessionGyro is defined, returns null.
	 *
	 * @param aSessionInfo
	 * @return an AppSessionGyro , null if none set
	 */
	public static AppSessionGyro getSessionInstance (final SessionInfo aSessionInfo)
	{
		return aSessionInfo != null ? aSessionInfo.getPrivateData(STORAGE_NAME, AppSessionGyro.class) : null;
	}

	/**
	 * Lets the focus provider of the first module admit the session. It returns the loaded
	 * provider, or null when none is declared, and the provider may refuse by throwing
	 * UserException. The session is refused when a provider is declared but not loaded, or when
	 * none is declared for the ServerAdmin application ID.
	 */
	static IAppSessionFocusProvider admitSession (ModuleApp moduleApp, AuthenticatedUser authenticatedUser, SessionUserIdentifier sessionUserIdentifier, String appID) throws UserException
	{
		var in_program = moduleApp.getAppSessionFocusProvider();
		if (in_program != null)
		{
			in_program.onSessionAdmission(authenticatedUser, sessionUserIdentifier, appID);
		}
		else
			if (moduleApp.getUnloadedAppSessionFocusProvider() instanceof String className)
			{
				ILog.SEVERE(AppSessionGyro.class, "The gate of application ID \"" + appID + "\" is declared but not loaded: class \"" + className + "\", the session is refused");
				throw new UserException(sessionUserIdentifier, SigninResult.APP_ACCESS_DENIED);
			}
			else
				if (AdministratorAccess.isServerAdmin(appID))
				{
					ILog.SEVERE(AppSessionGyro.class, "The gate of application ID \"" + appID + "\" is not declared: the ID is ServerAdmin's, whose first module must declare one, the session is refused");
					throw new UserException(sessionUserIdentifier, SigninResult.APP_ACCESS_DENIED);
				}
		return in_program;
	}

	/**
	 * Client gyro constructor.
	 *
	 * @param server
	 * @param appSessionInfo     Must be non-null, i.e. the SessionInfo must be defined
	 * @param userSessions       The place where this AppSession is registered
	 * @param params             Connection parameters
	 * @param authenticatedUser  The authenticatedUser
	 * @exception UserException  As Thrown by the IAppSessionFocusProvider, or for an undefined environment
	 */
	public AppSessionGyro (final ServerShell server, final SessionInfo appSessionInfo, final UserSessions userSessions, final ClientParams params, final AuthenticatedUser authenticatedUser) throws UserException
	{
		/*
		 * Server configuration environment selected by the "env" parameter; an undefined one rejects the connection.
		 */
		final var envName = params.getParameterValue("env");
		// This is checked first, so an undefined environment rejects the connection before the
		// session registers itself anywhere.
		this.serverConfigEnvironment = server.getServerProperties().getServerSettings().getServerConfigEnvironment(envName);
		if (this.serverConfigEnvironment == null)
		{
			throw new UserException(params.user, "Server configuration environment '" + envName + "' requested is not defined, connection rejected");
		}
		// admission through the focus provider of the first module
		focusProvider = admitSession(params.app.getAppRoot().getModuleProjects()[0].getSettings().getModuleApp(), authenticatedUser, params.user, params.appID);
		// These fields are set only after the admission succeeded. A refused session throws before
		// the SessionInfo, the thread group or the worker are touched.
		this.appID = params.appID;
		this.server = server;
		this.appSessionInfo = appSessionInfo;
		this.appThreadGroup = new VirtualThreadGroup(ThreadGroupType.APP_SESSION, appID, appSessionInfo, params.app.getCommonClassLoader());
		this.userSessions = userSessions;
		this.sessionUserIdentifier = params.user;
		this.authenticatedUser = authenticatedUser;
		if (authenticatedUser != null && !authenticatedUser.isUndefined())
			authenticationTime = System.currentTimeMillis();
		this.appFactory = params.app;
		this.appPropCnr = appFactory.getAppRoot();
		focusEngine = new VirtualSpaceFocusEngine(this);
		virtualSpaceContainer = new VirtualsContainer<>("vs", Atom.VIRTUALSPACE, VirtualSpace.class, server.getPropertyManager(), this, this, true);
		focusEngine.setVirtualsContainer(virtualSpaceContainer);
		virtualizeLock = virtualSpaceContainer.getLockObject();
		// From here on, getSessionInstance(appSessionInfo) returns this instance.
		appSessionInfo.setPrivateData(STORAGE_NAME, this);
		/*
		 * Disposes of any worker left in the SessionInfo
		 */
		final var otherWorker = appSessionInfo.getWorker();
		// A worker left in the SessionInfo by an earlier session is disposed before being
		// replaced.
		if (otherWorker != null)
		{
			otherWorker.dispose();
		}
		/*
		 * Create and assign the worker
		 */
		try
		{
			appWorker = new Worker(appSessionInfo);
		}
		catch (IOException exc)
		{
			throw new InternalError("Shouldn't be", exc);
		}
		appSessionInfo.setWorker(appWorker);
		// When the worker thread ends, the session is disposed. dispose() itself disposes the
		// worker, so a second call only returns false.
		final var thread = new WorkerThread(appWorker, () -> dispose());
		appThreadGroup.startThread(thread, "<worker>", 6);
		// The start notification is sent first. If dispose() already ran, for example because the
		// worker thread ended during construction, tryMarkStarted() makes the stop notification
		// due here.
		server.onApplicationSessionStarted(this);
		// disposed during the construction: the stop notification is due now
		if (sessionState.tryMarkStarted())
		{
			server.onApplicationSessionStopped(this);
		}
		try
		{
			// Failures of onInitialized() are logged and don't fail the construction.
			if (focusProvider != null)
			{
				focusProvider.onInitialized(this);
			}
		}
		catch (final Throwable exc)
		{
			ILog.SEVERE(getClass(), "Failed initializing the IAppSessionFocusProvider", exc);
		}
	}

	@Override
	public synchronized boolean addDisposeListener (IAppSessionDisposeListener l)
	{
		if (disposeListeners == null)
		{
			disposeListeners = new GenericListener<>(IAppSessionDisposeListener.class);
		}
		return disposeListeners.addListener(l);
	}

	@Override
	public synchronized boolean removeDisposeListener (IAppSessionDisposeListener l)
	{
		return disposeListeners != null ? disposeListeners.removeListener(l) : false;
	}

	@Override
	public synchronized boolean addClientConnectionListener (final IClientSessionConnectionListener l)
	{
		if (clientConnectionListeners == null)
		{
			clientConnectionListeners = new GenericListener<>(IClientSessionConnectionListener.class);
		}
		return clientConnectionListeners.addListener(l);
	}

	@Override
	public synchronized boolean removeClientConnectionListener (final IClientSessionConnectionListener l)
	{
		return clientConnectionListeners != null ? clientConnectionListeners.removeListener(l) : false;
	}

	/**
	 * If the AppSessionGyro is already disposed of, returns false.
	 */
	@Override
	public boolean dispose ()
	{
		// The flag is set under this monitor, which createClientSessionGyro() also holds. So no
		// client session is created once disposal started, and a second call returns false.
		synchronized (this)
		{
			if (disposed)
			{
				return false;
			}
			disposed = true;
		}
		/*
		 * Dispose of the client sessions.
		 */
		for (var clientSessionGyro : getClientSessionGyros())
		{
			clientSessionGyro.dispose();
		}
		final GenericListener<IAppSessionDisposeListener> dl = disposeListeners;
		if (dl != null)
		{
			// The listeners run after the client sessions are disposed and before the focus engine
			// and containers are released.
			dl.forEach(l -> l.onDispose(this));
		}
		focusEngine.dispose();
		virtualSpaceContainer.dispose();
		appWorker.dispose();
		// The plug-in containers are taken out under the map lock and disposed after it is
		// released.
		VirtualsContainer[] in_virtuals = null;
		synchronized (virtualsContainers)
		{
			if (!virtualsContainers.isEmpty())
			{
				in_virtuals = virtualsContainers.values().toArray(new VirtualsContainer[virtualsContainers.size()]);
				virtualsContainers.clear();
			}
		}
		if (in_virtuals != null)
		{
			for (VirtualsContainer container : in_virtuals)
			{
				container.dispose();
			}
		}
		userSessions.onDisposed(this);
		if (focusProvider != null)
		{
			// Failures of the focus provider are logged, so the rest of the cleanup still runs.
			try
			{
				focusProvider.onDisposed(this);
			}
			catch (final Throwable exc)
			{
				ILog.SEVERE(getClass(), "Failed focus provider dispose", exc);
			}
		}
		final var timer = applicationTimerEngine;
		if (timer != null)
		{
			timer.dispose();
		}
		// stop notification, only once the start notification was sent
		if (sessionState.tryMarkStopped())
		{
			server.onApplicationSessionStopped(this);
		}
		final var pushAPI = this.pushAPI;
		if (pushAPI != null)
		{
			pushAPI.dispose();
		}
		WSFileProvider wsfp = fileProvider;
		if (wsfp != null)
		{
			wsfp.disposeNoThrow(true);
		}
		final var uploadService = fileUploadService;
		if (uploadService != null)
		{
			// The upload service is disposed through the File Upload module when it is loaded,
			// otherwise directly.
			final var uploadModule = FileUploadModule.getInstance();
			if (uploadModule != null)
			{
				uploadModule.disposeService(uploadService);
			}
			else
			{
				uploadService.dispose();
			}
		}
		synchronized (imageCache)
		{
			imageCache.clear();
		}
		return true;
	}

	@Override
	public boolean isDisposed ()
	{
		return disposed;
	}

	/**
	 * Returns the VirtualsContainer for the plug-in described by the specified IPluginDescriptor, creating it if there is not yet one.
	 *
	 * @param <T>
	 * @param pluginDescriptor
	 * @return the VirtualsContainer, or null if the session is disposed of
	 */
	public <T extends PropCnr> VirtualsContainer<T> getVirtuals (final IPluginDescriptor<T> pluginDescriptor)
	{
		// A disposed session gets null instead of a new container.
		if (disposed)
		{
			return null;
		}
		final String serverID = pluginDescriptor.getServerID();
		if (serverID == null)
		{
			throw new NullPointerException("No Server ID for plug-in");
		}
		VirtualsContainer in_virtualsContainer;
		// There is one container per plug-in server ID, created on first use under the map lock,
		// so concurrent callers share it.
		synchronized (virtualsContainers)
		{
			in_virtualsContainer = virtualsContainers.get(serverID);
			if (in_virtualsContainer == null)
			{
				final String moduleDirectory = pluginDescriptor.getModuleDirectory();
				in_virtualsContainer = new VirtualsContainer<>(moduleDirectory, Atom.get(moduleDirectory), pluginDescriptor.getPropertyClass(), server.getPropertyManager(), null, this, true);
				virtualsContainers.put(serverID, in_virtualsContainer);
			}
		}
		return in_virtualsContainer;
	}

	public ServerShell getServer ()
	{
		return server;
	}

	@Override
	public SessionInfo getAppSessionInfo ()
	{
		return appSessionInfo;
	}

	@Override
	public VirtualThreadGroup getAppThreadGroup ()
	{
		return appThreadGroup;
	}

	@Override
	public EnvProps getEnvironment ()
	{
		return environment;
	}

	/**
	 * Returns the ServerConfiguration environment of this AppSessionGyro, selected by the "env" connection parameter.
	 *
	 * @return the ServerConfigEnvProps, never null
	 */
	public ServerConfigEnvProps getServerConfigurationEnvironment ()
	{
		return serverConfigEnvironment;
	}

	@Override
	public IFocusEngine getFocusEngine (final IFocusComp focusComp)
	{
		return focusComp instanceof IVSComponent ? focusEngine : null;
	}

	VirtualSpaceFocusEngine getVirtualSpaceFocusEngine ()
	{
		return focusEngine;
	}

	@Override
	public long getCreationTime ()
	{
		return creationTime;
	}

	/**
	 * The Application ID of this IAppSession
	 */
	@Override
	public String getAppID ()
	{
		return this.appID;
	}

	/**
	 * The AppFactory behind this AppSessionGyro
	 */
	@Override
	public AppFactory getAppFactory ()
	{
		return appFactory;
	}

	@Override
	public String getCustomAppValue (final String name)
	{
		// The value of the server configuration environment takes precedence over the one of the
		// first module project.
		String value = serverConfigEnvironment.getCustomAppValue(name);
		return (value != null) ? value : appFactory.getModuleProjects()[0].getSettings().getCustomAppValue(name);
	}

	/**
	 * Returns the ITXPCoordinator of this session, which is the transaction coordinator of the shell.
	 *
	 * @return the ServerShell's coordinator
	 */
	@Override
	public ITXPCoordinator getTransactionCoordinator ()
	{
		return ServerShell.getInstance().getTXPCoordinator();
	}

	public IVirtualsContainer<VirtualSpace> getVirtualSpaceVirtualsContainer ()
	{
		return virtualSpaceContainer;
	}

	@Override
	public SessionUserIdentifier getSessionUserIdentifier ()
	{
		return sessionUserIdentifier;
	}

	@Override
	public AuthenticatedUser getAuthenticatedUser ()
	{
		return authenticatedUser;
	}

	/**
	 * Returns the timestamp of the last authenticated user sign-in. Returns zero (0) if the authenticated user is undefined.
	 *
	 * @return
	 */
	public long getAuthenticationTime ()
	{
		final AuthenticatedUser authUser = this.authenticatedUser;
		return authUser != null && !authUser.isUndefined() ? authenticationTime : 0;
	}

	/**
	 * Forgets the timestamp of the authentication.
	 */
	public void forgetAuthenticationTime ()
	{
		this.authenticationTime = 0;
	}

	/**
	 * Confirms the authentication of the specified authenticated user: sets the signin time to the current timestamp if and only if the specified authenticated user is equal to the current one.
	 *
	 * @return true if successful (the two authenticated users are not undefined and the same)
	 */
	public boolean confirmAuthenticatedUser (AuthenticatedUser user)
	{
		// Both users must be defined, have basic user info and share the same id; only then is the
		// authentication time refreshed.
		final AuthenticatedUser curAuthUser = this.authenticatedUser;
		if (user != null && !user.isUndefined() && user.getBasicUserInfo() != null && curAuthUser != null && !curAuthUser.isUndefined() && curAuthUser.getBasicUserInfo() != null && curAuthUser.getBasicUserInfo().id == user.getBasicUserInfo().id)
		{
			authenticationTime = System.currentTimeMillis();
			return true;
		}
		else
		{
			return false;
		}
	}

	public UserSessions getUserSessions ()
	{
		return userSessions;
	}

	/**
	 * Assigns the UserSessions and the SessionUserIdentifier.
	 *
	 * @param userSessions
	 * @param aSessionUserIdentifier
	 */
	public void assignUserSessions (final UserSessions userSessions, final SessionUserIdentifier aSessionUserIdentifier)
	{
		this.userSessions = userSessions;
		this.sessionUserIdentifier = aSessionUserIdentifier;
	}

	/**
	 * Validates the externally authenticated user and signs it in. Requires exactly one client session, otherwise the AppSessionGyro is disposed of.
	 *
	 * @param authUser
	 * @return
	 */
	public SigninResult changeExternallyAuthenticatedUser (final AuthenticatedUser authUser)
	{
		if (authUser == null)
		{
			throw new NullPointerException("authUser is null");
		}
		final ClientSessionGyro[] clientSessionGyros = getClientSessionGyros();
		// Exactly one client session is required; any other count disposes the whole session and
		// reports USER_DISABLED.
		if (clientSessionGyros.length != 1)
		{
			/*
			 * Sanity checks
			 */
			ILog.SEVERE(getClass(), "changeAuthenticatedUser, new user ID \"" + authUser.userName + "\" called with ClientSessionGyro.length = " + clientSessionGyros.length, new Exception("Stack Trace"));
			dispose();
			return SigninResult.USER_DISABLED;
		}
		/*
		 * Validate the user name
		 */
		final UserAuthenticationInfo assInfo = UserAuthentication.getInstance().validateUser(new UserIdentifier(authUser.userName, "?")
				, appFactory, "");
		final AuthenticatedUser verifAuthUser = assInfo.getAuthenticatedUser();
		// The sign-in result replaces the validation result only when the sign-in fails.
		if (assInfo.result.isSuccessful() && verifAuthUser != null && !verifAuthUser.isUndefined())
		{
			final SigninResult signinResult = signInAuthenticatedUser(verifAuthUser);
			return signinResult.isSuccessful() ? assInfo.result : signinResult;
		}
		else
		{
			ILog.WARNING(getClass(), "Refused the external login of user \"" + authUser.userName + "\": " + assInfo.result, "AppSessionGyro = " + this);
			// A successful validation without a defined user is reported as INVALID_USER.
			return assInfo.result.isSuccessful() ? SigninResult.INVALID_USER : assInfo.result;
		}
	}

	/**
	 * Signs in the verified, defined, authenticated user: assigns it, has it accepted by the active user sessions, and records the sign-in for every client session.
	 *
	 * @param authUser the new user to sign in, verified, defined and not null
	 * @return sign-in result
	 * @exception IllegalArgumentException if the user is null, undefined or has no basic user info
	 */
	public SigninResult signInAuthenticatedUser (final AuthenticatedUser authUser)
	{
		if (authUser == null || authUser.isUndefined() || authUser.getBasicUserInfo() == null)
		{
			throw new IllegalArgumentException("A verified, defined user is required");
		}
		final ClientSessionGyro[] clientSessionGyros = getClientSessionGyros();
		// There is no client session to record the sign-in for, so the user isn't assigned.
		if (clientSessionGyros.length == 0)
		{
			ILog.WARNING(getClass(), "signInAuthenticatedUser, user \"" + authUser.userName + "\" not recorded: the AppSession has no client session", "AppSessionGyro = " + this);
			return SigninResult.SYSTEM_FAILURE;
		}
		// keep the previous state to revert on refusal:
		final AuthenticatedUser oldUser = this.authenticatedUser;
		final long oldAuthenticationTime = this.authenticationTime;
		/*
		 * True when the previous user is the same account as the new one.
		 */
		final boolean isSameUser = oldUser == null || oldUser.isUndefined() || oldUser.getBasicUserInfo() == null ? false : oldUser.getBasicUserInfo().id == authUser.getBasicUserInfo().id;
		/*
		 * Assign the new user
		 */
		this.authenticatedUser = authUser;
		this.authenticationTime = System.currentTimeMillis();
		// The new user is assigned before the active user sessions are asked, and the previous
		// user and time are restored on refusal. isSameUser is false when there was no defined
		// previous user with basic user info.
		if (!server.getActiveUserSessions().onAppSessionUserChanged(this))
		{
			// refused by the license:
			this.authenticatedUser = oldUser; // revert
			this.authenticationTime = oldAuthenticationTime;
			ILog.WARNING(getClass(), "Refused the sign-in of user \"" + authUser.userName + "\": the server's license refuses it (see the License lines of the log)", "AppSessionGyro = " + this);
			logSecurityEvent(com.galvedor.security.SecuritySeverity.WARNING, com.galvedor.security.SecurityEventKind.SIGN_IN_REFUSED, "Sign-in of \"" + authUser.userName + "\" refused: license");
			return SigninResult.LICENSE_REFUSED;
		}
		VSViewerAccess.onUserSignedIn(this);
		GyroPushContexts.onUserAuthenticated(this);
		// The client SessionInfos get the user name only after the license accepted the user.
		for (final ClientSessionGyro clientSessionGyro : clientSessionGyros)
		{
			clientSessionGyro.sessionInfo.assignAuthenticatedUser(authUser.userName);
		}
		/*
		 * Record the sign-in for each client session.
		 */
		for (final ClientSessionGyro clientSessionGyro : clientSessionGyros)
		{
			SignInRecorder.getInstance().onSignedIn(clientSessionGyro, authUser.getBasicUserInfo(), isSameUser);
		}
		return SigninResult.SUCCESS;
	}

	@Override
	public void logSecurityEvent (SecuritySeverity severity, SecurityEventKind kind, String detail)
	{
		SecurityEventLog.getInstance().log(severity, kind, detail, this);
	}

	public AppPropCnr getAppPropCnr ()
	{
		return appPropCnr;
	}

	/**
	 * Returns a GProp that is virtual
	 */
	@Override
	@SuppressWarnings("unchecked")
	public GProp<?> getVirtualizedPropFromReference (final String referencePropName)
	{
		return virtualSpaceContainer.getVirtualizedPropFromReference(referencePropName);
	}

	/**
	 * Returns the GProp of the reference, see getRuntimePropFromReference(String, boolean)
	 */
	@Override
	public GProp<?> getRuntimePropFromReference (final String referencePropName)
	{
		return getRuntimePropFromReference(referencePropName, false);
	}

	/**
	 * Returns a GProp that is of runtime type or virtual
	 */
	@Override
	public GProp<?> getRuntimePropFromReference (final String referencePropName, final boolean virtualized)
	{
		// Only names containing ":/vs/" after their first character are looked up in the
		// VirtualSpace container. For example, "x:/vs/a" (index 1) is, but ":/vs/a" (index 0) is
		// not.
		if (referencePropName.indexOf(":/vs/") > 0)
		{
			final GProp prop = virtualSpaceContainer.getVirtualizedPropFromReference(referencePropName);
			// A VirtualSpace reference that isn't found falls back to the AppFactory only when a
			// virtualized prop is asked for; otherwise null is returned.
			if (prop != null || !virtualized)
			{
				return prop;
			}
		}
		return appFactory.getRuntimePropFromReference(referencePropName, virtualized);
	}

	@Override
	public PropCnr getRootFromName (final GProp<?> prop, final String rootName)
	{
		return appPropCnr.getRootFromName(prop, rootName);
	}

	/**
	 * Creates a {@link ClientSessionGyro} instance for the specified ClientEndPoint instance, and assigns it to the SessionInfo data under the key {@link IClientSessionGyro#STORAGE_NAME}. Each ClientSessionGyro is registered.
	 *
	 * @param clientEndPoint
	 * @return A ClientSessionGyro , null only if the session was already disposed of.
	 */
	public ClientSessionGyro createClientSessionGyro (final ClientEndPoint clientEndPoint, final Worker worker, final EnvProps aEnvironment)
	{
		aEnvironment.setString("appSessionID", appSessionInfo.getUUIDString());
		final SessionInfo clientSessionInfo = clientEndPoint.getSessionInfo();
		clientSessionInfo.setPrivateData(STORAGE_NAME, this);
		final ClientSessionGyro in_clientSessionGyro;
		// The disposed check and the registration happen under this monitor, which dispose() holds
		// to set its flag. A created session is therefore always in the list that dispose() goes
		// through.
		synchronized (this)
		{
			if (disposed)
			{
				in_clientSessionGyro = null;
			}
			else
			{
				in_clientSessionGyro = new ClientSessionGyro(clientEndPoint, this, worker, aEnvironment);
				clientSessionInfo.setPrivateData(IClientSessionGyro.STORAGE_NAME, in_clientSessionGyro);
				synchronized (clientSessions)
				{
					clientSessions.add(in_clientSessionGyro);
					// Clearing the cached array makes getClientSessionGyros() rebuild it.
					clientSessionGyrosCache = null;
				}
				/*
				 * A Client session is active again: cancels the application timeout.
				 */
				if (appTimeoutTask != null)
				{
					appTimeoutTask.cancel();
					appTimeoutTask = null;
				}
			}
		}
		final GenericListener<IClientSessionConnectionListener> cl = clientConnectionListeners;
		if (in_clientSessionGyro != null && cl != null)
		{
			cl.forEach(l -> l.onClientConnection(this, in_clientSessionGyro));
		}
		return in_clientSessionGyro;
	}

	void removeClientSession (final ClientSessionGyro clientSessionGyro)
	{
		final boolean noMoreSessions;
		synchronized (clientSessions)
		{
			// An unknown session is logged and ignored, so a double removal doesn't arm the
			// timeout again.
			if (!clientSessions.remove(clientSessionGyro))
			{
				ILog.SEVERE(getClass(), "Client session gyro removed, but was not found", "AppSessionGyro = " + this, "ClientSessionGyro = " + clientSessionGyro);
				return;
			}
			clientSessionGyrosCache = null;
			noMoreSessions = clientSessions.isEmpty();
		}
		appHistory.notifyEntries(clientSessionGyro);
		final GenericListener<IClientSessionConnectionListener> cl = clientConnectionListeners;
		if (cl != null)
		{
			cl.forEach(l -> l.onClientDisposed(this, clientSessionGyro));
		}
		if (noMoreSessions)
		{
			final var timeout = serverConfigEnvironment.getAppTimeout();
			// With a positive application timeout, the session survives until the timeout expires;
			// otherwise the last removal disposes it at once.
			if (timeout > 0)
			{
				// dispose after the application timeout, unless a Client session comes back
				synchronized (this)
				{
					// Only one application timeout is armed at a time.
					if (appTimeoutTask != null)
					{
						appTimeoutTask.cancel();
					}
					appTimeoutTask = getApplicationTimerEngine().registerTimeout(timeout, "App timeout", () -> disposeIfIdle());
				}
			}
			else
			{
				dispose();
			}
		}
	}

	/**
	 * Application timeout callback: dispose when no Client session came back.
	 */
	private void disposeIfIdle ()
	{
		synchronized (this)
		{
			// This also covers a reconnection that raced the cancel in createClientSessionGyro().
			if (!clientSessions.isEmpty())
			{
				return; // a Client session reconnected in time
			}
		}
		dispose(); // idempotent by itself
	}

	@Override
	public ClientSessionGyro[] getClientSessionGyros ()
	{
		// Every caller gets the same cached array until the list changes, so callers must not
		// modify it. A null cache is rebuilt under the list lock.
		ClientSessionGyro[] in_gyros = this.clientSessionGyrosCache;
		if (in_gyros == null)
		{
			synchronized (clientSessions)
			{
				this.clientSessionGyrosCache = in_gyros = clientSessions.toArray(new ClientSessionGyro[clientSessions.size()]);
			}
		}
		return in_gyros;
	}

	@Override
	public int getClientSessionsCount ()
	{
		synchronized (clientSessions)
		{
			return clientSessions.size();
		}
	}

	/**
	 * outputs e.g.: "AppSessionGyro[user=...,appID=appID,sessionCount=2,created=...,disposed"
	 */
	@Override
	public String toString ()
	{
		String answer = "AppSessionGyro" +
				"[user=" + sessionUserIdentifier + ",appID=" + appID +
				",sessionCount=" + getClientSessionsCount() +
				",created=" + Utilities.formatDate(creationTime);
		if (disposed)
		{
			answer += ",disposed";
		}
		return answer;
	}

	/**
	 * Initializes the specified client session. The first call assigns the environment and sets the initial focus, taken from the focus provider or else from the first selected module project; further calls only bring the client session up to date.
	 *
	 * @param aEnvironment
	 * @param clientSessionGyro
	 * @return false if no initial focus could be determined
	 */
	public boolean initialize (final EnvProps aEnvironment, final ClientSessionGyro clientSessionGyro)
	{
		// A non-null environment marks that a first client session was already initialized.
		if (this.environment != null)
		{
			/*
			 * Case of a 2nd (or further) Client session.
			 */
			initializeClient(clientSessionGyro);
			clientSessionGyro.resendState(true, true);
			if (!isUILocked())
			{
				clientSessionGyro.setReady();
			}
			// Message boxes that are still open are shown to the joining client.
			sendPendingMessageBoxes(clientSessionGyro);
			return true;
		}
		/*
		 * First Session...
		 */
		environment = aEnvironment;
		IVSComponent initialVirtualSpaceComp = null;
		if (focusProvider != null)
		{
			try
			{
				initialVirtualSpaceComp = focusProvider.getInitialVSFocus(this, clientSessionGyro);
			}
			catch (final Throwable exc)
			{
				// A failing focus provider falls back to the module projects.
				ILog.SEVERE(getClass(), "Failed focus provider initial focus retrieval, going for default", exc);
			}
		}
		if (initialVirtualSpaceComp == null)
		{
			/*
			 * The initial focus of the first selected module project.
			 */
			for (final ModuleProjectPropCnr selectedModuleProjectCnr: appPropCnr.getModuleProjects())
			{
				final ModuleApp moduleApp = selectedModuleProjectCnr.getSettings().getModuleApp();
				// Only the first selected module project counts. If it has no initial focus, the
				// initialization fails without trying further projects.
				if (moduleApp.isSelectorSelected(aEnvironment))
				{
					if ((initialVirtualSpaceComp = moduleApp.getInitialVSComponent()) == null)
					{
						ILog.SEVERE(getClass(), "Selected project '" + selectedModuleProjectCnr.getPropName() + "' in application '" + appID + "' for Client does not specify an initial focus");
						return false;
					}
					break;
				}
			}
		}
		if (initialVirtualSpaceComp == null)
		{
			ILog.SEVERE(getClass(), "No selected project in application '" + appID + "' for Client");
			return false;
		}
		initializeClient(clientSessionGyro);
		// The initial focus is set on this session's virtualized copy of the component.
		IVSComponent initialFocus = getVirtualizedVSComponent(initialVirtualSpaceComp);
		focusEngine.changeFocus(initialFocus, null, false, true);
		if (!isUILocked())
		{
			clientSessionGyro.setReady();
		}
		sendPendingMessageBoxes(clientSessionGyro);
		return true;
	}

	/**
	 * Sends to the client session the preloaded client cache resources, the custom CSS of the module projects and the palette.
	 *
	 * @param clientSessionGyro
	 */
	private void initializeClient (final ClientSessionGyro clientSessionGyro)
	{
		clientSessionGyro.preloadClientCacheResources(appFactory.getPreloadClientCacheResources(clientSessionGyro));
		final ClientEndPoint clientEndPoint = clientSessionGyro.getClientEndPoint();
		final ClientTransactionProcessor out = clientEndPoint.getTransactionProcessor();
		final IPropMgrInfoProvider kSip = clientSessionGyro.getKStringInfoProvider();
		/*
		 * Sends the custom CSS of each module project
		 */
		final ModuleProjectPropCnr[] moduleProjectCnrs = appPropCnr.getModuleProjects();
		// The custom CSS is sent for every module project, whether selected or not.
		for (final ModuleProjectPropCnr cnr: moduleProjectCnrs)
		{
			final ModuleApp moduleApp = cnr.getSettings().getModuleApp();
			moduleApp.sendCustomCSS(kSip, out, out);
		}
		/*
		 * Installs the theme palette of the web root, then pushes the palette CSS of the module projects.
		 */
		ThemeSheetPalette.installFromWebRoot(server.getRootDirectory());
		AppPaletteCSS.push(out.getClientProps(), Arrays.asList(appPropCnr.getModuleProjects()), ColorResolver.getBasePalette());
	}

	IAppSessionFocusProvider getFocusProvider ()
	{
		return focusProvider;
	}

	@Override
	public boolean isVirtualized (final VirtualSpace virtualSpace)
	{
		/*
		 * Normal case
		 */
		if (virtualSpace.isPropVirtualized())
		{
			return true;
		}
		// An original VirtualSpace also counts as virtualized when this session already holds a
		// copy of it.
		final VirtualizedItem[] virtualizedItems = virtualSpaceContainer.getVirtualizedItems();
		for (VirtualizedItem virtualizedItem: virtualizedItems)
		{
			if (virtualizedItem.originalProperty == virtualSpace)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns this AppSessionGyro's virtualization of the specified VirtualSpace, creating it if needed. An already virtualized VirtualSpace is returned as is.
	 *
	 * @param vVSVirtualSpace
	 */
	@Override
	public VirtualSpace getVirtualizedVirtualSpace (final VirtualSpace vVSVirtualSpace, final boolean forClient)
	{
		if (vVSVirtualSpace.isPropVirtualized())
		{
			return vVSVirtualSpace;
		}
		else
		{
			// Lookup and creation both happen under the container's lock, so one original
			// VirtualSpace gets at most one copy per session.
			synchronized (virtualizeLock)
			{
				for (VirtualizedItem item: virtualSpaceContainer.getVirtualizedItems())
				{
					if (item.originalProperty == vVSVirtualSpace)
					{
						return (VirtualSpace) item.virtualizedProperty;
					}
				}
				/*
				 * Not yet virtualized: creates and registers the virtualized VirtualSpace.
				 */
				VirtualSpace virtualSpace = vVSVirtualSpace.virtualize(this);
				virtualSpaceContainer.addVirtualInstance(this, null, vVSVirtualSpace, virtualSpace, vVSVirtualSpace);
				// The participants are told only after the copy is registered.
				vVSVirtualSpace.getParticipantsHolder().onVirtualSpaceVirtualized(virtualSpace, this);
				return virtualSpace;
			}
		}
	}

	@Override
	public IVSComponent getVirtualizedVSComponent (final IVSComponent vVSComponent)
	{
		/*
		 * Already virtualized components are returned as is
		 */
		if (vVSComponent != null && !vVSComponent.isPropVirtualized())
		{
			if (vVSComponent instanceof VirtualSpace)
			{
				return getVirtualizedVirtualSpace((VirtualSpace) vVSComponent, true);
			}
			else
				if (vVSComponent instanceof VSComponent)
				{
					return getVirtualizedVSComponent((VSComponent) vVSComponent);
				}
				else
				{
					// Other component types that aren't virtualized yield null.
					return null;
				}
		}
		else
		{
			return vVSComponent;
		}
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public <VSC extends VSComponent> VSC getVirtualizedVSComponent (VSC vVSComponent)
	{
		/*
		 * Already virtualized components are returned as is.
		 */
		if (vVSComponent == null || vVSComponent.isPropVirtualized())
		{
			return vVSComponent;
		}
		final VirtualSpace vVS = vVSComponent.getVirtualSpace();
		if (vVS == null || vVS.isPropVirtualized())
		{
			return vVSComponent;
		}
		// The component's path inside its original VirtualSpace locates the same component in the
		// copy.
		final Atom[] atomPath = vVSComponent.getAtomPath(vVS);
		if (atomPath == null)
		{
			return vVSComponent;
		}
		final VirtualSpace vs = getVirtualizedVirtualSpace(vVS, true);
		if (vs == null)
		{
			return vVSComponent;
		}
		final GProp vpc = vs.getProp(atomPath);
		// When the copy holds no prop of the same class at that path, the original is returned.
		if (vVSComponent.getClass().isInstance(vpc))
		{
			vVSComponent = (VSC) vpc;
		}
		return vVSComponent;
	}

	@Override
	public void onFocusVetoChange (final FocusEvent aFocusEvent) throws FocusVetoException
	{
	}

	@Override
	public void onFocusChanged (IFocusComp newFocusVSComponent, IFocusComp previousFocusVSComponent, IGProp<?> prop, boolean fieldFocus, boolean mainFocus)
	{
		// Focus changes of components that aren't IVSComponent are ignored.
		if (!(newFocusVSComponent instanceof IVSComponent))
		{
			return;
		}
		IVSComponent newFocusVSComp = (IVSComponent) newFocusVSComponent;
		VirtualSpace nextVirtualSpace = newFocusVSComp.getVirtualSpace();
		boolean virtualSpaceChanged = false;
		synchronized (this)
		{
			// currentVirtualSpace is updated even while locked, so a later focus in the same
			// VirtualSpace reports no change.
			if (nextVirtualSpace != currentVirtualSpace)
			{
				virtualSpaceChanged = true;
				currentVirtualSpace = nextVirtualSpace;
			}
			if (isUILocked())
			{
				/*
				 * Defers the notification until the UI is unlocked
				 */
				focusPending = true;
				pendingFocusComponent = newFocusVSComp;
				pendingFocusProp = prop;
				pendingFocusFlag = fieldFocus;
				// Only the latest deferred focus is kept, but the VirtualSpace change accumulates.
				// For example, A to B then B to B while locked still reports a change on unlock.
				focusVirtualSpaceChanged |= virtualSpaceChanged;
				return;
			}
		}
		/*
		 * Sends the focus change to each Client session.
		 */
		ClientSessionGyro[] clientSessionGyros = getClientSessionGyros();
		for (ClientSessionGyro clientSessionGyro: clientSessionGyros)
		{
			clientSessionGyro.sendFocusChange(newFocusVSComp, virtualSpaceChanged, prop, fieldFocus, false);
		}
	}

	@Override
	public IVSComponent getCurrentFocus ()
	{
		IVSComponent currentFocus = focusEngine.getCurrentFocusFallback();
		// A disposed focus component is reported as no focus.
		return currentFocus != null && !currentFocus.isDisposed() ? currentFocus : null;
	}

	@Override
	public String setVirtualizeSupportFocus (IVSComponent vsc)
	{
		return focusComponent(vsc, null, false);
	}

	@Override
	public String setVirtualizeSupportFocus (IVSComponent vsc, IGProp<?> prop)
	{
		return focusComponent(vsc, prop, false);
	}

	/**
	 * Requests the focus on the given component, which is virtualized if necessary.
	 *
	 * @param vsc the component to focus
	 * @param gProp the prop to focus, or null
	 * @param api flag recorded when the UI is locked
	 * @return null on success, the refusal reason if the component cannot take the focus
	 */
	String focusComponent (IVSComponent vsc, IGProp<?> gProp, final boolean api)
	{
		VirtualSpace vVirtualSpace = vsc.getVirtualSpace();
		// A component whose VirtualSpace is already virtualized is focused as is.
		if (vVirtualSpace != null && vVirtualSpace.isPropVirtualized())
		{
			return requestFocus(vsc, gProp, api);
		}
		if (vsc instanceof VirtualSpace)
		{
			return requestFocus(getVirtualizedVirtualSpace((VirtualSpace) vsc, true), gProp, api);
		}
		else
		{
			IVSComponent vVSComponent = getVirtualizedVSComponent((VSComponent) vsc);
			if (vVSComponent != null)
			{
				return requestFocus(vVSComponent, null, api);
			}
			else
			{
				return "Virtualized VS component not found: " + vsc.getReferencePropName();
			}
		}
	}

	/**
	 * Requests the focus on the given virtualized component.
	 *
	 * @param vsc the component to focus
	 * @param gProp the prop to focus, or null
	 * @param api flag recorded when the UI is locked
	 * @return null on success, the refusal reason if the component cannot take the focus
	 */
	private String requestFocus (IVSComponent vsc, IGProp<?> gProp, final boolean api)
	{
		// A refusal returns its reason without touching the focus.
		final String refuseReason = vsc.canRequestFocus();
		if (refuseReason != null)
		{
			return refuseReason;
		}
		synchronized (this)
		{
			// This records that the focus was requested through the API while locked, so
			// updateUILock() suspends the history while delivering it.
			if (isUILocked())
			{
				pendingFocusEx = api;
			}
		}
		try
		{
			vsc.requestFocusEx();
		}
		catch (FocusException exc)
		{
			// A FocusException is reported through its message, the same way as a refusal.
			return exc.getMessage();
		}
		return null;
	}

	/**
	 * Sets the lock request state and sends the resulting UI lock state to the Client sessions when the lock state or the lock message changed. On unlock, a focus change deferred during the lock is sent.
	 *
	 * @param flag true to request the lock
	 * @return false if nothing was sent
	 */
	boolean updateUILock (final boolean flag)
	{
		boolean virtualSpaceChanged = false;
		boolean hideHistory = false;
		IVSComponent nextComponent = null;
		IGProp<?> nextProp = null;
		boolean nextFlag = false;
		KString msg = null;
		int delay = -2;
		int progress = -1;
		// true when the lock message, with unchanged delay and progress, differs from the one sent
		boolean sameMessage = false;
		final boolean isLocked;
		final boolean sendTriggered;
		// All lock and deferred-focus state is read and reset under this monitor, and the Client
		// sessions are sent to only after it is released.
		synchronized (this)
		{
			// incrementUILock() calls this with the count already at 1, so a count of 1 was 0 before.
			boolean wasLocked = uiLockRequested || uiLockCount > (flag ? 1 : 0);
			uiLockRequested = flag;
			isLocked = isUILocked();
			// A send is forced only when the effective lock state flips. For example, with the
			// count at 0 and no request, lockUI() or requestUILock() turns it from false to true.
			sendTriggered = isLocked != wasLocked;
			if (isLocked)
			{
				sameMessage = lockMessage != null ? !lockMessage.equals(sentLockMessage) : sentLockMessage != null;
				sameMessage &= lockDelay == sentLockDelay && lockProgress == sentLockProgress;
				if (sameMessage || sendTriggered)
				{
					msg = sentLockMessage = lockMessage;
					delay = sentLockDelay = lockDelay;
					progress = sentLockProgress = lockProgress;
				}
				else
				{
					// The UI is still locked, the state didn't flip and neither the message, delay
					// nor progress changed, so there is nothing to send.
					return false;
				}
			}
			else
			{
				if (sendTriggered)
				{
					// A focus change deferred while locked is delivered only on the transition to
					// unlocked.
					if (focusPending)
					{
						nextComponent = pendingFocusComponent;
						nextProp = pendingFocusProp;
						nextFlag = pendingFocusFlag;
						// The history is suspended only for a focus requested through the API
						// while locked, see requestFocus().
						hideHistory = pendingFocusEx && nextComponent != null;
						virtualSpaceChanged = focusVirtualSpaceChanged;
						/*
						 * Reinitializes the deferred focus fields.
						 */
						focusPending = false;
						focusVirtualSpaceChanged = false;
						pendingFocusComponent = null;
						pendingFocusProp = null;
						pendingFocusFlag = false;
						pendingFocusEx = false;
					}
					// The lock message fields are reset on every unlock.
					lockMessage = null;
					sentLockMessage = null;
					lockDelay = -2;
					sentLockDelay = -2;
					lockProgress = -1;
					sentLockProgress = -1;
				}
				else
				{
					// The UI was unlocked before and is unlocked after, so there is nothing to
					// send.
					return false;
				}
			}
		}
		// only the lock message changed
		if (!sendTriggered && sameMessage)
		{
			// The UI is still locked, so only the new message, delay and progress are sent.
			for (final ClientSessionGyro sessionGyro: getClientSessionGyros())
			{
				sessionGyro.sendUILockState(isLocked, hideHistory, msg, delay, progress);
			}
			return true;
		}
		// The history is suspended around both sends and resumed in the finally block, so an
		// exception can't leave it suspended.
		if (hideHistory)
		{
			appHistory.beginProgress();
		}
		try
		{
			// The deferred focus change goes out before the unlock state.
			if (nextComponent != null)
			{
				for (final ClientSessionGyro sessionGyro: getClientSessionGyros())
				{
					sessionGyro.sendFocusChange(nextComponent, virtualSpaceChanged, nextProp, nextFlag, isLocked);
				}
			}
			for (final ClientSessionGyro sessionGyro: getClientSessionGyros())
			{
				sessionGyro.sendUILockState(isLocked, hideHistory, msg, delay, progress);
			}
		}
		finally
		{
			if (hideHistory)
			{
				appHistory.endProgress();
			}
		}
		return true;
	}

	@Override
	public ITimerEngine getApplicationTimerEngine ()
	{
		synchronized (this)
		{
			// The engine is created on first use under this monitor and disposed by dispose() if
			// it exists.
			if (applicationTimerEngine == null)
			{
				applicationTimerEngine = TimerEngine.newInstance();
			}
			return applicationTimerEngine;
		}
	}

	@Override
	public Worker getAppWorker ()
	{
		return this.appWorker;
	}

	@Override
	public IAppSessionPushNotificationAPI getPushNotificationAPI ()
	{
		var api = pushAPI;
		// Double-checked on the volatile field, the API is created once under this monitor.
		if (api == null)
		{
			synchronized (this)
			{
				api = pushAPI;
				if (api == null)
				{
					pushAPI = api = new AppSessionPushAPI(GyroPushContexts.forApp(this));
				}
			}
		}
		return api;
	}

	@Override
	public Map<String, Object> getPrivateStorageMap ()
	{
		var map = privateStorage;
		// This is double-checked the same way; the map is created once.
		if (map == null)
		{
			synchronized (this)
			{
				map = privateStorage;
				if (map == null)
				{
					map = privateStorage = new ConcurrentHashMap<>();
				}
			}
		}
		return map;
	}

	@Override
	public ILockState requestUILock ()
	{
		this.incrementUILock();
		return new UILockState(this);
	}

	@Override
	public boolean isUILocked ()
	{
		// The lock has two independent sources, the lockUI() request and the count. For example,
		// after lockUI() then requestUILock(), unlockUI() returns false until the count is back to
		// 0.
		return uiLockRequested || uiLockCount > 0;
	}

	@Override
	public boolean lockUI (KString aProgressMessage, ProgressIndicatorDelay aDelay)
	{
		return lockUI(aProgressMessage, aDelay.delay);
	}

	@Override
	public boolean lockUI (KString aProgressMessage, int aIndicatorDelay)
	{
		// A delay of -2 forces the indicator hidden, see lockDelay.
		if (aIndicatorDelay < -2 || aIndicatorDelay > 20000)
		{
			throw new IllegalArgumentException("Illegal delay (-2 to 20000): " + aIndicatorDelay);
		}
		synchronized (this)
		{
			// With the count at 0 the request is always forwarded; with a positive count, an
			// identical delay and message send nothing.
			if (uiLockCount > 0)
			{
				/*
				 * Already locked with the same delay and message: nothing to send.
				 */
				if (lockDelay == aIndicatorDelay && (aProgressMessage != null ? aProgressMessage.equals(lockMessage) : lockMessage == null))
				{
					return false;
				}
			}
			lockMessage = aProgressMessage;
			lockDelay = aIndicatorDelay;
		}
		return updateUILock(true);
	}

	@Override
	public boolean unlockUI ()
	{
		synchronized (this)
		{
			if (uiLockCount > 0)
			{
				return false;
			}
		}
		return updateUILock(false);
	}

	@Override
	public synchronized int getLockCount ()
	{
		return uiLockCount;
	}

	@Override
	public int incrementUILock ()
	{
		final int count;
		synchronized (this)
		{
			count = ++uiLockCount;
		}
		// Only the 0 to 1 transition sends the lock; nested increments are only counted.
		if (count == 1)
		{
			updateUILock(true);
		}
		return count;
	}

	@Override
	public int decrementUILock ()
	{
		final boolean ok;
		final int count;
		synchronized (this)
		{
			ok = uiLockCount > 0;
			if (ok)
			{
				uiLockCount--;
			}
			count = uiLockCount;
		}
		if (ok)
		{
			// At 0, unlockUI() runs updateUILock(false), which also clears a lockUI() request.
			if (count == 0)
			{
				unlockUI();
			}
		}
		else
		{
			// Extra calls leave the count at 0 and are logged with a stack trace.
			ILog.WARNING(getClass(), "Too many calls made to AppSessionGyro.decrementUILock()", new Exception("Stack"));
		}
		return count;
	}

	@Override
	public boolean setLockMessage (KString aProgressMessage)
	{
		return setLockMessage(aProgressMessage, lockDelay, lockProgress);
	}

	@Override
	public boolean setLockMessage (KString aProgressMessage, int aProgress)
	{
		return setLockMessage(aProgressMessage, lockDelay, aProgress);
	}

	/**
	 * Sets the lock message and eventual progress.
	 *
	 * @param aProgressMessage
	 * @param aIndicatorDelay
	 * @param aProgress
	 * @return false if the UI isn't locked or nothing changed
	 */
	@Override
	public boolean setLockMessage (final KString aProgressMessage, final int aIndicatorDelay, final int aProgress)
	{
		if (aIndicatorDelay < -2 || aIndicatorDelay > 20000)
		{
			throw new IllegalArgumentException("Illegal delay (-2 to 20000): " + aIndicatorDelay);
		}
		// -1 means no valid progress, otherwise the value is a percentage from 0 to 100.
		if (aProgress < -1 || aProgress > 100)
		{
			throw new IllegalArgumentException("progress range error (-1 to 100): " + aProgress);
		}
		synchronized (this)
		{
			if (isUILocked())
			{
				if (!(aIndicatorDelay == lockDelay &&
						aProgress == lockProgress &&
						(aProgressMessage != null ? aProgressMessage.equals(lockMessage) : lockMessage == null)))
				{
					lockProgress = aProgress;
					lockMessage = aProgressMessage;
					lockDelay = aIndicatorDelay;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// When the UI is not locked, the message is neither stored nor sent.
				return false;
			}
		}
		// The values are sent from the arguments after the monitor is released.
		for (final ClientSessionGyro clientSessionGyro: getClientSessionGyros())
		{
			clientSessionGyro.sendUILockState(true, false, aProgressMessage, aIndicatorDelay, aProgress);
		}
		return true;
	}

	@Override
	public boolean setLockProgress (final int aProgress)
	{
		return setLockMessage(lockMessage, lockDelay, aProgress);
	}

	@Override
	public IAppHistory getAppHistory ()
	{
		return appHistory;
	}

	@Override
	public void clearAppHistory ()
	{
		appHistory.clearEntries();
		for (final ClientSessionGyro clientSessionGyro: getClientSessionGyros())
		{
			clientSessionGyro.sendHistoryCleared();
		}
	}

	@Override
	public String getLanguageCode ()
	{
		String in_langc = languageCode;
		if (in_langc == null)
		{
			// This needs the environment, which the first initialize() assigns. A missing language
			// code defaults to "en", and the result is cached.
			in_langc = environment.getLanguageCode();
			if (in_langc == null)
			{
				in_langc = "en";
			}
			languageCode = in_langc;
		}
		return in_langc;
	}

	@Override
	public IKStringInfoProvider getAppKStringInfoProvider ()
	{
		return appFactory;
	}

	@Override
	public IKStringInfoProvider getKStringInfoProvider ()
	{
		return appFactory;
	}

	@Override
	public LocaleInfo getLocale ()
	{
		return environment.getLocale();
	}

	@Override
	public LocaleInfo setLocale (final LocaleInfo locale)
	{
		try
		{
			return environment.setLocale(locale);
		}
		catch (final PropTypeException exc)
		{
			ILog.SEVERE(getClass(), "Failed setLocale", "Locale = " + locale, exc);
		}
		return locale;
	}

	@Override
	public KString getLocaleKString (final String textID, final boolean optional)
	{
		// Before any language is known, null is passed, so getLanguageCode() isn't called without
		// an environment.
		return lookupKString(textID, optional, languageCode == null && environment == null ? null : getLanguageCode());
	}

	KString lookupKString (final String textID, final boolean optional, final String specificLanguageCode)
	{
		return findKString(appFactory.getModuleProjects(), textID, specificLanguageCode);
	}

	/**
	 * Finds the KString of the given textID in the given ModuleProjectPropCnr instances.<br>
	 * The supplied languageCode should be the current languageCode
	 */
	static KString findKString (final ModuleProjectPropCnr[] moduleProjectPropCnrArr, final String textID, final String languageCode)
	{
		if (moduleProjectPropCnrArr == null || textID == null)
		{
			return null;
		}
		// Module projects are searched in order, and the first one holding the text ID wins.
		for (ModuleProjectPropCnr moduleProjectPropCnr: moduleProjectPropCnrArr)
		{
			if (moduleProjectPropCnr.getProp(Atom.SETTINGS, PropCnr.class) != null)
			{
				final ModuleProjectSettings ms = moduleProjectPropCnr.getSettings();
				final ModuleApp moduleApp = ms != null ? ms.getModuleApp() : null;
				final TextTable tt;
				if (moduleApp != null && (tt = moduleApp.getTextTable()) != null)
				{
					/*
					 * When the language code is null or has no text table, maps it to a configured language, else uses the default language.
					 */
					String languageCodeMerged = languageCode;
					final AppLanguages configuredLanguages = moduleApp.getConfiguredLanguages();
					if (configuredLanguages != null && (languageCodeMerged == null || tt.getDerivedTextTableRecursive(languageCodeMerged) == null))
					{
						String applicationLanguageCode = null;
						if (languageCodeMerged != null)
						{
							final AppLanguages.Result result = configuredLanguages.mapLanguage(languageCodeMerged);
							// An unknown language, or one that can't be mapped, falls back to the
							// configured default language.
							if (result != null && !result.isUnknownLanguage)
							{
								applicationLanguageCode = result.applicationLanguageCode;
							}
						}
						languageCodeMerged = applicationLanguageCode != null ? applicationLanguageCode : configuredLanguages.getDefaultLanguageCode();
					}
					KString kString = tt.getTextID(textID, languageCodeMerged);
					if (kString != null)
					{
						return kString;
					}
				}
			}
		}
		return null;
	}

	@Override
	public synchronized PrettyLocaledTexts getPrettyLocaledTexts ()
	{
		if (prettyLocaledTexts == null)
		{
			prettyLocaledTexts = new PrettyLocaledTexts(this);
		}
		return prettyLocaledTexts;
	}

	/**
	 * Returns the WSFileProvider of this AppSessionGyro, creating it on first call.
	 *
	 * @return the WSFileProvider
	 */
	public synchronized WSFileProvider getAppSessionFileProvider () throws IOException
	{
		if (disposed)
		{
			throw new IllegalStateException("Application session is disposed of");
		}
		// The provider is created once per session, and only while the session isn't disposed.
		if (fileProvider == null)
		{
			final String connectionIDString = appSessionInfo.getConnectionIDString();
			String usageDescription = "AppSession ID " + connectionIDString;
			SessionUserIdentifier user = appSessionInfo.user;
			// The user ID is added to the usage description only when a user is known.
			if (user != null)
			{
				usageDescription += ", user ID " + user.getUserID();
			}
			fileProvider = server.getFileProviderEngine()
					.getCreateFileProvider(URNResourceType.APP_SESSION, usageDescription, connectionIDString, null, false, server.getServerSettings());
		}
		return fileProvider;
	}

	@Override
	public IFileUploadService getFileUploadService ()
	{
		var service = fileUploadService;
		if (service == null)
		{
			synchronized (this)
			{
				service = fileUploadService;
				// No service is created after dispose(), and null is returned then.
				if (service == null && !disposed)
				{
					final var uploadModule = FileUploadModule.getInstance();
					if (uploadModule == null)
					{
						return null; // the File Upload module isn't loaded
					}
					fileUploadService = service = uploadModule.createService(new IUploadSessionContext()
					{
						@Override
						public String getSessionUUID ()
						{
							return appSessionInfo.getUUIDString();
						}

						@Override
						public String getUserUUID ()
						{
							// A missing user or a failure yields an empty UUID.
							try
							{
								final var uuid = getAuthenticatedUserUUID();
								return uuid != null ? uuid : "";
							}
							catch (RuntimeException exc)
							{
								return "";
							}
						}

						@Override
						public boolean isDisposed ()
						{
							return AppSessionGyro.this.isDisposed();
						}

						@Override
						public boolean post (final Runnable work)
						{
							return getAppWorker().post(work);
						}

						@Override
						public ServerSettings getServerSettings ()
						{
							return server.getServerSettings();
						}

						@Override
						public boolean isPlainHttpInProduction ()
						{
							return !RunMode.isServerRunDevelopmentMode() && !appSessionInfo.isSecure();
						}

						@Override
						public void showMessageBox (KString aTitle, KString aMessage)
						{
							// skipped when the AppSession is disposed of
							try
							{
								// messageBox() throws IllegalStateException when the session is
								// disposed between this check and the call.
								if (!isDisposed())
								{
									messageBox(null, IMessageBox.Icon.exclamation_triangle, aTitle, aMessage);
								}
							}
							catch (IllegalStateException ise)
							{
								// AppSession disposed
							}
						}
					});
				}
				return service;
			}
		}
		return service;
	}

	@Override
	public RuntimeImageDefinition getImage (final String aImageName)
	{
		synchronized (imageCache)
		{
			return imageCache.get(aImageName);
		}
	}

	@Override
	public boolean setImage (final RuntimeImageDefinition aImageDefinition)
	{
		synchronized (imageCache)
		{
			// The result is true unless this very instance was already registered under its name;
			// an equal but distinct instance counts as a change.
			return imageCache.put(aImageDefinition.name, aImageDefinition) != aImageDefinition;
		}
	}

	@Override
	public boolean removeImage (final String imageName)
	{
		synchronized (imageCache)
		{
			return imageCache.remove(imageName) != null;
		}
	}

	@Override
	public void clearImageCache ()
	{
		synchronized (imageCache)
		{
			imageCache.clear();
		}
	}

	@Override
	public void messageBox (IMessageBoxReply aMsgBoxRep, IMessageBox.Icon aIcon, KString aTitle, KString aMessage, KString... aButtonTextArr)
	{
		if (disposed)
		{
			throw new IllegalStateException("Session is disposed of");
		}
		final MessageBox messageBox = new MessageBox();
		// The close callback is bound before the box is listed and shown.
		messageBox.messageBox(v -> onMessageBoxClosed(messageBox, aMsgBoxRep, v), aIcon, aTitle, aMessage, aButtonTextArr);
		// The box is kept until closed, so a client session joining later gets it through
		// sendPendingMessageBoxes().
		synchronized (messageBoxes)
		{
			messageBoxes.add(messageBox);
		}
		final ClientSessionGyro[] clientSessionGyros = getClientSessionGyros();
		for (ClientSessionGyro clientSessionGyro: clientSessionGyros)
		{
			clientSessionGyro.showMessageBox(messageBox);
		}
	}

	private void onMessageBoxClosed (final MessageBox aMessageBox, final IMessageBoxReply aMsgBoxReply, final int aAnswer)
	{
		// After dispose(), nothing is closed and no reply is given.
		if (isDisposed())
		{
			return;
		}
		synchronized (messageBoxes)
		{
			if (!messageBoxes.remove(aMessageBox))
			{
				return; // already closed
			}
		}
		final ClientSessionGyro[] clientSessionGyros = getClientSessionGyros();
		for (ClientSessionGyro clientSessionGyro: clientSessionGyros)
		{
			clientSessionGyro.closeMessageBox(aMessageBox);
		}
		// -2: closed without a reply
		if (aAnswer != -2)
		{
			// The reply runs on the application worker, which rechecks disposal, and its failures
			// are logged.
			appWorker.post(() -> {
				if (isDisposed())
				{
					return;
				}
				if (aMsgBoxReply != null)
				{
					try
					{
						aMsgBoxReply.onMessageBoxReply(aAnswer);
					}
					catch (final Throwable exc)
					{
						ILog.SEVERE(ClientSessionGyro.class, "Failed invoking onMessageBoxReply", exc);
					}
				}
			});
		}
	}

	private void sendPendingMessageBoxes (final ClientSessionGyro aGyro)
	{
		final MessageBox[] messageBoxes;
		synchronized (this.messageBoxes)
		{
			if (this.messageBoxes.isEmpty())
			{
				return;
			}
			messageBoxes = this.messageBoxes.toArray(new MessageBox[this.messageBoxes.size()]);
		}
		for (MessageBox messageBox: messageBoxes)
		{
			aGyro.showMessageBox(messageBox);
		}
	}

	@Override
	public void toast (final KString text, final IToaster.Position position, final IToaster.Direction direction, final IToaster.Type type, final int duration)
	{
		for (final ClientSessionGyro gyro: getClientSessionGyros())
		{
			gyro.toast(text, position, direction, type, duration);
		}
	}

	@Override
	public synchronized ILocationService getLocationService ()
	{
		if (locationService == null)
		{
			locationService = new AppSessionLocationService(this);
		}
		return locationService;
	}

	@Override
	public String getAuthenticatedUserUUID ()
	{
		AuthenticatedUser authenticatedUser = this.authenticatedUser;
		if (authenticatedUser == null || authenticatedUser.isUndefined())
		{
			return null;
		}
		// The format is the id, a dash, then the user's UUID. For example, id 42 gives "42-"
		// followed by the UUID.
		return authenticatedUser.getBasicUserInfo().id + "-" + authenticatedUser.getBasicUserInfo().getUUID();
	}

	@Override
	public IUserAuthenticationUI getUserAuthenticationUI ()
	{
		return appFactory.getUserAuthenticationUI();
	}

	/**
	 * Tracks the start and the stop of the session, so that the stop notification is sent exactly once, and only once both occurred.
	 */
	static final class SessionStartState
	{
		private boolean started;
		private boolean stopped;
		/**
		 * notified keeps the stop notification to a single one, whichever call comes last. Started
		 * then stopped: tryMarkStopped() returns true. Stopped during construction then started:
		 * tryMarkStarted() returns true.
		 */
		private boolean notified;

		/**
		 * Records the start; returns true if the stop was already recorded and the stop notification is due now.
		 */
		synchronized boolean tryMarkStarted ()
		{
			started = true;
			if (stopped && !notified)
			{
				notified = true;
				return true;
			}
			return false;
		}

		/**
		 * Records the stop; returns true if the start was recorded and the stop notification is due now.
		 */
		synchronized boolean tryMarkStopped ()
		{
			stopped = true;
			if (started && !notified)
			{
				notified = true;
				return true;
			}
			return false;
		}
	}
}
