package com.galvedor.comm.oauth;

/**
 * The providers a user can sign in with: the server itself, or an outside sign-in provider
 * (an account of such a provider has a password hash "EXT:&lt;providerName&gt;:...").
 */
public enum AuthenticationProvider {
	Internal("Internal"),
	Google("Google"),
	Microsoft("Microsoft"),
	Apple("Apple"),
	Facebook("Facebook");

	/** The name of the provider in settings and password hashes. */
	public final String providerName;

	AuthenticationProvider(String providerName) {
		this.providerName = providerName;
	}
}
