/*
 * Checks that the canonical parsers accept only one spelling of each value and refuse the rest
 * with an IllegalArgumentException, whose message is compared word for word. Numbers must be plain
 * decimals without leading zeros, instants non-negative epoch milliseconds, UUIDs lower-case text,
 * and byte strings unpadded base64url of an exact length.
 */
package com.galvedor.license.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CanonicalParserTest {

	@Test
	void acceptsOnlyCanonicalForms () {
		assertEquals(7, CanonicalParser.parseCanonicalInt("7", 0));
		assertEquals(Instant.ofEpochMilli(1700000000000L), CanonicalParser.parseInstant("1700000000000"));
		UUID id = UUID.fromString("123e4567-e89b-12d3-a456-426614174abc");
		assertEquals(id, CanonicalParser.parseUuid(id.toString()));
		// "-_8" uses the two characters base64url has in place of standard base64's "+" and "/",
		// and three characters without padding carry exactly two bytes.
		assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, CanonicalParser.parseBase64UrlBytes("-_8", 2));

		assertEquals("not in canonical form", assertThrows(IllegalArgumentException.class,
			() -> CanonicalParser.parseCanonicalLong("007", 0)).getMessage());
		assertEquals("below 0", assertThrows(IllegalArgumentException.class,
			() -> CanonicalParser.parseInstant("-1")).getMessage());
		// 2147483648 is one past Integer.MAX_VALUE, so the int parser must refuse it instead of
		// wrapping to a negative value.
		assertEquals("too large", assertThrows(IllegalArgumentException.class,
			() -> CanonicalParser.parseCanonicalInt("2147483648", 0)).getMessage());
		// The upper-case text of the same UUID is refused, so the case of the hex digits is part
		// of the canonical form.
		assertEquals("not in canonical form", assertThrows(IllegalArgumentException.class,
			() -> CanonicalParser.parseUuid(id.toString().toUpperCase())).getMessage());
		assertEquals("not base64url", assertThrows(IllegalArgumentException.class,
			() -> CanonicalParser.parseBase64UrlBytes("+/8", 2)).getMessage());
		assertEquals("not 3 bytes", assertThrows(IllegalArgumentException.class,
			() -> CanonicalParser.parseBase64UrlBytes("-_8", 3)).getMessage());
	}
}
