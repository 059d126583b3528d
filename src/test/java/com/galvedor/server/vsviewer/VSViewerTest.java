/*
 * Starts a demo server in development mode and opens a viewer link to its endpoint, using the app,
 * user and session identifiers of the first active user session. It checks that a value set in the
 * session shows up in the viewer's mirrored tree. It also checks that a value changed in the
 * viewer's tree and sent back leaves the session unchanged. A second server, started in production
 * mode, then refuses to open the viewer link.
 */
package com.galvedor.server.vsviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.server.client.AppLink;
import com.galvedor.server.client.DemoServer;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.UserSessions;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VSViewerTest {

	@TempDir
	Path dir;

	@Test
	void theViewerMirrorsTheSpacesOfASessionReadOnlyOnTheDevelopmentServerOnly() throws Throwable {
		try (DemoServer server = DemoServer.start(dir.resolve("development"), true)) {
			server.openClient();
			AppSessionGyro gyro = server.appSession();
			UserSessions user = server.shell.getActiveUserSessions().getUserSessions()[0];
			String query = "app=demo&user=" + user.getUserIdentifier().getUserID() + "&sid=" + user.getSessionIDs()[0];
			AppLink viewer = AppLink.open(server.shell.getPropertyFactory(), server.port, VSViewerEndPointConstructor.PATH, query);
			viewer.sendTree();
			// The space lookups below dereference space(viewer) without a null check, so this
			// waits until the mirrored space exists.
			viewer.await(() -> space(viewer) != null);
			VSField name = (VSField)gyro.getRuntimePropFromReference("Demo:/vs/main/name", true);

			// A change in the session shows in the viewer
			gyro.post(() -> {
				try {
					name.set_String("Ann");
				} catch (ValueConversionException e) {
					throw new IllegalStateException(e);
				}
			});
			viewer.await(() -> "Ann".equals(shown(viewer)));
			assertEquals("Ann", shown(viewer));

			// The viewer's change does not reach the session
			synchronized (viewer) {
				space(viewer).getProp("name", VSField.class).set_String("Bob");
			}
			viewer.sendTree();
			// The fixed pause gives the sent tree time to arrive, so the check shows only that
			// nothing reached the session within it.
			Thread.sleep(300);
			assertEquals("Ann", name.get_String());
		}
		try (DemoServer production = DemoServer.start(dir.resolve("production"), false)) {
			production.openClient();
			// Any exception from opening counts as the refusal.
			assertThrows(Exception.class, () -> AppLink.open(production.shell.getPropertyFactory(), production.port, VSViewerEndPointConstructor.PATH, "app=demo"));
		}
	}

	/** The value of the field "name" the viewer shows. */
	private static String shown(AppLink viewer) {
		synchronized (viewer) {
			return space(viewer).getProp("name", VSField.class).get_String();
		}
	}

	/** The viewer's copy of the session's space "Demo:/vs/main", null before it is there. */
	private static PropCnr space(AppLink viewer) {
		// Walks down three levels and returns null at the first missing one, so await can poll it
		// before the tree has arrived.
		PropCnr vs = viewer.root.getProp(ServerVSViewerPropCnr.ATOM, PropCnr.class);
		PropCnr virtualized = vs != null ? vs.getProp("Virtualized VirtualSpaces", PropCnr.class) : null;
		return virtualized != null ? virtualized.getProp("main-", PropCnr.class) : null;
	}
}
