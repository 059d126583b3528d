package com.galvedor.app;

import java.io.IOException;

/**
 * An application cannot be built: the text tells why. It is a failure of the build's input, so an I/O failure.
 */
public class BuildException extends IOException {

	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}
}
