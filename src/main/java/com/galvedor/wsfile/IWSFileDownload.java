package com.galvedor.wsfile;

import java.io.File;
import java.net.URL;

/**
 * The download of a file from a URL into an {@link IWSFileProvider}, created by
 * {@link IWSFileProvider#createDownloadInstance} and run by {@link IWSFileProvider#downloadFiles}.
 */
public interface IWSFileDownload {

	URL getURL();

	/**
	 * @return The ID of the file, or null.
	 */
	Object getID();

	String getDescription();

	/**
	 * Disposes of the download: a download that has not finished fails and its file is deleted.
	 */
	void dispose();

	boolean isDisposed();

	/**
	 * @return The downloaded file, null until the download succeeded.
	 */
	File getFile();

	/**
	 * @return What made the download fail, null when it did not fail.
	 */
	Throwable getException();
}
