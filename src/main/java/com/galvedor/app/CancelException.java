package com.galvedor.app;

/**
 * The build of an application was canceled.
 */
public class CancelException extends Exception {

	private static final long serialVersionUID = 1L;

	public CancelException() {
		super("Canceled");
	}
}
