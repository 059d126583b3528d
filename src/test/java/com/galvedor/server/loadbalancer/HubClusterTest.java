/*
 * Integration tests for principals and members of one hub definition on loopback web servers.
 * principal() starts a HubDefinition and puts a LoadBalancerHandler, through its end point
 * constructor, behind a web socket acceptor of an IntegratedWebServer. member() starts a
 * HubDefinition for its own id and a HubMemberClient with fixed facts. Every resource opened goes
 * into a list that is closed in reverse after each test. The tests poll with waitFor, because
 * registration, heart beats and failover happen on other threads.
 */
package com.galvedor.server.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.SystemConfig;
import com.galvedor.comm.PortConfig;
import com.galvedor.jetty.IntegratedWebServer;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.hub.HubClusterKey;
import com.galvedor.server.hub.HubDefinition;
import com.galvedor.server.hub.HubMemberClient;
import com.galvedor.server.hub.HubServerProp;
import com.galvedor.server.loadbalancer.db.DBLoadBalancer;
import com.galvedor.server.prop.WebServerPortConfig;
import com.galvedor.server.tools.ServiceWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Members (HubMemberClient) and principals (LoadBalancerHandler behind LoadBalancerEndPoint) of
 * one hub definition and key file, on loopback web servers.
 */
class HubClusterTest {

	/**
	 * Static, because the shell is created once in createShell and shared by every test.
	 */
	@TempDir
	static Path shellDir;

	/** the server the end points of the principals belong to */
	static ServerShell shell;

	@TempDir
	Path dir;

	/**
	 * Filled in opening order; close() runs it backwards, so a web server stops before its
	 * definition and a member client before its definition.
	 */
	private final List<AutoCloseable> opened = new ArrayList<>();

	/**
	 * Keyed by member id, so a test can stop the web server of one named principal.
	 */
	private final Map<String, IntegratedWebServer> webServers = new ConcurrentHashMap<>();

	@BeforeAll
	static void createShell() throws Exception {
		// This shell is only handed to the end point constructor in principal().
		shell = new ServerShell(shellDir.toFile(), new ConcurrentHashMap<>()) {
		};
	}

