package com.galvedor.server;

import com.galvedor.Worker;

/**
 * Runs the processing of a worker. When started, it notifies the monitor of this object; when the
 * processing ends, it runs the exit action.
 */
public class WorkerThread implements Runnable {

	private final Worker worker;

	private final Runnable onExit;

	private boolean exited;

	/**
	 * @param worker The worker to process.
	 * @param onExit Run when the processing ends, may be null.
	 */
	public WorkerThread(Worker worker, Runnable onExit) {
		this.worker = worker;
		this.onExit = onExit;
	}

	@Override
	public void run() {
		synchronized (this) {
			notifyAll();
		}
		try {
			worker.process();
		} finally {
			try {
				if (onExit != null) {
					onExit.run();
				}
			} finally {
				synchronized (this) {
					exited = true;
					notifyAll();
				}
			}
		}
	}

	/**
	 * Waits until the processing has ended and the exit action has run.
	 */
	public synchronized void awaitExit() {
		while (!exited) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
