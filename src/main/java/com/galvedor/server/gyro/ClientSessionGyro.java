package com.galvedor.server.gyro;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.device.DeviceParameter;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.IClientSessionDisposeListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IClientUploadAPI;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusEngineProvider;
import com.galvedor.gyro.ILockState;
import com.galvedor.gyro.IToaster;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GeoProps;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPropMgrInfoProvider;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PreloadClientCacheResource;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropTypeException;
import com.galvedor.prop.ProxyPropCnr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.MessageBox;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.push.IPushNotificationAPI;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.IVirtualizedReferenceLookup;
import com.galvedor.server.app.RuntimeApp;
import com.galvedor.server.app.VirtualizedItem;
import com.galvedor.server.app.VirtualsContainer;
import com.galvedor.server.client.ClientEndPoint;
import com.galvedor.server.geo.ip2location.SessionGeoLogger;
import com.galvedor.server.webengine.WebEngineAdvisor;
import com.galvedor.server.push.api.ClientSessionPushAPI;
import com.galvedor.server.push.api.GyroPushContexts;
import com.galvedor.server.upload.ClientSessionUploadChannel;
import com.galvedor.server.user.SignInRecorder;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.timeout.engine.TimerEngine;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Server-side state of one client connection in an {@link AppSessionGyro application session}: the
 * client's focus among its panels, its share of the UI lock, its history entries and its services.
 * What the client shows of the application session (the focus, the UI lock, the message boxes) is
 * kept in the client's property tree, which the client's property manager sends to it; one-time
 * notices are remote events of that tree.
 */
public class ClientSessionGyro implements IClientSessionGyro, IFocusEngineProvider, IGyroFocusEngineOwner, IVirtualizedReferenceLookup, ILocaleString
{
	/** The reference of the VS component having the focus of the application session. */
	static final Atom VS_FOCUS = Atom.FOCUS;
	/** The reference of the property the focus is set for. */
	static final Atom VS_FOCUS_PROP = Atom.get("$focusProp");
	/** Whether the focus moved to another virtual space. */
	static final Atom VS_FOCUS_NEW_SPACE = Atom.get("$focusNewSpace");
	/** Whether the focus is set for a field. */
	static final Atom VS_FOCUS_FIELD = Atom.get("$focusField");
	/** The reference of the UI component having the focus of this client. */
	static final Atom UI_FOCUS = Atom.get("$uiFocus");
	/** The UI lock state: a container of the values of {@link #sendUILockState}. */
	static final Atom UI_LOCK = Atom.get("$uiLock");
	/** Whether the client may take user input: set once the client session is initialized. */
	static final Atom READY = Atom.get("$ready");
	/** The animation of the next panel change. */
	static final Atom PANEL_ANIMATION = Atom.get("$panelAnimation");
	/** The message boxes shown: copies of the application session's boxes. */
	static final Atom MESSAGE_BOXES = Atom.get("$messageBoxes");

	/** Remote event of the client props: the application history was cleared. */
	static final int REMOTE_HISTORY_CLEARED = 1;
	/** Remote event of the client props: show a toast. */
	static final int REMOTE_TOAST = 2;
	/** Remote event of the client props: open a window on a URL. */
	static final int REMOTE_OPEN_WINDOW = 3;
	/** Remote event of the client props: the credentials of a form were accepted. */
	static final int REMOTE_CREDENTIALS_ACCEPTED = 4;
	/** Remote event of the client props: save parameters on the device. */
	static final int REMOTE_SAVE_DEVICE_PARAMETERS = 5;
	/** Remote event of the client props: install fonts (parameters: the names, or the font files). */
	static final int REMOTE_INSTALL_FONTS = 6;
	/** Remote event of the client props: cache an SVG image under a number. */
	static final int REMOTE_CACHE_SVG = 7;
	/** Remote event of the client props: cache a custom CSS. */
	static final int REMOTE_CACHE_CSS = 8;
	/** Remote event of the client props: cache resources of the application (parameters: copies of them). */
	static final int REMOTE_PRELOAD_CACHE = 9;
	/** The prefix of the device parameters in the client environment the client reports. */
	static final String DEVICE_PARAMETER_PREFIX = "deviceParam.";

