package com.galvedor.util;

import com.galvedor.util.xjar.Handler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A jar file read through the "xjar:" URL protocol, which reads its entries into memory on each
 * access, so that the file is neither kept open nor locked.
 */
public class XJarFile implements IJarFile {

	/** The jar files loaded, by file; a file is loaded once until {@link #clearLoadedFilesList()}. */
	private static final HashMap<File, XJarFile> loadedFiles = new HashMap<>();

	private final File file;
	private final URL url;
	private final long lastModified;
	private final long length;

	private XJarFile(File file) throws IOException {
		this.file = file;
		this.url = URL.of(URI.create("xjar:" + file.toURI() + "!/"), new Handler());
		this.lastModified = file.lastModified();
		this.length = file.length();
	}

	/**
	 * @param file The jar file.
	 * @return The jar file for its "xjar:" URL, the one loaded already for the same file.
	 * @throws IOException if the file name gives no valid URL.
	 */
	public static XJarFile getJarFile(File file) throws IOException {
		File key = file.getAbsoluteFile();
		synchronized (loadedFiles) {
			XJarFile jar = loadedFiles.get(key);
			if (jar == null) {
				jar = new XJarFile(key);
				loadedFiles.put(key, jar);
			}
			return jar;
		}
	}

	/**
	 * Forgets the jar files loaded, so that the next {@link #getJarFile(File)} reads them anew.
	 */
	public static void clearLoadedFilesList() {
		synchronized (loadedFiles) {
			loadedFiles.clear();
		}
	}

	/**
	 * @return The "xjar:" URL of the jar's root, for a class loader.
	 */
	public URL getURL() {
		return url;
	}

	@Override
	public byte[] getEntryData(JarEntry entry) {
		try (JarFile jar = new JarFile(file); InputStream in = jar.getInputStream(entry)) {
			return in.readAllBytes();
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	public JarEntry getJarEntry(String name) {
		try (JarFile jar = new JarFile(file)) {
			return jar.getJarEntry(name);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public InputStream getInputStream(JarEntry entry) throws IOException {
		try (JarFile jar = new JarFile(file); InputStream in = jar.getInputStream(entry)) {
			if (in == null) {
				throw new IOException("No entry \"" + entry.getName() + "\" in " + file);
			}
			return new ByteArrayInputStream(in.readAllBytes());
		}
	}

	@Override
	public Manifest getManifest() throws IOException {
		try (JarFile jar = new JarFile(file)) {
			return jar.getManifest();
		}
	}

	@Override
	public String getName() {
		return file.getPath();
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
			return new URL(url, entry.getName());
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid entry name \"" + entry.getName() + "\" in " + file, e);
		}
	}

	@Override
	public File getJarFile() {
		return file;
	}

	@Override
	public boolean hasChanged() {
		return file.lastModified() != lastModified || file.length() != length;
	}
}
