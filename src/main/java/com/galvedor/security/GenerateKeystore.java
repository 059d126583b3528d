package com.galvedor.security;

import com.galvedor.Utilities;

/**
 * Key generation for the server's key stores.
 */
public final class GenerateKeystore {

	private GenerateKeystore() {}

	/**
	 * Seeds the shared secure random generator on a background thread at start, so that the first
	 * key generation does not wait for the system's entropy.
	 */
	public static void initialize() {
		Thread.ofVirtual().name("SecureRandom seeding").start(() -> Utilities.getSecureRandom().nextBytes(new byte[32]));
	}
}