	/** The device of the sign-in kept on it, null for none. */
	private volatile String signInDeviceID;
	/** The record of the session's sign-in, 0 for none. */
	private volatile long signInRecordID;

	/**
	 * The SessionInfo of the client connection; it also holds this instance under {@link #STORAGE_NAME}.
	 */
	final SessionInfo sessionInfo;

	private final ClientEndPoint clientEndPoint;

	private final AppSessionGyro appSessionGyro;

	private final Worker worker;

	private final EnvProps environment;

	/** Focus among the panels of this client. */
	private final ClientPanelFocusEngine focusEngine;

	private volatile RuntimeApp runtimeApp;

	private volatile boolean disposed;

	private volatile GenericListener<IClientSessionDisposeListener> disposeListeners;

	/** Created on demand and disposed with the session. */
	private volatile ITimerEngine clientTimerEngine;

	/** The lock the client holds while it tells it is busy, see {@link #enterClientLock}. */
	private ILockState clientLock;

	private int nextPanelAnimation = -1;

	/** The copies of the message boxes shown, by the application session's box. */
	private final IdentityHashMap<MessageBox, MessageBox> messageBoxes = new IdentityHashMap<>();

	private final ClientSessionUploadChannel uploadChannel;

	/** Created on demand and disposed with the session. */
	private volatile ClientSessionPushAPI pushAPI;

	/** What the client caches, sent once each: the fonts, the SVG images by code with their number, the CSS. */
	private final HashSet<String> installedFonts = new HashSet<>();
	private final HashMap<String, Integer> cachedSVGs = new HashMap<>();
	/** The last number given to an SVG image, guarded by {@link #cachedSVGs}. */
	private int lastSVGNumber;
	private final HashSet<String> cachedCSS = new HashSet<>();

	/** The application as the client's property manager sees it: the caching goes to this client. */
	private final IPropMgrInfoProvider infoProvider = new ClientInfoProvider();

	/**
	 * Returns the ClientSessionGyro of the current SessionInfo, or null.
	 */
	public static ClientSessionGyro getSessionInstance ()
	{
		return getSessionInstance(SessionInfo.getSessionInfo());
	}

	/**
	 * Returns the ClientSessionGyro of the SessionInfo, or null.
	 */
	public static ClientSessionGyro getSessionInstance (final SessionInfo aSessionInfo)
	{
		return aSessionInfo != null ? aSessionInfo.getPrivateData(STORAGE_NAME, ClientSessionGyro.class) : null;
	}

	/**
	 * Made by {@link AppSessionGyro#createClientSessionGyro}.
	 *
	 * @param environment the environment of the client
	 */
	ClientSessionGyro (final ClientEndPoint clientEndPoint, final AppSessionGyro appSessionGyro, final Worker worker, final EnvProps environment)
	{
		this.clientEndPoint = clientEndPoint;
		this.sessionInfo = clientEndPoint.getSessionInfo();
		this.appSessionGyro = appSessionGyro;
		this.worker = worker;
		this.environment = environment;
		this.focusEngine = new ClientPanelFocusEngine(this);
		this.uploadChannel = ClientSessionUploadChannel.install(this);
		// A client that tells no geolocation gets one that never reports a location.
		GeoProps geo = environment.getGeolocation();
		if (geo == null)
		{
			environment.addProp2(geo = new GeoProps(GeoProps.ATOM));
		}
		geo.setClientSession(this);
		GyroPushContexts.onClientSessionCreated(this);
		SessionGeoLogger.onConnected(this);
		WebEngineAdvisor.onConnected(this);
	}

	public ClientEndPoint getClientEndPoint ()
	{
		return clientEndPoint;
	}

	@Override
	public AppSessionGyro getAppSessionGyro ()
	{
		return appSessionGyro;
	}

	@Override
	public SessionInfo getClientSessionInfo ()
	{
		return sessionInfo;
	}

	/**
	 * @return the worker of the client connection
	 */
	public Worker getClientWorker ()
	{
		return worker;
	}

	@Override
	public EnvProps getEnvironment ()
	{
		return environment;
	}

	@Override
	public String getLanguageCode ()
	{
		final String code = environment.getLanguageCode();
		return code != null ? code : appSessionGyro.getLanguageCode();
	}

