package com.galvedor;

/**
 * Follows the progress of a long task, which the user may cancel.
 */
public interface IPropProgressMonitor {

	/**
	 * Starts the task.
	 *
	 * @param totalWork the units of work the task has
	 */
	void beginTask(String name, int totalWork);

	/**
	 * Tells that units of work were done.
	 */
	void worked(int work);

	/**
	 * Tells that the task is done.
	 */
	void done();

	void cancel();

	boolean isCanceled();

	/**
	 * @return a monitor for a part of this task, whose whole work counts as the units given
	 */
	IPropProgressMonitor newSubMonitor(int work);
}
