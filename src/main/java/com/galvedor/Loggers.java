package com.galvedor;

import com.galvedor.log.ConsoleRedirector;
import com.galvedor.log.SlotLogFile;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Writes the log entries: to the console (the real standard error, also while
 * {@link ConsoleRedirector} redirects it) or to the redirector that replaces it, to
 * the current {@link SlotLogFile} if one is open, and to the listeners.
 */
public final class Loggers {

	private static final String[] LEVELS = { "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER", "FINEST" };

	private static final DateTimeFormatter FORMATTER
			= DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	private static final Object LOCK = new Object();

	private static volatile int logLevel = 3;
	private static volatile Consumer<LogEntry> redirector;
	private static final List<Consumer<LogEntry>> listeners = new CopyOnWriteArrayList<>();
	private static PrintStream stdout;

	private Loggers() {}

	/**
	 * Logs a message at the level code under the logger name.
	 */
	public static void log(int level, String name, String msg) {
		log(level, name, name, msg);
	}

	static void log(int level, String name, String originator, String msg) {
		if (level > logLevel) return;
		final LogEntry entry = new LogEntry(level, name, originator, msg);
		final String line = format(entry);
		synchronized (LOCK) {
			final Consumer<LogEntry> r = redirector;
			if (r != null) r.accept(entry);
			else {
				final PrintStream err = ConsoleRedirector.getRealStdErr();
				(err != null ? err : System.err).println(line);
			}
			final SlotLogFile file = SlotLogFile.getCurrent();
			if (file != null) {
				try {
					file.write(line + "\n");
					file.flush();
					// The entry that reaches the limit is the last one of the file.
					if (file.isOverSize()) file.continueInNextSlot(List.of());
				} catch (IOException e) {
					file.close();
					final PrintStream err = ConsoleRedirector.getRealStdErr();
					(err != null ? err : System.err).println("The log file " + file.getFile() + " is closed: " + e);
				}
			}
		}
		for (final Consumer<LogEntry> listener: listeners) {
			try {
				listener.accept(entry);
			} catch (RuntimeException e) {
				final PrintStream err = ConsoleRedirector.getRealStdErr();
				e.printStackTrace(err != null ? err : System.err);
			}
		}
	}

	/**
	 * Sets the consumer that receives the entries instead of the console; null restores
	 * the console.
	 */
	public static void setRedirector(Consumer<LogEntry> redirector) {
		Loggers.redirector = redirector;
	}

	/**
	 * Adds a listener that receives every logged entry.
	 */
	public static void addListener(Consumer<LogEntry> listener) {
		listeners.add(listener);
	}

	public static void removeListener(Consumer<LogEntry> listener) {
		listeners.remove(listener);
	}

	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * Sets the highest level code that is logged.
	 */
	public static void setLogLevel(int level) {
		logLevel = level;
	}

	/**
	 * @return the name of the level code, e.g. "WARNING" for 2.
	 */
	public static String getLevelString(int level) {
		return level >= 1 && level <= LEVELS.length ? LEVELS[level - 1] : "LEVEL-" + level;
	}

	/**
	 * Prints a line to the standard output of the process, past the log and the
	 * redirection of System.out.
	 */
	public static void stdout_println(String text) {
		synchronized (LOCK) {
			if (stdout == null) stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
			stdout.println(text);
		}
	}

	/**
	 * Formats an entry as a log line: time, level, thread, originator and message.
	 */
	static String format(LogEntry entry) {
		return FORMATTER.format(Instant.ofEpochMilli(entry.timeStamp)) + " " + getLevelString(entry.level)
			+ " [" + entry.thread + "] " + (entry.originator != null ? entry.originator + ": " : "") + entry.msg;
	}
}