	/**
	 * @return the application as seen by this client: its texts in the client's language, and the
	 *         caching of resources in this client
	 */
	@Override
	public IPropMgrInfoProvider getKStringInfoProvider ()
	{
		return infoProvider;
	}

	@Override
	public KString getLocaleKString (final String textID, final boolean optional)
	{
		return appSessionGyro.lookupKString(textID, optional, getLanguageCode());
	}

	/**
	 * Sets the language of the client.
	 *
	 * @return the locale before
	 */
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

	/**
	 * @return the location service of the client device
	 */
	@Override
	public ILocationService getLocationService ()
	{
		return environment.getGeolocation();
	}

	@Override
	public IPushNotificationAPI getPushNotificationAPI ()
	{
		var api = pushAPI;
		if (api == null)
		{
			synchronized (this)
			{
				api = pushAPI;
				if (api == null)
				{
					pushAPI = api = new ClientSessionPushAPI(GyroPushContexts.forClient(this));
				}
			}
		}
		return api;
	}

	@Override
	public ITimerEngine getClientTimerEngine ()
	{
		synchronized (this)
		{
			if (clientTimerEngine == null)
			{
				clientTimerEngine = TimerEngine.newInstance();
			}
			return clientTimerEngine;
		}
	}

	@Override
	public String getEntryParameter (final String name)
	{
		return clientEndPoint.getTransactionProcessor().getClientParams().getParameterValue(name);
	}

	@Override
	public IClientUploadAPI getFileUploadAPI ()
	{
		return uploadChannel;
	}

	/**
	 * Sets the application of the client: its panels get their focus from this session, and the
	 * client gets the virtual spaces of the application session as a copy that follows them. What the
	 * client changes in the copy, a value or an action it invokes by a remote event, is made in the
	 * spaces on the application session's worker.
	 */
	public void setApplication (final RuntimeApp runtimeApp)
	{
		this.runtimeApp = runtimeApp;
		focusEngine.setVirtualsContainer(runtimeApp.getPanels());
		getClientProps().addProp2(new ProxyPropCnr(Atom.VIRTUALSPACE, ((VirtualsContainer<?>) appSessionGyro.getVirtualSpaceVirtualsContainer()).getContainer(), true, true, null, null)
		{
			@Override
			protected void changeOriginal (final GProp<?> original, final GEvent event, final Runnable change)
			{
				appSessionGyro.getAppWorker().post(original instanceof VSAction action && event instanceof RemoteEvent ? () -> action.invokeExecute(ClientSessionGyro.this) : change);
			}
		});
	}

	@Override
	public GProp<?> getVirtualizedPropFromReference (final String reference)
	{
		final RuntimeApp app = runtimeApp;
		return app != null ? app.getVirtualizedPropFromReference(reference) : null;
	}

	@Override
	public UIPanelBase[] getVirtualizedPanels ()
	{
		final RuntimeApp app = runtimeApp;
		if (app == null)
		{
			return new UIPanelBase[0];
		}
		final VirtualizedItem<UIPanelBase>[] items = app.getPanels().getVirtualizedItems();
		final UIPanelBase[] panels = new UIPanelBase[items.length];
		for (int i = 0; i < items.length; i++)
		{
			panels[i] = items[i].virtualizedProperty;
		}
		return panels;
	}

	private ClientProps getClientProps ()
	{
		return clientEndPoint.getTransactionProcessor().getClientProps();
	}

	/**
	 * @return the reference of the client's copy of the context menu
	 */
	public String getClientContextMenuReference (final UIContextMenu menu)
	{
		final GProp<?> copy = getVirtualizedPropFromReference(menu.getReferencePropName());
		return (copy != null ? copy : menu).getReferencePropName();
	}

	//
	// Client cache
	//

	/**
	 * Sends a remote event of the client props to the client.
	 *
	 * @return false if the client is not reached
	 */
	private boolean triggerClientEvent (final int event, final PropCnr parameters)
	{
		final ClientProps props = getClientProps();
		if (props == null || disposed)
		{
			return false;
		}
		props.triggerRemoteEvent(event, parameters);
		return true;
	}

