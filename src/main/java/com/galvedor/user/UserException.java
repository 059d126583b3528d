package com.galvedor.user;

/**
 * A user is refused: by a sign-in result, or for the reason in the message.
 */
public class UserException extends Exception {
	private static final long serialVersionUID = 1L;

	private final SigninResult result;

	/**
	 * @param user the user refused
	 * @param message why
	 */
	public UserException(UserIdentifier user, String message) {
		this(user, message, null);
	}

	/**
	 * @param user the user refused
	 * @param message why
	 * @param cause the cause, may be null
	 */
	public UserException(UserIdentifier user, String message, Throwable cause) {
		super(message, cause);
		this.result = null;
	}

	/**
	 * @param user the user refused
	 * @param result the sign-in result; its English message is the message
	 */
	public UserException(UserIdentifier user, SigninResult result) {
		super(result.englishMessage);
		this.result = result;
	}

	/**
	 * @return the sign-in result, null when the refusal has only a message
	 */
	public SigninResult getAuthenticationResult() {
		return result;
	}
}
