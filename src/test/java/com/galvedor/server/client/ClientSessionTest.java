package com.galvedor.server.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.app.DemoProject;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientSessionTest {

	@TempDir
	Path dir;

	@Test
	void aClientOpensTheApplicationChangesItsPropertiesAndReconnectsWithItsToken() throws Throwable {
		try (DemoServer server = DemoServer.start(dir, false)) {
			AppLink link = server.openClient();
			// The application session made the space of its initial focus, which the client is told
			AppSessionGyro gyro = server.appSession();
			assertEquals("demo", gyro.getAppID());
			assertTrue(DemoProject.events.contains("create"), DemoProject.events::toString);
			assertEquals("Demo:/vs/main", link.root.getString("$focus"));

			// A change of the client reaches its session
			ClientSessionGyro client = gyro.getClientSessionGyros()[0];
			link.root.getEnvironment().setString("lang", "sv");
			link.sendTree();
			link.await(() -> "sv".equals(client.getLanguageCode()));
			assertEquals("sv", client.getLanguageCode());

			// The link goes; the client comes back with its token within the dormant time
			String token = link.token;
			link.closeLink(4000);
			link.reconnect(token);
			link.root.getEnvironment().setString("lang", "fi");
			link.sendTree();
			link.await(() -> "fi".equals(client.getLanguageCode()));
			assertEquals("fi", client.getLanguageCode());
			assertSame(gyro, server.appSession());

			// The token used before is stale
			assertThrows(Exception.class, () -> link.reconnect(token));
		}
	}
}
