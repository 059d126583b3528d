package com.galvedor.server.user;

import com.galvedor.Utilities;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * The end of a wait or a hold, as told in the log.
 */
public final class WaitEnd {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

	private WaitEnd() {
	}

	/**
	 * @param end the end, in milliseconds since the epoch
	 * @return the end in UTC, e.g. "2026-01-31 10:15:00 UTC"
	 */
	public static String at(long end) {
		return FORMAT.format(Instant.ofEpochMilli(end)) + " UTC";
	}

	/**
	 * @param end the end, in milliseconds since the epoch
	 * @param now the time now
	 * @return the end in UTC and the time left, e.g. "2026-01-31 10:15:00 UTC (in 5 minutes)"
	 */
	public static String describe(long end, long now) {
		return at(end) + " (in " + Utilities.formatEnglishDuration(Math.max(0, end - now)) + ")";
	}

	/**
	 * @param remaining the milliseconds left
	 * @return the end from now in UTC and the time left
	 */
	public static String describeRemaining(long remaining) {
		long now = System.currentTimeMillis();
		return describe(now + remaining, now);
	}
}
