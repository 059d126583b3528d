/*
 * Exercises SignInSettingsRules with settings given as key lookups. These are
 * UnaryOperator<String> functions built from Map.get, so each case states only the keys it needs
 * and every other key reads as null. The first test checks when a required second step would lock
 * the administrators out. The second checks which changes count as lowering protection. The third
 * writes settings into a ServerSettings and reads them back where the server reads them, and also
 * covers the checks of single values and of passkey settings.
 */
package com.galvedor.server.user.mfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.user.mfa.SignInSettingsRules.Setting;
import com.galvedor.server.user.passkey.PasskeySettings;
import com.galvedor.user.StrongAuthPolicy;

import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class SignInSettingsRulesTest {

	@Test
	void aRequiredSecondStepWithoutAMethodThatCanBeSetUpLocksTheAdministratorsOut() {
		// none answers null for every key, which represents settings that are all missing.
		UnaryOperator<String> none = k -> null;
		// Administrators must take a second step, and the only methods listed are passkey and
		// recovery.
		UnaryOperator<String> passkeyOnly = Map.of(SignInPolicies.SECOND_FACTOR_ADMINISTRATORS, "1", SignInPolicies.METHODS, "passkey, recovery")::get;
		// Without a relying party passkeys are off: nothing is left to set up.
		assertNotNull(SignInSettingsRules.lockOut(passkeyOnly, none, none, null, "com.galvedor.serveradmin"));
		// Giving the passkey lookup an RP ID makes passkeys available, so the same policy refuses
		// nothing. A non-null answer from lockOut is the refusal.
		assertNull(SignInSettingsRules.lockOut(passkeyOnly, Map.of(PasskeySettings.KEY_RP_ID, "example.com")::get, none, null, "a"));
		// The module's own methods come before the server's.
		assertNull(SignInSettingsRules.lockOut(passkeyOnly, none, Map.of(SignInPolicies.METHODS, "totp")::get, null, "a"));
		// When only recovery is listed and no second step is required, nobody can be locked out.
		assertNull(SignInSettingsRules.lockOut(Map.of(SignInPolicies.METHODS, "recovery")::get, none, none, null, "a"), "an optional second step locks nobody out");
	}

	@Test
	void whetherAChangeLowersTheProtectionDependsOnTheSettingAndTheSecondStepInEffect() {
		// Lowering the second-step setting from "2" to "1" lowers protection.
		assertTrue(SignInSettingsRules.lowersProtection(Setting.SECOND_FACTOR, "2", "1", "2", null));
		// Dropping the administrators' setting from "1" to "0" does not lower protection when the
		// fourth argument is "2". Dropping it from "1" to null with no such value does.
		assertFalse(SignInSettingsRules.lowersProtection(Setting.SECOND_FACTOR_ADMINISTRATORS, "1", "0", "2", "1"), "the users need it anyway");
		assertTrue(SignInSettingsRules.lowersProtection(Setting.SECOND_FACTOR_ADMINISTRATORS, "1", null, null, "1"));
		// Adding recovery to totp lowers protection, unless both of the last two values are "0".
		assertTrue(SignInSettingsRules.lowersProtection(Setting.METHODS, "totp", "totp, recovery", null, null));
		assertFalse(SignInSettingsRules.lowersProtection(Setting.METHODS, "totp", "totp, recovery", "0", "0"), "nobody takes a second step");
		// Turning on self sign-up lowers protection, while turning on the administrator symbol
		// does not.
		assertTrue(SignInSettingsRules.lowersProtection(Setting.SELF_SIGN_UP, null, "true", null, null));
		assertFalse(SignInSettingsRules.lowersProtection(Setting.ADMIN_HAS_SYMBOL, null, "true", null, null));
		// Changing the e-mail verification period from "7" to "-1" lowers protection; changing it
		// from "-1" to "0" does not.
		assertTrue(SignInSettingsRules.lowersProtection(Setting.EMAIL_VERIFICATION_DAYS, "7", "-1", null, null));
		assertFalse(SignInSettingsRules.lowersProtection(Setting.EMAIL_VERIFICATION_DAYS, "-1", "0", null, null));
		// Adding a related origin where none was set lowers protection.
		assertTrue(SignInSettingsRules.lowersProtection(Setting.RELATED_ORIGINS, null, "https://other.example", null, null));

		// The two sources differ only in the count, "2" against "1".
		StrongAuthPolicy.Source stronger = StrongAuthPolicy.Source.of("", "2", null, null, "flexible", "1", null),
				strong = StrongAuthPolicy.Source.of("", "1", null, null, "flexible", "1", null);
		// Going from the larger count to the smaller lowers protection and the reverse does not.
		// Clearing the source to NONE also lowers it.
		assertTrue(SignInSettingsRules.strongLowers(stronger, strong));
		assertFalse(SignInSettingsRules.strongLowers(strong, stronger));
		assertTrue(SignInSettingsRules.strongLowers(strong, StrongAuthPolicy.Source.NONE));
	}

	@Test
	void theSettingsAreKeptWhereTheServerReadsThem() throws Exception {
		ServerSettings ss = new ServerSettings();
		// The value goes through ServerSettings and must also reach SignInPolicies, which reads it
		// with no module given.
		SignInSettingsRules.write(ss, null, Setting.SELF_SIGN_UP, "true");
		assertEquals("true", SignInSettingsRules.current(ss, null, Setting.SELF_SIGN_UP));
		assertTrue(SignInPolicies.of(SignInPolicies.valuesOf(null, ss)).selfSignUp());
		SignInSettingsRules.write(ss, null, Setting.STAY_SIGNED_IN, "false");
		assertFalse(ss.isStaySignedInEnabled());
		// The administrator minimum length is stored under the key ADMIN_PASSWORD_PREFIX +
		// "minLength"; the 0 is only the fallback of the read.
		SignInSettingsRules.write(ss, null, Setting.ADMIN_MIN_LENGTH, "20");
		assertEquals(20, ss.getInt(ServerSettings.ADMIN_PASSWORD_PREFIX + "minLength", 0));

		// A count of "2" resolves to the STRONGER preset after being written and read back.
		// Writing NONE then leaves no strong-auth source.
		SignInSettingsRules.writeStrong(ss, StrongAuthPolicy.Source.of("", "2", null, "-", "flexible", "1", null));
		assertEquals(StrongAuthPolicy.Preset.STRONGER, StrongAuthPolicy.resolve(SignInSettingsRules.strongSource(ss)).preset());
		SignInSettingsRules.writeStrong(ss, StrongAuthPolicy.Source.NONE);
		assertTrue(SignInSettingsRules.strongSource(ss).isEmpty());

		// check answers a message for an invalid value and null for a valid one. Here an RP ID
		// with a scheme, a negative trust period and the unknown method sms are refused.
		assertNotNull(SignInSettingsRules.check(Setting.RP_ID, "https://example.com"));
		assertNull(SignInSettingsRules.check(Setting.RP_ID, "example.com"));
		assertNotNull(SignInSettingsRules.check(Setting.TRUST_DEVICE_DAYS, "-1"));
		assertNotNull(SignInSettingsRules.check(Setting.METHODS, "totp, sms"));
		// An origin outside the RP ID example.com is reported under the ORIGINS key.
		Map<String, String> problems = SignInSettingsRules.passkeyProblems(
				Map.of(PasskeySettings.KEY_RP_ID, "example.com", PasskeySettings.KEY_ORIGINS, "https://other.test")::get, k -> null, null, null);
		assertEquals(Setting.ORIGINS.key, problems.keySet().iterator().next());
		assertEquals("https://example.com", SignInSettingsRules.passkeyDefault(Setting.ORIGINS,
				Map.of(PasskeySettings.KEY_RP_ID, "example.com", PasskeySettings.KEY_ORIGINS, "https://a.example.com")::get, k -> null, null, null));
	}
}
