/*
 * Starts the server as a JVM of its own from its built jar and libraries, with the cordova, npm
 * and node scripts of stubs/ in a temporary Node home, and drives the runtime builder through two
 * WebSocket clients. The first request builds and is held waiting by a "hold" file, and the second
 * is queued behind it. Cancelling the first lets the second start, and removing the hold file lets
 * it finish. Each Client puts remote events in a queue that the test waits on with predicates, and
 * records every other property change as a progress value. The test then inspects the project
 * written under the server's user home.
 */
package com.galvedor.server.run.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.event.RemoteEvent;
import com.galvedor.jetty.JettyClientWebSocketInstance;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.TextTable;
import com.galvedor.server.ServerShell;
import com.galvedor.server.run.prop.ServerRuntimeBuilderProps;
import com.galvedor.server.tools.ServiceWrapper;
import com.galvedor.text.KString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote runtime builds through the builder's WebSocket path of a server run as the README runs it
 * (its jar and class path, in a JVM of its own), with the Cordova stand-in of stubs/.
 */
class RemoteBuilderIT {

	@TempDir
	Path dir;

	/** A client of the builder on its WebSocket link: its request and the remote events the server sends it. */
	private static final class Client implements IClientInstanceListener {
		/**
		 * The build container carries the settings and assets of one request. Once the link
		 * connects it is added to the client props, which is how the server receives the request.
		 */
		final ServerRuntimeBuilderProps build = new ServerRuntimeBuilderProps(Atom.get("build"));
		/**
		 * Filled by the property listener and drained by await; both collections can be used from
		 * more than one thread.
		 */
		final BlockingQueue<RemoteEvent> events = new LinkedBlockingQueue<>();
		final List<Integer> progress = new CopyOnWriteArrayList<>();
		final JettyClientWebSocketInstance link;

		Client(int port, PropCnr settings, PropCnr assets) throws Exception {
			build.addProp(settings);
			build.addProp(assets);
			// Remote events go to the queue. Any other change of the build container records its
			// current "progress" value, or 0 if it has none.
			build.addPropListener(e -> {
				if (e instanceof RemoteEvent r)
					events.add(r);
				else
					progress.add(build.getInt("progress", 0));
			});
			// Connects to the builder's endpoint path on the loopback address; onCommConnected
			// then attaches the build container.
			link = new JettyClientWebSocketInstance(new PropFactory(1), "127.0.0.1", port, false, RemoteBuilderEndPointConstructor.PATH, false, this);
			link.connect();
		}

		/** Waits for a remote event that matches, skipping the others. */
		RemoteEvent await(Predicate<RemoteEvent> match) throws InterruptedException {
			// Each poll waits up to 30 seconds, so the timeout restarts with every event received.
			// Events that do not match are dropped for good.
			for (RemoteEvent e; (e = events.poll(30, TimeUnit.SECONDS)) != null;)
				if (match.test(e))
					return e;
			// Reached only when 30 seconds pass with no event at all.
			throw new AssertionError("nothing more from the builder");
		}

		// @formatter:off
		public void onCommConnected(TransactionComm comm, ClientProps props) { props.addProp2(build); }
		public boolean shouldLog(int logLevel) { return true; }
		public void updateStates(TransactionComm comm) {}
		public void onBinaryData(int selectFlags, String destination, byte[] content) {}
		public void onCommHeartBeat(TransactionComm comm, long duration) {}
		public void onCommTimeout(TransactionComm comm, boolean isReadTimeout) {}
		public void onCommError(TransactionComm comm, Throwable e) {}
		public void onCommClosed(TransactionComm comm, int closeCode, String reason) {}
		// @formatter:on
	}

	private static Predicate<RemoteEvent> event(int id, String name, Object value) {
		// Event 1 is compared on its int parameter and every other id on its string parameter. For
		// example, event(1, "i", 1) matches an event with local ID 1 whose "i" is 1. In this test,
		// "i" is 0 for the request that builds and 1 for the one waiting behind it.
		return e -> e.getLocalID() == id && value.equals(id == 1 ? (Object) e.getParameters().getInt(name) : e.getParameters().getString(name));
	}

	private static Predicate<RemoteEvent> output(String start) {
		// Matches output lines, which are events with local ID 5 whose "s" text begins with the
		// given prefix. Events without parameters are skipped instead of failing on null.
		return e -> e.getLocalID() == 5 && e.getParameters() != null && e.getParameters().getString("s").startsWith(start);
	}

