/*
 * Starts ServerShell as a child JVM with the demo Module project and a config that puts HTTP on a
 * free loopback port. It then checks over HTTP that the application is listed, described and
 * served. After the project's settings are rewritten, it waits for the new name to be listed.
 * Finally, a stop file must make the server exit with 0. The server's merged output goes to
 * console.txt, which every failure message quotes.
 */
package com.galvedor.server.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.ServerShell;
import com.galvedor.server.tools.ServiceWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppLoadingTest {

	@TempDir
	Path dir;

	@Test
	void aModuleProjectLoadsAtStartIsListedServedAndReloadedOnAChange() throws Exception {
		int port;
		// Port 0 gets a free port from the system. The probe socket closes before the server binds
		// that port.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		Path project = DemoProject.write(dir.resolve("demo-project"), "Demo one");
		// createDirectories returns server/conf, and its parent is the server's working directory,
		// to which CONFIG_FILE is resolved.
		Path server = Files.createDirectories(dir.resolve("server/conf")).getParent();
		Files.writeString(server.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<prop class=\"com.galvedor.server.prop.WebServerPortConfig\" name=\"http\"><IntProp name=\"port\">" + port + "</IntProp>"
				+ "<StringProp name=\"bindAddress\">127.0.0.1</StringProp></prop><StringProp name=\"$defaultConfigEnv\">default</StringProp>"
				+ "<prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"default\"/></prop></props>");
		// Merging stderr into stdout puts all the server's output in console.txt.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				ServerShell.class.getName(), "-app", "demo", "-project", project.toString()).directory(server.toFile()).redirectErrorStream(true)
				.redirectOutput(server.resolve("console.txt").toFile()).start();
		try {
			String base = "http://127.0.0.1:" + port;
			awaitApps(base, "Demo one", process, server);
			String app = get(base + "/iizi/iiziRun/app.json?app=demo", process, server);
			assertTrue(app.contains("iz/css/dir.css"), app);
			assertTrue(get(base + "/apps", process, server).contains("/app/demo/"));
			assertTrue(get(base + "/app/demo/", process, server).contains("<html"));

			// A change of the project's files reloads the application
			DemoProject.setName(project, "Demo two");
			awaitApps(base, "Demo two", process, server);

			// The server watches its working directory for this file. Exit value 0 is required
			// within 20 s.
			Files.writeString(server.resolve(ServiceWrapper.SERVER_STOP), "stop");
			assertTrue(process.waitFor(20, TimeUnit.SECONDS), () -> console(server));
			assertEquals(0, process.exitValue(), () -> console(server));
		} finally {
			// This ends the server if an assertion failed; after a normal exit it has no effect.
			process.destroyForcibly();
		}
	}

	/** Waits for the application list to hold the application "demo" of the name. */
	private static void awaitApps(String base, String name, Process process, Path server) throws Exception {
		String apps = "";
		// Polls every 100 ms for up to 20 s until the name is listed, so a reload that is still in
		// progress is waited for.
		for (long end = System.currentTimeMillis() + 20000; !apps.contains("\"name\":\"" + name + "\"") && System.currentTimeMillis() < end; Thread.sleep(100)) {
			apps = get(base + "/iizi/iiziRun/apps.json", process, server);
		}
		assertTrue(apps.contains("\"id\":\"demo\"") && apps.contains("\"name\":\"" + name + "\""), () -> console(server));
	}

	/** The answer of a GET, once the server answers; it must be 200. */
	private static String get(String url, Process process, Path server) throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).build();
		// An IOException means the server is not listening yet, so the request is retried for up
		// to 30 s while the process lives. A non-200 answer fails at once.
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
			try {
				HttpResponse<String> answer = client.send(request, HttpResponse.BodyHandlers.ofString());
				assertEquals(200, answer.statusCode(), () -> url + ": " + answer.body() + console(server));
				return answer.body();
			} catch (IOException notYet) {
				assertTrue(process.isAlive() && System.currentTimeMillis() < end, () -> console(server));
			}
		}
	}

	/**
	 * Returns the exception's text if the file can't be read, so a failure message can always be
	 * built.
	 */
	private static String console(Path server) {
		try {
			return Files.readString(server.resolve("console.txt"));
		} catch (IOException e) {
			return e.toString();
		}
	}
}
