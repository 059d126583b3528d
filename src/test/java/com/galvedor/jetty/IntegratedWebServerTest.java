/*
 * Starts one IntegratedWebServer for every test, serving a temporary root through a plain HTTP
 * connector on a loopback port, and checks it with the JDK HTTP and WebSocket clients. The Pages
 * stub supplies one application directory, the EchoAcceptor answers WebSocket links, and
 * LoopbackHttp describes the port. The server, its PortConfig and the base URL are static state
 * shared by all tests. Tests that change that state undo it before they end: a servlet is
 * unregistered again and a closed connector is reopened on its same port.
 */
package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ReadTransaction;
import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.State;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.prop.IWebServerPortConfig;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The integrated web server on a loopback port: its handler chain, servlets, WebSocket acceptor, request log and port controller.
 */
class IntegratedWebServerTest {

	@TempDir
	static Path root;

	static IntegratedWebServer web;
	static PortConfig port;
	static String base;
	/**
	 * Redirects are never followed, so the 302 for an application path without a trailing slash
	 * reaches the test as it is.
	 */
	static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	@BeforeAll
	static void start() throws IOException {
		Files.writeString(root.resolve("iiziApp.html"), "<html><head></head><body>app</body></html>");
		Files.createDirectories(root.resolve("iz/css"));
		Files.writeString(root.resolve("iz/css/dir.css"), "body{}");
		Files.writeString(root.resolve("hello.txt"), "hello");
		// The request logs are also written into this root, where requestLogMasksPasswords looks
		// for them.
		web = new IntegratedWebServer(root.toFile(), new ConcurrentHashMap<>(), root.toString());
		// Remote designer access is switched off, so designer checks depend on the caller's
		// address alone.
		web.setRemoteDesignerAllowed(() -> false);
		// A fixed free port: the connector reopened by its controller binds the same one again.
		int free;
		// A probe socket on port 0 gets a free loopback port and closes again before the server
		// binds it. A fixed port keeps base valid after portControllerClosesAndOpensTheConnector
		// reopens the connector.
		try (var probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			free = probe.getLocalPort();
		}
		// LoopbackHttp reports port 0, so the probed port reaches the server through this
		// PortConfig.
		port = new PortConfig(new LoopbackHttp(), free);
		var httpPort = web.startWebServer(new Pages(), null, new EchoAcceptor(), null, new PortConfig[] { port }, null, null, false);
		// The start failure text is the assertion message, shown when the bound port differs from
		// the probed one.
		assertEquals(free, httpPort, web.getStartFailure());
		base = "http://127.0.0.1:" + httpPort;
	}

	@AfterAll
	static void stop() {
		// The server must report a clean stop within the 5000 given as its limit.
		assertTrue(web.stopWebServer(5000));
	}

