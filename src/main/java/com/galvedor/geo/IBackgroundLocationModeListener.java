package com.galvedor.geo;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * Told when a client session's device starts or stops reporting its position in the background.
 */
public interface IBackgroundLocationModeListener {

	void onBackgroundLocationModeChanged(IClientSessionGyro clientSession, boolean started);
}
