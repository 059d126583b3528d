package com.galvedor.nio;

import com.galvedor.ILog;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The loop of a worker thread: it waits on a selector until it is woken up, a key
 * is selected or the nearest registered timeout comes, then checks the timeouts.
 */
public class WorkerNIO {

	private final Selector selector;
	private final CopyOnWriteArrayList<IWorkerTimeout> timeoutHandlers = new CopyOnWriteArrayList<>();
	private volatile boolean disposed;

	public WorkerNIO() throws IOException {
		selector = Selector.open();
	}

	/**
	 * Runs the loop on the current thread until the worker is disposed.
	 */
	public void process() {
		while (processOnce()) {
		}
	}

	/**
	 * Waits for work unless some is pending, then checks the timeouts.
	 * @return false when the worker is disposed
	 */
	protected boolean processOnce() {
		if (disposed) return false;
		try {
			// The wakeup of a post made after this check is kept by the selector, so the select
			// below returns at once.
			if (! processSelectorKeys(false)) {
				selector.select(nextTimeout(System.currentTimeMillis()));
				processSelectorKeys(false);
			}
			checkTimeouts(System.currentTimeMillis());
			return ! disposed;
		} catch (ClosedSelectorException e) {
			return false;
		} catch (IOException e) {
			ILog.SEVERE(getClass(), "Worker selector failure", e);
			return false;
		}
	}

	/**
	 * Clears the selected keys.
	 * @return whether there is pending work: dataProcessed, or a key was selected
	 */
	protected boolean processSelectorKeys(boolean dataProcessed) throws IOException {
		final Iterator<SelectionKey> it = selector.selectedKeys().iterator();
		while (it.hasNext()) {
			it.next();
			it.remove();
			dataProcessed = true;
		}
		return dataProcessed;
	}

	private long nextTimeout(long now) {
		long next = 0;
		for (final IWorkerTimeout handler: timeoutHandlers) {
			final long remaining = handler.getRemainingTimeout(now);
			if (remaining > 0 && (next == 0 || remaining < next)) next = remaining;
		}
		return next;
	}

	private void checkTimeouts(long now) {
		for (final IWorkerTimeout handler: timeoutHandlers) {
			try {
				handler.checkTimeout(now);
			} catch (RuntimeException e) {
				ILog.SEVERE(getClass(), "Worker timeout handler failure", e);
			}
		}
	}

	/**
	 * Adds a timeout that the worker checks.
	 */
	public void registerTimeoutHandler(IWorkerTimeout handler) {
		timeoutHandlers.add(handler);
		wakeupSelector();
	}

	/**
	 * Wakes the worker thread up.
	 */
	protected void wakeupSelector() {
		selector.wakeup();
	}

	/**
	 * Stops the loop and closes the selector.
	 * @return false if already disposed
	 */
	public boolean dispose() {
		synchronized (this) {
			if (disposed) return false;
			disposed = true;
		}
		try {
			selector.close();
		} catch (IOException e) {
			ILog.WARNING(getClass(), "Failed closing the worker selector", e);
		}
		return true;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * @throws IllegalStateException if the worker is disposed
	 */
	protected void checkDisposed() {
		if (disposed) throw new IllegalStateException("The worker is disposed");
	}
}
