package com.galvedor.user;

import java.util.Set;

/**
 * The factors of strong authentication this version can verify. A biometric factor is not
 * supported yet.
 */
public final class StrongAuthSupport {
	private static final Set<String> SUPPORTED = Set.of("passkey", "totp");

	private StrongAuthSupport() {
	}

	/**
	 * @return the supported factors
	 */
	public static Set<String> factors() {
		return SUPPORTED;
	}

	/**
	 * @param factor "passkey", "totp" or "biometric"
	 * @return whether the factor can be verified
	 */
	public static boolean isSupported(String factor) {
		return SUPPORTED.contains(factor);
	}
}
