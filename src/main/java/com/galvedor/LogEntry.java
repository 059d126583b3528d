package com.galvedor;

/**
 * One entry of the log, as {@link Loggers} passes it to the console, the log file
 * and the listeners.
 */
public final class LogEntry {

	/** The level code: 1 SEVERE, 2 WARNING, 3 INFO, 4 CONFIG, 5 FINE, 6 FINER, 7 FINEST. */
	public final int level;
	/** The time of the entry in milliseconds since the epoch. */
	public final long timeStamp;
	/** The name of the logger: a class name, or e.g. "stdout"; null if none. */
	public final String loggerName;
	/** The short name of the originator; null if none. */
	public final String originator;
	/** The name of the thread that logged the entry. */
	public final String thread;
	/** The message, with the stack traces of the entry. */
	public final String msg;

	public LogEntry(int level, String loggerName, String originator, String msg) {
		this.level = level;
		this.timeStamp = System.currentTimeMillis();
		this.loggerName = loggerName;
		this.originator = originator;
		final Thread t = Thread.currentThread();
		this.thread = t.getName().isEmpty() ? "#" + t.threadId() : t.getName();
		this.msg = msg;
	}

	@Override
	public String toString() {
		return Loggers.format(this);
	}
}
