package com.galvedor.server.client;

import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.DemoProject;
import com.galvedor.server.gyro.AppSessionGyro;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

/**
 * For tests: a server started in a directory, on a loopback port, with the application "demo" of
 * {@link DemoProject} loaded.
 */
public final class DemoServer implements AutoCloseable {

	public final ServerShell shell;
	public final int port;

	private DemoServer(ServerShell shell, int port) {
		this.shell = shell;
		this.port = port;
	}

	/**
	 * @param development whether it is the development server
	 */
	public static DemoServer start(Path dir, boolean development) throws Throwable {
		int port;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		Path server = Files.createDirectories(dir.resolve("server/conf")).getParent();
		Files.writeString(server.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<prop class=\"com.galvedor.server.prop.WebServerPortConfig\" name=\"http\"><IntProp name=\"port\">" + port + "</IntProp>"
				+ "<StringProp name=\"bindAddress\">127.0.0.1</StringProp></prop><StringProp name=\"$defaultConfigEnv\">default</StringProp>"
				+ "<prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"default\"/></prop></props>");
		ServerShell shell = development ? new JettyRunConfiguration(server.toFile(), Map.of()) : new ServerShell(server.toFile(), Map.of()) {
		};
		try {
			shell.startServer();
			AppDefinition demo = new AppDefinition("demo", Set.of(), null, null, false);
			demo.addModuleDirectory(DemoProject.write(dir.resolve("demo"), "Demo").toFile());
			demo.loadApplication(shell);
		} catch (Throwable e) {
			shell.dispose();
			throw e;
		}
		return new DemoServer(shell, port);
	}

	/**
	 * Opens a client of the application and waits until it may take user input.
	 *
	 * @param headers names and values of headers sent with each connection
	 */
	public AppLink openClient(String... headers) throws Exception {
		AppLink link = AppLink.open(shell.getPropertyFactory(), port, ClientEndPointConstructor.PATH, "app=demo", headers);
		link.sendTree();
		link.await(() -> link.root != null && link.root.getBool("$ready"));
		return link;
	}

	/**
	 * @return the only application session of the server
	 */
	public AppSessionGyro appSession() {
		return shell.getActiveUserSessions().getUserSessions()[0].getAllAppSessionGyros()[0];
	}

	@Override
	public void close() {
		shell.dispose();
	}
}