	/**
	 * Installs a font of the application in the client, once.
	 */
	public boolean installFont (final String fontName)
	{
		synchronized (installedFonts)
		{
			if (installedFonts.contains(fontName))
			{
				return true;
			}
		}
		final PropCnr parameters = new PropCnr(Atom.SYSTEM);
		parameters.setString("name", fontName);
		if (!triggerClientEvent(REMOTE_INSTALL_FONTS, parameters))
		{
			return false;
		}
		synchronized (installedFonts)
		{
			installedFonts.add(fontName);
		}
		return true;
	}

	/**
	 * Installs the fonts of the files in the client, each family once.
	 */
	public boolean installFonts (final List<FontFiles> fontFiles)
	{
		final PropCnr parameters = new PropCnr(Atom.SYSTEM);
		try
		{
			synchronized (installedFonts)
			{
				for (final FontFiles files: fontFiles)
				{
					if (!installedFonts.contains(files.getFontFamily()))
					{
						parameters.addProp2(files.clone());
					}
				}
			}
		}
		catch (final CloneNotSupportedException exc)
		{
			ILog.WARNING(getClass(), "The fonts cannot be installed", exc);
			return false;
		}
		if (parameters.getPropCount() == 0)
		{
			return true;
		}
		if (!triggerClientEvent(REMOTE_INSTALL_FONTS, parameters))
		{
			return false;
		}
		synchronized (installedFonts)
		{
			for (final FontFiles files: parameters.getProps(FontFiles.class))
			{
				installedFonts.add(files.getFontFamily());
			}
		}
		return true;
	}

	/**
	 * Caches an SVG image in the client, once.
	 *
	 * @return the number of the image in the client cache, 0 if the client is not reached
	 */
	int cacheSVG (final String cacheIDCode)
	{
		final int number;
		synchronized (cachedSVGs)
		{
			final Integer n = cachedSVGs.get(cacheIDCode);
			if (n != null)
			{
				return n;
			}
			number = ++lastSVGNumber;
		}
		final PropCnr parameters = new PropCnr(Atom.SYSTEM);
		parameters.setString("code", cacheIDCode);
		parameters.setInt("number", number);
		if (!triggerClientEvent(REMOTE_CACHE_SVG, parameters))
		{
			return 0;
		}
		synchronized (cachedSVGs)
		{
			cachedSVGs.put(cacheIDCode, number);
		}
		return number;
	}

	/**
	 * Caches a custom CSS in the client, once.
	 *
	 * @return false if the client is not reached
	 */
	boolean cacheCustomCSS (final String cssText)
	{
		synchronized (cachedCSS)
		{
			if (cachedCSS.contains(cssText))
			{
				return true;
			}
		}
		final PropCnr parameters = new PropCnr(Atom.SYSTEM);
		parameters.setString("css", cssText);
		if (!triggerClientEvent(REMOTE_CACHE_CSS, parameters))
		{
			return false;
		}
		synchronized (cachedCSS)
		{
			cachedCSS.add(cssText);
		}
		return true;
	}

	/**
	 * Sends the client copies of the resources it caches as soon as it opens the application.
	 */
	public void preloadClientCacheResources (final List<PreloadClientCacheResource<GProp<?>>> resources)
	{
		if (resources.isEmpty())
		{
			return;
		}
		final PropCnr parameters = new PropCnr(Atom.SYSTEM);
		for (final PreloadClientCacheResource<GProp<?>> r: resources)
		{
			try
			{
				final GProp<?> copy = r.resource.clone();
				copy.renameProp2(parameters.createUniqueAtom("r"));
				parameters.addProp2(copy);
			}
			catch (final CloneNotSupportedException exc)
			{
				ILog.WARNING(getClass(), "The resource " + r.resource.getReferencePropName() + " cannot be preloaded", exc);
			}
		}
		triggerClientEvent(REMOTE_PRELOAD_CACHE, parameters);
	}

	/**
	 * The application for the property manager of this client: the texts come in the client's
	 * language and the resources are cached in this client.
	 */
	private final class ClientInfoProvider implements IPropMgrInfoProvider
	{
		private AppFactory app ()
		{
			return appSessionGyro.getAppFactory();
		}

		@Override
		public PropCnr getRootFromName (final GProp<?> fromPropertyForMessages, final String rootName)
		{
			return app().getRootFromName(fromPropertyForMessages, rootName);
		}

		@Override
		public String getTargetLanguageCode ()
		{
			return getLanguageCode();
		}

		@Override
		public EnvProps getEnvironment ()
		{
			return environment;
		}

