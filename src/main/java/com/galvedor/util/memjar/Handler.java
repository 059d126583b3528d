package com.galvedor.util.memjar;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The "memjar:" URL protocol: {@code memjar:<jar name>!/<entry>}, the entries of the jars held in
 * memory that are registered here under their names. Installed by {@link MemoryJarURLStreamHandlerFactory}.
 */
public class Handler extends URLStreamHandler {

	/**
	 * The jars in memory by name: their entries' contents by entry name. The keys are weak: a jar's
	 * entries go once nothing holds its name, which its MemoryJarFile keeps.
	 */
	private static final Map<String, Map<String, byte[]>> jars = Collections.synchronizedMap(new WeakHashMap<>());

	/** Registers the entries of a jar in memory under a name, replacing those of the same name. */
	public static void register(String jarName, Map<String, byte[]> entries) {
		jars.put(jarName, entries);
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		String spec = url.getFile();
		int sep = spec.indexOf("!/");
		if (sep < 0) {
			throw new MalformedURLException("No \"!/\" in " + url);
		}
		Map<String, byte[]> entries = jars.get(spec.substring(0, sep));
		byte[] data = entries == null ? null : entries.get(spec.substring(sep + 2));
		return new URLConnection(url) {
			@Override
			public void connect() throws IOException {
				if (data == null) {
					throw new FileNotFoundException(url.toString());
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
				return data == null ? -1 : data.length;
			}
		};
	}
}
