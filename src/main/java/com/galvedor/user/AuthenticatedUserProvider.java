package com.galvedor.user;

/**
 * Holds the provider of the server's users.
 */
public final class AuthenticatedUserProvider {
	private static volatile IAuthenticatedUserProvider instance;

	private AuthenticatedUserProvider() {
	}

	/**
	 * @param provider the provider, null for none
	 */
	public static void setInstance(IAuthenticatedUserProvider provider) {
		instance = provider;
	}

	/**
	 * @return the provider, null if none is set
	 */
	public static IAuthenticatedUserProvider getInstance() {
		return instance;
	}
}
