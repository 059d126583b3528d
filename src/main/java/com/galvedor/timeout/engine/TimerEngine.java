package com.galvedor.timeout.engine;

import com.galvedor.ILog;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.ITimerEngine;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A timer engine: one daemon timer thread waits for the timeouts, and each task
 * runs on a virtual thread of its own, so that a slow task delays no other.
 */
public final class TimerEngine implements ITimerEngine {

	private static final AtomicInteger COUNT = new AtomicInteger();
	private static final TimerEngine SYSTEM = new TimerEngine("System");

	private final ScheduledThreadPoolExecutor executor;

	private TimerEngine(String name) {
		executor = new ScheduledThreadPoolExecutor(1, r -> {
			final Thread t = new Thread(r, "TimerEngine-" + name);
			t.setDaemon(true);
			return t;
		});
		// A cancelled timeout leaves the queue at once.
		executor.setRemoveOnCancelPolicy(true);
	}

	/**
	 * @return the engine shared by the server
	 */
	public static TimerEngine getSystemInstance() {
		return SYSTEM;
	}

	/**
	 * @return a new engine, to be disposed by its owner
	 */
	public static TimerEngine newInstance() {
		return new TimerEngine("" + COUNT.incrementAndGet());
	}

	@Override
	public ITimeoutTask registerTimeout(long timeoutMillis, String name, Runnable task) {
		final AtomicBoolean done = new AtomicBoolean();
		final ScheduledFuture<?> future = executor.schedule(() -> {
			// Running and cancelling exclude each other: whichever comes first wins.
			if (! done.compareAndSet(false, true)) return;
			Thread.ofVirtual().name(name != null ? name : "Timeout").start(() -> {
				try {
					task.run();
				} catch (Throwable t) {
					ILog.SEVERE(TimerEngine.class, "Timeout task \"" + name + "\" failed", t);
				}
			});
		}, Math.max(0L, timeoutMillis), TimeUnit.MILLISECONDS);
		return () -> {
			if (! done.compareAndSet(false, true)) return false;
			future.cancel(false);
			return true;
		};
	}

	@Override
	public void dispose() {
		executor.shutdownNow();
	}
}
