package com.galvedor.gyro;

/**
 * The sign-in of the users of an application, as its screens drive it for a client session.
 */
public interface IUserAuthenticationUI {

	/**
	 * Signs the user of the client session out.
	 *
	 * @param forget whether the device forgets the account
	 * @return false if no user is signed in
	 */
	boolean signOut(IClientSessionGyro clientSessionGyro, boolean forget);

	/**
	 * Drops a sign-in waiting for its second step.
	 */
	void cancelPendingSignIn(IClientSessionGyro clientSessionGyro);

	/**
	 * @return whether the user signed in, or confirmed the password, recently
	 */
	boolean isRecentlyAuthenticated(IClientSessionGyro clientSessionGyro);

	/**
	 * @return whether the client can use a passkey on the page it shows
	 */
	boolean isPasskeyUsableOnPage(IClientSessionGyro clientSessionGyro);

	/**
	 * @param registration whether the challenge is one of a registration, else of a sign-in
	 * @return the milliseconds the pending passkey challenge stays valid
	 */
	long getPasskeyChallengeValidity(IClientSessionGyro clientSessionGyro, boolean registration);

	/**
	 * Renews the pending passkey challenge before it expires.
	 *
	 * @return false if there is none to renew
	 */
	boolean renewPasskeyChallenge(IClientSessionGyro clientSessionGyro, boolean registration);

	/**
	 * @return the relying party ID passkeys are made for
	 */
	String getPasskeyRelyingPartyID(IClientSessionGyro clientSessionGyro);

	/**
	 * @return the seconds the clock of the user's authenticator app is off, as last seen
	 */
	int getCodeClockOffset(IClientSessionGyro clientSessionGyro);

	boolean isAccountNoticesWanted(IClientSessionGyro clientSessionGyro);

	boolean isFailedSignInMailWanted(IClientSessionGyro clientSessionGyro);

	boolean isFailedSignInAutoClear(IClientSessionGyro clientSessionGyro);

	/**
	 * @return the number of failed sign-ins cleared
	 */
	int clearFailedSignIns(IClientSessionGyro clientSessionGyro);
}
