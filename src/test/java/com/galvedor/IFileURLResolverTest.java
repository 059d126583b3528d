/*
 * Checks that IFileURLResolver turns a jar: URL of a directory entry into a local directory
 * holding that entry's contents, and turns a file: URL into its File unchanged.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IFileURLResolverTest {

	@Test
	void extractsADirectoryResourceFromAJar(@TempDir Path tmp) throws IOException {
		Path jar = tmp.resolve("server.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			// The entries are two directories, a file under each, and jdbc-driversX, a sibling
			// whose name starts with the directory's and must not be taken as part of it.
			for (String name : new String[] { "jdbc-drivers/", "jdbc-drivers/derby/", "jdbc-drivers/derby/derby.jar", "jdbc-drivers/README", "jdbc-driversX" }) {
				out.putNextEntry(new JarEntry(name));
				if (!name.endsWith("/")) {
					out.write(name.getBytes());
				}
			}
		}
		// A null parent keeps the lookup to this jar alone, so getResource yields a jar: URL.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null)) {
			URL url = loader.getResource("jdbc-drivers");
			assertEquals("jar", url.getProtocol());
			File dir = new IFileURLResolver() {}.resolveURL(url);
			assertTrue(dir.isDirectory());
			assertEquals("jdbc-drivers", dir.getName());
			assertEquals("jdbc-drivers/derby/derby.jar", Files.readString(dir.toPath().resolve("derby/derby.jar")));
			// Only derby and README are listed, so jdbc-driversX was left out.
			assertEquals(2, dir.list().length);
		}
		// A plain file: URL resolves to that same directory.
		assertEquals(tmp.toFile(), new IFileURLResolver() {}.resolveURL(tmp.toUri().toURL()));
	}
}
