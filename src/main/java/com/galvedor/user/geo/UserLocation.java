/*
 * Pairs an authenticated user with a reported device position; location listeners receive it, and
 * each nearby-user result wraps one.
 */
package com.galvedor.user.geo;

import com.galvedor.geo.DeviceLocation;
import com.galvedor.user.IAuthenticatedUser;

/**
 * The last position a user's device reported.
 */
public class UserLocation {

	public final IAuthenticatedUser user;

	public final DeviceLocation location;

	/**
	 * Both references are stored as given, with no null check.
	 */
	public UserLocation(IAuthenticatedUser user, DeviceLocation location) {
		this.user = user;
		this.location = location;
	}
}
