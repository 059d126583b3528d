package com.galvedor;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Dates in the form of the HTTP headers (RFC 1123), e.g. "Tue, 3 Jun 2008 11:05:30 GMT".
 */
public final class RFCDate {

	private RFCDate() {
	}

	/**
	 * @return The date in UTC, in the form of the HTTP headers.
	 */
	public static String getCurrentUTC(Date date) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC));
	}
}
