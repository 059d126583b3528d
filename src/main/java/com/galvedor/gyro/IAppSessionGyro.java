package com.galvedor.gyro;

import com.galvedor.LocaleInfo;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.history.IAppHistory;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.push.IAppSessionPushNotificationAPI;
import com.galvedor.security.SecurityEventKind;
import com.galvedor.security.SecuritySeverity;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;
import com.galvedor.text.util.PrettyLocaledTexts;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.txp.ITXPCoordinator;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.virtual.VirtualThreadGroup;

import java.util.Map;

/**
 * The session of one user in one application, shared by the client sessions (connections) of the
 * user: it holds the session's copies ("virtualizations") of the application's virtual spaces, the
 * focus, the UI lock, the history and the session's services. Its work runs on its worker thread.
 */
public interface IAppSessionGyro extends ILocaleString, IMessageBox, IToaster {

	/**
	 * The name the application session is stored under in the private data of a {@link SessionInfo}.
	 */
	public static final String STORAGE_NAME = IAppSessionGyro.class.getName();

	/**
	 * @return the application session of the current thread's session, or null
	 */
	public static IAppSessionGyro getSessionInstance() {
		final SessionInfo sessionInfo = SessionInfo.getSessionInfo();
		return sessionInfo != null ? sessionInfo.getPrivateData(STORAGE_NAME, IAppSessionGyro.class) : null;
	}

	boolean addDisposeListener(IAppSessionDisposeListener l);

	boolean removeDisposeListener(IAppSessionDisposeListener l);

	boolean addClientConnectionListener(IClientSessionConnectionListener l);

	boolean removeClientConnectionListener(IClientSessionConnectionListener l);

	/**
	 * Disposes of the session and of its client sessions.
	 *
	 * @return false if it was disposed of already
	 */
	boolean dispose();

	boolean isDisposed();

	SessionInfo getAppSessionInfo();

	VirtualThreadGroup getAppThreadGroup();

	/**
	 * @return the environment of the first client session, null before it started
	 */
	EnvProps getEnvironment();

	/**
	 * @return the focus engine of the component, null if the session holds none for it
	 */
	IFocusEngine getFocusEngine(IFocusComp focusComp);

	long getCreationTime();

	String getAppID();

	/**
	 * @return the user of the session, null before one is known
	 */
	SessionUserIdentifier getSessionUserIdentifier();

	/**
	 * @return the application the session runs
	 */
	IAppOwner getAppFactory();

	/**
	 * @return the custom value of the name set for the application, or null
	 */
	String getCustomAppValue(String name);

	GProp<?> getRuntimePropFromReference(String referencePropName);

	/**
	 * @param virtualized whether a component of a virtual space is wanted as the session's copy
	 * @return the property of the reference, or null
	 */
	GProp<?> getRuntimePropFromReference(String referencePropName, boolean virtualized);

	IClientSessionGyro[] getClientSessionGyros();

	int getClientSessionsCount();

	/**
	 * @return whether the virtual space is a copy of this session, or has one
	 */
	boolean isVirtualized(VirtualSpace virtualSpace);

	/**
	 * @return this session's copy of the virtual space, made on first use
	 */
	VirtualSpace getVirtualizedVirtualSpace(VirtualSpace virtualSpace, boolean forClient);

	/**
	 * @return this session's copy of the component, or null if it has none
	 */
	IVSComponent getVirtualizedVSComponent(IVSComponent vsComponent);

	/**
	 * @return this session's copy of the component, the component itself if it has none
	 */
	<VSC extends VSComponent> VSC getVirtualizedVSComponent(VSC vsComponent);

	/**
	 * @return the component having the focus, or null
	 */
	IVSComponent getCurrentFocus();

	/**
	 * Moves the focus to this session's copy of the component.
	 *
	 * @return null on success, else why the focus was not set
	 */
	String setVirtualizeSupportFocus(IVSComponent vsc);

	String setVirtualizeSupportFocus(IVSComponent vsc, IGProp<?> prop);

	ITimerEngine getApplicationTimerEngine();

	Worker getAppWorker();

	/**
	 * Runs the task on the session's worker thread.
	 *
	 * @return false if the worker no longer runs
	 */
	default boolean post(Runnable task) {
		return getAppWorker().post(task);
	}

	Map<String, Object> getPrivateStorageMap();

	/**
	 * Locks the UI until the returned lock is released.
	 */
	ILockState requestUILock();

	boolean isUILocked();

	boolean lockUI(KString progressMessage, ProgressIndicatorDelay delay);

	/**
	 * @param indicatorDelay milliseconds before the progress indicator shows, 0 to 20000, -2 to hide it
	 */
	boolean lockUI(KString progressMessage, int indicatorDelay);

	boolean unlockUI();

	int getLockCount();

	int incrementUILock();

	int decrementUILock();

	boolean setLockMessage(KString progressMessage);

	boolean setLockMessage(KString progressMessage, int progress);

	boolean setLockMessage(KString progressMessage, int indicatorDelay, int progress);

	boolean setLockProgress(int progress);

	IAppHistory getAppHistory();

	void clearAppHistory();

	String getLanguageCode();

	IKStringInfoProvider getAppKStringInfoProvider();

	PrettyLocaledTexts getPrettyLocaledTexts();

	/**
	 * @return the upload service of the session, null without the file upload module
	 */
	IFileUploadService getFileUploadService();

	boolean removeImage(String imageName);

	void clearImageCache();

	/**
	 * @return "id-UUID" of the signed-in user, null without one
	 */
	String getAuthenticatedUserUUID();

	IUserAuthenticationUI getUserAuthenticationUI();

	/**
	 * @return the transaction coordinator of the server
	 */
	ITXPCoordinator getTransactionCoordinator();

	/**
	 * @return the signed-in user, null without one
	 */
	IAuthenticatedUser getAuthenticatedUser();

	/**
	 * Records a security event of the session in the security event log.
	 */
	void logSecurityEvent(SecuritySeverity severity, SecurityEventKind kind, String detail);

	/**
	 * @return the push notification API of the session, made on first use
	 */
	IAppSessionPushNotificationAPI getPushNotificationAPI();

	LocaleInfo getLocale();

	/**
	 * @return the locale set before
	 */
	LocaleInfo setLocale(LocaleInfo locale);

	/**
	 * @return the image of the session's image cache, or null
	 */
	RuntimeImageDefinition getImage(String imageName);

	/**
	 * Puts the image in the session's image cache under its name.
	 *
	 * @return false if this very image was registered already
	 */
	boolean setImage(RuntimeImageDefinition imageDefinition);

	/**
	 * @return the location service of the session, which asks its client sessions
	 */
	ILocationService getLocationService();
}
