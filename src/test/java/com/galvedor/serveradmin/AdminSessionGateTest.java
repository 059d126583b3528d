package com.galvedor.serveradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.galvedor.SessionInfo;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.UserSessions;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The administration application as the server loads it at start, from the ServerAdmin and SignIn
 * modules shipped with it, and the gate of its application sessions.
 */
class AdminSessionGateTest {

	@TempDir
	Path dir;

	@Test
	void aSessionWithoutAnAdministratorIsSentToSignIn() throws Throwable {
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"default\"/></prop></props>");
		ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		try {
			shell.loadApplications();
			AppFactory admin = shell.getApplication(ServerShell.ADMIN_APP_ID);
			assertNotNull(admin);
			// the session is admitted through the gate that the ServerAdmin module names
			ClientParams params = new ClientParams(shell, "app=" + ServerShell.ADMIN_APP_ID + "&env=default", true);
			AppSessionGyro session = new AppSessionGyro(shell, new SessionInfo(new InetSocketAddress("127.0.0.1", 1)),
					new UserSessions(shell.getActiveUserSessions(), params.user, ServerShell.ADMIN_APP_ID), params, null);
			try {
				assertEquals("SignIn:/vs/signin/start", new AdminSessionGate().getInitialVSFocus(session, null).getReferencePropName());
			} finally {
				session.dispose();
			}
		} finally {
			shell.dispose();
		}
	}
}