		@Override
		public String getAppID ()
		{
			return app().getAppID();
		}

		@Override
		public Object getFileOrResource (final String reference)
		{
			return app().getFileOrResource(reference);
		}

		@Override
		public File getWebServerRoot ()
		{
			return app().getWebServerRoot();
		}

		@Override
		public String getHTTPServer ()
		{
			return app().getHTTPServer();
		}

		@Override
		public String getResourcePrefix ()
		{
			return app().getResourcePrefix();
		}

		@Override
		public double getDPR ()
		{
			return environment.getDPR();
		}

		@Override
		public boolean doAddReference ()
		{
			return app().doAddReference();
		}

		@Override
		public boolean shouldResolve ()
		{
			return app().shouldResolve();
		}

		@Override
		public GProp<?> getResolveReferenceProperty ()
		{
			return app().getResolveReferenceProperty();
		}

		@Override
		public IImageTarget getImageTarget (final String reference)
		{
			return app().getImageTarget(reference);
		}

		@Override
		public boolean installFont (final String fontName)
		{
			return ClientSessionGyro.this.installFont(fontName);
		}

		@Override
		public boolean installFonts (final List<FontFiles> fontFiles)
		{
			return ClientSessionGyro.this.installFonts(fontFiles);
		}

		@Override
		public int cacheSVG (final String cacheIDCode)
		{
			return ClientSessionGyro.this.cacheSVG(cacheIDCode);
		}

		@Override
		public boolean cacheCustomCSS (final String cssText)
		{
			return ClientSessionGyro.this.cacheCustomCSS(cssText);
		}
	}

	//
	// Focus
	//

	/**
	 * UI components get their focus from this client session, VS components from the application session.
	 */
	@Override
	public IFocusEngine getFocusEngine (final IFocusComp focusComp)
	{
		return focusComp instanceof UIComp ? focusEngine : appSessionGyro.getFocusEngine(focusComp);
	}

	@Override
	public UIComp getCurrentFocus ()
	{
		return focusEngine.getFocusedComponent();
	}

	@Override
	public void onFocusVetoChange (final FocusEvent event)
	{
	}

	/**
	 * Tells the client the UI component having its focus.
	 */
	@Override
	public void onFocusChanged (final IFocusComp newFocus, final IFocusComp oldFocus, final IGProp<?> prop, final boolean isNewCnr, final boolean isHistoryEntry)
	{
		final ClientProps props = getClientProps();
		if (props == null)
		{
			return;
		}
		if (newFocus != null)
		{
			props.setString(UI_FOCUS, newFocus.getReferencePropName());
		}
		else
		{
			props.removeProp2(UI_FOCUS);
		}
	}

	/**
	 * Tells the client the VS component having the focus of the application session.
	 *
	 * @param virtualSpaceChanged whether the focus moved to another virtual space
	 * @param prop the property the focus is set for, may be null
	 * @param fieldFocus whether the focus is set for a field
	 * @param locked whether the UI is still locked
	 */
	void sendFocusChange (final IVSComponent comp, final boolean virtualSpaceChanged, final IGProp<?> prop, final boolean fieldFocus, final boolean locked)
	{
		final ClientProps props = getClientProps();
		if (props == null || comp == null)
		{
			return;
		}
		props.setString(VS_FOCUS, getApplicationReference(comp));
		if (prop != null)
		{
			props.setString(VS_FOCUS_PROP, prop.getReferencePropName());
		}
		else
		{
			props.removeProp2(VS_FOCUS_PROP);
		}
		props.setBool(VS_FOCUS_NEW_SPACE, virtualSpaceChanged);
		props.setBool(VS_FOCUS_FIELD, fieldFocus);
	}

	/**
	 * @return the reference of the application's component a VS component of the application
	 *         session is the copy of, e.g. "Main:/vs/person/name", by which the client knows it
	 */
	String getApplicationReference (final IVSComponent comp)
	{
		final VirtualizedItem<VirtualSpace> item = appSessionGyro.getVirtualSpaceVirtualsContainer().getVirtualContainerFromProp(comp);
		final String reference = comp.getReferencePropName();
		return item != null ? item.reference + reference.substring(item.virtualizedProperty.getReferencePropName().length()) : reference;
	}

