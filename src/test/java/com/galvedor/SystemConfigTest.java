/*
 * Checks the URL protocols SystemConfig installs. xjar: reads entries of a jar on disk and opens
 * the file again on each access, while memjar: reads entries of a jar held in memory by a
 * MemoryJarFile. Each test touches SystemConfig.javaVersion before using a protocol. The second
 * test shows that a memjar: URL stops working once its MemoryJarFile is unreachable, while a
 * JarClassLoader holding its own MemoryJarFile still serves the same entry.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.util.JarClassLoader;
import com.galvedor.util.JarFilePath;
import com.galvedor.util.MemoryJarFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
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

		// The base ends in !/ so the class loader resolves entry names inside the jar.
		URL base = URI.create("xjar:" + jar.toUri() + "!/").toURL();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { base }, null);
				InputStream in = loader.getResourceAsStream("a/b.txt")) {
			assertEquals("in the jar", new String(in.readAllBytes()));
			// A missing entry gives null, not an exception.
			assertEquals(null, loader.getResource("a/missing.txt"));
		}
		// the jar is read anew, not held open
		Files.delete(jar);
		// With the file gone, opening the same entry fails with an IOException.
		assertThrows(IOException.class, () -> new URL(base, "a/b.txt").openStream().close());
		// A memjar: name with no jar behind it fails with FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> URI.create("memjar:none!/x").toURL().openStream().close());
	}

	@Test
	void aJarInMemoryLeavesTheProtocolWithItsLastHolder() throws Exception {
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(new JarEntry("a/b.txt"));
			out.write("in memory".getBytes());
		}
		assertEquals(System.getProperty("java.version"), SystemConfig.javaVersion);
		MemoryJarFile app = memoryJar(jar.toByteArray());
		MemoryJarFile lib = memoryJar(jar.toByteArray());
		// The name of the memory jar forms the URL, and the part after !/ names the entry.
		URL url = URI.create(app.getName() + "!/a/b.txt").toURL();
		try (InputStream in = url.openStream()) {
			assertEquals("in memory", new String(in.readAllBytes()));
		}

		// An application loaded anew drops its former jar: its entries are not kept, but a module's
		// class loader keeps those of its library
		try (JarClassLoader loader = new JarClassLoader("module:m", List.of(new JarFilePath(lib, null)), null, List.of())) {
			app = null;
			lib = null;
			// System.gc does not force a collection, so the loop retries up to 50 times, 20 ms
			// apart, about one second in all, until the URL no longer opens.
			for (int i = 0; i < 50 && readable(url); i++) {
				System.gc();
				Thread.sleep(20);
			}
			assertThrows(FileNotFoundException.class, () -> url.openStream().close());
			try (InputStream in = loader.getResourceAsStream("a/b.txt")) {
				assertEquals("in memory", new String(in.readAllBytes()));
			}
		}
	}

	/**
	 * Reads the bytes back as a jar stream and builds a MemoryJarFile from it; app and lib come
	 * from separate calls, and the URL of one stops opening while the other is still held.
	 */
	private static MemoryJarFile memoryJar(byte[] jar) throws IOException {
		try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
			return MemoryJarFile.createJarFile(in, 0);
		}
	}

	/**
	 * Reports whether the URL opens, taking any IOException to mean unreadable.
	 */
	private static boolean readable(URL url) {
		try (InputStream in = url.openStream()) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
