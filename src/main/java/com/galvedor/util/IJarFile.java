package com.galvedor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

/**
 * A jar file of an application, read from a file or from memory.
 */
public interface IJarFile {

	/**
	 * @param entry An entry of the jar.
	 * @return The content of the entry, or null when it cannot be read.
	 */
	byte[] getEntryData(JarEntry entry);

	/**
	 * @param name The name of an entry; a directory entry ends with '/'.
	 * @return The entry, or null when the jar has none of that name.
	 */
	JarEntry getJarEntry(String name);

	/**
	 * @return A stream over the content of the entry.
	 * @throws IOException if the entry cannot be read.
	 */
	InputStream getInputStream(JarEntry entry) throws IOException;

	/**
	 * @return The manifest of the jar, or null when it has none.
	 * @throws IOException if the jar cannot be read.
	 */
	Manifest getManifest() throws IOException;

	/**
	 * @return The name of the jar, for the messages.
	 */
	String getName();

	/**
	 * @return The modification time of the jar as it was read.
	 */
	long lastModified();

	/**
	 * @return The URL of an entry, readable without this instance.
	 */
	URL getURL(JarEntry entry);

	/**
	 * @return The file of the jar, or null for a jar held in memory only.
	 */
	File getJarFile();

	/**
	 * @return Whether the jar file changed since it was read; always false for a jar in memory.
	 */
	boolean hasChanged();
}
