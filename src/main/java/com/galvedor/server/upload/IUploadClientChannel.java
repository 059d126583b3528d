package com.galvedor.server.upload;

/**
 * Back channel to the client for the file-centric notifications.
 */
public interface IUploadClientChannel {

	/** A file has been paused. */
	void onFilePaused(String rid, int fid, String reason);

	/** A file is resumable again. */
	void onFileResumed(String rid, int fid);
}