	//
	// UI lock
	//

	/**
	 * Locks the UI of the application session until the returned lock is released, at the latest
	 * when this client session is disposed of.
	 */
	public ILockState requestUILock ()
	{
		appSessionGyro.incrementUILock();
		return new UILockState(this);
	}

	/**
	 * The client tells it is busy: while it is, the UI of the application session is locked.
	 *
	 * @param lock whether the application session's UI is locked, else nothing is done
	 */
	public synchronized void enterClientLock (final boolean lock)
	{
		if (lock && clientLock == null && !disposed)
		{
			clientLock = requestUILock();
		}
	}

	/**
	 * The client tells it is no longer busy.
	 */
	public void exitClientLock ()
	{
		final ILockState l;
		synchronized (this)
		{
			l = clientLock;
			clientLock = null;
		}
		if (l != null)
		{
			l.release();
		}
	}

	/**
	 * Tells the client the UI lock state of the application session.
	 *
	 * @param hideHistory whether the client hides the history moves the lock makes
	 * @param message the message of the progress indicator, may be null
	 * @param delay milliseconds before the indicator shows, -2 to hide it
	 * @param progress 0 to 100 percent, -1 for none
	 */
	void sendUILockState (final boolean locked, final boolean hideHistory, final KString message, final int delay, final int progress)
	{
		final ClientProps props = getClientProps();
		if (props == null)
		{
			return;
		}
		final PropCnr lock = new PropCnr(UI_LOCK);
		lock.setBool("locked", locked);
		lock.setBool("hideHistory", hideHistory);
		if (message != null)
		{
			lock.addProp2(new KStringProp(Atom.TEXT, message));
		}
		lock.setInt("delay", delay);
		lock.setInt("progress", progress);
		props.setProp2(lock);
	}

	/**
	 * Tells the client that it may take user input.
	 */
	void setReady ()
	{
		final ClientProps props = getClientProps();
		if (props != null)
		{
			props.setBool(READY, true);
		}
	}

	/**
	 * Tells a client that joins the application session its current state.
	 *
	 * @param focus whether the focus of the application session is told
	 * @param lock whether the UI lock state is told
	 */
	void resendState (final boolean focus, final boolean lock)
	{
		final boolean locked = appSessionGyro.isUILocked();
		if (focus)
		{
			final IVSComponent comp = appSessionGyro.getCurrentFocus();
			if (comp != null)
			{
				sendFocusChange(comp, true, null, false, locked);
			}
		}
		if (lock)
		{
			sendUILockState(locked, false, null, -2, -1);
		}
	}

	//
	// Message boxes and notices
	//

	void showMessageBox (final MessageBox messageBox)
	{
		final ClientProps props = getClientProps();
		if (props == null)
		{
			return;
		}
		PropCnr boxes = props.getProp(MESSAGE_BOXES, PropCnr.class);
		if (boxes == null)
		{
			props.addProp2(boxes = new PropCnr(MESSAGE_BOXES));
		}
		final MessageBox copy = messageBox.clone();
		copy.renameProp2(boxes.createUniqueAtom("box"));
		synchronized (messageBoxes)
		{
			messageBoxes.put(messageBox, copy);
		}
		boxes.addProp2(copy);
	}

	void closeMessageBox (final MessageBox messageBox)
	{
		final MessageBox copy;
		synchronized (messageBoxes)
		{
			copy = messageBoxes.remove(messageBox);
		}
		final PropCnr boxes = copy != null ? copy.getParent() : null;
		if (boxes != null)
		{
			boxes.removeProp2(copy);
		}
	}

	void toast (final KString text, final IToaster.Position position, final IToaster.Direction direction, final IToaster.Type type, final int duration)
	{
		final ClientProps props = getClientProps();
		if (props == null)
		{
			return;
		}
		final PropCnr parameters = new PropCnr(Atom.SYSTEM);
		parameters.addProp2(new KStringProp(Atom.TEXT, text));
		parameters.setString("position", position.name());
		parameters.setString("direction", direction.name());
		parameters.setString("type", type.name());
		parameters.setInt("duration", duration);
		props.triggerRemoteEvent(REMOTE_TOAST, parameters);
	}

