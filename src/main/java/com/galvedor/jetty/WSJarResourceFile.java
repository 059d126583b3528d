package com.galvedor.jetty;

import com.galvedor.util.IJarFile;

import java.net.URISyntaxException;
import java.net.URL;
import java.time.Instant;
import java.util.jar.JarEntry;

import org.eclipse.jetty.util.resource.MemoryResource;
import org.eclipse.jetty.util.resource.Resource;

/**
 * A resource file of an application jar, served by the web server.
 */
public class WSJarResourceFile {

	private final IJarFile jar;
	private final JarEntry entry;
	private final long lastModified;
	private final URL url;

	/**
	 * @param jar The application jar.
	 * @param entry The entry of the file.
	 * @param lastModified The time of the file in ms.
	 * @param url The URL of the entry.
	 */
	public WSJarResourceFile(IJarFile jar, JarEntry entry, long lastModified, URL url) {
		this.jar = jar;
		this.entry = entry;
		this.lastModified = lastModified;
		this.url = url;
	}

	/**
	 * @return The content of the file, or null when it cannot be read.
	 */
	public byte[] getData() {
		return jar.getEntryData(entry);
	}

	/**
	 * @return The resource served for the file, or null when it cannot be read.
	 */
	Resource newResource() {
		byte[] data = getData();
		if (data == null) {
			return null;
		}
		try {
			return new MemoryResource(url.toURI(), data) {
				@Override
				public Instant lastModified() {
					return Instant.ofEpochMilli(lastModified);
				}
			};
		} catch (URISyntaxException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return url.toString();
	}
}
