/*
 * Starts a ServerShell in a child JVM, configured to allow uploads and to serve HTTP on a free
 * loopback port, then posts upload chunks to UploadChunkServlet. The test method only launches
 * that JVM and expects exit code 0. main runs the two scenarios in order after start, through the
 * static shell, base URL and service they share. Reservations come from the module's service for
 * one fixed session. The service's listener sees the verified file, while the HTTP client checks
 * status codes and the servlet's JSON answers.
 */
package com.galvedor.server.upload.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.gyro.UploadState;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.AppGyroFileUploaderService;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.upload.FileUploadModule;
import com.galvedor.server.upload.IUploadSessionContext;
import com.galvedor.text.KString;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uploads of an application session, posted in chunks to the upload servlet of the running server. The server runs in a child JVM
 * ({@link #main}), as it keeps one database pool per JVM and closes it when it stops.
 */
class UploadChunkServletTest {

	@TempDir
	Path dir;

	@Test
	void uploadsOfAnApplicationSessionGoThroughTheServletOfTheRunningServer() throws Exception {
		// Starts main with the same java binary and class path, passing the temporary directory.
		// inheritIO shows the child's stack traces in this run's output.
		assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				UploadChunkServletTest.class.getName(), dir.toString()).inheritIO().start().waitFor());
	}

	public static void main(String[] args) {
		// Stays 1 unless start and both scenarios finish without throwing. The shell is disposed
		// in finally in every case before the process exits with rc.
		int rc = 1;
		try {
			start(Path.of(args[0]));
			chunksResumeAfterAPauseAndTheVerifiedFileReachesTheApplication();
			wrongSecretUnknownReservationOversizeAndCancelledAreRefused();
			rc = 0;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (shell != null) {
				shell.dispose();
			}
		}
		System.exit(rc);
	}

	static ServerShell shell;
	static String base;
	static AppGyroFileUploaderService service;
	/** HTTP/1.1: over HTTP/2 the server resets the stream of a refused request whose body it leaves unread, and this client
	 * fails such a request when the reset comes before it has sent the whole body. */
	static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * Binds port 0 on the loopback address to let the system pick a free port, then closes the
	 * socket and returns that number.
	 */
	static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	static void start(Path dir) throws Throwable {
		int port = freePort();
		Files.createDirectories(dir.resolve("conf"));
		// The server settings: uploads allowed, upload and file directories under dir, a chunk
		// size of 64, a second free port for $dbPort, and the HTTP port bound to 127.0.0.1.
		Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<BoolProp name=\"" + ServerSettings.UPLOAD_ALLOW + "\">true</BoolProp>"
				+ "<StringProp name=\"" + ServerSettings.UPLOAD_DIRECTORY + "\">" + dir.resolve("upload") + "</StringProp>"
				+ "<StringProp name=\"$fileProviderRoot\">" + dir.resolve("files") + "</StringProp>"
				+ "<IntProp name=\"" + ServerSettings.UPLOAD_CHUNK_SIZE + "\">64</IntProp><IntProp name=\"$dbPort\">" + freePort() + "</IntProp>"
				+ "<prop class=\"com.galvedor.server.prop.WebServerPortConfig\" name=\"http\"><IntProp name=\"port\">" + port + "</IntProp>"
				+ "<StringProp name=\"bindAddress\">127.0.0.1</StringProp></prop></prop></props>");
		shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		shell.startServer();
		// Chunks go to this prefix followed by the reservation ID, a slash, the file index and the
		// query, as post assembles them.
		base = "http://127.0.0.1:" + port + UploadChunkServlet.PREFIX;
		// Created after startServer, through the running module. Its session context runs posted
		// tasks inline, as in the other upload tests.
		service = FileUploadModule.getInstance().createService(new IUploadSessionContext() {
			@Override
			public String getSessionUUID() {
				return "session-1";
			}

			@Override
			public String getUserUUID() {
				return "user-1";
			}

			@Override
			public boolean isDisposed() {
				return false;
			}

			@Override
			public boolean post(Runnable task) {
				task.run();
				return true;
			}

			@Override
			public ServerSettings getServerSettings() {
				return shell.getServerSettings();
			}

			@Override
			public boolean isPlainHttpInProduction() {
				return false;
			}

			@Override
			public void showMessageBox(KString title, KString message) {
			}
		});
	}

	static HttpResponse<String> post(IUploadReservation r, String secret, String query, byte[] body) throws Exception {
		return post(r, 0, secret, query, body);
	}

	static HttpResponse<String> post(IUploadReservation r, int file, String secret, String query, byte[] body) throws Exception {
		// The file's secret travels in the HEADER_SECRET header, while the offset and other
		// parameters travel in the query.
		return client.send(HttpRequest.newBuilder(URI.create(base + r.getID() + "/" + file + "?" + query)).header(UploadChunkServlet.HEADER_SECRET, secret)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static IUploadReservation reserve(String name, long size, String compression, IFileUploadListener listener) {
		return service.reserve(List.of(new UploadFileRequest(name, "", size, 0, compression, "")), listener, true, null);
	}

	static void chunksResumeAfterAPauseAndTheVerifiedFileReachesTheApplication() throws Exception {
		byte[] plain = new byte[100_000];
		new Random(1).nextBytes(plain);
		// Writes the 8-byte PNG signature over the start of the random data, so the verifier can
		// recognise the inflated file as image/png.
		System.arraycopy(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, plain, 0, 8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// With sync flush on, flush pushes out every compressed byte for the first 50,000, so
		// first is a complete prefix of the stream. second is the remainder.
		GZIPOutputStream gzip = new GZIPOutputStream(bytes, true);
		gzip.write(plain, 0, 50_000);
		gzip.flush();
		byte[] first = bytes.toByteArray();
		gzip.write(plain, 50_000, 50_000);
		gzip.close();
		byte[] second = Arrays.copyOfRange(bytes.toByteArray(), first.length, bytes.size());

		CompletableFuture<IUploadedFile> completed = new CompletableFuture<>();
		IUploadReservation r = reserve("photo.png", plain.length, "gzip", new IFileUploadListener() {
			@Override
			public void onFileCompleted(IUploadReservation reservation, IUploadedFile file) {
				completed.complete(file);
			}
		});
		String secret = r.getSecret(0);
		HttpResponse<String> answer = post(r, secret, "o=0&u=50000", first);
		assertEquals(200, answer.statusCode(), answer.body());
		// The answer's o is where the next chunk must start: the compressed length already
		// received, first.length.
		assertEquals(first.length, new JSONObject(answer.body()).getLong("o"));

		// The client reports a pause, then asks where to go on.
		service.onClientPauseNotice(r.getID(), 0, true, "offline");
		// A q=1 post with an empty body only asks for the state. It reports the pause and the
		// offset reached.
		JSONObject state = new JSONObject(post(r, secret, "q=1", new byte[0]).body());
		assertTrue(state.getBoolean("paused"));
		assertEquals(first.length, state.getLong("o"));
		// The second chunk starts at first.length and is marked last, so the servlet finishes the
		// file and reports done.
		answer = post(r, secret, "o=" + first.length + "&u=50000&last=1", second);
		assertEquals(200, answer.statusCode(), answer.body());
		assertTrue(new JSONObject(answer.body()).getBoolean("done"));

		// The listener completes the future once the file has been verified, and the wait gives up
		// after 10 s.
		IUploadedFile file = completed.get(10, TimeUnit.SECONDS);
		assertEquals(UploadState.VERIFIED, file.getState());
		assertEquals("image/png", file.getVerifiedType());
		assertEquals(plain.length, file.getSize());
		// The bytes read back equal plain: the server inflated the two gzip chunks into the
		// original 100,000 bytes.
		assertArrayEquals(plain, file.getInputStream().readAllBytes());
	}

	static void wrongSecretUnknownReservationOversizeAndCancelledAreRefused() throws Exception {
		IUploadReservation r = reserve("a.bin", 1000, "", null);
		assertEquals(401, post(r, "wrong", "o=0&u=10", new byte[10]).statusCode());
		// An ID of 32 zeros names no reservation. The request carries no secret and gets 404.
		assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(base + "0".repeat(32) + "/0?o=0&u=1"))
				.POST(HttpRequest.BodyPublishers.ofByteArray(new byte[1])).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		// More than the declared 1000 bytes and the allowed compression overhead.
		assertEquals(413, post(r, r.getSecret(0), "o=0&u=3000", new byte[3000]).statusCode());
		assertEquals(UploadState.FAILED, r.getFiles().get(0).getState());

		// A cancelled file of a reservation whose other file goes on is gone.
		IUploadReservation two = service.reserve(List.of(new UploadFileRequest("b.bin", "", 1000, 0, "", ""),
				new UploadFileRequest("c.bin", "", 1000, 0, "", "")), null, true, null);
		two.cancel(1, "user");
		// The cancelled file's chunk gets 410, while file 0 of the same reservation still takes
		// its chunk with 200.
		assertEquals(410, post(two, 1, two.getSecret(1), "o=0&u=10", new byte[10]).statusCode());
		assertEquals(200, post(two, 0, two.getSecret(0), "o=0&u=10", new byte[10]).statusCode());
	}
}
