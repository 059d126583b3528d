package com.galvedor.gyro;

/**
 * A file of an upload reservation.
 */
public interface IUploadFile {

	/**
	 * @return the index of the file in its reservation
	 */
	int getFileIndex();

	IUploadReservation getReservation();

	String getOriginalName();

	String getDeclaredType();

	long getDeclaredSize();

	long getLastModified();

	String getGroup();

	String getCompression();

	UploadState getState();

	/**
	 * @return why the file failed, was cancelled, paused or refused, or null
	 */
	String getReason();

	/**
	 * @return the bytes received, uncompressed
	 */
	long getPlainBytesReceived();

	/**
	 * @return the bytes received, as sent
	 */
	long getBytesReceived();
}
