package com.galvedor.geo;

import com.galvedor.prop.GeoLocation;

/**
 * The device positions of a client session, or of all client sessions of an application session.
 * The counts returned are the numbers of client sessions asked.
 */
public interface ILocationService {

	/**
	 * @return whether this is the service of one client session
	 */
	boolean isClientSessionService();

	/**
	 * @return the position last reported, null for none
	 */
	GeoLocation getCurrentLocation();

	boolean isBackgroundModeSupported();

	boolean isBackgroundLocationEnabled();

	/**
	 * Shows the application's settings on the device.
	 *
	 * @return whether they were shown
	 */
	boolean showAppSettings();

	int configureBackgroundLocation(BackgroundLocationConfiguration configuration);

	boolean isBackgroundLocationConfigured();

	/**
	 * @throws IllegalStateException when the background reports are not configured
	 */
	int startBackgroundLocation();

	int stopBackgroundLocation();

	/**
	 * @return the last reported position with its device, null for none
	 */
	DeviceLocation getLatestLocation();

	/**
	 * Requests the position once; the callback receives it.
	 */
	int requestLocation(ILocationListener callback);

	boolean addLocationChangeListener(ILocationListener listener);

	boolean removeLocationChangeListener(ILocationListener listener);

	boolean addBackgroundModeListener(IBackgroundLocationModeListener listener);

	boolean removeBackgroundModeListener(IBackgroundLocationModeListener listener);
}
