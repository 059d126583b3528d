package com.galvedor;

/**
 * Receives the text output of a task, line by line.
 */
public interface IPrintAdapter {

	/**
	 * Prints a text, the start of a line or all of it.
	 */
	void print(String s);

	/**
	 * Prints a text and ends the line.
	 */
	void println(String s);

	/**
	 * Ends the line.
	 */
	void println();
}
