/*
 * Starts JakartaEEServer's main in a separate JVM on the test's class path, with the temporary
 * directory as working directory. It checks the exit code of each run, and what the Start class
 * wrote into a file there.
 */
package com.galvedor.server.jakarta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvedor.server.ServerShell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JakartaEEServerTest {

	@TempDir
	Path dir;

	/**
	 * The start class of the runs: it writes its arguments and whether the shell exists, and fails
	 * on the argument "fail".
	 */
	public static class Start {
		public static void main(String[] args) throws Exception {
			if (args[0].equals("fail")) {
				throw new IllegalStateException("start class failure");
			}
			// The file "started" lands in the child's working directory, the temporary directory;
			// the flag is true only if a JakartaEEServer existed and was the ServerShell instance
			// when main ran.
			Files.writeString(Path.of("started"), String.join(" ", args) + " " + (JakartaEEServer.getInstance() != null && ServerShell.getInstance() == JakartaEEServer.getInstance()));
		}
	}

	@Test
	void runsTheStartClassWithTheJakartaArgumentsAfterCreatingTheShell() throws Exception {
		// Start receives a and b, so the second -jakartaee value c does not reach it.
		assertEquals(0, run("-jakartaee", "a", "-class", Start.class.getName(), "b", "-jakartaee", "c"));
		assertEquals("a b true", Files.readString(dir.resolve("started")));
		// Exit 9 when either -class or -jakartaee is missing; exit 8 when the start class throws
		// or cannot be found.
		assertEquals(9, run("-jakartaee", "a"));
		assertEquals(9, run("-class", Start.class.getName()));
		assertEquals(8, run("-jakartaee", "fail", "-class", Start.class.getName()));
		assertEquals(8, run("-jakartaee", "a", "-class", "no.such.StartClass"));
	}

	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), JakartaEEServer.class.getName()));
		command.addAll(List.of(args));
		// Output and errors are discarded so the child never blocks on a full pipe, and waitFor
		// returns its exit code.
		return new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}
}
