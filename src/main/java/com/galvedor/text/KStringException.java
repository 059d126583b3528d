package com.galvedor.text;

/**
 * Thrown when the raw text of a {@link KString} cannot be parsed.
 */
public class KStringException extends Exception {

	private static final long serialVersionUID = 1L;

	public KStringException(String message) {
		super(message);
	}
}
