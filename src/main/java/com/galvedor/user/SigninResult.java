package com.galvedor.user;

import com.galvedor.text.IEnumLocaleString;

/**
 * The result of a sign-in and of the steps around it, with its English message.
 * <p>
 * The order is fixed: the sign-in screens switch on the ordinal (SignInHandler.verifyPasskey).
 * New constants go at the end.
 */
public enum SigninResult implements IEnumLocaleString {
	SUCCESS("Signed in", true),
	/** The session runs without a signed-in user. */
	SUCCESS_NOT_SIGNED_IN("The session runs without a signed-in user", true),
	SUCCESS_CHANGE_PASSWORD("Signed in, the password must be changed", true),
	INVALID_PASSWORD("Invalid password", false),
	INVALID_USER_OR_PASSWORD("Invalid user name or password", false),
	USER_DISABLED("The user is disabled", false),
	TOO_MANY_INVALID_LOGINS_RETRY_LATER("Too many failed sign-ins, try again later", false),
	APP_ID_NOT_FOUND("The application is not found", false),
	APP_DISABLED("The application is disabled", false),
	APP_ACCESS_DENIED("The user may not use this application", false),
	SERVER_NOT_STARTED("The server is not started", false),
	SERVER_STARTING("The server is starting", false),
	SERVER_STOPPING("The server is stopping", false),
	SERVER_STOPPED("The server is stopped", false),
	SERVER_LOGIN_DISABLED("Signing in is disabled on the server", false),
	LICENSE_REFUSED("The server's license refuses the user", false),
	SYSTEM_FAILURE("A system failure", false),
	INVALID_EMAIL("Invalid e-mail address", false),
	USER_NAME_TAKEN("The user name is taken", false),
	SIGNUP_DISABLED("Creating accounts is disabled", false),
	INVALID_RESET_LINK("The password reset link is invalid or expired", false),
	PASSWORD_CHANGE_NOT_ALLOWED("The password may not be changed", false),
	/** The password was right, a second factor is pending. */
	SUCCESS_SECOND_FACTOR_REQUIRED("Signed in, a second factor is pending", false),
	/** A (further) second factor is required. */
	SECOND_FACTOR_REQUIRED("A second factor is required", false),
	/** Accepted, a passkey of the account is pending. */
	SUCCESS_PASSKEY_REQUIRED("Signed in, a passkey is pending", false),
	/** Accepted, creating a passkey is pending. */
	SUCCESS_PASSKEY_ENROLMENT_REQUIRED("Signed in, creating a passkey is pending", false),
	INVALID_CODE("Invalid code", false),
	TOO_MANY_CODES("Too many invalid codes", false),
	/** The pending sign-in is gone or expired. */
	PENDING_EXPIRED("The pending sign-in has expired", false),
	SECOND_FACTOR_NOT_ENROLLED("No second factor is set up", false),
	SECOND_FACTOR_ALREADY_ENROLLED("The second factor is already set up", false),
	SECOND_FACTOR_METHOD_NOT_ALLOWED("The method of the second factor is not allowed", false),
	RECENT_SIGNIN_REQUIRED("A recent sign-in is required", false),
	/** The strong authentication policy needs factors this client cannot give. */
	STRONG_AUTH_CLIENT_REQUIRED("The strong authentication needs another client", false),
	/** The user is not known, or the passkey is one of another user. */
	INVALID_USER("Invalid user", false),
	INVALID_PASSKEY("Invalid passkey", false),
	PASSKEY_REQUEST_EXPIRED("The passkey request has expired", false),
	PASSKEYS_NOT_AVAILABLE("Passkeys are not available", false),
	ADDRESS_SHARED("The e-mail address is shared by several users", false),
	MAIL_NOT_SENT_NO_ADDRESS("The mail was not sent: no address", false),
	MAIL_NOT_SENT_NO_RELAY("The mail was not sent: no mail server", false),
	MAIL_NOT_SENT_REFUSED("The mail was not sent: refused", false),
	MAIL_NOT_SENT_NO_LINK("The mail was not sent: no link to the server", false),
	MAIL_SENT_RECENTLY("A mail was sent recently", false),
	EMAIL_CHANGE_NOT_ALLOWED("The e-mail address may not be changed", false);

	/** The text ID prefix, e.g. "ci.signin_SUCCESS". */
	public static final String PREFIX = "ci.signin_";

	/** The message in English. */
	public final String englishMessage;

	private final boolean successful;

	SigninResult(String englishMessage, boolean successful) {
		this.englishMessage = englishMessage;
		this.successful = successful;
	}

	/**
	 * @return whether the user is admitted: signed in, or a session without a user
	 */
	public boolean isSuccessful() {
		return successful;
	}

	/**
	 * @return whether the password was accepted and a further step is pending
	 */
	public boolean isPending() {
		return this == SUCCESS_SECOND_FACTOR_REQUIRED || this == SUCCESS_PASSKEY_REQUIRED
				|| this == SUCCESS_PASSKEY_ENROLMENT_REQUIRED;
	}

	/**
	 * @return whether the user is signed in and must change the password
	 */
	public boolean mustChangePassword() {
		return this == SUCCESS_CHANGE_PASSWORD;
	}

	@Override
	public String getID() {
		return PREFIX + name();
	}

	@Override
	public String getFallback() {
		return englishMessage;
	}
}