	@Override
	public boolean triggerRemoteOpenWindow (final String url, final String target)
	{
		final ClientProps props = getClientProps();
		if (props == null || disposed)
		{
			return false;
		}
		final PropCnr parameters = new PropCnr(Atom.SYSTEM);
		parameters.setString("url", url);
		parameters.setString("target", target);
		props.triggerRemoteEvent(REMOTE_OPEN_WINDOW, parameters);
		return true;
	}

	@Override
	public boolean getDeviceParameters (final DeviceParameter... parameters)
	{
		final StringMapProp clientEnv = environment != null ? environment.getClientEnv() : null;
		for (final DeviceParameter p : parameters)
		{
			p.setResult(clientEnv != null ? DeviceParameter.State.SUCCESS : DeviceParameter.State.FAILED,
					clientEnv != null ? clientEnv.getValue(DEVICE_PARAMETER_PREFIX + p.getName()) : null);
		}
		return clientEnv != null;
	}

	@Override
	public boolean saveDeviceParameters (final DeviceParameter... parameters)
	{
		final ClientProps props = getClientProps();
		final StringMapProp clientEnv = environment != null ? environment.getClientEnv() : null;
		if (props == null || disposed || clientEnv == null)
		{
			return false;
		}
		final PropCnr values = new PropCnr(Atom.SYSTEM);
		try
		{
			for (final DeviceParameter p : parameters)
			{
				clientEnv.put(DEVICE_PARAMETER_PREFIX + p.getName(), p.getValue());
				values.setString(p.getName(), p.getValue());
				values.setBool(p.getName() + ".local", p.isClientLocal());
			}
		}
		catch (final PropException e)
		{
			ILog.WARNING(getClass(), "The device parameters could not be saved", e);
			return false;
		}
		props.triggerRemoteEvent(REMOTE_SAVE_DEVICE_PARAMETERS, values);
		return true;
	}

	/**
	 * @return the device of the sign-in kept on it, null for none
	 */
	public String getSignInDeviceID ()
	{
		return signInDeviceID;
	}

	/**
	 * Sets the device of the sign-in kept on it; the sign-in recorded already gets it too.
	 */
	public void setSignInDeviceID (final String deviceID)
	{
		this.signInDeviceID = deviceID;
		final long recordID = signInRecordID;
		if (recordID != 0)
		{
			SignInRecorder.getInstance().onDeviceIdentified(this, recordID, deviceID);
		}
	}

	/**
	 * The sign-in of the session is recorded.
	 *
	 * @return the device of the sign-in kept on it, null for none
	 */
	public String onSignInRecorded (final long recordID)
	{
		this.signInRecordID = recordID;
		return signInDeviceID;
	}

	@Override
	public void credentialsAccepted (final UIContainer form)
	{
		final UIPanelBase panel = form.getUIPanel();
		if (panel == null || panel.getClientSessionGyro() != this)
		{
			throw new IllegalArgumentException("The form " + form.getReferencePropName() + " is not in a panel of the client session");
		}
		final ClientProps props = getClientProps();
		if (props != null)
		{
			final PropCnr parameters = new PropCnr(Atom.SYSTEM);
			parameters.setString("form", form.getReferencePropName());
			props.triggerRemoteEvent(REMOTE_CREDENTIALS_ACCEPTED, parameters);
		}
	}

	//
	// History
	//

	void sendHistoryCleared ()
	{
		final ClientProps props = getClientProps();
		if (props != null)
		{
			props.triggerRemoteEvent(REMOTE_HISTORY_CLEARED);
		}
	}

	/**
	 * Adds an entry to the application history whose backward side is the current focus: the VS
	 * focus of the application session and the UI focus of this client.
	 *
	 * @return the entry, or null while a history move is in progress or the entry equals the last one
	 */
	@Override
	public IAppHistoryEntry addHistoryEntry ()
	{
		final AppSessionHistory history = (AppSessionHistory) appSessionGyro.getAppHistory();
		if (history.isInProgress())
		{
			return null;
		}
		final AppHistoryEntry entry = new AppHistoryEntry(this);
		entry.setBackwardInfo(appSessionGyro.getCurrentFocus());
		final UIComp uiFocus = getCurrentFocus();
		if (uiFocus != null)
		{
			entry.setBackwardInfo(uiFocus);
		}
		entry.setBackwardAnimation(nextPanelAnimation);
		return history.addEntry(entry) ? entry : null;
	}

