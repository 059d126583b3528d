package com.galvedor.gyro;

/**
 * Told when a client session joins or leaves an application session.
 */
public interface IClientSessionConnectionListener {

	void onClientConnection(IAppSessionGyro session, IClientSessionGyro clientSession);

	void onClientDisposed(IAppSessionGyro session, IClientSessionGyro clientSession);
}
