package com.galvedor.gyro.history;

import com.galvedor.gyro.IClientSessionGyro;

/**
 * An operation of the application that a backward move on a history entry performs, in place of
 * moving the focus.
 */
public interface IAppHistoryBackward {

	/**
	 * @return null if the move can be made, else why not
	 */
	String isBackwardEnabled(IAppHistoryEntry entry, IClientSessionGyro clientSession);

	/**
	 * Performs the move, telling completed when it is done.
	 *
	 * @return null if the move started, else why not
	 */
	String performBackward(IAppHistoryEntry entry, IClientSessionGyro clientSession, IAppHistoryOperationCompleted completed);

	/**
	 * @return whether the operation does the same as another, so that two entries are the same
	 */
	boolean equalsOperation(IAppHistoryBackward operation);
}
