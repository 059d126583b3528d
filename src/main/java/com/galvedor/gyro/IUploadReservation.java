package com.galvedor.gyro;

import java.util.List;

/**
 * A reservation of one or more files to upload, accepted or refused.
 */
public interface IUploadReservation {

	String getID();

	/**
	 * @return the URL path the client sends the data to
	 */
	String getPath();

	boolean isAccepted();

	/**
	 * @return why the reservation was refused, or null
	 */
	String getRefusalReason();

	List<? extends IUploadFile> getFiles();

	/**
	 * @return the secret the client sends the data of a file with
	 */
	String getSecret(int fileIndex);

	int getChunkSize();

	long getRemainingBytes();

	int getMaxFiles();

	String getPermittedTypes();

	int getIdleTimeout();

	int getMaxPause();

	/**
	 * @return whether the session is told of the cancellations
	 */
	boolean isNoticeEnabled();

	boolean isPaused();

	/**
	 * @return whether no file takes data any more
	 */
	boolean isClosed();

	boolean isCancelled();

	void cancel(int fileIndex, String reason);

	void pause(int fileIndex, String reason);

	void resume(int fileIndex);
}
