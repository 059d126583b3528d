package com.galvedor.user;

import java.util.List;

/**
 * The sign-in methods of a user, for the sign-in pending or the signed-in user.
 *
 * @param pending whether a sign-in waits for its second step
 * @param enrolmentRequired whether a second factor must be set up before the sign-in completes
 * @param emailVerificationRequired whether the e-mail address must be verified
 * @param methods the second-step methods in the order they are offered
 * @param recoveryCodesLeft the recovery codes not used yet
 * @param lastPasswordChange the time of the last password change in milliseconds since the epoch, 0
 *        if unknown
 * @param totp the entry of the authenticator app, null for none
 */
public record SignInMethods(boolean pending, boolean enrolmentRequired, boolean emailVerificationRequired,
		List<Method> methods, int recoveryCodesLeft, long lastPasswordChange, TotpEntry totp) {

	/** At most this many recovery codes left count as few. */
	public static final int FEW_RECOVERY_CODES = 3;

	/**
	 * A second-step method.
	 *
	 * @param kind "passkey", "totp" or "recovery"
	 */
	public record Method(String kind) {
	}

	/**
	 * The entry an authenticator app shows for the account.
	 *
	 * @param issuer the issuer
	 * @param account the account
	 * @param stored whether issuer and account were stored with the setup; older setups have them
	 *        derived
	 */
	public record TotpEntry(String issuer, String account, boolean stored) {
	}

	/**
	 * @param kind the kind of method
	 * @return the first method of the kind, null for none
	 */
	public Method get(String kind) {
		for (Method m : methods)
			if (m.kind().equals(kind))
				return m;
		return null;
	}

	/**
	 * @return whether an authenticator app or a passkey is set up
	 */
	public boolean hasSecondFactor() {
		return get("totp") != null || get("passkey") != null;
	}

	/**
	 * @return whether recovery codes are set up and few of them are left
	 */
	public boolean hasFewRecoveryCodes() {
		return get("recovery") != null && recoveryCodesLeft <= FEW_RECOVERY_CODES;
	}
}
