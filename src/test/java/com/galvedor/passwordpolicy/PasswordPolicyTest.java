/*
 * Checks which ReturnCode PasswordPolicy.validate gives for each kind of weak password, that the
 * ordinals the sign-in screens rely on stay in place, and that generated passwords pass the
 * strictest policy used here.
 */
package com.galvedor.passwordpolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvedor.passwordpolicy.PasswordPolicyResult.ReturnCode;

import org.junit.jupiter.api.Test;

class PasswordPolicyTest {

	private final PasswordPolicy policy = new PasswordPolicy(10, 3, 5);

	@Test
	void refusesWeakPasswordsWithTheCodesTheSignInScreensShow() {
		// SignInHandler.policyText shows ordinal 1 with its value, and 6 to 8 as weak.
		PasswordPolicyResult tooShort = policy.validate("ann", "Ab1-");
		assertEquals(1, tooShort.returnCode.ordinal());
		// The 10 in the message is the first constructor argument of the policy.
		assertEquals("The password is too short, it must have at least 10 characters", tooShort.getLocalizedText(null, null));
		assertEquals(ReturnCode.TOO_FEW_KINDS, policy.validate("ann", "abcdefghijk1").returnCode);
		// The user name check ignores case: "Ann.Smith" is found inside "xx-ANN.smith-1".
		assertEquals(ReturnCode.CONTAINS_USER_NAME, policy.validate("Ann.Smith", "xx-ANN.smith-1").returnCode);
		assertEquals(ReturnCode.COMMON, new PasswordPolicy(8, 1, 0).validate("ann", "Password2024").returnCode);
		assertEquals(ReturnCode.REPEATED, new PasswordPolicy(8, 1, 0).validate("ann", "Ab1Ab1Ab1Ab1").returnCode);
		assertEquals(ReturnCode.SEQUENCE, new PasswordPolicy(8, 1, 0).validate("ann", "987654321").returnCode);
		assertEquals(5, ReturnCode.REUSED.ordinal());
		assertEquals(ReturnCode.OK, policy.validate("ann", "Tr0ub4dor&3x").returnCode);
	}

	@Test
	void generatesPasswordsTheStrictestPolicyAccepts() {
		PasswordPolicy strict = new PasswordPolicy(16, 4, 0);
		// Generation is random, so fifty rounds make it less likely that a password failing the
		// policy slips through.
		for (int i = 0; i < 50; i++)
			assertEquals(PasswordPolicyResult.OK, strict.validate("ann", PasswordPolicy.generateStrongPassword()));
	}
}
