/*
 * Tests the periodic gathering of OS details. An OSSystemInfo takes a supplier whose value is
 * stored with each entry, gathers live entries at the live interval, keeps a slower history while
 * started, and hands each live entry to listeners on its gathering thread. The second test shows
 * that a throwing listener does not stop the gathering.
 */
package com.galvedor.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.os.OSSystemInfo.HistoryEntry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class OSSystemInfoTest {

	@Test
	void historyAndLiveListenersReceiveTheGatheredEntries() throws Exception {
		final AtomicInteger counter = new AtomicInteger();
		// The supplier counts its calls, so the first entry holds 1 and later entries show how
		// many gatherings have run.
		final OSSystemInfo<Integer> info = new OSSystemInfo<>(counter::incrementAndGet);
		info.setLiveInterval(20);
		final CountDownLatch live = new CountDownLatch(4);
		assertTrue(info.startHistory(40));
		try {
			assertFalse(info.startHistory(40));
			// Stopped on the gathering thread at the fourth live entry, so no tick still runs after it.
			final HistoryEntry<Integer>[] snapshot = info.addLiveListener(entry -> {
				if (live.getCount() == 1)
					assertTrue(info.stopHistory());
				live.countDown();
			});
			assertTrue(snapshot.length >= 1);
			assertTrue(live.await(5, TimeUnit.SECONDS));
		} finally {
			info.stopHistory();
		}
		final HistoryEntry<Integer>[] liveHistory = info.getLiveHistory();
		final HistoryEntry<Integer>[] history = info.getHistory(0);
		// The history takes every second live entry (40 ms against 20 ms).
		assertTrue(liveHistory.length >= 5 && history.length < liveHistory.length, history.length + " / " + liveHistory.length);
		assertTrue(history[0].details.totalPhysicalMemorySize > 0);
		assertEquals(1, history[0].info);
		final HistoryEntry<Integer> last = history[history.length - 1];
		// getHistory(t) returns the entries from timestamp t on: the last entry's own timestamp
		// still finds it, one millisecond later finds none, and 0 returns all of them.
		assertTrue(info.getHistory(last.timestamp).length >= 1);
		assertEquals(0, info.getHistory(last.timestamp + 1).length);
	}

	@Test
	void gatheringGoesOnAfterAListenerThrows() throws Exception {
		final OSSystemInfo<Integer> info = new OSSystemInfo<>(() -> 0);
		info.setLiveInterval(20);
		// The latch reaches zero only if the listener is called three times although every call
		// throws, so the exception must be caught where the listeners are called.
		final CountDownLatch live = new CountDownLatch(3);
		assertTrue(info.startHistory(20));
		try {
			info.addLiveListener(entry -> {
				live.countDown();
				throw new IllegalStateException("listener fails");
			});
			assertTrue(live.await(5, TimeUnit.SECONDS));
		} finally {
			info.stopHistory();
		}
	}
}
