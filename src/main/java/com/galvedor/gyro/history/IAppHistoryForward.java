package com.galvedor.gyro.history;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * An operation of the application that a forward move on a history entry performs, in place of
 * moving the focus.
 */
public interface IAppHistoryForward {

	/**
	 * @return null if the move can be made, else why not
	 */
	String isForwardEnabled(IAppHistoryEntry entry, IClientSessionGyro clientSession);

	/**
	 * Performs the move, telling completed when it is done.
	 *
	 * @return null if the move started, else why not
	 */
	String performForward(IAppHistoryEntry entry, IClientSessionGyro clientSession, IAppHistoryOperationCompleted completed);
}
