/*
 * Drives the server administration's applications page through an add, edit and delete cycle
 * against a real server shell. The archive helper builds the demo project in a separate JVM to get
 * an application archive. The test copies that archive under two names, then adds an application
 * from the first copy. It edits the application to point at the second copy and finally deletes
 * it. After each step it checks the shell's loaded application, the saved configuration file and
 * the page's table.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.app.builder.ApplicationDistributorCommandLine;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.DemoProject;
import com.galvedor.server.db.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationsDesktopTest {

	@TempDir
	Path dir;

	/** The distribution archive of the demo project, built by the distribution builder. */
	private Path archive() throws Exception {
		// The demo project is written under the temporary directory; the builder later leaves
		// Demo.jar inside it, which is the path returned below.
		final Path project = DemoProject.write(dir.resolve("demo"), "Demo");
		// Running the builder with this JVM's own java binary and class path keeps the child
		// process on the same code as the test; stdout and stderr are merged into console.txt.
		final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				ApplicationDistributorCommandLine.class.getName(), "-silent", project.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("console.txt").toFile()).start();
		// A build that hangs fails the test after 60 seconds instead of blocking it.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// On a non-zero exit the builder's whole console output becomes the failure message.
		assertEquals(0, process.exitValue(), Files.readString(dir.resolve("console.txt")));
		return project.resolve("Demo.jar");
	}

	@Test
	void anApplicationIsAddedFromItsArchiveEditedReloadedAndDeleted() throws Exception {
		// The test database is opened before any page is made.
		TestDatabase.open();
		final Path archive = archive();
		// Two copies of one archive give the edit step a different file name, so the configuration
		// file shows which copy is in use.
		final Path first = Files.copy(archive, dir.resolve("demo-1.jar")), second = Files.copy(archive, dir.resolve("demo-2.jar"));
		// createDirectories returns the conf directory, so getParent yields the server root that
		// contains it.
		final Path server = Files.createDirectories(dir.resolve("server/conf")).getParent();
		// A minimal configuration whose default environment is named "default", which the add
		// dialog is expected to preselect.
		Files.writeString(server.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<StringProp name=\"$defaultConfigEnv\">default</StringProp><prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"default\"/></prop></props>");
		final ServerShell shell = new ServerShell(server.toFile(), Map.of()) {
		};
		try {
			final AdminSession session = new AdminSession();
			session.answer = 0;
			final VirtualSpace page = session.open("applications");
			final VSTable table = page.getTable("applications/applications");

			// Actions report success by returning null; addApp opens an empty details dialog.
			assertNull(page.getAction("applications/addApp").invokeExecute(null));
			assertEquals("default", page.getField("applicationDetails/env").get_String());
			page.getField("applicationDetails/name").set_String("demo");
			// The file field takes the absolute path of the first copy, which the save step loads
			// and records in the configuration.
			page.getField("applicationDetails/file").set_String(first.toString());
			page.getField("applicationDetails/description").set_String("The demo");
			assertTrue(page.getAction("applicationDetails/save").isEnabled());
			assertNull(page.getAction("applicationDetails/save").invokeExecute(null));
			// An empty error message confirms that the archive was loaded without complaint.
			assertEquals("", page.getField("applicationDetails/errorMessage").get_String());
			final AppFactory loaded = shell.getApplication("demo");
			assertNotNull(loaded, "the application is loaded from its archive");
			// The saved configuration must name demo-1.jar, proving the definition was persisted
			// and not only held in memory.
			assertTrue(Files.readString(shell.getServerConfigFile().toPath()).contains("demo-1.jar"));
			assertEquals(1, table.getRowCount());
			// Column 1 of the row holds the application name.
			assertEquals("demo", table.getRow(0).getValue(1).toString());

			// The archive moved: the edited definition reloads the application from the new file.
			table.setSelection(0);
			// With row 0 selected, editApp fills the dialog from the stored definition, so the
			// description typed earlier comes back.
			assertNull(page.getAction("applications/editApp").invokeExecute(null));
			assertEquals("The demo", page.getField("applicationDetails/description").get_String());
			page.getField("applicationDetails/file").set_String(second.toString());
			assertNull(page.getAction("applicationDetails/save").invokeExecute(null));
			assertEquals("", page.getField("applicationDetails/errorMessage").get_String());
			// A different AppFactory instance after saving shows the application was loaded again
			// from the new file, not kept as it was.
			assertNotSame(loaded, shell.getApplication("demo"), "the application is reloaded");
			assertNotNull(shell.getApplication("demo"));
			assertTrue(Files.readString(shell.getServerConfigFile().toPath()).contains("demo-2.jar"));

			table.setSelection(0);
			// The delete is confirmed by the session's preset answer 0.
			assertNull(page.getAction("applications/deleteApp").invokeExecute(null));
			// Deleting unloads the application, removes its server app config, empties the table
			// and drops the archive from the saved file.
			assertNull(shell.getApplication("demo"));
			assertNull(shell.getServerSettings().findServerAppConfig("demo"));
			assertEquals(0, table.getRowCount());
			assertFalse(Files.readString(shell.getServerConfigFile().toPath()).contains("demo-2.jar"));
		}
		finally {
			// The shell is disposed even when an assertion fails, so later tests do not inherit
			// it.
			shell.dispose();
		}
	}
}
