package com.galvedor.wsfile;

import com.galvedor.NotFoundException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.urn.URNResourceType;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A directory of files that the web server provides under generated URLs starting with
 * {@link #getURLPath()}.
 */
public interface IWSFileProvider {

	URNResourceType getType();

	/**
	 * @return The root directory of the files, created when missing.
	 * @throws IOException if the provider is disposed of, or the directory cannot be created.
	 */
	File getRoot() throws IOException;

	boolean isDisposed();

	/**
	 * Creates the download of a file, to pass to {@link #downloadFiles}.
	 *
	 * @param url The URL of the file.
	 * @param id The ID of the file, of the ID class of the resource type; ignored when the type has none.
	 * @param description The description of the file.
	 */
	IWSFileDownload createDownloadInstance(URL url, Object id, String description);

	/**
	 * Downloads the files in threads.
	 *
	 * @param appSessionGyro The application session whose disposal disposes of the downloads, or null.
	 * @param files The downloads created by {@link #createDownloadInstance}.
	 * @param listener Called when all downloads have ended, successfully or not.
	 */
	void downloadFiles(IAppSessionGyro appSessionGyro, IWSFileDownload[] files, Runnable listener);

	/**
	 * Gets or registers the file of a name in the root directory.
	 *
	 * @param file A file, a direct child of the root directory.
	 * @param description The description of the file.
	 * @param clientId The ID of the file, of the ID class of the resource type; ignored when the type has none.
	 * @throws NotFoundException if the file does not exist.
	 * @throws IllegalArgumentException if the file is not a child of the root directory, or the ID of another class.
	 * @throws IOException if the database copy cannot be stored.
	 */
	IWSFile reserveFile(File file, String description, Object clientId) throws NotFoundException, IllegalArgumentException, IOException;

	/**
	 * @return The start of the URL path of the files, ending with '/'.
	 */
	String getURLPath();

	/**
	 * @return The registered file of the name, null when none.
	 */
	IWSFile getFileFromFileName(String fileName);
}
