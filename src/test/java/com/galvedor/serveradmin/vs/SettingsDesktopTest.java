/*
 * Two tests of the settings page. The first puts an out-of-range database port into its field and
 * checks the field message, the refused header save and that $dbPort stays unset. It then clears
 * the port, makes two valid changes, sees them pending with the Save tooltip naming one, and saves
 * them to the configuration file. The second serves an IP2Location binary from a local
 * DownloadSite named by a system property. It drives the page's IP2Location group through
 * enabling, reconfiguring, an update, a confirmed recovery and the history, and waits between
 * steps on the download count and the manager's state.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.normelin.ip2location.IP2LocationManager;
import co.normelin.ip2location.IP2LocationTest;

import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.geo.ip2location.IP2LocationModule;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.text.KString;
import com.ip2location.www.DownloadSite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsDesktopTest {

	@TempDir
	Path dir;

	@Test
	void aChangeMarksSaveAndTheSaveWritesTheConfigFile() throws Exception {
		// The shell is built but never started; the page edits its settings.
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		try {
			final AdminSession session = new AdminSession();
			final VirtualSpace header = session.open("header");
			final VirtualSpace page = session.open("settings");
			// The pending-changes state is taken from the session's gyro and is read before the
			// edits and after the save.
			final PendingChanges pending = PendingChanges.of(session.gyro);
			assertFalse(pending.isPending());

			// A port out of range is named on its field and refuses the save.
			final VSField port = page.getField("settings/database/portNumber");
			// 70000 is above 65535, the highest TCP port number.
			port.set_Integer(70000);
			assertEquals("Port range error", port.getPropValue(VSField.MESSAGE, KString.class).getRawString());
			assertNull(header.getAction("menu/save").invokeExecute(null));
			// The first message of the session explains why the save was refused; on failure the
			// whole list is printed.
			assertTrue(session.messages.get(0).endsWith("Settings holds a value that is refused"), session.messages.toString());
			assertNull(shell.getServerSettings().getProp("$dbPort"));
			// Setting the port to null removes the refused value, so the next save is not blocked
			// by it.
			port.set_Integer(null);

			page.getField("settings/general/description").set_String("The test server");
			page.getField("settings/database/databaseDirectory").set_String("db2");
			assertTrue(pending.isPending());
			// The header's saveWhy field is reached through the root reference, not through the
			// header page.
			final VSField why = (VSField)session.root.getPropFromReference("ServerAdmin:/vs/header/saveWhy");
			assertTrue(why.get_String().contains("Description"), "the Save tooltip names the change");

			assertNull(header.getAction("menu/save").invokeExecute(null));
			assertFalse(pending.isPending());
			final String saved = Files.readString(shell.getServerConfigFile().toPath());
			assertTrue(saved.contains("The test server") && saved.contains("db2"), saved);
		}
		finally {
			shell.dispose();
		}
	}

	@Test
	void theIP2LocationDialogOpensFromTheSettingsPageAndAppliesItsSettings() throws Exception {
		// writeBin places a test binary in its own site directory, and its bytes are served below.
		final Path bin = IP2LocationTest.writeBin(Files.createDirectory(dir.resolve("site")));
		Files.createDirectories(dir.resolve("conf"));
		// The stored token makes the group report "IP2Location token stored".
		Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<StringProp name=\"$ip2location.token\">token</StringProp></prop></props>");
		try(DownloadSite site = new DownloadSite("token")) {
			site.put("DB5LITEBIN", bin.getFileName().toString(), Files.readAllBytes(bin));
			// The download URL is set before the module is added. The outer finally clears it even
			// if the test fails.
			System.setProperty("ip2location.downloadUrl", site.getUrl());
			final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
			};
			try {
				shell.addModule(new IP2LocationModule());
				final AdminSession session = new AdminSession();
				final VirtualSpace page = session.open("settings");
				// The group's focus handler is called directly before its fields are read.
				page.getGroup("settings/ip2location").onFocusGained(page.getGroup("settings"), null, false);
				assertEquals("Disabled", page.getField("settings/ip2location/status/text").get_String());
				assertEquals("IP2Location token stored", page.getField("settings/ip2location/tokenState").get_String());

				page.getField("settings/ip2location/enabled").set_Boolean(true);
				final VSTable databases = page.getTable("settings/ip2location/databases");
				// Selects the row whose column 1 is DB5_LITE. If no row matches, nothing is
				// selected.
				for(int i = 0; i < databases.getRowCount(); i++)
					if("DB5_LITE".equals(databases.getRow(i).getValue(1).toString()))
						databases.setSelection(i);
				// Enabling the module and choosing a database mark the group with " *" before the
				// reconfigure.
				assertEquals(" *", page.getField("settings/ip2location/dirtyMark").get_String());

				assertNull(page.getAction("settings/ip2location/reconfigure").invokeExecute(null));
				assertEquals("IP2Location saved IP2Location reconfiguring", page.getField("settings/ip2location/message").get_String());
				final ServerSettings settings = shell.getServerSettings();
				assertTrue(settings.isIP2LocationEnabled());
				assertTrue(Files.readString(shell.getServerConfigFile().toPath()).contains(ServerSettings.IP2LOCATION_ENABLED));
				DomainsDesktopTest.await(() -> IP2LocationManager.getInstance().isReady());
				assertEquals(1, site.getDownloadCount());
				assertEquals("US", IP2LocationManager.getInstance().lookup("10.0.0.5").getCountryCode());

				// Update now downloads again; a confirmed recovery clears the directory and downloads once more.
				assertNull(page.getAction("settings/ip2location/updateNow").invokeExecute(null));
				assertEquals("IP2Location update started", page.getField("settings/ip2location/message").get_String());
				DomainsDesktopTest.await(() -> site.getDownloadCount() == 2);
				// Answer 0 confirms the recovery question.
				session.answer = 0;
				assertNull(page.getAction("settings/ip2location/triggerRecovery").invokeExecute(null));
				assertEquals("IP2Location recovery started", page.getField("settings/ip2location/message").get_String());
				// Waits for the third download and for the manager to be ready and out of
				// recovery, so the history holds the completed recovery.
				DomainsDesktopTest.await(() -> site.getDownloadCount() == 3 && IP2LocationManager.getInstance().isReady()
						&& !IP2LocationManager.getInstance().isRecoveryInProgress());
				assertNull(page.getAction("settings/ip2location/showHistory").invokeExecute(null));
				assertTrue(page.getField("settings/ip2location/status/history").get_String().contains("Recovery completed"),
						page.getField("settings/ip2location/status/history").get_String());
			}
			finally {
				shell.dispose();
			}
		}
		finally {
			System.clearProperty("ip2location.downloadUrl");
		}
	}
}
