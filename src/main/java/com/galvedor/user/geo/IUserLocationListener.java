package com.galvedor.user.geo;

/**
 * Told when a user's device reports a new position.
 */
public interface IUserLocationListener {

	void onUserLocationChanged(UserLocation location);
}
