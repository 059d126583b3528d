package com.galvedor.util;

import com.galvedor.util.xjar.Handler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

/**
 * A jar file read through the "xjar:" URL protocol, which reads its entries into memory on each
 * access, so that the file is neither kept open nor locked.
 */
public class XJarFile {

	private final URL url;

	private XJarFile(File file) throws IOException {
		this.url = URL.of(URI.create("xjar:" + file.toURI() + "!/"), new Handler());
	}

	/**
	 * @param file The jar file.
	 * @return The jar file for its "xjar:" URL.
	 * @throws IOException if the file name gives no valid URL.
	 */
	public static XJarFile getJarFile(File file) throws IOException {
		return new XJarFile(file.getAbsoluteFile());
	}

	/**
	 * @return The "xjar:" URL of the jar's root, for a class loader.
	 */
	public URL getURL() {
		return url;
	}
}
