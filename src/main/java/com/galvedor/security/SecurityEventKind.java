package com.galvedor.security;

/**
 * The kinds of security events.
 */
public enum SecurityEventKind {
	/** A user signed in. */
	SIGN_IN,
	/** A sign-in was refused after the password was accepted. */
	SIGN_IN_REFUSED,
	/** A device of a user was signed out. */
	SIGN_OUT,
	/** An account is held after too many failed sign-ins. */
	ACCOUNT_HELD,
	/** The hold of an account ended. */
	ACCOUNT_HOLD_ENDED,
	/** An administrator changed a sign-in setting of the server. */
	SIGN_IN_SETTING_CHANGED
}
