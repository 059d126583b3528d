/*
 * Drives TimerEngineTimeouts over a real TimerEngine. A timeout that fires runs its action once,
 * after which cancel returns false. A pending timeout's cancel returns true only the first time,
 * and its action never runs.
 */
package com.galvedor.server.upload;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.timeout.engine.TimerEngine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class TimerEngineTimeoutsTest {

	@Test
	void timeoutsFireOnceAndCancelTellsWhetherTheyWereStopped() throws Exception {
		final TimerEngine engine = TimerEngine.newInstance();
		try {
			final ITimeouts timeouts = new TimerEngineTimeouts(engine);
			final CountDownLatch fired = new CountDownLatch(1);
			final ITimeouts.IHandle firing = timeouts.schedule(20, "fires", fired::countDown);
			final AtomicBoolean ranCancelled = new AtomicBoolean();
			final ITimeouts.IHandle cancelled = timeouts.schedule(300, "cancelled", () -> ranCancelled.set(true));
			assertTrue(cancelled.cancel());
			assertFalse(cancelled.cancel());
			assertTrue(fired.await(5, TimeUnit.SECONDS));
			assertFalse(firing.cancel());
			// The sleep outlasts the cancelled timeout's 300 ms delay, so its action would have
			// run by now had cancel not stopped it.
			Thread.sleep(400);
			assertFalse(ranCancelled.get());
		} finally {
			// Disposed in finally so the engine is released even when an assertion fails.
			engine.dispose();
		}
	}
}
