package com.galvedor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Resolves the URL of a resource, such as a class path resource, to a local file.
 * The default methods handle "file:" URLs and "jar:" URLs; an implementation may handle others.
 */
public interface IFileURLResolver {

	/**
	 * Resolves a URL to a local file or directory. A "file:" URL gives its file. A resource inside a
	 * jar ("jar:" URL) is extracted, with everything below it when it is a directory, to a new
	 * temporary directory that is deleted when the VM exits.
	 * @param url the URL.
	 * @return the file or directory.
	 * @throws IOException if the URL cannot be resolved or the resource not extracted.
	 */
	default File resolveURL(URL url) throws IOException {
		switch (url.getProtocol()) {
		case "file":
			try {
				return new File(url.toURI());
			} catch (URISyntaxException | IllegalArgumentException e) {
				throw new IOException("Invalid file URL " + url, e);
			}
		case "jar":
			JarURLConnection conn = (JarURLConnection) url.openConnection();
			conn.setUseCaches(false);
			String entryName = conn.getEntryName();
			if (entryName == null) {
				throw new IOException("No resource in the jar URL " + url);
			}
			String name = entryName.endsWith("/") ? entryName.substring(0, entryName.length() - 1) : entryName;
			Path tempDir = Files.createTempDirectory("jar-resource");
			Path result = tempDir.resolve(name.substring(name.lastIndexOf('/') + 1));
			try (JarFile jar = conn.getJarFile()) {
				for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
					JarEntry entry = en.nextElement();
					String entName = entry.getName();
					if (!entName.equals(name) && !entName.startsWith(name + "/")) {
						continue;
					}
					Path target = result.resolve(entName.substring(name.length()).replaceFirst("^/", ""));
					if (entry.isDirectory()) {
						Files.createDirectories(target);
					} else {
						Files.createDirectories(target.getParent());
						try (InputStream in = jar.getInputStream(entry)) {
							Files.copy(in, target);
						}
					}
				}
			}
			if (!Files.exists(result)) {
				throw new IOException("Resource \"" + entryName + "\" not found in the jar URL " + url);
			}
			// registered parents first, so that they are deleted last
			try (var files = Files.walk(tempDir)) {
				files.forEach(p -> p.toFile().deleteOnExit());
			}
			return result.toFile();
		default:
			throw new IOException("Unsupported URL protocol \"" + url.getProtocol() + "\" for a local file: " + url);
		}
	}
}
