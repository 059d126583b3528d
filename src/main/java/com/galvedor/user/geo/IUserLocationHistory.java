package com.galvedor.user.geo;

import com.galvedor.geo.DeviceLocation;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.user.IAuthenticatedUser;

import java.util.List;

/**
 * The positions a user's devices reported, the oldest first.
 */
public interface IUserLocationHistory {

	IAuthenticatedUser getUserInformation();

	DeviceLocation[] getLocations();

	/**
	 * @return the newest position, null for none
	 */
	DeviceLocation getLatestLocation();

	/**
	 * The other users whose newest position is within a distance of this user's newest one.
	 *
	 * @param distanceToSearch the distance, in kilometres or miles
	 * @param timeToFind how old their positions may be, in milliseconds
	 * @param inKm true for kilometres, false for miles
	 */
	List<Nearby> findNearbyUsers(double distanceToSearch, long timeToFind, boolean inKm);

	/**
	 * Adds a listener until the application session is disposed.
	 *
	 * @return whether it was added
	 */
	boolean addLocationListener(IAppSessionGyro appGyro, IUserLocationListener listener);

	/**
	 * Adds a listener until the client session is disposed.
	 *
	 * @return whether it was added
	 */
	boolean addLocationListener(IClientSessionGyro clientGyro, IUserLocationListener listener);

	boolean removeLocationListener(IUserLocationListener listener);
}