	@AfterEach
	void close() throws Exception {
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).close();
	}

	@Test
	void aMemberRegistersReportsItsRoundTripAndIsRecorded() throws Throwable {
		// The database and its tables are needed here because the recorder is
		// DBLoadBalancer::recordMember.
		TestDatabase.open();
		DBLoadBalancer.createTables();
		int port = freePort();
		Path def = definition("p = http://127.0.0.1:" + port + " principal=true\nm = http://127.0.0.1:1\n");
		LoadBalancerHandler handler = principal(def, "p", port, DBLoadBalancer::recordMember);
		// The member uses hub.key, the key the definition names, so the principal admits it.
		HubMemberClient member = member(def, "m", dir.resolve("hub.key"));

		waitFor(member::isAdmitted);
		waitFor(() -> member.getMembers() != null && member.getMembers().getProp("m") != null);
		// the member's first heart beat, 15 s after it connected, on the same link
		Object connection = field(HubMemberClient.class, "connection").get(member);
		// The default 10 s wait would end before that first beat, so this one waits 20 s.
		waitFor(20000, () -> member.getLastRTT() >= 0);
		assertSame(connection, field(HubMemberClient.class, "connection").get(member));
		// The principal's member table must show the same round-trip time the member measured.
		waitFor(() -> {
			PropCnr m = handler.buildMembersList().getProp(HubServerProp.P_MEMBERS, PropCnr.class).getProp("m", PropCnr.class);
			return m != null && m.getLong("rtt", -1) == member.getLastRTT();
		});
		// The recorder wrote a row under hub "h", the definition's name, and member "m": apps from
		// the member's facts, its rtt, and a connected flag.
		try (Connection c = DBUtilities.getPooledConnection();
				PreparedStatement st = c.prepareStatement("SELECT apps, rtt, connected FROM HUB.MEMBERS WHERE hub_name=? AND member_id=?")) {
			st.setString(1, "h");
			st.setString(2, "m");
			try (ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				// "app1" is the only id that member() reports from getApplicationIDs.
				assertEquals("app1", rs.getString(1));
				assertEquals(member.getLastRTT(), rs.getLong(2));
				assertTrue(rs.getBoolean(3));
			}
		}
	}

	@Test
	void aMemberWithAnotherKeyIsRefused() throws Exception {
		int port = freePort();
		Path def = definition("p = http://127.0.0.1:" + port + " principal=true\nm = http://127.0.0.1:1\n");
		LoadBalancerHandler handler = principal(def, "p", port, (hub, entry, connected) -> {
		});
		// The other key repeats "cd" instead of hub.key's "ab", so the credential cannot match.
		HubMemberClient member = member(def, "m", key("other.key", "cd"));
		waitFor(() -> member.getState() == HubMemberClient.State.REFUSED);
		assertEquals("auth", member.getReason());
		// The refused member never entered the principal's table.
		assertEquals(0, handler.buildMembersList().getProp(HubServerProp.P_MEMBERS, PropCnr.class).getPropCount());
	}

	@Test
	void whenThePrincipalGoesAwayTheMemberTriesTheNextEligibleMember() throws Exception {
		int port1 = freePort(), port2 = freePort();
		// Both p1 and p2 are principal=true, so either can take the member.
		Path def = definition("p1 = http://127.0.0.1:" + port1 + " principal=true\np2 = http://127.0.0.1:" + port2
				+ " principal=true\nm = http://127.0.0.1:1\n");
		principal(def, "p1", port1, (hub, entry, connected) -> {
		});
		LoadBalancerHandler second = principal(def, "p2", port2, (hub, entry, connected) -> {
		});
		HubMemberClient member = member(def, "m", dir.resolve("hub.key"));
		// The test expects p1 first, the first eligible member listed in the file.
		waitFor(() -> member.isAdmitted() && member.getPrincipal().id().equals("p1"));
		// Only p1's web server stops; its definition stays open, so the member must move on by
		// itself.
		assertTrue(webServers.get("p1").stopWebServer(5000));
		waitFor(() -> member.isAdmitted() && member.getPrincipal().id().equals("p2"));
		// After the switch, p2's table holds exactly m.
		assertEquals(1, second.buildMembersList().getProp(HubServerProp.P_MEMBERS, PropCnr.class).getPropCount());
	}

	@Test
	void aServerStartedWithTheHubDefinitionJoinsAsMember() throws Exception {
		int port = freePort(), memberPort = freePort();
		Path def = definition("p = http://127.0.0.1:" + port + " principal=true\nm = http://127.0.0.1:" + memberPort + "\n");
		LoadBalancerHandler handler = principal(def, "p", port, (hub, entry, connected) -> {
		});
		// createDirectories returns m/conf, and its parent m is the server directory the child JVM
		// runs in.
		Path server = Files.createDirectories(dir.resolve("m/conf")).getParent();
		// The configuration binds the member's web server to the port in m's URL on loopback,
		// gives a free database port and an empty default environment.
		Files.writeString(server.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<prop class=\"com.galvedor.server.prop.WebServerPortConfig\" name=\"http\"><IntProp name=\"port\">" + memberPort + "</IntProp>"
				+ "<StringProp name=\"bindAddress\">127.0.0.1</StringProp></prop><IntProp name=\"$dbPort\">" + freePort() + "</IntProp>"
				+ "<prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"default\"/></prop></props>");
		// The system properties name the definition file and the member id, so the child
		// ServerShell joins as m; its output goes to console.txt.
		Process member = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-D" + HubDefinition.PROPERTY + "=" + def, "-D" + HubDefinition.MEMBER_PROPERTY + "=m", ServerShell.class.getName()).directory(server.toFile())
				.redirectErrorStream(true).redirectOutput(server.resolve("console.txt").toFile()).start();
		try {
			// Polls every 100 ms for up to 30 s until the principal lists m; if the child has died
			// or time is up, the test fails and shows the console output.
			for (long end = System.currentTimeMillis() + 30000; handler.buildMembersList().getProp(HubServerProp.P_MEMBERS, PropCnr.class).getProp("m") == null;
					Thread.sleep(100))
				assertTrue(member.isAlive() && System.currentTimeMillis() < end, Files.readString(server.resolve("console.txt")));
			// Writing the stop file asks the child to stop; it must exit within 20 s, and its
			// entry must then leave the principal's table.
			Files.writeString(server.resolve(ServiceWrapper.SERVER_STOP), "stop");
			assertTrue(member.waitFor(20, TimeUnit.SECONDS));
			waitFor(() -> handler.buildMembersList().getProp(HubServerProp.P_MEMBERS, PropCnr.class).getPropCount() == 0);
		} finally {
			// In finally, so a child that did not stop is killed even when an assertion fails.
			member.destroyForcibly();
		}
	}

	/** the hub definition and its key file hub.key */
	private Path definition(String members) throws IOException {
		// Each definition names key = hub.key, resolved beside the definition file, which holds 32
		// bytes written as "ab" repeated.
		key("hub.key", "ab");
		return Files.writeString(dir.resolve("hub.def"), "[hub]\nname = h\nkey = hub.key\n[members]\n" + members);
	}

	private Path key(String name, String hex) throws IOException {
		// Owner-only permissions, since HubClusterKey.load refuses key files open to group or
		// others.
		Path key = Files.writeString(dir.resolve(name), hex.repeat(32) + "\n");
		Files.setPosixFilePermissions(key, PosixFilePermissions.fromString("rw-------"));
		return key;
	}

	/** a principal: its member table behind the load balancer's end points on a loopback port */
	private LoadBalancerHandler principal(Path file, String id, int port, LoadBalancerHandler.IRecorder recorder) throws Exception {
		// Each principal keeps its own HubDefinition over the shared file, identified by its
		// member id.
		HubDefinition def = new HubDefinition(file, id);
		def.start();
		opened.add(def);
		// The key path from the definition is resolved beside the definition file; the licence
		// allows all, and the facts give this build and development mode.
		LoadBalancerHandler handler = new LoadBalancerHandler(def, HubClusterKey.load(file.resolveSibling(def.getKeyPath())),
				new AllowAllHubLicence(), () -> new LoadBalancerHandler.Facts(SystemConfig.VERSION_BUILD, null, null, SystemConfig.isDevelopmentMode), recorder);
		LoadBalancerEndPointConstructor constructor = new LoadBalancerEndPointConstructor(handler);
		// Session ids count up from 1 for each principal's acceptor.
		AtomicLong sessionIDs = new AtomicLong();
		WebSocketAcceptor acceptor = new WebSocketAcceptor() {

			@Override
			public String[] getHandledContextPaths() {
				return constructor.getHandledContextPaths();
			}

			@Override
			public Object isRequestURIAccepted(IWebSocketComm comm, String requestURI, Map<String, List<String>> headers) {
				try {
					// A null hint means this constructor does not handle the URI; with null
					// headers the hint alone is returned and no end point instance is created.
					Object hint = constructor.isHandled(shell, comm, requestURI, null, headers);
					if (hint == null || headers == null)
						return hint;
					return constructor.createInstance(shell, sessionIDs.incrementAndGet(), comm, requestURI, null, headers, hint)
							.getWebSocketCommListener(comm);
				} catch (IOException e) {
					// Wrapped, since this overridden method cannot declare IOException.
					throw new IllegalStateException(e);
				}
			}
		};
		WebServerPortConfig http = new WebServerPortConfig(Atom.get("http"));
		http.setInt(WebServerPortConfig.PORT, port);
		http.setString(WebServerPortConfig.BIND_ADDRESS, "127.0.0.1");
		// createDirectories returns id/iz/css, and two parents up is the id directory, which
		// becomes the web root holding iiziApp.html and iz/css/dir.css.
		Path root = Files.createDirectories(dir.resolve(id + "/iz/css")).getParent().getParent();
		Files.writeString(root.resolve("iiziApp.html"), "<html></html>");
		Files.writeString(root.resolve("iz/css/dir.css"), "");
		IntegratedWebServer web = new IntegratedWebServer(root.toFile(), new ConcurrentHashMap<>(), root.toString());
		// startWebServer returns the port it bound; if that is not the requested port, the message
		// is the server's start failure.
		assertEquals(port, web.startWebServer(null, null, acceptor, null, new PortConfig[] { new PortConfig(http, port) }, null, null, false),
				web::getStartFailure);
		// Stopping waits up to 5000 ms for the web server.
		opened.add(() -> web.stopWebServer(5000));
		webServers.put(id, web);
		return handler;
	}

	private HubMemberClient member(Path file, String id, Path key) throws Exception {
		HubDefinition def = new HubDefinition(file, id);
		def.start();
		opened.add(def);
		PropFactory propFactory = new PropFactory(1);
		propFactory.loadPropDefinitions();
		// The facts give this build, one application "app1", no active or staged key fingerprints
		// and no cluster id.
		HubMemberClient member = new HubMemberClient(def, propFactory, HubClusterKey.load(key), new HubMemberClient.IFacts() {

			@Override
			public String getBuild() {
				return SystemConfig.VERSION_BUILD;
			}

			@Override
			public List<String> getApplicationIDs() {
				return List.of("app1");
			}

			@Override
			public String getActiveKeyFingerprint() {
				return null;
			}

			@Override
			public List<String> getStagedKeyFingerprints() {
				return List.of();
			}

			@Override
			public String getClusterId() {
				return null;
			}
		}, true, null);
		member.start();
		opened.add(member::close);
		return member;
	}

	private static java.lang.reflect.Field field(Class<?> c, String name) throws NoSuchFieldException {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(10000, condition);
	}

	private static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each 20 ms sleep, so one that is already true returns at
		// once; after the deadline the assertion fails with "timed out".
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	private static int freePort() throws IOException {
		// Binding port 0 on loopback lets the system pick a free port; the socket closes on
		// return, so the web server under test can bind that port.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}
}
