package com.galvedor.server;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A print stream whose output can be changed while it is in use, e.g. when it stands for
 * System.out.
 */
public class PrintStream2 extends PrintStream {

	public PrintStream2(OutputStream out) {
		super(out, true);
	}

	/**
	 * Writes from now on to another output; the previous one is flushed, not closed.
	 */
	public synchronized void setNewOutput(OutputStream newOut) {
		flush();
		out = newOut;
	}
}
