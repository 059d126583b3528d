package com.galvedor.user;

/**
 * The e-mail address of a user and whether it is verified.
 */
public final class EmailVerificationState {
	private final String email;
	private final boolean verified;
	private final boolean pending;

	/**
	 * @param email the address, may be null
	 * @param verified whether it is verified
	 * @param pending whether a verification mail was sent and waits for its link
	 */
	public EmailVerificationState(String email, boolean verified, boolean pending) {
		this.email = email;
		this.verified = verified;
		this.pending = pending;
	}

	/**
	 * @return the address, may be null
	 */
	public String email() {
		return email;
	}

	public boolean isVerified() {
		return verified;
	}

	/**
	 * @return whether a verification mail waits for its link
	 */
	public boolean isPending() {
		return pending;
	}
}
