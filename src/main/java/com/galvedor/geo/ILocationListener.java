package com.galvedor.geo;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * Receives the positions a client session's device reports.
 */
public interface ILocationListener {

	/**
	 * A device reported its position.
	 */
	void onLocationChanged(IClientSessionGyro clientSession, DeviceLocation location);

	/**
	 * A requested position will not come: the request was cancelled or refused.
	 */
	default void onLocationRequestCancelled(IClientSessionGyro clientSession) {
	}
}
