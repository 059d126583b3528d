package com.galvedor.user.geo;

/**
 * A user found near another one, with the distance between them.
 */
public class Nearby {

	public final UserLocation userLocation;

	public final double distance;

	/** Whether the distance is in kilometres, else in miles. */
	public final boolean inKm;

	public Nearby(UserLocation userLocation, double distance, boolean inKm) {
		this.userLocation = userLocation;
		this.distance = distance;
		this.inKm = inKm;
	}
}
