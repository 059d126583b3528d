package com.galvedor.gyro.history;

/**
 * Told when a history move is done.
 */
@FunctionalInterface
public interface IAppHistoryOperationCompleted {

	/**
	 * @param error why the move failed, null when it succeeded
	 */
	void operationCompleted(Throwable error);
}
