package com.galvedor.prop;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.event.RemoteEvent;
import com.galvedor.geo.BackgroundLocationConfiguration;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.geo.IBackgroundLocationModeListener;
import com.galvedor.geo.ILocationListener;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.IClientSessionGyro;

import java.util.ArrayList;

/**
 * The geolocation of a client device, in the environment of the client: the location service of
 * one client session.
 * <p>
 * The client keeps the values of the device: whether background mode is supported
 * (<code>bgSupported</code>), enabled (<code>bgEnabled</code>) and started (<code>bgStarted</code>).
 * The server asks by remote events of this container: {@link #REQUEST_LOCATION} (parameter
 * <code>quiet</code>: without asking the user), {@link #SHOW_APP_SETTINGS},
 * {@link #CONFIGURE_BACKGROUND}, {@link #START_BACKGROUND} and {@link #STOP_BACKGROUND}. The client
 * answers by remote events: {@link #LOCATION} (parameters <code>time</code>, <code>lat</code>,
 * <code>lon</code>, <code>alt</code>, <code>accuracy</code>, <code>speed</code>; none when the
 * request was cancelled) and {@link #BACKGROUND_MODE} (parameter <code>started</code>).
 */
public class GeoProps extends PropCnr implements ILocationService {

	/** Its name in the environment. */
	public static final Atom ATOM = Atom.get("geolocation"); //$NON-NLS-1$

	/** Remote event to the client: send the location. */
	public static final int REQUEST_LOCATION = 1;
	/** Remote event to the client: show the settings of the application on the device. */
	public static final int SHOW_APP_SETTINGS = 2;
	/** Remote event to the client: the background location is configured. */
	public static final int CONFIGURE_BACKGROUND = 3;
	/** Remote event to the client: start the background location. */
	public static final int START_BACKGROUND = 4;
	/** Remote event to the client: stop the background location. */
	public static final int STOP_BACKGROUND = 5;
	/** Remote event of the client: a location, or the cancel of a request. */
	public static final int LOCATION = 1;
	/** Remote event of the client: the background mode started or stopped. */
	public static final int BACKGROUND_MODE = 2;

	private volatile IClientSessionGyro clientSession;
	private volatile GeoLocation location;
	private volatile BackgroundLocationConfiguration configuration;
	/** The callbacks of the requests sent, each called once by the next reply. */
	private final ArrayList<ILocationListener> requests = new ArrayList<>();
	private final GenericListener<ILocationListener> locationListeners = new GenericListener<>(ILocationListener.class);
	private final GenericListener<IBackgroundLocationModeListener> modeListeners = new GenericListener<>(IBackgroundLocationModeListener.class);

	public GeoProps() {
	}

	public GeoProps(Atom atom) {
		super(atom);
	}

	/**
	 * Sets the client session the listeners are told of.
	 */
	public void setClientSession(IClientSessionGyro clientSession) {
		this.clientSession = clientSession;
	}

	@Override
	public boolean isClientSessionService() {
		return true;
	}

	@Override
	public GeoLocation getCurrentLocation() {
		return location;
	}

	@Override
	public boolean isBackgroundModeSupported() {
		return getBool("bgSupported"); //$NON-NLS-1$
	}

	@Override
	public boolean isBackgroundLocationEnabled() {
		return getBool("bgEnabled"); //$NON-NLS-1$
	}

	@Override
	public boolean showAppSettings() {
		triggerRemoteEvent(SHOW_APP_SETTINGS);
		return true;
	}

	@Override
	public int configureBackgroundLocation(BackgroundLocationConfiguration configuration) {
		this.configuration = configuration;
		triggerRemoteEvent(CONFIGURE_BACKGROUND);
		return 0;
	}

	@Override
	public boolean isBackgroundLocationConfigured() {
		return configuration != null;
	}

	@Override
	public int startBackgroundLocation() {
		if(!isBackgroundModeSupported())
			return -1;
		triggerRemoteEvent(START_BACKGROUND);
		return 0;
	}

