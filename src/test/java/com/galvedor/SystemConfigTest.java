package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemConfigTest {

	@Test
	void startInstallsTheJarURLProtocols(@TempDir Path tmp) throws Exception {
		Path jar = tmp.resolve("lib.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("a/b.txt"));
			out.write("in the jar".getBytes());
		}
		assertEquals(System.getProperty("java.version"), SystemConfig.javaVersion);

		URL base = URI.create("xjar:" + jar.toUri() + "!/").toURL();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { base }, null);
				InputStream in = loader.getResourceAsStream("a/b.txt")) {
			assertEquals("in the jar", new String(in.readAllBytes()));
			assertEquals(null, loader.getResource("a/missing.txt"));
		}
		// the jar is read anew, not held open
		Files.delete(jar);
		assertThrows(IOException.class, () -> new URL(base, "a/b.txt").openStream().close());
		assertThrows(FileNotFoundException.class, () -> URI.create("memjar:none!/x").toURL().openStream().close());
	}
}
