package com.galvedor.user;

/**
 * A passkey registered: when the registration signed the user in, the sign-in.
 */
public final class PasskeyRegistration {
	/** The sign-in the registration completed, null when it signed nobody in. */
	public final IUserAuthenticationInfo signedIn;

	public PasskeyRegistration(IUserAuthenticationInfo signedIn) {
		this.signedIn = signedIn;
	}
}
