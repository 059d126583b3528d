package com.galvedor.gyro;

/**
 * Told when a client session is disposed of.
 */
@FunctionalInterface
public interface IClientSessionDisposeListener {

	void onDispose(IClientSessionGyro clientSessionGyro);
}
