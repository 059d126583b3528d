package com.galvedor.server.upload;

/**
 * Scheduled tasks for the upload timeouts.
 */
public interface ITimeouts {

	/**
	 * An active timer that can be cancelled.
	 */
	public interface IHandle {

		/**
		 * Discards the timer.
		 * 
		 * @return {@code true} if the timer has been successfully cancelled
		 */
		boolean cancel();
	}

	/**
	 * Performs a task after a delay.
	 * 
	 * @param delayMillis delay in milliseconds
	 * @param name a descriptive task name
	 * @param action the timer action
	 * @return the handle of the active timer
	 */
	IHandle schedule(long delayMillis, String name, Runnable action);
}
