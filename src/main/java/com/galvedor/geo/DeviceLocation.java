package com.galvedor.geo;

import com.galvedor.prop.GeoLocation;

/**
 * A position reported by a device, with the device's UUID.
 */
public class DeviceLocation {

	private final String deviceUUID;

	private final GeoLocation location;

	public DeviceLocation(String deviceUUID, GeoLocation location) {
		this.deviceUUID = deviceUUID;
		this.location = location;
	}

	public GeoLocation getLocation() {
		return location;
	}

	@Override
	public String toString() {
		return "DeviceLocation[device=" + deviceUUID + ", " + location + "]";
	}
}
