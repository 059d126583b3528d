/*
 * Checks JdkLibraryResolver, which rewrites ProGuard settings that name the JDK's jmods. If the
 * running JDK has no jmods, the -libraryjars line points to a cache of jars built from the JDK's
 * modules under user.home. If it has them, the settings come out unchanged. user.home is swapped
 * for a temporary directory around each run so that any cache lands there, and it is put back in
 * finally.
 */
package com.galvedor.app.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdkLibraryResolverTest {

	@Test
	void theJmodsOfProGuardSettingsBecomeTheCacheOfModuleJars(@TempDir Path dir) throws Exception {
		File javaHome = new File(System.getProperty("java.home")).getCanonicalFile();
		// A JDK with its jmods keeps them: the settings are copied unchanged
		boolean hasJmods = new File(javaHome, "jmods/java.base.jmod").isFile();
		Path settings = dir.resolve("app.pro");
		// The filter after the path keeps jars and module-info.class out; the -dontwarn line
		// checks that the lines after it are carried over.
		Files.writeString(settings, "-libraryjars <java.home>/jmods(!**.jar;!module-info.class)\n-dontwarn\n", StandardCharsets.UTF_8);
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.resolve("home").toString());
		try {
			JdkLibraryResolver.main(new String[] { settings.toString() });
		} finally {
			System.setProperty("user.home", userHome);
		}
		// The rewritten settings are written next to the input, with -jmods added to its name.
		String result = Files.readString(dir.resolve("app.pro-jmods"), StandardCharsets.UTF_8);
		if (hasJmods) {
			assertTrue(result.contains("<java.home>/jmods"));
			return;
		}
		String line = result.lines().findFirst().orElseThrow();
		assertFalse(line.contains("<java.home>"));
		// The cache directory is the text between -libraryjars and the opening parenthesis of the
		// filter.
		File cache = new File(line.substring("-libraryjars ".length(), line.indexOf('(')));
		// <user.home>/.<dir>/jdk-lib-cache/<JDK identity>
		assertEquals(dir.resolve("home").toFile().getCanonicalFile(), cache.getParentFile().getParentFile().getParentFile().getCanonicalFile());
		assertEquals("jdk-lib-cache", cache.getParentFile().getName());
		// Each module becomes a jar named after it; the java.base jar keeps its classes but has no
		// module-info.class.
		try (JarFile base = new JarFile(new File(cache, "java.base.jar"))) {
			assertTrue(base.getJarEntry("java/lang/Object.class") != null);
			assertTrue(base.getJarEntry("module-info.class") == null);
		}
		assertTrue(result.endsWith("-dontwarn\n"));
	}

	@Test
	void aCanceledResolutionLeavesNoCache(@TempDir Path dir) throws IOException {
		File javaHome = new File(System.getProperty("java.home"));
		// With jmods present there is no cache to build, so there is nothing to cancel.
		if (new File(javaHome, "jmods/java.base.jmod").isFile()) {
			return;
		}
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.toString());
		try {
			// A monitor that reports canceled from the start.
			IAppBuildMonitor canceled = new IAppBuildMonitor() {
				public boolean isCanceled() {
					return true;
				}

				public void worked(int work) {
				}
			};
			IOException e = assertThrows(IOException.class, () -> JdkLibraryResolver.resolveLibraryPath(javaHome, canceled));
			assertEquals("Operation canceled", e.getMessage());
			// A canceled run must leave no regular file under the new user.home, so no partial
			// cache is left behind.
			try (var files = Files.walk(dir)) {
				assertEquals(0, files.filter(Files::isRegularFile).count());
			}
			// A directory without a JDK's release and module image is refused
			assertThrows(IOException.class, () -> JdkLibraryResolver.resolveLibraryPath(dir.toFile(), null));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
