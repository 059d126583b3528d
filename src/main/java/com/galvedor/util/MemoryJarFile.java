package com.galvedor.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * A jar file held in memory, such as an application jar loaded from the database.
 */
public class MemoryJarFile implements IJarFile {

	private final Map<String, byte[]> entries;
	private final long lastModified;

	private MemoryJarFile(Map<String, byte[]> entries, long lastModified) {
		this.entries = entries;
		this.lastModified = lastModified;
	}

	/**
	 * Reads the entries of a jar into memory.
	 *
	 * @param in The jar; the caller closes it.
	 * @param lastModified The modification time of the jar.
	 * @return The jar in memory.
	 * @throws IOException if reading the jar fails.
	 */
	public static MemoryJarFile createJarFile(JarInputStream in, long lastModified) throws IOException {
		Map<String, byte[]> entries = new HashMap<>();
		for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
			if (!entry.isDirectory()) {
				entries.put(entry.getName(), in.readAllBytes());
			}
		}
		return new MemoryJarFile(entries, lastModified);
	}

	@Override
	public byte[] getEntryData(JarEntry entry) {
		return entries.get(entry.getName());
	}
}