	@Test
	void buildsQueuesAndCancelsAndroidRuntimes() throws Throwable {
		// the stand-in's Node installation, whose "hold" file keeps a build waiting
		Path node = dir.resolve("node");
		// The scripts are copied from stubs/node/bin and made executable, since the server finds
		// them through -Dnode.home.
		Files.createDirectories(node.resolve("bin"));
		for (String name : new String[] { "cordova", "npm", "node" })
			Files.copy(Path.of("stubs/node/bin", name), node.resolve("bin").resolve(name)).toFile().setExecutable(true);
		Path hold = Files.createFile(node.resolve("hold"));

		// the server as the README starts it, from the jar and its class path
		int port = freePort();
		// server is dir/server, the parent of the conf directory just created, and it becomes the
		// working directory of the server process.
		Path server = Files.createDirectories(dir.resolve("server/conf")).getParent();
		Files.writeString(server.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<prop class=\"com.galvedor.server.prop.WebServerPortConfig\" name=\"http\"><IntProp name=\"port\">" + port + "</IntProp>"
				+ "<StringProp name=\"bindAddress\">127.0.0.1</StringProp></prop><IntProp name=\"$dbPort\">" + freePort() + "</IntProp>"
				+ "<prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"default\"/></prop></props>");
		Path target = Path.of("target").toAbsolutePath();
		// user.home points into the temporary directory, so build projects land under dir/home.
		// All console output goes to console.txt in the server directory.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dnode.home=" + node,
				"-Duser.home=" + dir.resolve("home"), "-cp", target.resolve("builder") + ":" + target.resolve("galvedor-server-1.0-SNAPSHOT.jar") + ":"
						+ target.resolve("lib/*"), ServerShell.class.getName()).directory(server.toFile()).redirectErrorStream(true)
				.redirectOutput(server.resolve("console.txt").toFile()).start();
		Client first = null, second = null;
		try {
			// Probes the port every 100 ms until a connection succeeds. It fails once the process
			// has exited or 30 seconds have passed, with the console text as the message.
			for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
				try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
					break;
				} catch (IOException notYet) {
					assertTrue(process.isAlive() && System.currentTimeMillis() < end, () -> console(server));
				}
			}
			// One key store serves both clients and both signing kinds.
			byte[] key = key();
			first = new Client(port, settings("First", key, 0), assets());
			// The first request starts at once and reaches the cordova debug build, where the hold
			// file keeps it.
			first.await(event(1, "i", 0));
			first.await(output("stand-in: cordova build android --debug"));

			// a second request waits while the first builds
			second = new Client(port, settings("Second", key, 2), assets());
			// With targetTypes 2 the second request asks for debug and release builds.
			second.await(event(1, "i", 1));

			// the cancel stops the first build, and the second starts
			first.build.triggerRemoteEvent(2);
			// The first build ends with event 3 or 4, whichever comes, and its text must say it
			// was cancelled.
			assertTrue(first.await(e -> e.getLocalID() == 3 || e.getLocalID() == 4).getParameters().getString("s").contains("cancelled"));
			second.await(event(1, "i", 0));
			// Deleting the hold file only after the second build has started lets that build run
			// through; until then the file kept the first build waiting.
			Files.delete(hold);

			// Waits for either end event; if the build ended with 3 instead of 4, the message
			// shows its "s" text.
			RemoteEvent urls = second.await(e -> e.getLocalID() == 4 || e.getLocalID() == 3);
			assertEquals(4, urls.getLocalID(), () -> urls.getParameters().getString("s"));
			// debug and release, APK and AAB: the progress of the three builds stays within 0 to 1000
			for (String url : new String[] { "url0", "url1", "url2" })
				assertTrue(Files.readString(new File(URI.create(urls.getParameters().getString(url))).toPath()).startsWith("stand-in build of Second"));
			assertTrue(second.progress.stream().allMatch(p -> p >= 0 && p <= 1000), second.progress::toString);

			// The builder writes the project under the user home given to the process, in a folder
			// named Second here.
			Path project = dir.resolve("home/.iizi/iiziClientBuilds/app/Second");
			String config = Files.readString(project.resolve("config.xml"));
			// The test expects app_id com.example.second as the widget id, and build_version 1.2.3
			// as android-versionCode 10203.
			assertTrue(config.contains("id=\"com.example.second\"") && config.contains("android-versionCode=\"10203\""), config);
			assertTrue(config.contains("<icon src=\"icons/android/96.png\""), config);
			// build.json names the debug key store file, its password and its alias. The store
			// must load with that password and the alias must hold a key entry, which shows the
			// identity from key() reached the project intact.
			JSONObject debug = new JSONObject(Files.readString(project.resolve("build.json"))).getJSONObject("android").getJSONObject("debug");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(project.resolve(debug.getString("keystore")).toFile())) {
				keys.load(in, debug.getString("storePassword").toCharArray());
			}
			assertTrue(keys.isKeyEntry(debug.getString("alias")));
			// The favicon and setup.js are checked after the signing files; setup.js must carry
			// the application id.
			assertTrue(Files.size(project.resolve("www/favicon.ico")) > 0);
			assertTrue(Files.readString(project.resolve("www/js/setup.js")).contains("AI:'com.example.second'"));
		} finally {
			if (first != null)
				first.link.dispose();
			if (second != null)
				second.link.dispose();
			// Writing the stop file asks the server to shut down after the client links are
			// disposed. It gets 20 seconds before being killed.
			Files.writeString(server.resolve(ServiceWrapper.SERVER_STOP), "stop");
			if (!process.waitFor(20, TimeUnit.SECONDS))
				process.destroyForcibly();
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port, which is read and then released when
		// the socket closes.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return probe.getLocalPort();
		}
	}

	/**
	 * Returns the exception text instead when the console file cannot be read, so the assertion
	 * message always has content.
	 */
	private static String console(Path server) {
		try {
			return Files.readString(server.resolve("console.txt"));
		} catch (IOException e) {
			return e.toString();
		}
	}

	/**
	 * The builder settings of an Android build of an application with its text table and key stores.
	 *
	 * @param targetTypes 0 debug, 2 debug and release (APK and AAB)
	 */
	private static PropCnr settings(String name, byte[] key, int targetTypes) throws Exception {
		// Names the application after name, with an id of com.example. plus the lowercased name,
		// so "Second" gives com.example.second.
		PropCnr settings = new PropCnr(Atom.get("settings"));
		settings.setString("app_name", name);
		settings.setString("app_id", "com.example." + name.toLowerCase());
		settings.addProp(new KStringProp(Atom.get("app_locName"), KString.newPlainKString(name + " App")));
		settings.setString("default_locale", "en");
		settings.setString("author_email", "dev@example.com");
		settings.setString("author_href", "https://example.com");
		settings.setString("build_version", "1.2.3");
		settings.setBool("build_android", true);
		settings.setInt("build_target_types", targetTypes);
		settings.setInt("build_android_release", 2);
		settings.setString("srv_app_id", name);
		settings.setString("server_addr", "127.0.0.1");
		TextTable texts = new TextTable(Atom.get("texts"));
		texts.setLanguageCode("en");
		texts.addProp(new KStringProp(Atom.get("connecting"), KString.newPlainKString("Connecting...")));
		settings.addProp(texts);
		for (String kind : new String[] { "debug", "release" }) {
			// Debug and release get the same identity bytes, and "secret" matches the store
			// password that key() gives keytool.
			settings.addProp(new PKCS12IdentityProp(Atom.get("android_" + kind + "_keystore"), key));
			settings.setString("android_" + kind + "_password", "secret");
		}
		return settings;
	}

	/** A key store made by keytool, as a PKCS12IdentityProp holds it: its description, 0, the store. */
	private byte[] key() throws Exception {
		Path keys = dir.resolve("keys.p12");
		// keytool makes an EC key pair on curve secp256r1 under alias "mine", in a PKCS12 store
		// protected by "secret".
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", keys.toString(),
				"-storetype", "PKCS12", "-storepass", "secret", "-alias", "mine", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=Example")
				.redirectErrorStream(true).start();
		// Reading the merged output to its end before waitFor keeps the tool from blocking on a
		// full pipe.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		ByteArrayOutputStream identity = new ByteArrayOutputStream();
		identity.write("signing key\0".getBytes(StandardCharsets.UTF_8));
		identity.write(Files.readAllBytes(keys));
		return identity.toByteArray();
	}

	/** The icons of the favicon. */
	private static PropCnr assets() throws Exception {
		// Five blank transparent PNG images, from 16 to 64 pixels and named by their size, go into
		// an "icons" container inside "assets".
		PropCnr icons = new PropCnr(Atom.get("icons"));
		for (int size : new int[] { 16, 24, 32, 48, 64 }) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", png);
			icons.addProp(new ByteArrayProp(Atom.get(size + ".png"), png.toByteArray()));
		}
		PropCnr assets = new PropCnr(Atom.get("assets"));
		assets.addProp(icons);
		return assets;
	}
}
