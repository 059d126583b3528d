/*
 * Runs ApplicationDistributorCommandLine in a separate JVM on a written demo project. It then
 * checks that the jar built holds the application file and the module's assets under the
 * application's name, and that the manifest points to that file.
 */
package com.galvedor.app.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.galvedor.server.app.DemoProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationDistributorCommandLineTest {

	@TempDir
	Path dir;

	@Test
	void buildsAndVerifiesTheDistributionJarOfAModuleProject() throws Exception {
		Path project = DemoProject.write(dir.resolve("demo"), "Demo");
		// An extra asset is put in the module so that its copy into the jar can be checked.
		Files.writeString(project.resolve("iiziModule/assets/logo.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\"/>");
		// The child JVM uses this JVM's java and class path; its output and errors go to one file,
		// which becomes the message if the exit code is not 0.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				ApplicationDistributorCommandLine.class.getName(), project.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("console.txt").toFile()).start();
		// waitFor returns after 60 seconds even if the process is still running, and exitValue
		// then throws.
		process.waitFor(60, TimeUnit.SECONDS);
		assertEquals(0, process.exitValue(), Files.readString(dir.resolve("console.txt")));
		try (JarFile jar = new JarFile(project.resolve("Demo.jar").toFile())) {
			assertNotNull(jar.getEntry(ApplicationDistributor.APP_FILE));
			assertNotNull(jar.getEntry("Demo/assets/logo.svg"));
			assertEquals(ApplicationDistributor.APP_FILE, jar.getManifest().getMainAttributes().getValue("iiziApp-File"));
		}
	}
}
