/*
 * Tests the server shell both as a separate process and as an object. The first test writes a
 * minimal configuration and starts the shell's main in a child JVM inside the temp directory. It
 * polls until the web server answers and the push module is ready, then stops the server through
 * the stop file and checks what it left on disk. The other tests build ServerShell objects
 * directly to check CORS origins and the exit codes a supervisor sees on restart, update and
 * dispose.
 */
package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.push.engine.PushServerModule;
import com.galvedor.server.tools.ServerUpdater;
import com.galvedor.server.tools.ServiceWrapper;
import com.galvedor.server.user.InitialAdminPassword;

import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerShellTest {

	@TempDir
	Path dir;

	@Test
	void mainOpensTheDatabaseStartsTheModulesServesTheWebRootAndStopsOnTheStopFile() throws Exception {
		// Both ports are found free on loopback before the child takes them: one for HTTP, the
		// other given to the database as $dbPort.
		int port = freePort(), dbPort = freePort();
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<prop class=\"com.galvedor.server.prop.WebServerPortConfig\" name=\"http\"><IntProp name=\"port\">" + port + "</IntProp>"
				+ "<StringProp name=\"bindAddress\">127.0.0.1</StringProp></prop><IntProp name=\"$dbPort\">" + dbPort + "</IntProp>"
				+ "<prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"default\"/></prop></props>");
		// Runs the same java binary and class path as the test, in the temp dir. All output goes
		// to console.txt, which feeds the failure messages.
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ServerShell.class.getName()).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
		try {
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest page = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/iiziApp.html")).timeout(Duration.ofSeconds(5)).build();
			HttpResponse<String> answer = null;
			// Polls for up to 30 seconds. A refused connection means the server is still starting,
			// unless the process has died, in which case the test fails at once and shows the
			// console.
			for (long end = System.currentTimeMillis() + 30000; answer == null && System.currentTimeMillis() < end;) {
				try {
					answer = client.send(page, HttpResponse.BodyHandlers.ofString());
				} catch (java.io.IOException notYet) {
					assertTrue(server.isAlive(), () -> console());
					Thread.sleep(100);
				}
			}
			assertEquals(200, answer.statusCode(), this::console);
			assertTrue(answer.body().contains("<html"), answer.body());
			// the modules are told that the server is ready once its web server answers
			HttpRequest options = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + PushServerModule.ENDPOINT_BASE + "/keys"))
					.method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build();
			String allow = null;
			// Polls the push module's endpoint for up to 10 more seconds, until its Allow header
			// reads POST, OPTIONS.
			for (long end = System.currentTimeMillis() + 10000; !"POST, OPTIONS".equals(allow) && System.currentTimeMillis() < end; Thread.sleep(100)) {
				allow = client.send(options, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Allow").orElse(null);
			}
			assertEquals("POST, OPTIONS", allow, this::console);
			// the first start on an empty database seeds the administrator; the well-known documents are served
			assertTrue(Files.readString(dir.resolve(InitialAdminPassword.FILE_NAME)).contains("Account:  admin"), this::console);
			// The document is written while the server runs, so it must be served from disk
			// without a restart.
			Files.createDirectories(dir.resolve(ServerShell.ROOT_DIRECTORY + "/.well-known"));
			Files.writeString(dir.resolve(ServerShell.ROOT_DIRECTORY + "/.well-known/webauthn"), "{\"origins\":[\"https://example.test\"]}");
			HttpResponse<String> webauthn = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/.well-known/webauthn"))
					.build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, webauthn.statusCode(), this::console);
			assertEquals("{\"origins\":[\"https://example.test\"]}", webauthn.body());
			// The stop file must end the process within 20 seconds, with exit code 0.
			Files.writeString(dir.resolve(ServiceWrapper.SERVER_STOP), "stop");
			assertTrue(server.waitFor(20, TimeUnit.SECONDS), this::console);
			assertEquals(0, server.exitValue(), this::console);
		} finally {
			// Kills the child in every case, so a failing test leaves no server holding the ports.
			server.destroyForcibly();
		}
		assertTrue(Files.isRegularFile(dir.resolve("root/iz/css/dir.css")));
		try (java.util.stream.Stream<Path> database = Files.list(dir.resolve("db"))) {
			assertTrue(database.findAny().isPresent(), this::console);
		}
		assertTrue(Files.readString(dir.resolve("logs/server-1.log")).contains("Server started"));
	}

	@Test
	void corsAllowsTheOriginsOfTheDomainsAnEnvironmentNamesOverTLSWhenItRequiresIt() throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		// The shop environment allows one host and one wildcard domain and requires TLS. The open
		// environment names no domain.
		Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"shop\"><StringProp name=\"allowedDomains\">shop.example.com, *.example.org</StringProp>"
				+ "<BoolProp name=\"requireTLS\">true</BoolProp></prop><prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"open\"/></prop></props>");
		ServerShell shell = new ServerShell(dir.toFile(), Map.of());
		// A host under the wildcard domain is allowed over https for the shop host. The same host
		// over http is refused because TLS is required, and a host matching neither entry is
		// refused too.
		assertTrue(shell.isOriginAllowedForCORS("https://www.example.org", "shop.example.com"));
		assertFalse(shell.isOriginAllowedForCORS("http://www.example.org", "shop.example.com"));
		assertFalse(shell.isOriginAllowedForCORS("https://other.example.com", "shop.example.com"));
		// an environment that names no domain serves every host, but opens no origin
		assertFalse(shell.isOriginAllowedForCORS("https://a.test", "b.test"));
		shell.dispose();
	}

	private static int freePort() throws java.io.IOException {
		// Port 0 lets the system pick a free port. The socket is closed on return, so the child
		// can bind that port.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	/**
	 * Serves as the lazy message of failing assertions. If the console file cannot be read, it
	 * returns the exception text instead.
	 */
	private String console() {
		try {
			return Files.readString(dir.resolve("console.txt"));
		} catch (java.io.IOException e) {
			return e.toString();
		}
	}

	@Test
	void restartAndUpdateEndTheWaitWith100And101UnderASupervisor() throws Exception {
		ServerShell shell = new ServerShell(dir.toFile(), Map.of());
		// readOptions returns null for options it accepts. Without a supervisor, a restart is
		// refused.
		assertNull(ServerShell.readOptions(new String[] { "-supervisor", "none" }));
		assertEquals(ServerShell.ExitRefusal.UNSUPERVISED, shell.restart(false, "tester"));
		try {
			assertNull(ServerShell.readOptions(new String[] { "-supervisor", "wrapper", "-allowUnsignedUpdate" }));
			// The pending update and the options are static, so the finally block resets both for
			// the other tests.
			ServerShell.setPendingUpdate(null);
			assertEquals(ServerShell.ExitRefusal.NO_UPDATE_PENDING, shell.restart(true, "tester"));
			File pkg = Files.writeString(dir.resolve("update.jar"), "jar").toFile();
			ServerShell.setPendingUpdate(pkg);
			// Under a supervisor, with a package pending, the update restart is accepted. A stop
			// after it is refused as already exiting.
			assertNull(shell.restart(true, "tester"));
			assertEquals(ServerShell.ExitRefusal.ALREADY_EXITING, shell.stop("tester"));
			// The wait ends with 101 for an update. The shell has also written the request file
			// the updater reads, holding the package path, the requester and the unsigned flag.
			assertEquals(101, shell.waitForExit());
			Properties request = new Properties();
			try (FileReader in = new FileReader(new File(shell.getUpdatesDirectory(), ServerUpdater.REQUEST))) {
				request.load(in);
			}
			assertEquals(pkg.getAbsolutePath(), request.getProperty("package"));
			assertEquals("tester", request.getProperty("requestedBy"));
			assertEquals("true", request.getProperty("allowUnsigned"));

			ServerShell again = new ServerShell(dir.toFile(), Map.of());
			assertNull(again.restart(false, "tester"));
			// A plain restart ends the wait with 100.
			assertEquals(100, again.waitForExit());
		} finally {
			ServerShell.setPendingUpdate(null);
			ServerShell.readOptions(new String[] { "-supervisor", "none", "-allowUnsignedUpdate", "false" });
		}
	}

	@Test
	void aShellDisposedWithoutAnExitAskedEndsTheWaitForItsExitAsAStop() throws Exception {
		// as the licence shutdown of the hub module disposes of the shell
		ServerShell shell = new ServerShell(dir.toFile(), Map.of());
		shell.dispose();
		// The wait runs on another thread and fails after 5 seconds, so a wait that never ends
		// cannot hang the build. dispose alone must make it return 0.
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(5), shell::waitForExit));
	}
}
