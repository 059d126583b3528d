package com.galvedor.server.push.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.PushProps;
import com.galvedor.prop.push.PNSpoolEntry;
import com.galvedor.prop.push.PushNotificationsProps;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.PushKeyFiles;
import com.galvedor.push.PushTransport;
import com.galvedor.push.VAPIDKeys;
import com.galvedor.server.push.engine.http.BasicCredentials;
import com.galvedor.server.push.engine.http.PushCredentials;
import com.galvedor.server.push.engine.http.PushError;
import com.galvedor.server.push.engine.http.PushHttpHandler;
import com.galvedor.server.push.engine.http.PushServlet;
import com.galvedor.server.push.engine.http.PushWire;
import com.galvedor.server.push.engine.store.SubscriptionStore;
import com.galvedor.server.push.engine.store.UserDirectory;
import com.galvedor.server.push.engine.transport.ApnsTransport;
import com.galvedor.server.push.engine.transport.FcmTransport;
import com.galvedor.server.push.engine.transport.VapidTransport;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The push engine as the server runs it, with its HTTP API on a loopback web server and a
 * stand-in web-push service.
 */
class PushEngineTest {

	private static final AtomicInteger DATABASES = new AtomicInteger();
	private static final String APP = "A";

	@TempDir
	Path dir;

	private String db;
	private final String[] keys = VAPIDKeys.generateKeys();
	private final WebPushService service = new WebPushService();
	private FcmService fcm;
	private final TestClock clock = new TestClock();
	private Server web;
	private String base;
	private PushEngine engine;

	/** A clock the test moves on. */
	static final class TestClock extends Clock {
		volatile Instant now = Instant.now();

		@Override
		public ZoneId getZone() {
			return ZoneId.of("UTC");
		}

		@Override
		public Clock withZone(ZoneId zone) {
			return this;
		}

		@Override
		public Instant instant() {
			return now;
		}
	}

	private Connection open() throws SQLException {
		return DriverManager.getConnection(db);
	}

