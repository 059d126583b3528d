package com.galvedor.gyro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * A file whose upload completed and was verified.
 */
public interface IUploadedFile extends IUploadFile {

	/**
	 * @return the media type found in the data
	 */
	String getVerifiedType();

	/**
	 * @return the size uncompressed
	 */
	long getSize();

	/**
	 * @return the size as stored
	 */
	long getCompressedSize();

	/**
	 * @return the data, uncompressed
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * @return the stored file, compressed as sent
	 */
	File getFile();

	/**
	 * Writes the data uncompressed to a file.
	 *
	 * @return the bytes written
	 */
	long decompressTo(Path dest) throws IOException;

	/**
	 * Takes the stored file over: it is no longer deleted with the reservation.
	 */
	File take();

	/**
	 * Deletes the stored file.
	 */
	void delete();
}
