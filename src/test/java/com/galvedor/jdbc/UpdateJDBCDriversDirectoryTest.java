/*
 * Checks the command-line driver copier end to end by running its main as a separate process
 * against a temporary destination. The first run must copy each of the five jars under the derby
 * test resource byte for byte. A second run must leave an untouched copy alone and restore a
 * corrupted one. Exit codes for a missing argument and a missing destination are checked on their
 * own.
 */
package com.galvedor.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs UpdateJDBCDriversDirectory's main in a child JVM: it exits with System.exit on failure,
 * and it makes its destination the drivers directory of the JVM.
 */
class UpdateJDBCDriversDirectoryTest {

	@TempDir
	Path dir;

	/**
	 * Launches the java executable of the running JVM with the same class path, so the child sees
	 * the classes under test. Its output is discarded, and the result is the exit code that
	 * waitFor returns.
	 */
	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), UpdateJDBCDriversDirectory.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@Test
	void copiesTheDriversAndSkipsUnchangedFiles() throws Exception {
		// Converting the resource URL to a Path only works while the test resources lie in a
		// directory, not inside a jar.
		Path source = Path.of(getClass().getClassLoader().getResource("jdbc-drivers").toURI()).resolve("derby");
		assertEquals(0, run(dir.toString()));
		List<Path> jars;
		try (var list = Files.list(source)) {
			// Sorted so that get(0) and get(1) name the same two jars on every platform.
			jars = list.sorted().toList();
		}
		assertEquals(5, jars.size());
		for (Path jar : jars) {
			assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(dir.resolve("derby").resolve(jar.getFileName())));
		}
		// An unchanged file keeps its time, a changed one is replaced.
		Path unchanged = dir.resolve("derby").resolve(jars.get(0).getFileName());
		Path changed = dir.resolve("derby").resolve(jars.get(1).getFileName());
		// Setting the time to the epoch marks this copy: if the second run rewrote it, the time
		// would no longer be 0.
		Files.setLastModifiedTime(unchanged, FileTime.fromMillis(0));
		Files.write(changed, new byte[] { 1, 2, 3 });
		assertEquals(0, run(dir.toString()));
		assertEquals(0, Files.getLastModifiedTime(unchanged).toMillis());
		assertArrayEquals(Files.readAllBytes(jars.get(1)), Files.readAllBytes(changed));
	}

	@Test
	void badUseExits9AndAMissingDestination1() throws Exception {
		// No arguments at all is a usage error with code 9; a destination directory that does not
		// exist gives 1.
		assertEquals(9, run());
		assertEquals(1, run(dir.resolve("missing").toString()));
	}
}
