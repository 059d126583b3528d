package com.galvedor.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SigninResultTest {

	@Test
	void keepsThePositionsTheSignInScreensSwitchOn() {
		// SignInHandler.verifyPasskey switches on these ordinals.
		assertEquals(0, SigninResult.SUCCESS.ordinal());
		assertEquals(2, SigninResult.SUCCESS_CHANGE_PASSWORD.ordinal());
		assertEquals(23, SigninResult.SECOND_FACTOR_REQUIRED.ordinal());
		assertEquals(24, SigninResult.SUCCESS_PASSKEY_REQUIRED.ordinal());
		assertEquals(25, SigninResult.SUCCESS_PASSKEY_ENROLMENT_REQUIRED.ordinal());
		assertEquals(34, SigninResult.INVALID_USER.ordinal());
	}
}
