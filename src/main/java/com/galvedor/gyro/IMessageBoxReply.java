package com.galvedor.gyro;

/**
 * Receives the answer of a message box.
 */
@FunctionalInterface
public interface IMessageBoxReply {

	/**
	 * @param answer the index of the button pressed
	 */
	void onMessageBoxReply(int answer);
}
