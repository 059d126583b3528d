package com.galvedor.passwordpolicy;

/**
 * A password is refused by the password policy.
 */
public class PasswordPolicyException extends Exception {
	private static final long serialVersionUID = 1L;

	private final PasswordPolicyResult result;

	/**
	 * @param result why the password is refused
	 */
	public PasswordPolicyException(PasswordPolicyResult result) {
		super(result.toString());
		this.result = result;
	}

	public PasswordPolicyResult getResult() {
		return result;
	}
}
