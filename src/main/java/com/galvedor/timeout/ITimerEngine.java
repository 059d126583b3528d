package com.galvedor.timeout;

/**
 * Runs tasks once after a timeout.
 */
public interface ITimerEngine {

	/**
	 * Registers a task that runs once after the timeout.
	 * @param timeoutMillis the delay in milliseconds
	 * @param name the name of the task, for its thread and the log
	 * @param task the task
	 * @return the registered timeout, that can be cancelled
	 */
	ITimeoutTask registerTimeout(long timeoutMillis, String name, Runnable task);

	/**
	 * Stops the engine: the timeouts not yet run are dropped.
	 */
	void dispose();
}
