package com.galvedor.app.builder;

import java.io.IOException;

/**
 * A directory an application distribution takes into its jar.
 */
interface IIDirectory extends IIResource {

	/**
	 * @param destinationDirectory The directory of the jar the resources go to, or null for its root.
	 * @return The files and directories in the directory.
	 */
	Iterable<IIResource> listDirectory(Object destinationDirectory) throws IOException;
}
