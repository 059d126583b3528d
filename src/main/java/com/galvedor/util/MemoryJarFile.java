package com.galvedor.util;

import com.galvedor.util.memjar.Handler;
import com.galvedor.util.memjar.MemoryJarURLStreamHandlerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * A jar file held in memory, such as an application jar loaded from the database. Its entries are
 * registered with the "memjar:" URL protocol, so that their URLs can be read by class loaders and
 * the web server.
 */
public class MemoryJarFile implements IJarFile {

	private static final AtomicLong counter = new AtomicLong();

	private final String name;
	private final Map<String, JarEntry> entries;
	private final Map<String, byte[]> contents;
	private final Manifest manifest;
	private final long lastModified;

	private MemoryJarFile(String name, Map<String, JarEntry> entries, Map<String, byte[]> contents, Manifest manifest, long lastModified) {
		this.name = name;
		this.entries = entries;
		this.contents = contents;
		this.manifest = manifest;
		this.lastModified = lastModified;
		Handler.register(name, contents);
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
		Map<String, JarEntry> entries = new LinkedHashMap<>();
		Map<String, byte[]> contents = new LinkedHashMap<>();
		for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
			entries.put(entry.getName(), entry);
			if (!entry.isDirectory()) {
				contents.put(entry.getName(), in.readAllBytes());
			}
		}
		return new MemoryJarFile("jar" + counter.incrementAndGet(), entries, contents, in.getManifest(), lastModified);
	}

	@Override
	public byte[] getEntryData(JarEntry entry) {
		return contents.get(entry.getName());
	}

	@Override
	public JarEntry getJarEntry(String entryName) {
		return entries.get(entryName);
	}

	@Override
	public InputStream getInputStream(JarEntry entry) throws IOException {
		byte[] data = contents.get(entry.getName());
		if (data == null) {
			throw new FileNotFoundException("Entry \"" + entry.getName() + "\" not found in " + name);
		}
		return new ByteArrayInputStream(data);
	}

	@Override
	public Manifest getManifest() {
		return manifest;
	}

	@Override
	public String getName() {
		return MemoryJarURLStreamHandlerFactory.PROTOCOL + ":" + name;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	@SuppressWarnings("deprecation")
	public URL getURL(JarEntry entry) {
		try {
			// The entry name is kept as it is, which URL.of would refuse for names with spaces
			return new URL(null, MemoryJarURLStreamHandlerFactory.PROTOCOL + ":" + name + "!/" + entry.getName(), new Handler());
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid entry name \"" + entry.getName() + "\" in " + getName(), e);
		}
	}

	@Override
	public File getJarFile() {
		return null;
	}

	@Override
	public boolean hasChanged() {
		return false;
	}
}
