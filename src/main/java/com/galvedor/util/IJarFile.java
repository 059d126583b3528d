package com.galvedor.util;

import java.util.jar.JarEntry;

/**
 * A jar file of an application, read from a file or from memory.
 */
public interface IJarFile {

	/**
	 * @param entry An entry of the jar.
	 * @return The content of the entry, or null when it cannot be read.
	 */
	byte[] getEntryData(JarEntry entry);
}
