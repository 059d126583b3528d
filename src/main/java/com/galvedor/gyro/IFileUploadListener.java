package com.galvedor.gyro;

/**
 * Told of the progress of the files of upload reservations.
 */
public interface IFileUploadListener {

	default void onReserved(IUploadReservation reservation) {
		// not told
	}

	default void onFileStarted(IUploadReservation reservation, IUploadFile file) {
		// not told
	}

	default void onFileProgress(IUploadReservation reservation, IUploadFile file, long received, long total) {
		// not told
	}

	default void onFilePaused(IUploadReservation reservation, IUploadFile file, String reason) {
		// not told
	}

	default void onFileResumed(IUploadReservation reservation, IUploadFile file) {
		// not told
	}

	default void onFileCompleted(IUploadReservation reservation, IUploadedFile file) {
		// not told
	}

	default void onFileFailed(IUploadReservation reservation, IUploadFile file, String reason) {
		// not told
	}

	default void onFileCancelled(IUploadReservation reservation, IUploadFile file, String reason) {
		// not told
	}

	default void onReservationClosed(IUploadReservation reservation) {
		// not told
	}
}
