/*
 * Tests the Save that the admin pages of one session share. A Mail settings prop is added to the
 * server settings, and the Mail page edits its host. The test checks that Save turns on for both
 * the Mail and dashboard pages and that the header's saveWhy field names the change. It then stops
 * the server from the dashboard twice: the first scripted answer keeps the edit and the second
 * throws it away. A last edit is saved from the header, which writes it to the prop and the
 * configuration file.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.gyro.AppSessionGyro;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Save shared by the pages: a change on the Mail page marks the Save icons, leaving the pages
 * asks for it, a discard restores the page and a save writes the server configuration.
 */
class PendingChangesTest {

	@TempDir
	Path dir;

	@Test
	void aChangeMarksSaveLeavingAsksDiscardRestoresAndSaveWritesTheConfiguration() throws Throwable {
		TestDatabase.open();
		final ServerShell shell = DashboardDesktopTest.shell(dir);
		final MailProps main = new MailProps(Atom.get("main"));
		main.setString("host", "127.0.0.1");
		main.setString("defaultSender", "server@mail.test");
		main.setString("directory", "MailQueue-main");
		shell.getServerSettings().addProp(main);
		// Collects the texts the session shows, so the question and the later notice can be
		// checked in order.
		final List<String> shown = new ArrayList<>();
		// Holds the answer the session gives to its questions, in a one-element array so the test
		// can change it later. With 2 the stop does not happen and the edit stays; with 1 the edit
		// is discarded and the stop goes ahead.
		final int[] answer = { 2 };
		final AppSessionGyro session = DashboardDesktopTest.session(shell, null, shown, answer);
		try {
			final VirtualSpace header = DashboardDesktopTest.open(session, "header");
			final VirtualSpace dashboard = DashboardDesktopTest.open(session, "dashboard");
			final VirtualSpace mail = DashboardDesktopTest.open(session, "mail");
			final VSAction save = mail.getAction("menu/save");

			mail.getField("mail/edit/host").set_String("smtp.mail.test");
			assertTrue(save.isEnabled());
			assertTrue(dashboard.getAction("menu/save").isEnabled());
			// The tooltip text starts with the page title and the prop name of the changed
			// setting.
			assertTrue(header.getField("saveWhy").get_String().contains("Mail: main - "));

			// Leaving asks first: the administrator stays, then discards and does not stop after all.
			assertNull(dashboard.getAction("dashboard/server/stop").invokeExecute(null));
			// Answer 2 shows only the question and does nothing else.
			assertEquals(List.of("Changes wait to be saved: before the server stops. Save them first?"), shown);
			assertEquals("smtp.mail.test", mail.getField("mail/edit/host").get_String());
			answer[0] = 1;
			assertNull(dashboard.getAction("dashboard/server/stop").invokeExecute(null));
			// After the discard, the last shown text is the stop notice.
			assertEquals("Stop now", shown.get(shown.size() - 1));
			assertEquals("127.0.0.1", mail.getField("mail/edit/host").get_String());
			assertFalse(save.isEnabled());
			// Once the changes are discarded, the shell no longer refuses to exit.
			assertNull(shell.getExitRefusal(0));

			mail.getField("mail/edit/host").set_String("smtp.mail.test");
			// The Save of the header writes an edit made on the Mail page.
			assertNull(header.getAction("menu/save").invokeExecute(null));
			assertFalse(save.isEnabled());
			assertEquals("smtp.mail.test", main.getString("host"));
			assertTrue(Files.readString(shell.getServerConfigFile().toPath()).contains("smtp.mail.test"));
		}
		finally {
			// The session is disposed before the shell it was opened on.
			session.dispose();
			shell.dispose();
		}
	}
}
