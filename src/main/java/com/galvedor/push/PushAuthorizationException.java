package com.galvedor.push;

/**
 * The sender may not reach the targets of a send.
 */
public class PushAuthorizationException extends PushNotificationException {

	private static final long serialVersionUID = 1L;

	public PushAuthorizationException(String message) {
		super("forbidden", message);
	}
}
