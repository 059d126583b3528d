package com.galvedor;

/**
 * Thrown when a looked-up item does not exist. Unchecked: callers throw it
 * without declaring it.
 */
public class NotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}

	public NotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
