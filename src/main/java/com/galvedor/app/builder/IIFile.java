package com.galvedor.app.builder;

import java.io.IOException;

/**
 * A file an application distribution takes into its jar.
 */
interface IIFile extends IIResource {

	/**
	 * @return The content of the file.
	 */
	byte[] getContent() throws IOException;
}
