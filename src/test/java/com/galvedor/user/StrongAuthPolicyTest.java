/*
 * Checks how StrongAuthPolicy merges rule sources and tells which factors a client lacks, and how
 * broken rules are reported under their keys. Sources come from prefixed settings read through a
 * lookup function or from positional strings; resolve, unchecked and checkSource turn them into a
 * policy, a list of broken rules or a message.
 */
package com.galvedor.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.user.StrongAuthPolicy.Source;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StrongAuthPolicyTest {

	@Test
	void combinesSettingsAndNamesWhatAClientLacks() {
		// Keys are read as prefix plus rule name through Map.get, so signIn.strong.count gives the
		// count 2.
		Source settings = Source.parse("signIn.strong.", Map.of("signIn.strong.count", "2", "signIn.strong.floor", "1")::get);
		Source app = Source.of("", null, "passkey,totp,biometric", "biometric", "strict", null, null);
		StrongAuthPolicy policy = StrongAuthPolicy.resolve(settings.combine(app));
		assertEquals(2, policy.count());
		assertEquals(StrongAuthPolicy.Device.STRICT, policy.device());
		// Strict: a browser that gives passkey and totp still lacks the mandatory biometric.
		assertEquals(Set.of("biometric"), policy.lacking(Set.of("passkey", "totp")));
		// Flexible with a floor of 1: one factor of the browser suffices.
		StrongAuthPolicy stronger = StrongAuthPolicy.unchecked(Source.of("", "2", null, null, null, "1", null));
		assertEquals(StrongAuthPolicy.Preset.STRONGER, stronger.preset());
		assertTrue(stronger.lacking(Set.of("totp")).isEmpty());
		assertEquals(Set.of("passkey", "totp"), stronger.lacking(Set.of()));
	}

	@Test
	void reportsBrokenRulesByTheirKeys() {
		// ServerAppConfig renames a message that starts with "<key>: ".
		IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
				() -> Source.of("", "two", null, null, null, null, null));
		assertTrue(bad.getMessage().startsWith("count: "), bad.getMessage());
		// unchecked builds the policy without throwing, so check() can list each broken rule: two
		// mandatory factors and a floor of 2 both exceed the count of 1.
		assertEquals(List.of("mandatory: more factors are mandatory than the count of 1",
				"floor: 2 is not from 1 to the count of 1"),
				StrongAuthPolicy.unchecked(Source.of("", "1", null, "passkey,totp", null, "2", null)).check());
		assertEquals("floor: 0 is not from 1 to the count of 1",
				StrongAuthPolicy.checkSource("s.", Map.of("s.count", "1", "s.floor", "0")::get));
		// A lookup that finds nothing gives null: no rule set means nothing to report.
		assertNull(StrongAuthPolicy.checkSource("s.", k -> null));
	}
}
