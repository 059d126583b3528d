/*
 * Runs three independent checks around sign-ins. The first writes records straight to the store,
 * reads them back as one summary per device, and purges them. The second reaches, by reflection,
 * the background thread that drops idle users from UserAuthentication's private active set. The
 * third drives SourceThrottle with a fake clock. The second test works on the singleton's live
 * set, so it removes the user it added, leaving the set as it found it.
 */
package com.galvedor.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.user.SignInRecordInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SignInRecordsTest {

	/**
	 * Builds a record in which only the user, device, time and city vary. The coordinates are NaN
	 * and the country is fixed, so the place shown for a device depends on the city alone.
	 */
	private static SignInRecordStore.Record record(long uid, String device, long time, String city) {
		return new SignInRecordStore.Record(0, uid, "app", device, "Phone", time, null, null, "203.0.113.7", "Sweden", "SE", null,
				city, Double.NaN, Double.NaN, Double.NaN, "IP", false, AttemptDetails.current());
	}

	@Test
	void theFirstAndLastSignInPerDeviceAreReadBackAndOldOnesPurged() throws Exception {
		TestDatabase.open();
		String name = "records" + System.nanoTime();
		BasicUserInfo user = BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Rec-Pass-1"),
				false, null, null, false, null);
		SignInRecorder recorder = new SignInRecorder(new SignInRecordStore(DBUtilities::getPooledConnection), Runnable::run,
				SecurityEventLog.getInstance());
		long now = System.currentTimeMillis();
		// 100 * 86_400_000 is 8,640,000,000 ms, or 100 days, which is older than the 90-day window
		// purged below.
		recorder.getStore().write(record(user.id, "old", now - 100 * 86_400_000L, "Uppsala"));
		recorder.getStore().write(record(user.id, "d1", now - 60_000, "Lund"));
		recorder.getStore().write(record(user.id, "d1", now, "Malmö"));

		List<SignInRecordInfo> devices = recorder.firstAndLastPerDevice(user.id);
		// There are two devices: the old one and d1, whose two records collapse into one entry. d1
		// comes first in the list.
		assertEquals(2, devices.size());
		SignInRecordInfo d1 = devices.get(0);
		assertEquals("d1", d1.deviceID());
		// A place is the record's city followed by a comma and its country.
		assertEquals("Lund, Sweden", d1.firstPlace());
		assertEquals("Malmö, Sweden", d1.lastPlace());
		assertEquals(now, d1.lastTime());

		// The daily purge keeps the records of the retention window.
		assertTrue(recorder.purge(90) >= 1);
		// At least the 100-day record is older than 90 days, so purge reports one or more deleted
		// rows. Afterwards only d1 is left for this user.
		assertEquals(List.of("d1"), recorder.firstAndLastPerDevice(user.id).stream().map(SignInRecordInfo::deviceID).toList());
	}

	@Test
	void theCleanupThreadDropsTheUsersInactiveForOverAWeek() throws Exception {
		UserAuthentication auth = UserAuthentication.getInstance();
		// recent keeps its own last access time. idle reports eight days ago, 8 * 86_400_000 =
		// 691,200,000 ms, which is past the week after which the cleanup drops a user.
		AuthenticatedUser recent = new AuthenticatedUser(null), idle = new AuthenticatedUser(null) {
			@Override
			public long getLastAccessedTime() {
				return System.currentTimeMillis() - 8 * 86_400_000L;
			}
		};
		// activeUsers is private, so the set is reached by reflection and filled directly.
		Field field = UserAuthentication.class.getDeclaredField("activeUsers");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Set<AuthenticatedUser> active = (Set<AuthenticatedUser>) field.get(auth);
		active.addAll(List.of(recent, idle));
		// The server's cleanup thread, found by its name among the virtual threads (surefire exports
		// jdk.internal.vm); an interrupt ends its sleep, so the round runs now.
		Object root = Class.forName("jdk.internal.vm.ThreadContainers").getMethod("root").invoke(null);
		@SuppressWarnings("unchecked")
		Thread cleanup = ((Stream<Thread>) Class.forName("jdk.internal.vm.ThreadContainer").getMethod("threads").invoke(root))
				.filter(t -> t.getName().equals("CleanupInactiveUsers")).findFirst().orElseThrow();
		// After the interrupt, the loop below waits up to 10 s (10_000_000_000 ns) until idle is
		// gone and the thread is back in TIMED_WAITING. The round is then over before the
		// assertions run.
		cleanup.interrupt();
		// The round ends back in its sleep, after the purge of the old records.
		for (long end = System.nanoTime() + 10_000_000_000L; (active.contains(idle)
				|| cleanup.getState() != Thread.State.TIMED_WAITING) && System.nanoTime() < end;)
			Thread.sleep(10);
		assertFalse(active.contains(idle));
		// remove both asserts that recent survived and takes it back out of the singleton's set.
		assertTrue(active.remove(recent));
	}

	@Test
	void aSourceIsHeldBackAfterTooManyFailuresUntilItsWindowEnds() {
		// The fake clock starts at 1,000,000 ms and moves only when the test moves it.
		AtomicLong clock = new AtomicLong(1_000_000);
		SourceThrottle throttle = new SourceThrottle(clock::get);
		// The first MAX_FAILURES - 1 failures do not hold the source back.
		for (int i = 1; i < SourceThrottle.MAX_FAILURES; i++)
			assertFalse(throttle.onFailure("203.0.113.7"));
		assertEquals(0, throttle.heldBack("203.0.113.7"));
		// The failure that reaches MAX_FAILURES answers true. The hold then lasts a whole
		// WINDOW_MS from the current clock.
		assertTrue(throttle.onFailure("203.0.113.7"));
		assertEquals(SourceThrottle.WINDOW_MS, throttle.heldBack("203.0.113.7"));
		// Holds are kept per source, so another address is not affected.
		assertEquals(0, throttle.heldBack("198.51.100.1"));
		clock.addAndGet(SourceThrottle.WINDOW_MS);
		// Once WINDOW_MS has passed, the remaining hold is zero again.
		assertEquals(0, throttle.heldBack("203.0.113.7"));
	}
}
