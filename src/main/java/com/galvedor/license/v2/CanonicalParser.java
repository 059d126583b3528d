package com.galvedor.license.v2;

import java.time.Instant;
import java.util.UUID;

/**
 * Strict canonical-form parsing of the version 2 header fields. Every parser
 * accepts only the exact canonical textual representation of its value.
 */
final class CanonicalParser {

	/**
	 * Parses a long with canonical decimal formatting, at least minimum.
	 */
	static long parseCanonicalLong (String value, long minimum) {
		final long number;
		try {
			number = Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a number");
		}
		// Long.parseLong also accepts forms such as "+7", "007" and "-0". Only text equal to the
		// value's own Long.toString passes, so each number has exactly one accepted spelling;
		// "007" parses to 7 but fails here.
		if (! Long.toString(number).equals(value)) throw new IllegalArgumentException("not in canonical form");
		if (number < minimum) throw new IllegalArgumentException("below " + minimum);
		return number;
	}

	/**
	 * Parses an int with canonical decimal formatting, at least minimum and
	 * at most Integer.MAX_VALUE.
	 */
	static int parseCanonicalInt (String value, int minimum) {
		final long result = parseCanonicalLong(value, minimum);
		// The lower bound is already an int, so only the upper bound needs checking before the
		// cast.
		if (result > Integer.MAX_VALUE) throw new IllegalArgumentException("too large");
		return (int) result;
	}

	/**
	 * Parses a timestamp in the canonical form: epoch milliseconds as canonical
	 * decimal text, not negative.
	 */
	static Instant parseInstant (String value) {
		// A minimum of 0 rejects instants before the epoch.
		return Instant.ofEpochMilli(parseCanonicalLong(value, 0L));
	}

	/**
	 * Formats an instant as epoch milliseconds, the form read by {@code parseInstant(String)}.
	 */
	static String formatInstant (Instant value) {
		return Long.toString(value.toEpochMilli());
	}

	/**
	 * Parses an UUID in the canonical lower-case hyphenated form produced by
	 * UUID.toString().
	 */
	static UUID parseUuid (String value) {
		final UUID result;
		try {
			result = UUID.fromString(value);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("not a UUID");
		}
		// UUID.fromString also accepts upper-case hex. The round trip keeps only the lower-case
		// text that toString produces.
		if (! result.toString().equals(value)) throw new IllegalArgumentException("not in canonical form");
		return result;
	}

	/**
	 * Parses a base64url value that must decode to exactly "expectedLength" bytes.
	 */
	static byte[] parseBase64UrlBytes (String value, int expectedLength) {
		final byte[] result;
		try {
			result = Base64Url.decode(value);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("not base64url");
		}
		// The length is checked after decoding, so a well-formed value of the wrong size is
		// rejected too.
		if (result.length != expectedLength) throw new IllegalArgumentException("not " + expectedLength + " bytes");
		return result;
	}
}
