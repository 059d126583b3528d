package com.galvedor.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * A log file in a slot directory. The slot files are all named:
 * {baseName}-{slot}.log
 * the slot is an integer of 1 and larger. An open log file holds an
 * exclusive lock on a byte outside the range of the file.
 *
 * When a file is opened, the slots up to the given maximum are tried from
 * the oldest or missing file to the newest, and an exclusive lock is
 * attempted on each. If all of them are in use, further slots are tried.
 *
 * The opened file is exclusively locked, the existing content is truncated,
 * and a header is written.
 */
public final class SlotLogFile {
	/**
	 * The position of the byte that is locked in each open slot file,
	 * beyond the file content.
	 */
	public static final long LOCK_POSITION = Long.MAX_VALUE - 1;

	/**
	 * The "CONTINUES" is written at end of a file when the log is continued in
	 * another slot file.
	 */
	public static final String CONTINUES = "--- The size limit of this log file is reached: the log continues in the next slot file ---";

	private static final DateTimeFormatter FORMATTER
			= DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS xxx");

	private static SlotLogFile current;

	/**
	 * Opens a free slot file, writes its header and makes it the current file.
	 * A current slot file that is still open is closed first.
	 * @param directory The directory in which the slot files are created.
	 * @param baseName The non-numeric part in the name of the slot files.
	 * @param maxSlot The maximum number for the slot files. Further slots are
	 *			tried when all these are in use.
	 * @param fileSizeLimit The size limit of the file, none if 0 or less.
	 * @param firstLines The first lines in the log file after the "Started:" line.
	 *			Terminating line separators will be added, the strings should not contain
	 *			other line separators.
	 */
	public static SlotLogFile open (
		File directory, String baseName, int maxSlot,
		long fileSizeLimit, List<String> firstLines
	) throws IOException {
		return openSlot(directory, baseName, maxSlot, fileSizeLimit, firstLines, null);
	}

	/**
	 * If previouslyOpen is specified, that file is skipped and named in the
	 * "Continued from:" line.
	 */
	private static SlotLogFile openSlot(
		File directory, String baseName, int maxSlot,
		long fileSizeLimit, List<String> firstLines, File previouslyOpen
	) throws IOException {
		// At least one regular slot is required.
		if (maxSlot < 1) throw new IllegalArgumentException("slots: " + maxSlot);
		synchronized (SlotLogFile.class) {
			final SlotLogFile previous = current;
			current = null;
			// The previous file is closed first, so its lock is released. With open(), its slot
			// may be picked again and truncated.
			if (previous != null) previous.close();
			// The path is made absolute so that File.equals matches previouslyOpen, which was
			// built from the same absolute directory.
			directory = directory.getAbsoluteFile();
			try {
				Files.createDirectories(directory.toPath());
			} catch (InvalidPathException e) {
				throw new IOException("Invalid path: " + directory, e);
			}
			final SlotLogFile file = pickSlot(
				directory, baseName, maxSlot, fileSizeLimit, previouslyOpen
			);
			try {
				file.writeHeader(firstLines, previouslyOpen);
			} catch (IOException e) {
				// If the header fails, the file is closed and current stays null.
				file.close();
				throw e;
			}
			return current = file;
		}
	}

	/**
	 * @return null if none
	 */
	public static SlotLogFile getCurrent() {
		synchronized (SlotLogFile.class) {
			return current;
		}
	}

	/**
	 * Opens the free slot with the oldest file, skipping previouslyOpen.
	 */
	private static SlotLogFile pickSlot (File directory, String baseName, int maxSlot, long fileSizeLimit, File previouslyOpen) throws IOException {
		final List<File> files = new ArrayList<>(maxSlot);
		IOException last = null;
		for (int n = 1; n <= maxSlot; ++n) {
			files.add(slotFile(directory, baseName, n));
		}
		final List<File> fromStart = new ArrayList<>(files);
		// Missing files sort first (Long.MIN_VALUE), then the oldest, with ties going to the lower
		// slot. Example: slot 2 is missing, slot 1 was modified at 100 and slot 3 at 50, giving
		// the order 2, 3, 1.
		fromStart.sort((a, b) -> {
			final long timeA = a.isFile() ? a.lastModified() : Long.MIN_VALUE;
			final long timeB = b.isFile() ? b.lastModified() : Long.MIN_VALUE;
			if (timeA != timeB) return Long.compare(timeA, timeB);
			return Integer.compare(files.indexOf(a), files.indexOf(b));
		});
		for (final File file: fromStart) {
			// The file just finished is never reopened, which would truncate it.
			if (file.equals(previouslyOpen)) continue;
			try {
				final SlotLogFile result = tryOpenSlot(
					directory, baseName, maxSlot, file, fileSizeLimit
				);
				if (result == null) continue;
				return result;
			} catch (IOException e) {
				// The last error is kept as the cause if no slot can be opened.
				last = e;
			}
		}
		//all regular slots are in use: try the slots beyond them
		for (int n = maxSlot + 1; n <= maxSlot + 10000; ++n) {
			final File file = slotFile(directory, baseName, n);
			if (file.equals(previouslyOpen)) continue;
			try {
				final SlotLogFile result = tryOpenSlot(
					directory, baseName, maxSlot, file, fileSizeLimit
				);
				if (result == null) continue;
				return result;
			} catch (IOException e) {
				last = e;
			}
		}
		throw new IOException(
			"No free log file slot in " + directory
			+ " for " + baseName + "-N.log, " + (maxSlot + 10000) + " tried",
			last
		);
	}

