package com.galvedor.wsfile;

import java.io.File;
import java.io.IOException;

/**
 * A file of an {@link IWSFileProvider} that the web server can provide under a generated URL once
 * it is published.
 */
public interface IWSFile {

	/**
	 * @return The name of the file in the root directory of its provider.
	 */
	String getFileName();

	/**
	 * @return The URL-encoded name of the file in its URL.
	 */
	String getURLName();

	/**
	 * @return The ID of the file, null when its resource type has no ID class.
	 */
	Object getID();

	/**
	 * @return The file while it is published and exists, else null.
	 */
	File getPublishedFile();

	/**
	 * Publishes the file: the web server provides it at {@link #getFullTargetURL()}.
	 *
	 * @return true if the file was not yet published.
	 * @throws IOException if the file does not exist, or another file is published under the same URL name.
	 */
	boolean publish() throws IOException;

	/**
	 * Unpublishes the file, removes it from its provider and deletes it.
	 *
	 * @return true if the file was published.
	 * @throws IOException if the file or its database copy cannot be deleted.
	 */
	boolean delete() throws IOException;

	/**
	 * @return The URL path of the file while it is published, else null.
	 */
	String getFullTargetURL();
}
