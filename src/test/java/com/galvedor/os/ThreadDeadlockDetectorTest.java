/*
 * Builds a real deadlock between two daemon threads that take two ReentrantLocks in opposite
 * order, then calls checkForDeadlocks every 20 ms, for up to five seconds, until a level 1 entry
 * naming both threads is logged. Both threads wait with lockInterruptibly, so the interrupts in
 * finally end the deadlock.
 */
package com.galvedor.os;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.LogEntry;
import com.galvedor.Loggers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

class ThreadDeadlockDetectorTest {

	@Test
	void aDeadlockIsLoggedAsSevere() throws Exception {
		final List<LogEntry> entries = new CopyOnWriteArrayList<>();
		Loggers.setRedirector(entries::add);
		final ReentrantLock a = new ReentrantLock(), b = new ReentrantLock();
		final CountDownLatch bothHold = new CountDownLatch(2);
		final Thread t1 = lockBoth("deadlock-1", a, b, bothHold), t2 = lockBoth("deadlock-2", b, a, bothHold);
		try {
			bothHold.await();
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end && entries.stream().noneMatch(e -> e.level == 1)) {
				ThreadDeadlockDetector.checkForDeadlocks();
				Thread.sleep(20);
			}
			final String msg = entries.stream().filter(e -> e.level == 1).findFirst().orElseThrow().msg;
			assertTrue(msg.contains("DEADLOCKED THREADS DETECTED") && msg.contains("deadlock-1") && msg.contains("deadlock-2"), msg);
		} finally {
			Loggers.setRedirector(null);
			t1.interrupt();
			t2.interrupt();
		}
	}

	private static Thread lockBoth(String name, ReentrantLock first, ReentrantLock second, CountDownLatch bothHold) {
		final Thread t = new Thread(() -> {
			try {
				first.lockInterruptibly();
				bothHold.countDown();
				// Each thread already holds its first lock when it waits on the latch, so once
				// both have counted down, each second lock is held by the other thread and neither
				// request can ever be granted.
				bothHold.await();
				second.lockInterruptibly();
			} catch (InterruptedException e) {
				// ends the deadlock
			}
		}, name);
		// Daemon threads cannot keep the JVM running if one of them stays stuck.
		t.setDaemon(true);
		t.start();
		return t;
	}
}
