package com.galvedor.gyro;

/**
 * The state of a file of an upload reservation.
 */
public enum UploadState {
	/** Reserved, no data received yet. */
	RESERVED,
	/** Data is being received. */
	UPLOADING,
	/** Paused by the client or the server. */
	PAUSED,
	/** All data received, not yet verified. */
	COMPLETE,
	/** Verified and ready for the application. */
	VERIFIED,
	/** Taken or deleted by the application. */
	CONSUMED,
	/** Failed, during the transfer or the verification. */
	FAILED,
	/** Cancelled. */
	CANCELLED,
	/** Refused at reservation. */
	REFUSED;

	/**
	 * @return whether the state is final: the file takes no more data and is no more for the
	 *         application; VERIFIED is not, as the application has yet to take the file
	 */
	public boolean isTerminal() {
		return this == CONSUMED || this == FAILED || this == CANCELLED || this == REFUSED;
	}
}