	@BeforeEach
	void setUp() throws Exception {
		db = "jdbc:derby:memory:push" + DATABASES.incrementAndGet();
		try (Connection c = DriverManager.getConnection(db + ";create=true"); var s = c.createStatement()) {
			s.execute("CREATE SCHEMA IZS");
			s.execute("CREATE TABLE IZS.USERS (uid BIGINT NOT NULL PRIMARY KEY, user_name VARCHAR(253) NOT NULL, "
					+ "user_name_lower VARCHAR(253) NOT NULL, disabled VARCHAR(1024))");
			s.execute("INSERT INTO IZS.USERS (uid,user_name,user_name_lower) VALUES (1,'Alice','alice'),(2,'Bob','bob')");
		}
		Path credentials = dir.resolve("push-credentials.ini");
		PushKeyFiles.createOwnerOnly(credentials);
		Files.writeString(credentials, "[user alice]\npassword = alice-pw\nuid = 1\nprivileges = subscribe\n\n"
				+ "[user sender]\npassword = send-pw\nprivileges = send, query\n");
		System.setProperty(PushCredentials.PROPERTY, credentials.toString());
		service.vapidKey = keys[0];

		engine = newEngine();
		engine.start();
		web = new Server();
		ServerConnector connector = new ServerConnector(web);
		connector.setHost("127.0.0.1");
		web.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(service), "/push/*");
		fcm = new FcmService();
		context.addServlet(new ServletHolder(fcm), "/fcm/*");
		// the API of the running engine, authenticated by the push credentials
		context.addServlet(new ServletHolder(new PushServlet(new PushHttpHandler(engine, request -> {
			BasicCredentials basic = BasicCredentials.parse(request.getHeader("Authorization"));
			PushHttpHandler.AuthUser user = basic != null ? engine.getCredentials().authenticate(basic.userName(), basic.password(), false) : null;
			if (user == null)
				throw PushError.unauthenticated("user name or password is wrong");
			return user;
		}))), PushServlet.PATH_SPEC);
		web.setHandler(context);
		web.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
		System.setProperty(FcmTransport.SEND_URL_PROPERTY, base + "/fcm/v1/projects/%s/messages:send");
	}

	@AfterEach
	void tearDown() throws Exception {
		System.clearProperty(PushCredentials.PROPERTY);
		System.clearProperty(FcmTransport.SEND_URL_PROPERTY);
		if (engine != null)
			engine.dispose();
		web.stop();
	}

	private PushEngine newEngine() throws Exception {
		PushEngine.Config config = new PushEngine.Config();
		config.settings = new PushNotificationsProps(PushNotificationsProps.ATOM);
		config.store = new SubscriptionStore(this::open, () -> false);
		config.users = new UserDirectory(this::open);
		PushProps app = new PushProps(PushProps.ATOM);
		app.setString("VPubKey", keys[0]);
		app.setString("VPrivKey", keys[1]);
		app.setString("VSubject", "mailto:ops@example.com");
		config.configs = new AppPushConfigs(id -> {
			// the Firebase settings are set once the stand-in's address is known
			if (base != null && app.getFCMProjectID() == null) {
				app.setString("fcmProject", "proj");
				app.setString("fcmServiceAccount", fcm.serviceAccount(base));
			}
			return APP.equals(id) ? app : null;
		});
		config.spool = new PushSpool(dir.resolve(PushSpool.FILE_NAME).toFile(), new PushFiles().spool());
		config.httpClient = new HttpClient();
		config.transports.put(PushTransport.VAPID, new VapidTransport(config.httpClient, config.configs));
		config.transports.put(PushTransport.FCM, new FcmTransport(config.httpClient, config.configs));
		config.transports.put(PushTransport.APNS, new ApnsTransport());
		config.clock = clock;
		return new PushEngine(config);
	}

	private HttpResponse<String> post(String operation, String user, String password, String device, JSONObject body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + PushServlet.PREFIX + operation))
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
		if (user != null)
			request.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		if (device != null)
			request.header(PushWire.HEADER_DEVICE, device);
		return java.net.http.HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private JSONObject ok(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		JSONObject reply = new JSONObject(response.body());
		assertTrue(reply.getBoolean("ok"), response.body());
		return reply;
	}

	private void subscribe(long uid, String browser, String device) throws Exception {
		engine.getStore().register(uid, APP, "news", device, PushTransport.VAPID, service.browser(browser).subscription(base).toString(),
				"localhost", "test", "127.0.0.1", keys[0], null);
	}

	private PushMessage message(String title) {
		return (PushMessage) engine.newMessageBuilder().title(title).body("body").build();
	}

	@Test
	void theHttpApiSubscribesCountsListsPushesAndUnsubscribes() throws Exception {
		JSONObject app = new JSONObject().put("app_id", APP).put("topic", "news");
		assertEquals(keys[0], ok(post("keys", "alice", "alice-pw", null, new JSONObject().put("app_id", APP))).getString("vapid_public_key"));
		JSONObject subscription = service.browser("alice-phone").subscription(base);
		assertTrue(ok(post("subscribe", "alice", "alice-pw", "device-1",
				new JSONObject(app.toString()).put("vapid_subscription", subscription).put("user_agent", "Test"))).getBoolean("created"));

		JSONObject all = new JSONObject(app.toString()).put("recipients", "*");
		assertEquals(1, ok(post("count", "sender", "send-pw", null, all)).getInt("count"));
		JSONArray listed = ok(post("list", "sender", "send-pw", null, all)).getJSONArray("subscriptions");
		assertEquals("Alice", listed.getJSONObject(0).getString("user"));
		assertEquals("device-1", listed.getJSONObject(0).getString("device"));
		assertEquals(1, ok(post("subscriptions", "alice", "alice-pw", "device-1", app)).getJSONArray("this_device").length());

		JSONObject pushed = ok(post("push", "sender", "send-pw", null, new JSONObject(app.toString())
				.put("recipients", new JSONArray().put("alice")).put("notification", new JSONObject().put("title", "Hi").put("body", "there"))));
		assertEquals(1, pushed.getInt("delivered"), pushed.toString());
		JSONObject received = service.received.poll(10, TimeUnit.SECONDS);
		assertNotNull(received);
		assertEquals("Hi", received.getString("title"), received.toString());
		assertEquals(pushed.getString("message"), received.getJSONObject("data").getJSONObject(PushWire.DATA_IIZI).getString("message"));

		// a wrong password and a missing privilege are refused
		HttpResponse<String> wrong = post("count", "sender", "nope", null, all);
		assertEquals(401, wrong.statusCode());
		assertTrue(wrong.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
		assertEquals("forbidden", new JSONObject(post("push", "alice", "alice-pw", null, all).body()).getString("error"));

		assertTrue(ok(post("unsubscribe", "alice", "alice-pw", "device-1", app)).getBoolean("removed"));
		assertEquals(0, ok(post("count", "sender", "send-pw", null, all)).getInt("count"));
		assertEquals(0, ok(post("reset", "alice", "alice-pw", "device-1", new JSONObject())).getInt("removed"));
	}

	@Test
	void aSubscriptionThePushServiceReportsGoneIsRemoved() throws Exception {
		subscribe(2, "bob-laptop", "device-2");
		service.status.put("bob-laptop", 410);
		PushResultImpl result = engine.sendToUsers(APP, "news", new long[] { 2 }, message("Gone"));
		assertEquals(DeliveryOutcome.ENDPOINT_STALE, result.getTargetOutcomes().get(0).outcome());
		assertTrue(engine.getStore().query(new long[] { 2 }, List.of(), List.of(), List.of()).isEmpty());
	}

	@Test
	void aDeliveryRefusedForNowIsSpooledAndRetriedAfterARestart() throws Exception {
		subscribe(1, "alice-tablet", "device-3");
		service.status.put("alice-tablet", 503);
		PushResultImpl result = engine.sendToUsers(APP, "news", new long[] { 1 }, message("Later"));
		assertEquals(DeliveryOutcome.SPOOLED, result.getTargetOutcomes().get(0).outcome());
		List<PNSpoolEntry> spooled = engine.getSpool().due(clock.now.atZone(clock.getZone()).plusSeconds(PushSpool.BACKOFF_BASE_MILLIS / 1000));
		assertEquals(1, spooled.size());
		service.received.clear();

		engine.dispose();
		assertTrue(Files.isRegularFile(dir.resolve(PushSpool.FILE_NAME)));
		service.status.remove("alice-tablet");
		clock.now = clock.now.plusSeconds(31);
		engine = newEngine();
		engine.start();
		JSONObject received = service.received.poll(10, TimeUnit.SECONDS);
		assertNotNull(received, "the spooled notification is retried");
		assertEquals("Later", received.getString("title"));
		for (long end = System.currentTimeMillis() + 5000; engine.getSpool().size() > 0 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertEquals(0, engine.getSpool().size());
		assertFalse(received.has("failure"));
	}

	@Test
	void anFcmDeviceIsReachedWithATokenOfTheServiceAccount() throws Exception {
		engine.getStore().register(2, APP, "news", "device-4", PushTransport.FCM, "fcm-device-token", "localhost", "test", "127.0.0.1");
		PushResultImpl result = engine.sendToUsers(APP, "news", new long[] { 2 }, message("Via FCM"));
		assertEquals(DeliveryOutcome.DELIVERED, result.getTargetOutcomes().get(0).outcome(), result.getTargetOutcomes().toString());
		JSONObject sent = fcm.received.poll(10, TimeUnit.SECONDS);
		assertEquals("fcm-device-token", sent.getString("token"), sent.toString());
		assertEquals("Via FCM", sent.getJSONObject("notification").getString("title"));
	}
}
