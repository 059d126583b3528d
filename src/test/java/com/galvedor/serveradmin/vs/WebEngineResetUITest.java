/*
 * Drives WebEngineResetUI's reset and undo of the web engine counts. The WebEngineHistory behind
 * them uses an in-memory Derby database and a clock the test moves. The history's constructor
 * takes the shell's own stats, so the history is built after the shell and handed to it through a
 * one-element array. One app connects twice with an engine that is BEHIND. A confirmed reset
 * clears the period and total counts but keeps the active session, and an undo brings them back. A
 * second undo finds nothing, and an undo eight days after a new reset is refused as expired.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.WebEngineStatus;
import com.galvedor.gyro.WebEngineStatus.Platform;
import com.galvedor.gyro.WebEngineStatus.Status;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.webengine.WebEngineHistory;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reset of the web engine counts and its undo, as the dashboard and sessions pages ask them.
 */
class WebEngineResetUITest {

	/** A clock the test moves on. */
	static final class TestClock extends Clock {
		/**
		 * A fixed starting instant keeps the period counts the same on every run.
		 */
		Instant now = Instant.parse("2026-03-02T10:00:00Z");

		@Override
		public ZoneId getZone() {
			return ZoneOffset.UTC;
		}

		@Override
		public Clock withZone(ZoneId zone) {
			// Returning the same clock means that moving now is seen by every user of it.
			return this;
		}

		@Override
		public Instant instant() {
			return now;
		}
	}

	@TempDir
	Path dir;

	@Test
	void theCountsAreResetAndTheResetUndoneWhileItsUndoPeriodLasts() throws Exception {
		final TestClock clock = new TestClock();
		// A one-element array lets the anonymous shell return a history that is assigned only
		// after the shell is built.
		final WebEngineHistory[] history = new WebEngineHistory[1];
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
			@Override
			public WebEngineHistory getWebEngineHistory() {
				return history[0];
			}
		};
		try {
			history[0] = new WebEngineHistory(() -> {
				// Each call opens a new connection to the same named in-memory database;
				// create=true makes it on the first call.
				final Connection c = DriverManager.getConnection("jdbc:derby:memory:webEngineReset;create=true");
				c.setAutoCommit(false);
				return c;
			}, clock, WebEngineHistory.Settings.DEFAULT, app -> 50, shell.getWebEngineStats());
			final WebEngineStatus behind = new WebEngineStatus(Platform.ANDROID, "14", "Chrome", 120, "120.0.6099.43", Status.BEHIND, LocalDate.of(2024, 1, 23), false);
			shell.getWebEngineStats().connected("shop", behind);
			// A connect followed by a reconnect counts two BEHIND connections but only one session
			// active now.
			shell.getWebEngineStats().reconnected("shop", behind);

			final AdminSession session = new AdminSession();
			final VirtualSpace dashboard = (VirtualSpace)session.root.getPropFromReference("ServerAdmin:/vs/dashboard");
			// The event is built by hand for the dashboard's reset action, on the session's gyro.
			final VSActionEvent event = new VSActionEvent(dashboard.getAction("dashboard/web/reset"), dashboard, session.gyro, null, null);
			final WebEngineHistory h = history[0];
			assertEquals(2, h.period(30).of(Status.BEHIND));
			assertEquals(List.of(new WebEngineHistory.Warning("shop", 100, 50, 30)), h.warnings(h.period(30)));

			final int[] refreshed = new int[1];
			// Answer 0 confirms both the reset and the undo.
			session.answer = 0;
			WebEngineResetUI.confirmReset(event, () -> refreshed[0]++);
			assertEquals(0, h.period(30).of(Status.BEHIND));
			assertEquals(0, shell.getWebEngineStats().snapshot().of(Status.BEHIND).connects());
			// The reset clears the connect counts but keeps the session that is still active.
			assertEquals(1, shell.getWebEngineStats().snapshot().of(Status.BEHIND).activeNow(), "the sessions active now stay counted");

			WebEngineResetUI.confirmUndo(event, () -> refreshed[0]++);
			assertTrue(session.messages.get(session.messages.size() - 1).contains("webUndoDoneText"));
			assertEquals(2, h.period(30).of(Status.BEHIND));
			assertEquals(2, shell.getWebEngineStats().snapshot().of(Status.BEHIND).connects());
			// After the undo no reset is recorded.
			assertNull(h.lastReset());

			// With nothing to undo the administrator is told so; nothing is undone.
			WebEngineResetUI.confirmUndo(event, () -> refreshed[0]++);
			assertTrue(session.messages.get(session.messages.size() - 1).contains("webUndoNoneText"));

			// Past its undo period a reset stays.
			WebEngineResetUI.confirmReset(event, () -> refreshed[0]++);
			// The clock moves eight days past the second reset.
			clock.now = clock.now.plus(Duration.ofDays(8));
			WebEngineResetUI.confirmUndo(event, () -> refreshed[0]++);
			assertTrue(session.messages.get(session.messages.size() - 1).contains("webUndoExpiredText"));
			assertEquals(0, h.period(30).of(Status.BEHIND));
			// There were five confirm calls: two resets, an undo that worked, one with nothing to
			// undo and one past its period. Each refreshed the page once, including the last two.
			assertEquals(5, refreshed[0]);
		}
		finally {
			shell.dispose();
		}
	}
}
