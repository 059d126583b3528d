/*
 * Checks the live log page against a logger the test owns. The shell is subclassed to return that
 * logger, and the page shows each new entry at row 0. A row carries the source class and the
 * message cut at its first line, while the details dialog shows the full text and level. After the
 * logger is initialised again, the page must reload the history and list a new entry only once.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ILog;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerLogger;
import com.galvedor.server.ServerShell;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogDesktopTest {

	@TempDir
	Path dir;

	@Test
	void theLiveLogShowsNewEntriesOnTopWithTheirDetails() throws Exception {
		// The test creates and initialises its own logger and disposes it at the end.
		final ServerLogger logger = new ServerLogger(50);
		logger.initialize();
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
			// Overriding getServerLogger makes the page read the test's logger instead of the
			// shell's own.
			@Override
			public ServerLogger getServerLogger() {
				return logger;
			}
		};
		try {
			final VirtualSpace page = new AdminSession().open("log");
			final VSTable entries = page.getTable("log/entries");
			// Details needs a selected row, so it starts disabled.
			assertFalse(page.getAction("log/details").isEnabled());

			ILog.WARNING(LogDesktopTest.class, "Disk almost full\nsecond line");
			// Column 5 shows only the first line of a multi-line message followed by "...", and
			// column 2 shows the logging class.
			assertEquals("Disk almost full...", entries.getRow(0).getValue(5).toString());
			assertEquals(LogDesktopTest.class.getName(), entries.getRow(0).getValue(2).toString());

			entries.setSelection(0);
			assertTrue(page.getAction("log/details").isEnabled());
			assertNull(page.getAction("log/details").invokeExecute(null));
			// The details field keeps the full message, including its line break.
			assertEquals("Disk almost full\nsecond line", page.getField("logDetails/msg").get_String());
			assertTrue(page.getField("logDetails/level").get_String().contains("Warning"));

			// Initialised again, the page reloads the history and shows each new entry once.
			logger.initialize();
			ILog.INFO(LogDesktopTest.class, "Once");
			// After the reload the table holds exactly the logger's history.
			assertEquals(logger.getHistory().length, entries.getRowCount());
			assertEquals("Once", entries.getRow(0).getValue(5).toString());
			// The row below must differ, proving the new entry was not added twice.
			assertFalse("Once".equals(entries.getRow(1).getValue(5).toString()));
		}
		finally {
			logger.dispose();
			shell.dispose();
		}
	}
}