	private static File slotFile (File directory, String baseName, int slot) {
		return new File(directory, baseName + "-" + slot + ".log");
	}

	/**
	 * @return null if not able to lock it
	 */
	private static SlotLogFile tryOpenSlot (
		File directory, String baseName, int maxSlot, File file,
		long fileSizeLimit
	) throws IOException {
		final FileChannel channel;
		try {
			// There is no TRUNCATE_EXISTING. The content is truncated only after the lock is held,
			// so a file in use elsewhere is never emptied.
			channel = FileChannel.open(file.toPath(),
				StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE
			);
		} catch (InvalidPathException e) {
			throw new IOException("Invalid path: " + file, e);
		}
		FileLock lock = null;
		try {
			try {
				// The locked byte at Long.MAX_VALUE - 1 lies beyond any content, and position plus
				// size still fits in a long.
				lock = channel.tryLock(SlotLogFile.LOCK_POSITION, 1, false);
			} catch (OverlappingFileLockException e) {
				//already locked in this process
			}
			if (lock == null) {
				//not able to lock: the slot is in use
				channel.close();
				return null;
			}
			channel.truncate(0);
			return new SlotLogFile(
				directory, baseName, maxSlot, file,
				fileSizeLimit, channel, lock
			);
		} catch (IOException | RuntimeException e) {
			// On failure the lock is released and the channel closed before rethrowing.
			try {
				if (lock != null) lock.release();
			} catch (IOException e2) {}
			channel.close();
			throw e;
		}
	}

	private final File directory;
	private final String baseName;
	private final int slots;
	private final File file;
	private final long sizeLimit;
	private final FileChannel channel;
	private final FileLock lock;
	private final Writer writer;
	private boolean closed;

	private SlotLogFile(
		File directory, String baseName, int slots, File file, long sizeLimit,
		FileChannel channel, FileLock lock
	) {
		this.directory = directory;
		this.baseName = baseName;
		this.slots = slots;
		this.file = file;
		this.sizeLimit = sizeLimit;
		this.channel = channel;
		this.lock = lock;
		// Text reaches the channel only on flush, so isOverSize does not count unflushed text.
		this.writer = new BufferedWriter(new OutputStreamWriter(
			Channels.newOutputStream(channel), StandardCharsets.UTF_8
		));
	}

	private void writeHeader (List<String> lines, File previouslyOpen) throws IOException {
		final Instant now = Instant.now();
		write("Log file: " + file.getAbsolutePath() + "\n");
		write("Started: " + now + " UTC, "
			+ FORMATTER.format(ZonedDateTime.ofInstant(now, ZoneId.systemDefault()))
			+ " local\n"
		);
		if (previouslyOpen != null) {
			write("Continued from: " + previouslyOpen.getAbsolutePath() + "\n");
		}
		// firstLines must not be null. Each line gets its own "\n".
		for (final String line: lines) write(line + "\n");
		write("\n");
		// The header is flushed at once, so it is on disk even if nothing else is logged.
		flush();
	}

	/**
	 * Returns the file of this slot.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Returns the state of this file.
	 */
	public synchronized boolean isOpen() {
		return ! closed;
	}

	/**
	 * Writes a string to the file, without flushing.
	 */
	public synchronized void write (String text) throws IOException {
		if (closed) throw new IOException("Log file is closed: " + file);
		writer.write(text);
	}

	/**
	 * Flushes the pending text from the writer to the channel.
	 */
	public synchronized void flush() throws IOException {
		if (closed) throw new IOException("Log file is closed: " + file);
		writer.flush();
	}

	/**
	 * Returns true if the current file size is at or over the limit. Returns
	 * false when there is no limit or the file is closed.
	 */
	public synchronized boolean isOverSize() {
		if (sizeLimit <= 0 || closed) return false;
		try {
			// A file exactly at the limit counts as over.
			return channel.size() >= sizeLimit;
		} catch (IOException e) {
			// Falls back to the on-disk length when the channel cannot report its size.
			return file.length() >= sizeLimit;
		}
	}

	/**
	 * Writes CONTINUES at the end of this log file, closes it and opens
	 * another slot file, not this one, with the given header lines.
	 */
	public SlotLogFile continueInNextSlot (List<String> nextFileHeader) throws IOException {
		try {
			write(CONTINUES + "\n");
			flush();
		} finally {
			// Closing in finally releases the lock even if the final line fails. In that case the
			// error propagates and no next slot is opened.
			close();
		}
		return openSlot(
			directory, baseName, slots, sizeLimit, nextFileHeader, file
		);
	}

	/**
	 * Flushes and closes this file and releases its lock. Errors are ignored,
	 * and closing again has no effect.
	 */
	public void close() {
		// Lock order is the class first, then the instance. openSlot calls close while holding the
		// class lock, and write and flush take only the instance, so the order never inverts.
		synchronized (SlotLogFile.class) {
			// current is cleared even when this file was already closed.
			if (current == this) current = null;
			synchronized (this) {
				if (closed) return;
				closed = true;
				try {
					writer.flush();
				} catch (IOException e) {}
				try {
					// The lock is released before its channel is closed.
					lock.release();
				} catch (IOException e) {}
				try {
					channel.close();
				} catch (IOException e) {}
			}
		}
	}
}
