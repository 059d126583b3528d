package com.galvedor.app;

/**
 * An application cannot be built: the text tells why.
 */
public class BuildException extends Exception {

	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}
}
