/*
 * Redirects System.out and System.err into the logging system and checks that printed lines come
 * back as log entries. A redirector set in Loggers puts every entry into a queue that the test
 * polls. The finally block restores the original streams and removes the redirector, so later
 * tests print to the real console again.
 */
package com.galvedor.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.LogEntry;
import com.galvedor.Loggers;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ConsoleRedirectorTest {

	@Test
	void systemOutAndErrLinesReachTheLoggers() throws Exception {
		final LinkedBlockingQueue<LogEntry> entries = new LinkedBlockingQueue<>();
		Loggers.setRedirector(entries::add);
		// intialize returns the streams it replaced, out at index 0 and err at index 1, and the
		// finally block depends on that order.
		final PrintStream[] originals = ConsoleRedirector.intialize();
		try {
			assertTrue(ConsoleRedirector.getRealStdErr() == originals[1]);
			System.out.println("hello from stdout");
			System.out.println();
			System.err.println("hello from stderr");
			// The two streams go through pipes of their own, so their lines may come in either order.
			final Map<String, LogEntry> byLogger = new HashMap<>();
			while (byLogger.size() < 2) {
				// Waits at most five seconds for each entry; a timeout yields null, which ends the
				// test with an exception instead of blocking it.
				final LogEntry entry = entries.poll(5, TimeUnit.SECONDS);
				byLogger.put(entry.loggerName, entry);
			}
			final LogEntry out = byLogger.get("stdout");
			final LogEntry err = byLogger.get("stderr");
			assertEquals("stdout", out.loggerName);
			// Stdout lines arrive at level 3 and stderr lines at level 1, so the two sources stay
			// apart in the log.
			assertEquals(3, out.level);
			assertEquals("hello from stdout", out.msg);
			// The empty line is not logged.
			assertEquals("stderr", err.loggerName);
			assertEquals(1, err.level);
			assertEquals("hello from stderr", err.msg);
		} finally {
			System.setOut(originals[0]);
			System.setErr(originals[1]);
			Loggers.setRedirector(null);
		}
	}
}
