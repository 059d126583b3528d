package com.galvedor.gyro;

/**
 * Told when an application session is disposed of.
 */
@FunctionalInterface
public interface IAppSessionDisposeListener {

	void onDispose(IAppSessionGyro appSessionGyro);
}
