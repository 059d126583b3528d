package com.galvedor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeoutException;

/**
 * The server log: entries are passed to {@link Loggers}, which writes them to the
 * console, the log file and the log listeners.
 * <p>
 * Level codes: 1 SEVERE, 2 WARNING, 3 INFO, 4 CONFIG, 5 FINE, 6 FINER, 7 FINEST.
 * <p>
 * The originator is a class or a name. In the message, each "{}" is replaced by the
 * next parameter; the parameters left over are appended on lines of their own, a
 * Throwable with its stack trace.
 */
public final class ILog {

	private ILog() {}

	public static void SEVERE(Class<?> originator, String msg, Object... params) {
		log(1, originator, msg, params);
	}

	public static void WARNING(String msg) {
		log(2, (String) null, msg);
	}

	public static void WARNING(Class<?> originator, String msg, Object... params) {
		log(2, originator, msg, params);
	}

	public static void INFO(String msg) {
		log(3, (String) null, msg);
	}

	public static void INFO(Class<?> originator, String msg, Object... params) {
		log(3, originator, msg, params);
	}

	public static void INFO(String originator, String msg, Object... params) {
		log(3, originator, msg, params);
	}

	public static void FINE(Class<?> originator, String msg, Object... params) {
		log(5, originator, msg, params);
	}

	/**
	 * Logs a message without originator at the level code.
	 */
	public static void log(int level, String msg) {
		log(level, (String) null, msg);
	}

	public static void log(int level, Class<?> originator, String msg, Object... params) {
		if (! isLogged(level)) return;
		Loggers.log(level, originator != null ? originator.getName() : null,
			originator != null ? originator.getSimpleName() : null, format(msg, params));
	}

	public static void log(int level, String originator, String msg, Object... params) {
		if (! isLogged(level)) return;
		Loggers.log(level, originator, originator, format(msg, params));
	}

	/**
	 * @return whether entries of the level code are logged at the current log level.
	 */
	public static boolean isLogged(int level) {
		return level <= Loggers.getLogLevel();
	}

	/**
	 * Sets the log level: entries with a higher level code are not logged.
	 */
	public static void setLogLevel(int level) {
		Loggers.setLogLevel(level);
	}

	/**
	 * Maps a log level of the JavaScript client (0 error, 1 warn, 2 info, 3 log, 4 debug)
	 * to a level code.
	 */
	public static int mapJSLogLevelToJava(int jsLevel) {
		switch (jsLevel) {
			case 0: return 1;
			case 1: return 2;
			case 2: return 3;
			case 3: return 4;
			case 4: return 5;
			default: return jsLevel < 0 ? 1 : 7;
		}
	}

	/**
	 * Returns the Throwable itself in development mode, so that its stack trace is
	 * logged, else its {@link #brief(Throwable) brief} text.
	 */
	public static Object developmentStack(Throwable t) {
		return SystemConfig.isDevelopmentMode ? t : brief(t);
	}

	/**
	 * Returns the class name and message of the Throwable and of its root cause.
	 */
	public static String brief(Throwable t) {
		if (t == null) return "null";
		Throwable root = t;
		while (root.getCause() != null && root.getCause() != root) root = root.getCause();
		final String text = t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "");
		if (root == t) return text;
		return text + " (cause " + root.getClass().getSimpleName() + (root.getMessage() != null ? ": " + root.getMessage() : "") + ")";
	}

	/**
	 * Whether the Throwable or one of its causes tells that the peer closed the connection.
	 */
	public static boolean isRemoteClose(Throwable t) {
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			if (c instanceof EOFException || c instanceof ClosedChannelException) return true;
			if (c instanceof IOException) {
				final String m = c.getMessage();
				if (m != null) {
					final String lc = m.toLowerCase();
					if (lc.contains("broken pipe") || lc.contains("connection reset")
						|| lc.contains("connection was aborted") || lc.contains("closed by the remote")
						|| lc.contains("socket closed") || lc.contains("stream is closed")) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether the Throwable or one of its causes is a failure of the network: socket
	 * errors, unknown hosts, timeouts, or a close by the peer.
	 */
	public static boolean isNetworkFailure(Throwable t) {
		if (isRemoteClose(t)) return true;
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			if (c instanceof SocketException || c instanceof UnknownHostException
				|| c instanceof InterruptedIOException || c instanceof TimeoutException) return true;
		}
		return false;
	}

	/**
	 * Replaces each "{}" by the next parameter and appends the others on lines of their own.
	 */
	static String format(String msg, Object... params) {
		final StringBuilder sb = new StringBuilder(String.valueOf(msg));
		if (params == null || params.length == 0) return sb.toString();
		int p = 0;
		for (int i = sb.indexOf("{}"); i >= 0 && p < params.length; i = sb.indexOf("{}", i)) {
			final String value = String.valueOf(params[p++]);
			sb.replace(i, i + 2, value);
			i += value.length();
		}
		for (; p < params.length; p++) {
			sb.append('\n');
			if (params[p] instanceof Throwable t) {
				final StringWriter sw = new StringWriter();
				t.printStackTrace(new PrintWriter(sw));
				sb.append(sw.toString().stripTrailing());
			} else sb.append(params[p]);
		}
		return sb.toString();
	}
}
