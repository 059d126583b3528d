/*
 * Runs ServiceWrapper.run for real. supervise builds an install directory, writes one exit code
 * per line for WrappedChild, and hands the wrapper the current JVM's java binary and class path.
 * Each test then checks the launches file, the codes left over, the wrapper log and the captured
 * console. Together these show which codes made the wrapper relaunch, run the updater, give up or
 * stop.
 */
package com.galvedor.server.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the supervisor on WrappedChild, whose exit codes come from the file codes; the back-off
 * after a crash is set to 0 by the -crashBackoffMs option.
 */
class ServiceWrapperTest
{
	@TempDir
	Path install;

	private final ByteArrayOutputStream console = new ByteArrayOutputStream();

	private int supervise(String codes) throws Exception
	{
		Files.createDirectories(install.resolve("lib"));
		Files.createDirectories(install.resolve("bin"));
		// WrappedChild reads codes and appends to launches relative to its working directory, so
		// these files only reach it because the wrapper starts the child in install.
		Files.writeString(install.resolve("codes"), codes);
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		return ServiceWrapper.run(new String[] {"-install", install.toString(), "-crashBackoffMs", "0", java, "-cp",
				System.getProperty("java.class.path"), WrappedChild.class.getName()}, new PrintStream(console, true));
	}

	private List<String> launches() throws Exception
	{
		return Files.readAllLines(install.resolve("launches"));
	}

	@Test
	void restartsUpdatesRelaunchesAndStopsOnAFatalCode() throws Exception
	{
		Path updates = Files.createDirectories(install.resolve("updates"));
		Files.writeString(updates.resolve("update.request"), "package=" + install.resolve("none.jar") + "\nrequestedBy=test\n");
		// Four launches use up 100, 101, 3 and 9. The 9 ends supervision and becomes run's result,
		// so the trailing 0 is left unread.
		assertEquals(9, supervise("100\n101\n3\n9\n0\n"));
		assertEquals(List.of("-supervisor wrapper", "-supervisor wrapper", "-supervisor wrapper", "-supervisor wrapper"),
				launches());
		assertEquals("0\n", Files.readString(install.resolve("codes")));
		// The 101 ran the updater, which took the request and refused its package.
		assertFalse(Files.exists(updates.resolve("update.request")));
		assertTrue(Files.readString(updates.resolve("update.result")).startsWith("FAILED The package is not a file"));
		assertTrue(Files.readString(install.resolve(ServiceWrapper.WRAPPER_LOG)).contains("starting the previous version"));
	}

	@Test
	void givesUpAfterFiveRelaunchesInTheWindow() throws Exception
	{
		// With the back-off at 0, all six crashes with code 3 fall inside the window. The sixth is
		// not relaunched and its 3 is returned, so the last line, 0, is never used.
		assertEquals(3, supervise("3\n3\n3\n3\n3\n3\n0\n"));
		assertEquals(6, launches().size());
		assertTrue(console.toString().contains("for the 6th time within 300 s: not relaunched"));
	}

	@Test
	void serviceStopAsksTheServerToStop() throws Exception
	{
		assertEquals(0, supervise("stop\n0\n"));
		assertEquals(1, launches().size());
		assertFalse(Files.exists(install.resolve(ServiceWrapper.SERVER_STOP)));
		assertTrue(console.toString().contains("stopped by the service stop"));
	}
}
