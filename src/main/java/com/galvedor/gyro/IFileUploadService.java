package com.galvedor.gyro;

import java.util.List;

/**
 * The upload service of an application session.
 */
public interface IFileUploadService {

	boolean isEnabled();

	/**
	 * Reserves files for upload; a refused reservation is returned too.
	 *
	 * @param listener told of the progress of the reservation, may be null
	 * @param disableNotifyDispatcher whether the session is told of the cancellations
	 * @param allowedFileTypes the media types or extensions allowed, null for the server's
	 */
	IUploadReservation reserve(List<UploadFileRequest> files, IFileUploadListener listener, boolean disableNotifyDispatcher, String allowedFileTypes);

	/**
	 * @return the reservation of the session, or null
	 */
	IUploadReservation getReservation(String reservationID);

	List<? extends IUploadReservation> getReservations();

	boolean addListener(IFileUploadListener listener);

	boolean removeListener(IFileUploadListener listener);
}
