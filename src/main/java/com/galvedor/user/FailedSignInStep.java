package com.galvedor.user;

/**
 * The step at which a sign-in failed. The order is fixed: tables of texts are indexed by the
 * ordinal.
 */
public enum FailedSignInStep {
	/** The password was wrong. */
	PASSWORD,
	/** The code of the second step was wrong; the password was right. */
	CODE,
	/** The passkey was refused. */
	PASSKEY,
	/** The recovery code was wrong; the password was right. */
	RECOVERY,
	/** The account may not use the application; the password was right. */
	POLICY,
	/** The license refused the account; the password was right. */
	LICENSE
}
