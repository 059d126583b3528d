package com.galvedor.gyro;

import com.galvedor.prop.upload.UploadRequest;

import java.util.List;

/**
 * The upload API of a client session, which the upload components use.
 */
public interface IClientUploadAPI {

	boolean isEnabled();

	/**
	 * Reserves the files of a request of the client; a refused reservation is returned too.
	 */
	IUploadReservation reserve(UploadRequest request, IFileUploadListener listener);

	/**
	 * Tells the client that its request is refused.
	 */
	void refuse(UploadRequest request, String reason);

	boolean addListener(IFileUploadListener listener);

	boolean removeListener(IFileUploadListener listener);

	List<? extends IUploadReservation> getReservations();

	/**
	 * @param enabled whether the client may reserve without an upload component
	 */
	void setDirectReserve(boolean enabled);

	boolean isDirectReserve();
}
