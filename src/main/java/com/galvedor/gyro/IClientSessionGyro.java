package com.galvedor.gyro;

import com.galvedor.LocaleInfo;
import com.galvedor.SessionInfo;
import com.galvedor.device.DeviceParameter;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.push.IPushNotificationAPI;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.timeout.ITimerEngine;

/**
 * The session of one client connection in an {@link IAppSessionGyro application session}: it holds
 * the client's copies of the application's panels and the client's own focus.
 */
public interface IClientSessionGyro {

	/**
	 * The name the client session is stored under in the private data of its {@link SessionInfo}.
	 */
	public static final String STORAGE_NAME = IClientSessionGyro.class.getName();

	/**
	 * @return the client session of the current thread's session, or null
	 */
	public static IClientSessionGyro getSessionInstance() {
		final SessionInfo sessionInfo = SessionInfo.getSessionInfo();
		return sessionInfo != null ? sessionInfo.getPrivateData(STORAGE_NAME, IClientSessionGyro.class) : null;
	}

	IAppSessionGyro getAppSessionGyro();

	SessionInfo getClientSessionInfo();

	/**
	 * @return the environment of the client: its device, language and settings
	 */
	EnvProps getEnvironment();

	/**
	 * @return the status of the client's web engine, null if not known
	 */
	default WebEngineStatus getWebEngineStatus() {
		final EnvProps environment = getEnvironment();
		return environment != null ? environment.getWebEngineStatus() : null;
	}

	String getLanguageCode();

	/**
	 * Sets the language of the client.
	 *
	 * @return the locale before
	 */
	LocaleInfo setLocale(LocaleInfo locale);

	/**
	 * @return the location service of the client device
	 */
	ILocationService getLocationService();

	/**
	 * @return the push notification API of the client, made on first use
	 */
	IPushNotificationAPI getPushNotificationAPI();

	IKStringInfoProvider getKStringInfoProvider();

	/**
	 * @return the timer engine of the client session, disposed with it
	 */
	ITimerEngine getClientTimerEngine();

	/**
	 * @return the value of a parameter of the URL the client started with, or null
	 */
	String getEntryParameter(String name);

	/**
	 * Adds an entry to the application history whose backward side is the client's current focus.
	 *
	 * @return the entry, or null if none is added now
	 */
	IAppHistoryEntry addHistoryEntry();

	/**
	 * @return the client's copy of the property of the reference, or null
	 */
	GProp<?> getVirtualizedPropFromReference(String reference);

	/**
	 * Sets the animation of the next panel change.
	 *
	 * @return the animation set before
	 */
	int setNextPanelAnimation(int animation);

	/**
	 * @return the UI component having the focus of the client, or null
	 */
	UIComp getCurrentFocus();

	/**
	 * @return the client's copies of the application's panels
	 */
	UIPanelBase[] getVirtualizedPanels();

	/**
	 * Asks the client to open a window on a URL.
	 *
	 * @param target the window, such as "_blank" or "_self"
	 * @return false if the client is not reached
	 */
	boolean triggerRemoteOpenWindow(String url, String target);

	/**
	 * Tells the client that the credentials entered in a form of its panels were accepted, so that
	 * the browser may save them.
	 *
	 * @throws IllegalArgumentException if the form is not in the client's panels
	 */
	void credentialsAccepted(UIContainer form);

	/**
	 * @return the upload API of the client
	 */
	IClientUploadAPI getFileUploadAPI();

	/**
	 * Reads parameters the device keeps; each gets its state and value.
	 *
	 * @return false if the device cannot keep parameters
	 */
	boolean getDeviceParameters(DeviceParameter... parameters);

	/**
	 * Saves parameters on the device; a null value deletes one.
	 *
	 * @return false if the device cannot keep parameters
	 */
	boolean saveDeviceParameters(DeviceParameter... parameters);

	boolean isDisposed();

	boolean addDisposeListener(IClientSessionDisposeListener l);

	boolean removeDisposeListener(IClientSessionDisposeListener l);
}
