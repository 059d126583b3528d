package com.galvedor.push;

/**
 * A push operation failed; {@link #getCode()} says why in a stable word, such as
 * {@code bad_request}, {@code no_user}, {@code store_failure} or {@code internal}.
 */
public class PushNotificationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public PushNotificationException(String code, String message) {
		super(message);
		this.code = code;
	}

	public PushNotificationException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
