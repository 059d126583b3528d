package com.galvedor;

/**
 * The filter of the lines that the console redirection passes to the loggers.
 */
public final class LogStreamRedirector {

	private LogStreamRedirector() {}

	/**
	 * Whether a line written to the redirected standard output (type 3) or error
	 * (type 1) is not logged: empty lines carry nothing to log.
	 */
	public static boolean shouldIgnore(int type, String line) {
		return line == null || line.isBlank();
	}
}
