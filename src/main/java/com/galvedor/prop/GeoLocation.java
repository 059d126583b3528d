package com.galvedor.prop;

/**
 * A position reported by a device: its time, coordinates in degrees, altitude in metres, accuracy
 * in metres and speed in metres per second; NaN for a value the device did not report.
 */
public class GeoLocation {

	/** The mean radius of the earth, in kilometres. */
	private static final double EARTH_RADIUS_KM = 6371.0088;

	/** The mean radius of the earth, in miles. */
	private static final double EARTH_RADIUS_MILES = 3958.7613;

	/** Whether the device reported a position. */
	public final boolean isAvailable;

	/** The error the device reported, 0 for none. */
	public final int errorCode;

	public final double latitude;

	public final double longitude;

	public final double altitude;

	public final double accuracy;

	public final double speed;

	private final long time;

	/**
	 * A position the device reported.
	 *
	 * @param time the time of the position, in milliseconds since the epoch
	 */
	public GeoLocation(long time, double latitude, double longitude, double altitude, double accuracy, double speed) {
		this.isAvailable = true;
		this.errorCode = 0;
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.speed = speed;
	}

	/**
	 * @return the time of the position, in milliseconds since the epoch
	 */
	public long getTimestamp() {
		return time;
	}

	/**
	 * The great-circle distance to another position.
	 *
	 * @param inKm true for kilometres, false for miles
	 */
	public double getDistance(GeoLocation other, boolean inKm) {
		double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(other.latitude);
		double dLat = lat2 - lat1, dLon = Math.toRadians(other.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * Math.asin(Math.min(1, Math.sqrt(a))) * (inKm ? EARTH_RADIUS_KM : EARTH_RADIUS_MILES);
	}

	@Override
	public String toString() {
		return "GeoLocation[time=" + time + ", lat=" + latitude + ", lon=" + longitude + ", alt=" + altitude
				+ ", accuracy=" + accuracy + ", speed=" + speed + "]";
	}
}
