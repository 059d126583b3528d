/*
 * Starts a demo server with one client connected and checks the sessions page of an admin session.
 * The single session is listed with its UUID and "demo" in its row. Its details show the client's
 * user id. A confirmed stop disposes the client and empties the table.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.client.DemoServer;
import com.galvedor.server.gyro.AppSessionGyro;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionsDesktopTest {

	@TempDir
	Path dir;

	@Test
	void theSessionsOfTheServerAreListedWithTheirDetailsAndOneIsStopped() throws Throwable {
		// The demo server is closed by the try-with-resources even when an assertion fails.
		try (DemoServer server = DemoServer.start(dir, false)) {
			server.openClient();
			final AppSessionGyro client = server.appSession();
			final AdminSession session = new AdminSession();
			final VirtualSpace page = session.open("sessions");
			final VSTable table = page.getTable("sessions/sessions");
			assertEquals(1, table.getRowCount());
			assertEquals(client.getAppSessionInfo().getUUIDString(), table.getRow(0).getValue(0).toString());
			assertEquals("demo", table.getRow(0).getValue(3).toString());
			// Stop stays disabled while no row is selected.
			assertFalse(page.getAction("sessions/stop").isEnabled());

			table.setSelection(0);
			assertNull(page.getAction("sessions/details").invokeExecute(null));
			assertEquals(client.getSessionUserIdentifier().getUserID(), page.getField("sessionDetails/userId").get_String());
			// The user id in the details matches column 1 of the listed row.
			assertEquals(table.getRow(0).getValue(1).toString(), page.getField("sessionDetails/userId").get_String());

			// Answer 0 confirms the stop question.
			session.answer = 0;
			assertTrue(page.getAction("sessions/stop").isEnabled());
			assertNull(page.getAction("sessions/stop").invokeExecute(null));
			assertTrue(client.isDisposed());
			assertEquals(0, table.getRowCount());
		}
	}
}
