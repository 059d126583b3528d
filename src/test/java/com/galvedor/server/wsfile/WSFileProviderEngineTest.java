/*
 * The @BeforeAll method launches main in a child JVM given the temporary directory, waits for it,
 * and loads the properties file it writes. Each test then asserts that its own entry is "OK". In
 * the child, start writes a config with a file root, a database port and a loopback HTTP port,
 * then starts a server shell. The checks run in turn, each storing "OK" or its stack trace, and
 * the shell is disposed before the file is written. The checks share the static shell, base URL
 * and HTTP client, so start must run before any of them.
 */
package com.galvedor.server.wsfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.urn.URNResourceType;
import com.galvedor.wsfile.IWSFile;
import com.galvedor.wsfile.IWSFileDownload;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files published by the file providers of the running server, downloaded at their generated URLs. The server runs in a child JVM
 * ({@link #main}) that runs the checks once for all tests, as it keeps one database pool per JVM and closes it when it stops.
 */
class WSFileProviderEngineTest {

	@TempDir
	static Path dir;

	/** The outcome of each check in the child JVM: "OK", or what failed. */
	static final Properties outcome = new Properties();

	@BeforeAll
	static void runChecks() throws Exception {
		// The child uses this JVM's java executable and class path. The exit code is not read, so
		// a child that fails shows up as a null or non-OK entry.
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				WSFileProviderEngineTest.class.getName(), dir.toString()).inheritIO().start().waitFor();
		try (Reader in = Files.newBufferedReader(dir.resolve("outcome.properties"))) {
			outcome.load(in);
		}
	}

	@Test
	void aPublishedFileIsServedAtItsURLUntilItsProviderIsDisposed() {
		assertEquals("OK", outcome.getProperty("published"));
	}

	@Test
	void aDownloadedUserFileLivesUnderTheUserSubjectAndInTheDatabase() {
		assertEquals("OK", outcome.getProperty("download"));
	}

	@Test
	void anEmptyDownloadListStillRunsTheListener() {
		assertEquals("OK", outcome.getProperty("emptyDownload"));
	}

	/**
	 * Runs in the child JVM; args[0] is the directory that holds the config and receives the
	 * outcome file.
	 */
	public static void main(String[] args) throws Throwable {
		Path dir = Path.of(args[0]);
		Properties results = new Properties();
		try {
			start(dir);
			results.setProperty("published", check(WSFileProviderEngineTest::published));
			results.setProperty("download", check(WSFileProviderEngineTest::download));
			results.setProperty("emptyDownload", check(WSFileProviderEngineTest::emptyDownload));
		} finally {
			// shell is still null when start failed before constructing it; the outcome file is
			// written either way.
			if (shell != null) {
				shell.dispose();
			}
			try (Writer out = Files.newBufferedWriter(dir.resolve("outcome.properties"))) {
				results.store(out, null);
			}
		}
		// System.exit ends the JVM even while non-daemon threads are still running.
		System.exit(0);
	}

	interface Check {
		void run() throws Exception;
	}

	/**
	 * Catching Throwable turns a failed assertion's AssertionError into trace text, so the later
	 * checks still run.
	 */
	static String check(Check check) {
		try {
			check.run();
			return "OK";
		} catch (Throwable e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			return trace.toString();
		}
	}

	static ServerShell shell;
	static String base;
	static final HttpClient client = HttpClient.newHttpClient();

	static int freePort() throws Exception {
		// Binding port 0 on loopback yields a free port number, and the socket is closed again at
		// once.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	static void start(Path dir) throws Throwable {
		int port = freePort();
		Files.createDirectories(dir.resolve("conf"));
		// The config sets the file root under dir/files, a database port and an HTTP port bound to
		// 127.0.0.1.
		Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<StringProp name=\"$fileProviderRoot\">" + dir.resolve("files") + "</StringProp><IntProp name=\"$dbPort\">" + freePort() + "</IntProp>"
				+ "<prop class=\"com.galvedor.server.prop.WebServerPortConfig\" name=\"http\"><IntProp name=\"port\">" + port + "</IntProp>"
				+ "<StringProp name=\"bindAddress\">127.0.0.1</StringProp></prop></prop></props>");
		shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		shell.startServer();
		base = "http://127.0.0.1:" + port;
	}

	static HttpResponse<byte[]> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	static WSFileProvider provider(URNResourceType type, String subject, Object id) throws Exception {
		// The provider is named "test " plus the subject, and the subject and id are passed
		// through.
		return shell.getFileProviderEngine().getCreateFileProvider(type, "test " + subject, subject, id, false, shell.getServerSettings());
	}

	static void published() throws Exception {
		WSFileProvider fp = provider(URNResourceType.APP_SESSION, "1", null);
		File file = new File(fp.getRoot(), "report.txt");
		Files.writeString(file.toPath(), "hello");
		IWSFile wsFile = fp.reserveFile(file, "report", null);
		// The file can be looked up by its name, and reserving it again returns the same object.
		assertSame(wsFile, fp.getFileFromFileName("report.txt"));
		assertSame(wsFile, fp.reserveFile(file, "report", null));
		// A reserved file has no URL until it is published.
		assertNull(wsFile.getFullTargetURL());
		assertTrue(wsFile.publish());
		String url = wsFile.getFullTargetURL();
		// Session files are served under /$$session/ and keep the .txt extension.
		assertTrue(url.startsWith("/$$session/") && url.endsWith(".txt"), url);
		assertEquals("hello", new String(get(url).body()));

		// Disposing with these flags deletes the file, and its URL then answers 404.
		fp.dispose(true, false);
		assertFalse(file.exists());
		assertEquals(404, get(url).statusCode());
	}

	static void emptyDownload() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// With an empty array the listener must still count down within ten seconds, or await
		// returns false.
		provider(URNResourceType.APP_SESSION, "2", null).downloadFiles(null, new IWSFileDownload[0], done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void download() throws Exception {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
		HttpServer source = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The local source sends the bytes with their exact length.
		source.createContext("/img/photo.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		source.start();
		try {
			ServerSettings settings = shell.getServerSettings();
			WSFileProvider fp = provider(URNResourceType.USER_DATABASE_FILES, "bob", 42L);
			// User database files are served under /$$user/ plus the subject derived from id 42
			// and the settings.
			assertEquals("/$$user/" + UserFilesKey.subject(42L, settings) + "/", fp.getURLPath());
			IWSFileDownload download = fp.createDownloadInstance(URI.create("http://127.0.0.1:" + source.getAddress().getPort() + "/img/photo.png").toURL(), 42L, "photo");
			CountDownLatch done = new CountDownLatch(1);
			// Waits for the listener before reading the result and the file.
			fp.downloadFiles(null, new IWSFileDownload[] { download }, done::countDown);
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertNull(download.getException());
			assertArrayEquals(png, Files.readAllBytes(download.getFile().toPath()));

			IWSFile wsFile = fp.reserveFile(download.getFile(), "photo", 42L);
			assertTrue(wsFile.publish());
			assertArrayEquals(png, get(wsFile.getFullTargetURL()).body());

			// The local copy is gone: the database gives it back.
			Files.delete(download.getFile().toPath());
			DatabaseBackup backup = new DatabaseBackup(URNResourceType.USER_DATABASE_FILES, fp.getRoot(), settings);
			assertArrayEquals(png, Files.readAllBytes(backup.createFile(42L, download.getFile().getName()).toPath()));
			// Deleting the published file also removes the stored copy, so the restore below gives
			// a file of length 0, which File.length also reports for a missing file.
			assertTrue(wsFile.delete());
			assertEquals(0, backup.createFile(42L, download.getFile().getName()).length());
		} finally {
			// The source server is stopped even when a check fails.
			source.stop(0);
		}
	}
}
