package com.galvedor.user;

/**
 * The second step of the sign-in of a session: whether it was verified, and by which method.
 */
public final class MFAProof {
	/** No verified second step. */
	public static final MFAProof NONE = new MFAProof(false, null);

	/** Whether a second step was verified. */
	public final boolean verified;
	/** The method ("totp", "passkey", "recovery"...), null for none. */
	public final String method;

	public MFAProof(boolean verified, String method) {
		this.verified = verified;
		this.method = method;
	}
}
