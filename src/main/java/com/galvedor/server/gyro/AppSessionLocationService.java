/*
 * Spreads the application session's location service over its client sessions. Queries return the
 * first non-null answer, or true if any client session reports true. Commands go to every client
 * session and return how many were reached. Listeners added here are kept in two lazily created
 * GenericListener sets. While a set has listeners, this object subscribes itself to each client
 * session's service and fans incoming events out to that set. Newly connected client sessions are
 * subscribed the same way.
 */
package com.galvedor.server.gyro;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.geo.BackgroundLocationConfiguration;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.geo.IBackgroundLocationModeListener;
import com.galvedor.geo.ILocationListener;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionConnectionListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GeoLocation;

/**
 * Support of {@link ILocationService} functionality
 * for an application session by delegating to the
 * client sessions of this application session.
 */
class AppSessionLocationService
	implements IBackgroundLocationModeListener, ILocationListener, ILocationService, IClientSessionConnectionListener {

	private final AppSessionGyro appSession;

	/**
	 * Set by configureBackgroundLocation and reused by startBackgroundLocation for client sessions
	 * that have no configuration yet.
	 */
	private BackgroundLocationConfiguration locationConfiguration;

	/**
	 * Stays null until the first listener is added; volatile so event callbacks can read it
	 * without taking the lock.
	 */
	private volatile GenericListener<ILocationListener> locationListeners;

	private volatile GenericListener<IBackgroundLocationModeListener> backgroundModeListeners;

	AppSessionLocationService(AppSessionGyro appSession) {
		this.appSession = appSession;
		// Registering here lets onClientConnection subscribe client sessions that connect after
		// listeners were added.
		appSession.addClientConnectionListener(this);
	}

	@Override
	public boolean isClientSessionService() {
		return false;
	}

	@Override
	public GeoLocation getCurrentLocation() {
		// Client sessions are tried in the order getClientSessionGyros yields them; with no client
		// sessions the result is null.
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			GeoLocation geoLocation = clientSession.getLocationService().getCurrentLocation();
			if(geoLocation != null) return geoLocation;
		}
		// No client session can provide the location.
		return null;
	}

	@Override
	public boolean isBackgroundModeSupported() {
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			if(clientSession.getLocationService().isBackgroundModeSupported()) return true;
		}
		return false;
	}

	@Override
	public boolean isBackgroundLocationEnabled() {
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			if(clientSession.getLocationService().isBackgroundLocationEnabled()) return true;
		}
		return false;
	}

	@Override
	public boolean showAppSettings() {
		boolean result = false;
		// Every client session is asked, even after one succeeds, so settings open on each that
		// can; the result is true if at least one did.
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			if(clientSession.getLocationService().showAppSettings()) result = true;
		}
		return result;
	}

	@Override
	public int configureBackgroundLocation(BackgroundLocationConfiguration configuration) {
		// Stored before the loop, so isBackgroundLocationConfigured turns true even with zero
		// client sessions, which returns 0.
		this.locationConfiguration = configuration;
		int reqCount = 0;
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			clientSession.getLocationService().configureBackgroundLocation(configuration);
			reqCount++;
		}
		return reqCount;
	}

	@Override
	public boolean isBackgroundLocationConfigured() {
		return this.locationConfiguration != null;
	}

	@Override
	public int startBackgroundLocation() {
		// Read once into a local so the null check and the loop use the same configuration.
		BackgroundLocationConfiguration configuration = this.locationConfiguration;
		if(configuration == null){
			throw new IllegalStateException("Location service is not configured yet");
		}
		int reqCount = 0;
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			ILocationService service = clientSession.getLocationService();
			// Covers client sessions that connected after configureBackgroundLocation ran: they
			// get the stored configuration just before starting.
			if(!service.isBackgroundLocationConfigured()){
				service.configureBackgroundLocation(configuration);
			}
			// A failure in one client session is logged and skipped so the others still start;
			// with 3 sessions and one failing, the count returned is 2.
			try{
				service.startBackgroundLocation();
				reqCount++;
			}
			catch (IllegalStateException e) {
				ILog.WARNING(getClass(),
					"Client session background location is not configured: " + clientSession.getClientSessionInfo().getConnectionID(),
					e
				);
			}
		}
		return reqCount;
	}

	@Override
	public int stopBackgroundLocation() {
		int reqCount = 0;
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			ILocationService service = clientSession.getLocationService();
			service.stopBackgroundLocation();
			reqCount++;
		}
		return reqCount;
	}

	@Override
	public DeviceLocation getLatestLocation() {
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			DeviceLocation deviceLocation = clientSession.getLocationService().getLatestLocation();
			if(deviceLocation != null) return deviceLocation;
		}
		return null;
	}

	@Override
	public int requestLocation(ILocationListener callback) {
		// Rejecting null up front keeps a null callback from reaching each client session's
		// service.
		if(callback == null){
			throw new NullPointerException("callback is null");
		}
		int reqCount = 0;
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			ILocationService service = clientSession.getLocationService();
			service.requestLocation(callback);
			reqCount++;
		}
		return reqCount;
	}

	@Override
	public boolean addLocationChangeListener(ILocationListener listener) {
		if(listener == null) return false;
		GenericListener<ILocationListener> listeners;
		// The lock makes lazy creation plus add atomic against concurrent adds; if addListener
		// refuses, the client sessions are left untouched.
		synchronized(this){
			listeners = this.locationListeners;
			if(listeners == null)
				this.locationListeners = listeners = new GenericListener<>(ILocationListener.class);
			if(!listeners.addListener(listener)) return false;
		}
		// This object, not the caller's listener, is subscribed, so client events funnel through
		// onLocationChanged. It runs on each successful add, outside the lock.
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			clientSession.getLocationService().addLocationChangeListener(this);
		}
		return true;
	}

	@Override
	public boolean removeLocationChangeListener(ILocationListener listener) {
		if(listener == null) return false;
		// Removal happens before the lock is taken; the lock only guards the emptiness check and
		// the unsubscribe loop.
		GenericListener<ILocationListener> listeners = this.locationListeners;
		if(listeners == null || !listeners.removeListener(listener)) return false;
		synchronized(this){
			// Only when the last listener has gone is this object unsubscribed from every client
			// session's service.
			if(!listeners.hasListeners()){
				for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
					clientSession.getLocationService().removeLocationChangeListener(this);
				}
			}
		}
		return true;
	}

	@Override
	public boolean addBackgroundModeListener(IBackgroundLocationModeListener listener) {
		if(listener == null) return false;
		GenericListener<IBackgroundLocationModeListener> listeners;
		synchronized(this){
			listeners = this.backgroundModeListeners;
			if(listeners == null)
				this.backgroundModeListeners = listeners = new GenericListener<>(IBackgroundLocationModeListener.class);
			// Same scheme as location listeners: a refused add returns false before any client
			// session is subscribed.
			if(!listeners.addListener(listener)) return false;
		}
		for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
			clientSession.getLocationService().addBackgroundModeListener(this);
		}
		return true;
	}

	@Override
	public boolean removeBackgroundModeListener(IBackgroundLocationModeListener listener) {
		if(listener == null) return false;
		GenericListener<IBackgroundLocationModeListener> listeners = this.backgroundModeListeners;
		if(listeners == null || !listeners.removeListener(listener)) return false;
		synchronized(this){
			// Unsubscribes from client sessions only once no background mode listener remains.
			if(!listeners.hasListeners()){
				for(ClientSessionGyro clientSession : appSession.getClientSessionGyros()){
					clientSession.getLocationService().removeBackgroundModeListener(this);
				}
			}
		}
		return true;
	}

	@Override
	public void onClientConnection(IAppSessionGyro session, IClientSessionGyro clientSession) {
		// A new client session is subscribed only for event kinds that currently have listeners,
		// matching what earlier client sessions received.
		GenericListener<ILocationListener> locationListeners = this.locationListeners;
		if(locationListeners != null && locationListeners.hasListeners()){
			clientSession.getLocationService().addLocationChangeListener(this);
		}
		GenericListener<IBackgroundLocationModeListener> backgroundModeListeners = this.backgroundModeListeners;
		if(backgroundModeListeners != null && backgroundModeListeners.hasListeners()){
			clientSession.getLocationService().addBackgroundModeListener(this);
		}
	}

	/**
	 * Nothing is unsubscribed on dispose; the disposed client session just drops out of
	 * getClientSessionGyros.
	 */
	@Override
	public void onClientDisposed(IAppSessionGyro session, IClientSessionGyro clientSession) {

	}

	@Override
	public void onLocationChanged(IClientSessionGyro clientSession, DeviceLocation deviceLocation) {
		// Local copy of the volatile field; an event arriving before any listener was ever added
		// is dropped.
		GenericListener<ILocationListener> locationListeners = this.locationListeners;
		if(locationListeners != null) locationListeners.forEach(
			listener -> listener.onLocationChanged(clientSession, deviceLocation)
		);
	}

	@Override
	public void onBackgroundLocationModeChanged(IClientSessionGyro clientSession, boolean started) {
		// Each registered listener is called with the originating client session, so receivers can
		// tell sessions apart.
		GenericListener<IBackgroundLocationModeListener> backgroundModeListeners = this.backgroundModeListeners;
		if(backgroundModeListeners != null) backgroundModeListeners.forEach(
			listener -> listener.onBackgroundLocationModeChanged(clientSession, started)
		);
	}
}
