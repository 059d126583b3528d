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
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.run.prop.ServerRuntimeBuilderProps;
import com.galvedor.text.KString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote runtime builds over the WebSocket of a running server, with the Cordova stand-in of stubs/.
 */
class RemoteBuilderTest {

	@TempDir
	Path dir;

	/** A client of the builder: its request and the remote events the server sends it. */
	private static final class Client implements IClientInstanceListener {
		final ServerRuntimeBuilderProps build = new ServerRuntimeBuilderProps(Atom.get("build"));
		final BlockingQueue<RemoteEvent> events = new LinkedBlockingQueue<>();
		final JettyClientWebSocketInstance link;

		Client(int port, PropCnr settings, PropCnr assets) throws Exception {
			build.addProp(settings);
			build.addProp(assets);
			build.addPropListener(e -> {
				if (e instanceof RemoteEvent r)
					events.add(r);
			});
			link = new JettyClientWebSocketInstance(new PropFactory(1), "127.0.0.1", port, false, RemoteBuilderEndPointConstructor.PATH, false, this);
			link.connect();
		}

		/** Waits for the remote event that matches, skipping the others. */
		RemoteEvent await(Predicate<RemoteEvent> match) throws InterruptedException {
			for (;;) {
				RemoteEvent e = events.poll(30, TimeUnit.SECONDS);
				assertNotNull(e, "no more events from the builder");
				if (match.test(e))
					return e;
			}
		}

		// @formatter:off
		public boolean shouldLog(int logLevel) { return false; }
		public void onCommConnected(TransactionComm comm, ClientProps props) { props.addProp2(build); }
		public void updateStates(TransactionComm comm) {}
		public void onBinaryData(int selectFlags, String destination, byte[] content) {}
		public void onCommHeartBeat(TransactionComm comm, long duration) {}
		public void onCommTimeout(TransactionComm comm, boolean isReadTimeout) {}
		public void onCommError(TransactionComm comm, Throwable e) {}
		public void onCommClosed(TransactionComm comm, int closeCode, String reason) {}
		// @formatter:on
	}

	private static Predicate<RemoteEvent> event(int id, String name, Object value) {
		return e -> e.getLocalID() == id && value.equals(id == 1 ? (Object) e.getParameters().getInt(name) : e.getParameters().getString(name));
	}

	private static Predicate<RemoteEvent> output(String start) {
		return e -> e.getLocalID() == 5 && e.getParameters() != null && e.getParameters().getString("s").startsWith(start);
	}

	@Test
	void buildsQueuesAndCancelsAndroidRuntimes() throws Throwable {
		// the stand-in's Node installation, whose "hold" file keeps a build waiting
		Path node = dir.resolve("node");
		Files.createDirectories(node.resolve("bin"));
		for (String name : new String[] { "cordova", "npm", "node" })
			Files.copy(Path.of("stubs/node/bin", name), node.resolve("bin").resolve(name)).toFile().setExecutable(true);
		System.setProperty("node.home", node.toString());
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.resolve("home").toString());
		Path hold = Files.createFile(node.resolve("hold"));

		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		Path server = dir.resolve("server");
		Files.createDirectories(server.resolve("conf"));
		Files.writeString(server.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<prop class=\"com.galvedor.server.prop.WebServerPortConfig\" name=\"http\"><IntProp name=\"port\">" + port + "</IntProp>"
				+ "<StringProp name=\"bindAddress\">127.0.0.1</StringProp></prop></prop></props>");
		ServerShell shell = new JettyRunConfiguration(server.toFile(), null);
		Client first = null, second = null;
		try {
			shell.onStartServer();
			first = new Client(port, settings("First"), assets());
			first.await(event(1, "i", 0));
			first.await(output("stand-in: cordova build android --debug"));

			// a second request waits while the first builds
			second = new Client(port, settings("Second"), assets());
			second.await(event(1, "i", 1));

			// the cancel stops the first build, and the second starts
			first.build.triggerRemoteEvent(2);
			assertTrue(first.await(e -> e.getLocalID() == 3 || e.getLocalID() == 4).getParameters().getString("s").contains("cancelled"));
			second.await(event(1, "i", 0));
			Files.delete(hold);

			RemoteEvent urls = second.await(e -> e.getLocalID() == 4 || e.getLocalID() == 3);
			assertEquals(4, urls.getLocalID(), () -> urls.getParameters().getString("s"));
			File apk = new File(URI.create(urls.getParameters().getString("url0")));
			assertTrue(Files.readString(apk.toPath()).startsWith("stand-in build of Second"));

			Path project = dir.resolve("home/.iizi/iiziClientBuilds/app/Second");
			String config = Files.readString(project.resolve("config.xml"));
			assertTrue(config.contains("id=\"com.example.second\"") && config.contains("android-versionCode=\"10203\""), config);
			assertTrue(config.contains("<icon src=\"icons/android/96.png\""), config);
			JSONObject debug = new JSONObject(Files.readString(project.resolve("build.json"))).getJSONObject("android").getJSONObject("debug");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(project.resolve(debug.getString("keystore")).toFile())) {
				keys.load(in, debug.getString("storePassword").toCharArray());
			}
			assertTrue(keys.isKeyEntry(debug.getString("alias")));
			assertTrue(Files.size(project.resolve("www/favicon.ico")) > 0);
			assertTrue(Files.readString(project.resolve("www/js/setup.js")).contains("AI:'com.example.second'"));
		} finally {
			System.setProperty("user.home", userHome);
			if (first != null)
				first.link.dispose();
			if (second != null)
				second.link.dispose();
			shell.dispose();
		}
	}

	/** The builder settings of an Android debug build of an application with its text table and key store. */
	private PropCnr settings(String name) throws Exception {
		PropCnr settings = new PropCnr(Atom.get("settings"));
		settings.setString("app_name", name);
		settings.setString("app_id", "com.example." + name.toLowerCase());
		settings.addProp(new KStringProp(Atom.get("app_locName"), KString.newPlainKString(name + " App")));
		settings.setString("default_locale", "en");
		settings.setString("author_email", "dev@example.com");
		settings.setString("author_href", "https://example.com");
		settings.setString("build_version", "1.2.3");
		settings.setBool("build_android", true);
		settings.setString("srv_app_id", name);
		settings.setString("server_addr", "127.0.0.1");
		TextTable texts = new TextTable(Atom.get("texts"));
		texts.setLanguageCode("en");
		texts.addProp(new KStringProp(Atom.get("connecting"), KString.newPlainKString("Connecting...")));
		settings.addProp(texts);
		Path keys = dir.resolve(name + ".p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", keys.toString(),
				"-storetype", "PKCS12", "-storepass", "secret", "-alias", "mine", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + name)
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		ByteArrayOutputStream identity = new ByteArrayOutputStream();
		identity.write((name + " debug key\0").getBytes(StandardCharsets.UTF_8));
		identity.write(Files.readAllBytes(keys));
		settings.addProp(new PKCS12IdentityProp(Atom.get("android_debug_keystore"), identity.toByteArray()));
		settings.setString("android_debug_password", "secret");
		return settings;
	}

	/** The icons of the favicon. */
	private static PropCnr assets() throws Exception {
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