	@Override
	public synchronized int setNextPanelAnimation (final int animation)
	{
		final int old = nextPanelAnimation;
		nextPanelAnimation = animation;
		final ClientProps props = getClientProps();
		if (props != null)
		{
			props.setInt(PANEL_ANIMATION, animation);
		}
		return old;
	}

	/**
	 * @return null if the focus of a history entry can be set, else why not
	 */
	String checkHistoryFocus (final String uiFocus, final IVSComponent vsFocus)
	{
		if (vsFocus != null)
		{
			final IVSComponent comp = appSessionGyro.getVirtualizedVSComponent(vsFocus);
			final String reason = comp != null ? comp.canRequestFocus() : "VS component not found: " + vsFocus.getReferencePropName();
			if (reason != null)
			{
				return reason;
			}
		}
		if (uiFocus != null)
		{
			return getVirtualizedPropFromReference(uiFocus) instanceof UIComp comp ? comp.canRequestFocus() : "UI component not found: " + uiFocus;
		}
		return vsFocus != null ? null : "No focus in the history entry";
	}

	/**
	 * Sets the focus of a history entry: the VS focus, then the UI focus.
	 *
	 * @return null once set, "busy" while the UI is locked, else why not
	 */
	String setHistoryFocus (final String uiFocus, final IVSComponent vsFocus, final int animation)
	{
		if (appSessionGyro.isUILocked())
		{
			return "busy";
		}
		setNextPanelAnimation(animation);
		if (vsFocus != null)
		{
			final String error = appSessionGyro.setVirtualizeSupportFocus(vsFocus);
			if (error != null)
			{
				return error;
			}
		}
		if (uiFocus != null)
		{
			return getVirtualizedPropFromReference(uiFocus) instanceof UIComp comp ? comp.requestFocus() : "UI component not found: " + uiFocus;
		}
		return null;
	}

	/**
	 * Shows again the float of a history entry: its component gets the focus.
	 */
	void openHistoryFloat (final AppHistoryEntry entry)
	{
		final UIComp comp = entry.getUiComp() != null ? entry.getUiComp() : entry.getUiFloat();
		if (comp != null && !comp.isDisposed())
		{
			final String error = comp.requestFocus();
			if (error != null)
			{
				ILog.WARNING(getClass(), "The float of the history entry cannot be shown again: " + error);
			}
		}
	}

	//
	// Disposal
	//

	@Override
	public synchronized boolean addDisposeListener (final IClientSessionDisposeListener l)
	{
		if (disposeListeners == null)
		{
			disposeListeners = new GenericListener<>(IClientSessionDisposeListener.class);
		}
		return disposeListeners.addListener(l);
	}

	@Override
	public synchronized boolean removeDisposeListener (final IClientSessionDisposeListener l)
	{
		return disposeListeners != null ? disposeListeners.removeListener(l) : false;
	}

	@Override
	public boolean isDisposed ()
	{
		return disposed;
	}

	/**
	 * Disposes of the client session and leaves the application session.
	 *
	 * @return false if it was disposed of already
	 */
	public boolean dispose ()
	{
		synchronized (this)
		{
			if (disposed)
			{
				return false;
			}
			disposed = true;
		}
		exitClientLock();
		final GenericListener<IClientSessionDisposeListener> dl = disposeListeners;
		if (dl != null)
		{
			dl.forEach(l -> {
				try
				{
					l.onDispose(this);
				}
				catch (final RuntimeException exc)
				{
					ILog.SEVERE(getClass(), "Failed invoking a client session dispose listener", exc);
				}
			});
		}
		focusEngine.dispose();
		if (uploadChannel != null)
		{
			uploadChannel.dispose();
		}
		final ITimerEngine timer = clientTimerEngine;
		if (timer != null)
		{
			timer.dispose();
		}
		final ClientSessionPushAPI api = pushAPI;
		if (api != null)
		{
			api.dispose();
		}
		SessionGeoLogger.onDisconnected(this);
		WebEngineAdvisor.onDisconnected(this);
		appSessionGyro.removeClientSession(this);
		return true;
	}

	@Override
	public String toString ()
	{
		return "ClientSessionGyro[" + sessionInfo + (disposed ? ",disposed]" : "]");
	}
}
