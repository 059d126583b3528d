/*
 * Tests the slot log file, which picks one of a fixed number of files named "<name>-<slot>.log" in
 * a directory, writes header lines and entries into it, and moves on to another free slot once the
 * file grows past its size limit. The current SlotLogFile is held statically, so closeLog closes
 * it after each test and clears the redirector.
 */
package com.galvedor.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ILog;
import com.galvedor.Loggers;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLogTest {

	@AfterEach
	void closeLog() {
		final SlotLogFile file = SlotLogFile.getCurrent();
		if (file != null) file.close();
		Loggers.setRedirector(null);
	}

	@Test
	void logEntriesGoToTheSlotFileAndContinueInTheNextSlot(@TempDir Path dir) throws Exception {
		// The redirector swallows every entry, yet the entries still appear in the file, so
		// writing to the slot file does not depend on the redirector.
		Loggers.setRedirector(entry -> {});
		for (int slot = 1; slot <= 3; slot++) {
			final File file = Files.writeString(dir.resolve("server-" + slot + ".log"), "old").toFile();
			// Slot n gets the modification time n * 1,000,000 ms, so slot 1 is the oldest file and
			// slot 3 the newest.
			file.setLastModified(slot * 1000_000L);
		}
		// Slot 1 holds the oldest file, but another holder of it (as a second process would be)
		// makes the log take slot 2.
		try (FileChannel other = FileChannel.open(dir.resolve("server-1.log"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FileLock lock = other.lock(SlotLogFile.LOCK_POSITION, 1, false)) {
			// The lock held by the other channel at LOCK_POSITION makes slot 1 count as taken,
			// which is why the next oldest slot, 2, is chosen.
			SlotLogFile.open(dir.toFile(), "server", 3, 600, List.of("Header line"));
			assertEquals(new File(dir.toFile(), "server-2.log"), SlotLogFile.getCurrent().getFile());
			ILog.WARNING(FileLogTest.class, "first {} entry", "logged");
			final String slot2 = Files.readString(dir.resolve("server-2.log"));
			assertTrue(slot2.contains("Header line"), slot2);
			assertTrue(slot2.contains("WARNING") && slot2.contains("FileLogTest: first logged entry"), slot2);
			// Past the size limit the log continues in a free slot.
			final File slot2File = SlotLogFile.getCurrent().getFile();
			// Each filler entry adds more than 50 characters; the loop stops as soon as the
			// current file changes, and ten entries are the upper bound.
			for (int i = 0; i < 10 && SlotLogFile.getCurrent().getFile().equals(slot2File); i++) {
				ILog.INFO(FileLogTest.class, "filler entry " + i + " " + "x".repeat(40));
			}
			final String full = Files.readString(dir.resolve("server-2.log"));
			assertTrue(full.endsWith(SlotLogFile.CONTINUES + "\n"), full);
			final File next = SlotLogFile.getCurrent().getFile();
			assertTrue(next.getName().equals("server-3.log"), next.getName());
			assertTrue(Files.readString(next.toPath()).contains("Continued from: " + dir.resolve("server-2.log")));
		}
	}
}