	@Override
	public int stopBackgroundLocation() {
		if(!isBackgroundModeSupported())
			return -1;
		triggerRemoteEvent(STOP_BACKGROUND);
		return 0;
	}

	@Override
	public DeviceLocation getLatestLocation() {
		final GeoLocation l = location;
		final EnvProps env = getParent(EnvProps.class);
		return l != null ? new DeviceLocation(env != null ? env.getDeviceUUID() : null, l) : null;
	}

	@Override
	public int requestLocation(ILocationListener callback) {
		return request(callback, false) ? 0 : -1;
	}

	/**
	 * Asks the device for its location without asking the user.
	 *
	 * @return false if the request cannot be sent
	 */
	public boolean requestQuietLocation(ILocationListener callback) {
		return request(callback, true);
	}

	private boolean request(ILocationListener callback, boolean quiet) {
		if(isDisposed())
			return false;
		if(callback != null) {
			synchronized(requests) {
				requests.add(callback);
			}
		}
		final PropCnr parameters = new PropCnr(Atom.SYSTEM);
		parameters.setBool("quiet", quiet); //$NON-NLS-1$
		triggerRemoteEvent(REQUEST_LOCATION, parameters);
		return true;
	}

	@Override
	public boolean addLocationChangeListener(ILocationListener listener) {
		return locationListeners.addListener(listener);
	}

	@Override
	public boolean removeLocationChangeListener(ILocationListener listener) {
		return locationListeners.removeListener(listener);
	}

	@Override
	public boolean addBackgroundModeListener(IBackgroundLocationModeListener listener) {
		return modeListeners.addListener(listener);
	}

	@Override
	public boolean removeBackgroundModeListener(IBackgroundLocationModeListener listener) {
		return modeListeners.removeListener(listener);
	}

	@Override
	public void onRemoteEvent(RemoteEvent event) {
		if(event.getEventTarget() != this) {
			super.onRemoteEvent(event);
			return;
		}
		final PropCnr p = event.getParameters();
		final IClientSessionGyro session = clientSession;
		switch(event.getLocalID()) {
			case LOCATION -> {
				final ILocationListener[] callbacks;
				synchronized(requests) {
					callbacks = requests.toArray(new ILocationListener[requests.size()]);
					requests.clear();
				}
				if(p == null || p.getProp("lat") == null) { //$NON-NLS-1$
					for(final ILocationListener l : callbacks)
						call(() -> l.onLocationRequestCancelled(session));
					return;
				}
				final GeoLocation l = location = new GeoLocation(p.getLong("time", System.currentTimeMillis()), //$NON-NLS-1$
						p.getNumber("lat", 0), p.getNumber("lon", 0), p.getNumber("alt", Double.NaN), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						p.getNumber("accuracy", Double.NaN), p.getNumber("speed", Double.NaN)); //$NON-NLS-1$ //$NON-NLS-2$
				final DeviceLocation device = getLatestLocation();
				for(final ILocationListener c : callbacks)
					call(() -> c.onLocationChanged(session, device));
				locationListeners.forEach(c -> call(() -> c.onLocationChanged(session, device)));
				ILog.FINE(getClass(), "Location of the client: " + l); //$NON-NLS-1$
			}
			case BACKGROUND_MODE -> {
				final boolean started = p != null && p.getBool("started"); //$NON-NLS-1$
				setBool("bgStarted", started); //$NON-NLS-1$
				modeListeners.forEach(c -> call(() -> c.onBackgroundLocationModeChanged(session, started)));
			}
			default -> super.onRemoteEvent(event);
		}
	}

	private void call(Runnable listenerCall) {
		try {
			listenerCall.run();
		}
		catch(final RuntimeException e) {
			ILog.SEVERE(getClass(), "Failed invoking a location listener", e); //$NON-NLS-1$
		}
	}
}
