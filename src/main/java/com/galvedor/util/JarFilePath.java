package com.galvedor.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.jar.JarEntry;

/**
 * A place of classes and resources on a class path: a directory of a jar file (its root when no
 * entry name is given), or a directory on disk.
 */
public final class JarFilePath {

	private final IJarFile jarFile;
	private final String entryName;
	private final File directory;

	/**
	 * @param jarFile The jar.
	 * @param entryName The name of the directory entry, ending with '/', or null for the root.
	 */
	public JarFilePath(IJarFile jarFile, String entryName) {
		this.jarFile = jarFile;
		this.entryName = entryName != null ? entryName : "";
		this.directory = null;
	}

	/**
	 * @param directory A directory on disk.
	 */
	public JarFilePath(File directory) {
		this.jarFile = null;
		this.entryName = null;
		this.directory = directory;
	}

	/**
	 * @return The URL of the directory, ending with '/', for a class loader.
	 * @throws IOException if the directory gives no valid URL.
	 */
	public URL getURL() throws IOException {
		if (jarFile != null) {
			return jarFile.getURL(new JarEntry(entryName));
		}
		return directory.toURI().toURL();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JarFilePath o && jarFile == o.jarFile && Objects.equals(entryName, o.entryName) && Objects.equals(directory, o.directory);
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(jarFile), entryName, directory);
	}

	@Override
	public String toString() {
		return jarFile != null ? jarFile.getName() + "!/" + entryName : directory.getPath();
	}
}
