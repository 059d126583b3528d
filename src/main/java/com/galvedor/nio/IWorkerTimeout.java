package com.galvedor.nio;

/**
 * A timeout that a {@link WorkerNIO} checks on its thread.
 */
public interface IWorkerTimeout {

	/**
	 * @return the milliseconds left until the timeout, 0 if none is pending
	 */
	long getRemainingTimeout(long now);

	/**
	 * Acts when the timeout is reached.
	 */
	void checkTimeout(long now);
}