	static HttpResponse<String> get(String path, String... headers) throws Exception {
		// Each request has a 5 second timeout so a hung server fails the test instead of blocking
		// it.
		var b = HttpRequest.newBuilder(URI.create(base + path)).timeout(java.time.Duration.ofSeconds(5));
		// Headers come as alternating name and value strings. The call is skipped when there are
		// none, because the builder's headers method rejects an empty list.
		if (headers.length > 0) {
			b.headers(headers);
		}
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void servesStaticFilesWithCorsForAllowedOriginsOnly() throws Exception {
		// Loopback origins are echoed in the CORS header even though Pages.isOriginAllowed answers
		// false for every origin.
		var ok = get("/hello.txt", "Origin", "http://localhost:9");
		assertEquals(200, ok.statusCode());
		assertEquals("hello", ok.body());
		assertEquals("http://localhost:9", ok.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		// A foreign origin still gets the file, only without an Access-Control-Allow-Origin
		// header.
		var refused = get("/hello.txt", "Origin", "https://elsewhere.example");
		assertEquals(200, refused.statusCode());
		assertTrue(refused.headers().firstValue("Access-Control-Allow-Origin").isEmpty());
		assertEquals(404, get("/missing.txt").statusCode());
	}

	@Test
	void thePortUsingHttp2ServesItInClearText() throws Exception {
		var r = get("/hello.txt");
		// The JDK client prefers HTTP/2, and LoopbackHttp enables it on an unsecured port, so the
		// plain connection must be upgraded to cleartext HTTP/2.
		assertEquals(HttpClient.Version.HTTP_2, r.version());
		assertEquals("hello", r.body());
	}

	@Test
	void registeredServletAnswersUntilUnregistered() throws Exception {
		HttpServlet servlet = new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().write("servlet " + req.getPathInfo());
			}
		};
		assertTrue(web.registerServlet("/module/*", servlet));
		// Registering the same path a second time is refused with false.
		assertFalse(web.registerServlet("/module/*", servlet));
		// The path info is what follows the "/module" prefix, so "/module/a" gives "/a". The
		// loopback CORS rule also covers servlet responses.
		var r = get("/module/a", "Origin", "http://127.0.0.1:9");
		assertEquals("servlet /a", r.body());
		assertEquals("http://127.0.0.1:9", r.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertTrue(web.unregisterServlet("/module/*", servlet));
		assertEquals(404, get("/module/a").statusCode());
	}

	@Test
	void webSocketOnTheAcceptorPathCarriesTextAndBinary() throws Exception {
		var received = new CompletableFuture<String>();
		// The client asks for the "iizi" subprotocol, and the server must select it, as checked
		// below.
		var ws = client.newWebSocketBuilder().subprotocols("iizi")
				.buildAsync(URI.create(base.replace("http", "ws") + "/iizi/echo.ws"), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						// Only the first text message counts; later ones leave the completed
						// future unchanged.
						received.complete(data.toString());
						return null;
					}
				}).get(5, TimeUnit.SECONDS);
		assertEquals("iizi", ws.getSubprotocol());
		ws.sendText("text frames carry base64 data", true);
		// The echo prefixes "echo " to every text frame it gets.
		assertEquals("echo text frames carry base64 data", received.get(5, TimeUnit.SECONDS));
		// Abort drops the link without a closing handshake, so the test does not wait for one.
		ws.abort();
		// Another path is not upgraded.
		var refused = client.newWebSocketBuilder().subprotocols("iizi").buildAsync(URI.create(base.replace("http", "ws") + "/iizi/other.ws"),
				new WebSocket.Listener() {
				});
		// "/iizi/other.ws" is among the handled paths, but isRequestURIAccepted returns null for
		// it, so the upgrade fails.
		assertThrows(Exception.class, () -> refused.get(5, TimeUnit.SECONDS));
	}

	@Test
	void designerPathsAreRefusedOffLoopbackAndToOtherOrigins() throws Exception {
		// The same designer page gives 1 for an address off loopback and 0 for the loopback
		// address.
		assertEquals(1, DesignerHandler.checkDesignerAccess("/zalteNexDesigner.html", "192.0.2.7", null, "http", "host", false));
		assertEquals(0, DesignerHandler.checkDesignerAccess("/zalteNexDesigner.html", "127.0.0.1", null, "http", "host", false));
		// A request for the designer WebSocket path carrying a foreign Origin header is answered
		// with 403.
		assertEquals(403, get("/iizi/zalteNex.ws", "Origin", "http://elsewhere.example").statusCode());
	}

	@Test
	void appDirectoryServesItsPageWithETag() throws Exception {
		// An application path without a trailing slash is redirected to the same path with one.
		var redirect = get("/app/demo");
		assertEquals(302, redirect.statusCode());
		assertTrue(redirect.headers().firstValue("Location").orElse("").endsWith("/app/demo/"));
		var page = get("/app/demo/");
		assertEquals(200, page.statusCode());
		// The page's "%%APPID%%" marker must come back as "demo", and a service worker path under
		// the application must be added.
		assertTrue(page.body().contains("<body>demo</body>"), page.body());
		assertTrue(page.body().contains("/app/demo/sw.js"), page.body());
		var etag = page.headers().firstValue("ETag").orElseThrow();
		// Sending back the returned ETag as If-None-Match yields 304 with no body.
		assertEquals(304, get("/app/demo/", "If-None-Match", etag).statusCode());
		// Pages returns null for any id but "demo", which becomes 404.
		assertEquals(404, get("/app/unknown/").statusCode());
	}

	@Test
	void requestLogMasksPasswords() throws Exception {
		assertEquals(200, get("/hello.txt?user=a&pw=s3cret").statusCode());
		// The request log is written after the response, so the log files are polled every 20 ms
		// for up to 5 seconds until the query shows up.
		var deadline = System.currentTimeMillis() + 5000;
		String log = "";
		while (!log.contains("user=a") && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			try (var files = Files.list(root)) {
				// When several request logs exist, the text of the last one listed is kept for
				// this round.
				for (var f : files.filter(p -> p.toString().endsWith(".request.log")).toList()) {
					log = Files.readString(f);
				}
			}
		}
		// The value of the pw parameter is replaced by "***" while the user parameter stays
		// readable.
		assertTrue(log.contains("user=a&pw=***"), log);
		assertFalse(log.contains("s3cret"));
	}

	@Test
	void portControllerClosesAndOpensTheConnector() throws Exception {
		// startWebServer has attached a controller to this PortConfig.
		IPortController controller = port.controller;
		assertEquals(IPortController.State.OPEN, controller.getState());
		assertNotEquals(0, controller.getConfiguration().getLocalPort());
		// close returns null when it succeeds, and the controller then falls back to STARTED
		// instead of OPEN.
		assertEquals(null, controller.close(true));
		assertEquals(IPortController.State.STARTED, controller.getState());
		// A new client, whose connections are not pooled ones opened before the close.
		var e = assertThrows(IOException.class, () -> HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/hello.txt")).build(),
				HttpResponse.BodyHandlers.ofString()));
		// The refusal may arrive as a ConnectException itself or wrapped as the cause of another
		// IOException.
		assertTrue(e instanceof ConnectException || e.getCause() instanceof ConnectException, e.toString());
		// Reopening binds the same fixed port again, so the shared base URL works for the request
		// below.
		assertEquals(null, controller.open(true));
		assertEquals(IPortController.State.OPEN, controller.getState());
		assertEquals(200, get("/hello.txt").statusCode());
	}

	@Test
	void clientEndPointCarriesCompressedTransactions() throws Exception {
		var connected = new CompletableFuture<TransactionComm>();
		var received = new CompletableFuture<String>();
		var closed = new CompletableFuture<Integer>();
		// Each callback completes one future, which lets the test wait for connection, data and
		// close with timeouts.
		var tc = new TransactionComm(new TransactionCommListener() {
			@Override
			public void onCommConnected(TransactionComm comm) {
				connected.complete(comm);
			}

			@Override
			public void onCommData(TransactionComm comm, ReadTransaction read, int compressedSize) {
				received.complete(read.readTransaction().readString());
			}

			@Override
			public void onCommClosed(TransactionComm comm, int closeCode, String reason) {
				closed.complete(closeCode);
			}

			@Override
			public void onCommHeartBeat(TransactionComm comm, long duration) {
			}

			@Override
			public void onCommTimeout(TransactionComm comm, boolean isReadTimeout) {
			}

			@Override
			public void onCommError(TransactionComm comm, Throwable e) {
				// An error fails the data future at once instead of leaving the test to time out.
				received.completeExceptionally(e);
			}

			@Override
			public void onCommClosing(TransactionComm comm) {
			}
		}, 0, 0, 0, false);
		// The end point connects to the echo path of the running server on loopback.
		var endPoint = new WebSocketClientEndPoint("127.0.0.1", port.getLocalPort(), "/iizi/echo.ws", false, false, tc);
		endPoint.openConnection(false);
		connected.get(5, TimeUnit.SECONDS);
		assertEquals(State.CONNECTED, endPoint.getState());
		// 43 characters repeated 20 times gives 860, long and repetitive enough to be compressed.
		var text = "a transaction long enough to be compressed ".repeat(20);
		var t = tc.createTransaction();
		t.appendString(text);
		// send returns a size smaller than the 860 characters, which shows the transaction went
		// out compressed.
		assertTrue(tc.send(t, true) < text.length());
		// Only the binary echo returns a frame unchanged, and the same transaction has to be read
		// back here.
		assertEquals(text, received.get(5, TimeUnit.SECONDS));
		endPoint.close();
		// A client-side close must end with the normal close code 1000.
		assertEquals(1000, closed.get(5, TimeUnit.SECONDS));
	}

	/** Echoes what the links on "/iizi/echo.ws" send. */
	static final class EchoAcceptor implements WebSocketAcceptor, WebSocketCommListener {

		@Override
		public String[] getHandledContextPaths() {
			// Both paths are routed here, so "/iizi/other.ws" also reaches isRequestURIAccepted
			// and can be turned down there.
			return new String[] { "/iizi/echo.ws", "/iizi/other.ws" };
		}

		@Override
		public Object isRequestURIAccepted(IWebSocketComm comm, String requestURI, Map<String, List<String>> headers) {
			// Returning this object makes it the listener of the accepted link; null refuses the
			// handshake.
			return requestURI.equals("/iizi/echo.ws") ? this : null;
		}

		@Override
		public void onCommData(IWebSocketComm comm, String str) {
			try {
				comm.send("echo " + str);
			} catch (IOException e) {
				// The listener method cannot throw IOException, so a failed send is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onCommOpen(IWebSocketComm comm) {
		}

		@Override
		public void onCommConnected(IWebSocketComm comm) {
		}

		@Override
		public void onCommData(IWebSocketComm comm, byte[] b, int off, int len) {
			try {
				// Only the frame's own range is echoed, since the array may be larger than the
				// frame.
				comm.send(java.util.Arrays.copyOfRange(b, off, off + len));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onCommHeartBeat(IWebSocketComm comm, long heartBeatMillis) {
		}

		@Override
		public void onCommTimeout(IWebSocketComm comm, boolean isReadTimeout) {
		}

		@Override
		public void onCommError(IWebSocketComm comm, Throwable throwable) {
		}

		@Override
		public void onCommClosing(IWebSocketComm comm) {
		}

		@Override
		public void onCommClosed(IWebSocketComm comm, int statusCode, String reason) {
		}
	}

	/** An application "demo" with its directory. */
	static final class Pages implements IExternalBrowserPages {

		@Override
		public IAppDirectory getAppDirectory(String appID) {
			// Any other id gets null, which the server answers with 404.
			return !appID.equals("demo") ? null : new IAppDirectory() {
				@Override
				public String getAppID() {
					return "demo";
				}

				@Override
				public String getPage(String language) {
					// The "%%APPID%%" marker is what the server replaces with the application id.
					return "<html><head></head><body>%%APPID%%</body></html>";
				}

				@Override
				public GeneratedFile getFile(String path, String language) {
					return null;
				}

				@Override
				public String getStamp() {
					return "1";
				}

				@Override
				public long getVersionTime() {
					return 0;
				}
			};
		}

		@Override
		public boolean isAppRefusedOn(String appID, PortConfig config) {
			return false;
		}

		@Override
		public boolean isOriginAllowed(String origin, String target) {
			// Refusing every origin here shows that the loopback origins in the CORS tests are
			// allowed by the server itself.
			return false;
		}

		@Override
		public boolean isTargetValid(PortConfig config, String target) {
			return false;
		}

		@Override
		public boolean doAuthenticate(PortConfig config, String target) {
			return false;
		}

		@Override
		public Object getFileOrResource(String target, String servedFile) {
			return null;
		}

		@Override
		public void print(PortConfig config, PrintWriter transaction, String webServerRoot, String target, HttpServletRequest request,
				HttpServletResponse response) {
		}

		@Override
		public File getCustomizedAppHTML(File file, String appID, String fileName) {
			return null;
		}

		@Override
		public BrowserGate.AppInfo getAppSorryInfo(String appID) {
			return null;
		}

		@Override
		public String getAppUIModes(String appID) {
			return null;
		}

		@Override
		public AppAnalytics.Settings getAppAnalytics(String appID) {
			return null;
		}

		@Override
		public AppAnalytics.Settings getAppAnalytics(String appID, String languageCode) {
			return null;
		}
	}

	/** An HTTP port configuration bound to the loopback address. */
	static final class LoopbackHttp implements IWebServerPortConfig {

		@Override
		public String getBindAddress() {
			// Binding only the loopback address keeps the test server off other interfaces.
			return "127.0.0.1";
		}

		@Override
		public int getProtocol() {
			return 0;
		}

		@Override
		public String getName() {
			return "test";
		}

		@Override
		public String getPortDescription() {
			return "test: Port 0, HTTP";
		}

		@Override
		public boolean isFrontEndSecured() {
			return false;
		}

		@Override
		public void setConfig(PortConfig configuration) {
		}

		@Override
		public String[] getExcludedSecureProtocols() {
			return new String[0];
		}

		@Override
		public String getType() {
			return "HTTP";
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public int getPort() {
			// Port 0 here; the bound port comes from the PortConfig created in start.
			return 0;
		}

		@Override
		public boolean useHTTP2() {
			// HTTP/2 on this unsecured port is what thePortUsingHttp2ServesItInClearText expects.
			return true;
		}

		@Override
		public boolean useHTTP3() {
			return false;
		}

		@Override
		public int getUDPPort() {
			return 0;
		}

		@Override
		public String getExternalHostName() {
			return null;
		}

		@Override
		public int getExternalPort() {
			return 0;
		}

		@Override
		public String getKeyStorePassword() {
			return null;
		}

		@Override
		public KeyStore getKeyStore() {
			return null;
		}

		@Override
		public KeyStore getKeyStore(StringBuilder outPassword) {
			return null;
		}

		@Override
		public <T> T setProperty(String name, T value, Class<T> type) {
			return null;
		}

		@Override
		public <T> T getProperty(String name, Class<T> type) {
			return null;
		}

		@Override
		public String getLetsEncryptDomainNames() {
			return null;
		}

		@Override
		public Set<String> getLetsEncryptDomainNamesSet() {
			return Set.of();
		}
	}
}
