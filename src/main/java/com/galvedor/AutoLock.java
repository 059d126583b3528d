package com.galvedor;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A re-entrant lock held in a try-with-resources statement:
 * {@code try (AutoLock l = lock.lock()) { ... }} releases it at the end of the block.
 */
public final class AutoLock implements AutoCloseable {

	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Takes the lock, waiting for it if another thread holds it.
	 *
	 * @return This lock, to be closed to release it.
	 */
	public AutoLock lock() {
		lock.lock();
		return this;
	}

	/**
	 * Releases the lock.
	 */
	@Override
	public void close() {
		lock.unlock();
	}
}
