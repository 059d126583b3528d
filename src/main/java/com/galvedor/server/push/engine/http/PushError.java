package com.galvedor.server.push.engine.http;

import java.util.Set;

import org.json.JSONObject;

/**
 * A failure of the push API, carrying the HTTP status and the body
 * {@code {"ok":false,"error":<code>,"message":<text>,<details>}}: 400 bad request, 401 unauthenticated,
 * 403 forbidden, 429 too many attempts from the same source. One thrown type with a stable {@link #code} keeps the
 * mapping in one place. The optional details are a JSON object merged into the body.
 *
 * @see #toJSON()
 */
public final class PushError extends Exception {

	/**
	 * The body code is unauthenticated although the status is 429; ERRORS holds no separate code
	 * for throttling. The wait is raised to at least 1 second, so a retryAfter of 0 always means
	 * that no wait applies.
	 */
	private static final long serialVersionUID = 1l;

	/**
	 * The HTTP status to answer with.
	 */
	public final int status;

	/**
	 * The stable error code of the body (one of {@link PushWire#ERRORS}).
	 */
	public final String code;

	/**
	 * The optional details merged into the body, or {@code null}.
	 */
	private final JSONObject details;

	/**
	 * How long to wait before trying again, in seconds, or 0 if not applicable (the 429 answer).
	 */
	public final long retryAfter;

	/**
	 * Create the error.
	 *
	 * @param status  the HTTP status
	 * @param code    the stable error code
	 * @param message the message of the body
	 */
	public PushError(int status, String code, String message) {
		this(status, code, message, null);
	}

	/**
	 * Create the error with additional details.
	 *
	 * @param status  the HTTP status
	 * @param code    the stable error code
	 * @param message the message of the body
	 * @param details details merged into the body, or {@code null}
	 */
	public PushError(int status, String code, String message, JSONObject details) {
		// Without details the wait is 0, the value for every status except 429.
		this(status, code, message, details, 0l);
	}

	/**
	 * Create the error with a wait time.
	 *
	 * @param status     the HTTP status
	 * @param code       the stable error code
	 * @param message    the message of the body
	 * @param details    details merged into the body, or {@code null}
	 * @param retryAfter how long to wait before trying again, in seconds, or 0
	 */
	private PushError(int status, String code, String message, JSONObject details, long retryAfter) {
		super(message);
		this.status = status;
		this.code = code;
		this.details = details;
		this.retryAfter = retryAfter;
	}

	/**
	 * @param message the message
	 * @return a bad request error (400)
	 */
	public static PushError badRequest(String message) {
		return new PushError(400, PushWire.E_BAD_REQUEST, message);
	}

	/**
	 * @param message the message
	 * @return an unauthenticated error (401)
	 */
	public static PushError unauthenticated(String message) {
		return new PushError(401, PushWire.E_UNAUTHENTICATED, message);
	}

	/**
	 * @param message the message
	 * @return a forbidden error (403)
	 */
	public static PushError forbidden(String message) {
		return new PushError(403, PushWire.E_FORBIDDEN, message);
	}

	/**
	 * An answer to a source that had too many failed sign-ins and is now held back (429 Too Many Requests).
	 *
	 * @param retryAfterSeconds how long to wait before trying again, in seconds (at least 1)
	 * @return the error
	 */
	public static PushError tooManyAttempts(long retryAfterSeconds) {
		return new PushError(429, PushWire.E_UNAUTHENTICATED,
				"too many failed attempts from this address, try again later", null, Math.max(1l, retryAfterSeconds));
	}

	/**
	 * The JSON body, with additional details merged in.
	 *
	 * @return the body
	 */
	public JSONObject toJSON() {
		// A null message is written as the text "null", so the message member is always present.
		final JSONObject JBody = new JSONObject().put(PushWire.M_OK, false).put(PushWire.M_ERROR, code)
				.put(PushWire.M_MESSAGE, String.valueOf(getMessage()));
		// Details are put after ok, error and message, so a details key with one of those names
		// replaces the value set above. Only the top-level keys are merged.
		if (details != null)
			for (final String Key : details.keySet())
				JBody.put(Key, details.get(Key));
		return JBody;
	}
}
