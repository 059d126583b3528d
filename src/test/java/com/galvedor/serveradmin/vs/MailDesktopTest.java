/*
 * Drives the mail page to add, rename and remove named mail settings and to send a test mail to an
 * in-process SMTP server. Each test adds a "main" MailProps by hand before opening the page. The
 * dialog names the new settings, and their queue directory is derived as "MailQueue-" plus the
 * name. Removal is confirmed through the session's answer, and the confirmation text is read from
 * session.messages. The second test checks that renaming leaves an existing file of the same name
 * in the target's failed directory alone.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class MailDesktopTest {

	/**
	 * GreenMail runs an SMTP server on a free port for the class; the tests read that port at
	 * runtime.
	 */
	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path dir;

	@Test
	void aSenderIsAddedRenamedAndRemovedAndATestMailSent() throws Exception {
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		try {
			final ServerSettings settings = shell.getServerSettings();
			final MailProps main = new MailProps(Atom.get("main"));
			main.setString("host", "127.0.0.1");
			// The main settings point at the GreenMail server, so the test mail is delivered
			// locally.
			main.setInt("port", smtp.getSmtp().getPort());
			main.setString("defaultSender", "server@mail.test");
			// The queue directory for main follows the same "MailQueue-" plus name pattern the
			// page uses for new entries.
			main.setString("directory", "MailQueue-main");
			settings.addProp(main);
			final AdminSession session = new AdminSession();
			final VirtualSpace page = session.open("mail");
			// With only main defined, the edit panel shows it.
			assertEquals("main", page.getField("mail/edit/name").get_String());

			assertNull(page.getAction("mail/add").invokeExecute(null));
			page.getField("mail/nameDialog/name").set_String("Support");
			assertNull(page.getAction("mail/nameDialog/save").invokeExecute(null));
			assertEquals("Mail added: Support", page.getField("mail/status").get_String());
			// The new settings get their queue directory from the name: "Support" gives
			// "MailQueue-Support".
			assertEquals("MailQueue-Support", settings.getProp("Support", MailProps.class).getString("directory"));
			assertTrue(Files.readString(shell.getServerConfigFile().toPath()).contains("Support"));

			assertNull(page.getAction("mail/rename").invokeExecute(null));
			page.getField("mail/nameDialog/name").set_String("Helpdesk");
			assertNull(page.getAction("mail/nameDialog/save").invokeExecute(null));
			// A rename replaces the old entry instead of copying it, and the queue directory
			// follows the new name.
			assertNull(settings.getProp("Support", MailProps.class));
			assertEquals("MailQueue-Helpdesk", settings.getProp("Helpdesk", MailProps.class).getString("directory"));

			session.answer = 0;
			assertNull(page.getAction("mail/remove").invokeExecute(null));
			// The recorded confirmation text contains "Mail remove: " twice, as asserted.
			assertEquals("Mail remove: Mail remove: Helpdesk?", session.messages.get(0));
			assertNull(settings.getProp("Helpdesk", MailProps.class));
			assertFalse(Files.readString(shell.getServerConfigFile().toPath()).contains("Helpdesk"));
			// After the removal the edit panel falls back to main.
			assertEquals("main", page.getField("mail/edit/name").get_String());

			page.getField("mail/edit/testTo").set_String("admin@mail.test");
			assertNull(page.getAction("mail/edit/testMail").invokeExecute(null));
			assertEquals("Mail test sent: main, admin@mail.test", page.getField("mail/edit/testStatus").get_String());
			// Delivery is asynchronous; the test waits up to 5000 ms for one incoming message.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			assertEquals(MailDesktop.TEST_SUBJECT, smtp.getReceivedMessages()[0].getSubject());
		}
		finally {
			// Every MailProps in the settings is reset before the shell is disposed.
			for(final MailProps mp : shell.getServerSettings().getProps(MailProps.class))
				mp.resetInstance();
			shell.dispose();
		}
	}

	@Test
	void aRenameKeepsAFailedMailOfTheSameNameInTheTarget() throws Exception {
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		try {
			// No port is set here because this test sends no mail.
			final MailProps main = new MailProps(Atom.get("main"));
			main.setString("host", "127.0.0.1");
			main.setString("defaultSender", "server@mail.test");
			main.setString("directory", "MailQueue-main");
			shell.getServerSettings().addProp(main);
			final VirtualSpace page = new AdminSession().open("mail");
			assertNull(page.getAction("mail/add").invokeExecute(null));
			page.getField("mail/nameDialog/name").set_String("Support");
			assertNull(page.getAction("mail/nameDialog/save").invokeExecute(null));
			// Files of the same name are placed in both the old and the new queue's failed
			// directories before the rename.
			final Path from = shell.getCurrentDirectory().toPath().resolve("MailQueue-Support/failed/1.eml");
			final Path to = shell.getCurrentDirectory().toPath().resolve("MailQueue-Helpdesk/failed/1.eml");
			Files.createDirectories(from.getParent());
			Files.createDirectories(to.getParent());
			Files.writeString(from, "moved");
			Files.writeString(to, "kept");

			assertNull(page.getAction("mail/rename").invokeExecute(null));
			page.getField("mail/nameDialog/name").set_String("Helpdesk");
			assertNull(page.getAction("mail/nameDialog/save").invokeExecute(null));
			// The rename leaves the target file untouched and the source file where it was.
			assertEquals("kept", Files.readString(to));
			assertEquals("moved", Files.readString(from));
		}
		finally {
			for(final MailProps mp : shell.getServerSettings().getProps(MailProps.class))
				mp.resetInstance();
			shell.dispose();
		}
	}
}
