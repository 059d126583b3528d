/*
 * Serves "xjar:" URLs by opening the named jar on each connect, copying one file entry into a byte
 * array and closing the jar before any data is handed out. Each connection caches its own bytes
 * and entry time, so the stream, length and time getters read the jar at most once per connection.
 */
package com.galvedor.util.xjar;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The "xjar:" URL protocol: {@code xjar:<file URL of a jar>!/<entry>}, e.g.
 * {@code xjar:file:/opt/app/lib.jar!/com/example/Main.class}. Each access opens the jar, reads the
 * entry into memory and closes the jar again. Installed by {@link XJarURLStreamHandlerFactory}.
 */
public class Handler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new URLConnection(url) {
			private byte[] data;
			private long lastModified;

			@Override
			public void connect() throws IOException {
				// A connection that has read its entry returns at once; a failed connect leaves
				// connected false, so the next call tries again.
				if (connected) {
					return;
				}
				// For the example URL, getFile gives
				// "file:/opt/app/lib.jar!/com/example/Main.class", which is split at "!/" into the
				// jar's file URL and the entry name.
				String spec = url.getFile();
				int sep = spec.indexOf("!/");
				if (sep < 0) {
					throw new MalformedURLException("No \"!/\" in " + url);
				}
				String entryName = spec.substring(sep + 2);
				Path jarPath;
				try {
					jarPath = Path.of(new URI(spec.substring(0, sep)));
				} catch (URISyntaxException | IllegalArgumentException e) {
					throw new MalformedURLException("Invalid jar file URL in " + url + ": " + e.getMessage());
				}
				try (JarFile jar = new JarFile(jarPath.toFile())) {
					// The root URL ending in "!/" gives an empty name; it and directory entries
					// have no bytes, so both report not found.
					JarEntry entry = entryName.isEmpty() ? null : jar.getJarEntry(entryName);
					if (entry == null || entry.isDirectory()) {
						throw new FileNotFoundException("Entry \"" + entryName + "\" not found in " + jarPath);
					}
					try (InputStream in = jar.getInputStream(entry)) {
						data = in.readAllBytes();
					}
					lastModified = entry.getTime();
				}
				connected = true;
			}

			@Override
			public InputStream getInputStream() throws IOException {
				connect();
				return new ByteArrayInputStream(data);
			}

			@Override
			public long getContentLengthLong() {
				try {
					connect();
				} catch (IOException e) {
					// -1 here and 0 below are the URLConnection values for an unknown length and
					// time.
					return -1;
				}
				return data.length;
			}

			@Override
			public long getLastModified() {
				try {
					connect();
				} catch (IOException e) {
					return 0;
				}
				return lastModified;
			}
		};
	}
}
