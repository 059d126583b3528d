package com.galvedor.timeout;

/**
 * A timeout registered in an {@link ITimerEngine}.
 */
public interface ITimeoutTask {

	/**
	 * Cancels the timeout.
	 * @return true if the task will not run; false if it has run, is running or was
	 *         cancelled before
	 */
	boolean cancel();
}
