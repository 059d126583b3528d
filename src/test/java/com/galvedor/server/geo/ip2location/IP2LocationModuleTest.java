/*
 * Checks the IP2Location module end to end in a server shell. A test BIN file is served by a local
 * DownloadSite and the module is pointed at it through a system property. Settings enable the
 * module with a token and database, and initialize and onServerReady start the load. The test then
 * waits for the region provider to register.
 */
package com.galvedor.server.geo.ip2location;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.normelin.ip2location.IP2LocationTest;

import com.galvedor.geo.RegionLocationService;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;
import com.ip2location.www.DownloadSite;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IP2LocationModuleTest {

	@TempDir
	Path dir;

	@Test
	void theEnabledModuleLoadsTheDownloadedDatabaseAndRegistersItsRegionProvider() throws Exception {
		Path bin = IP2LocationTest.writeBin(Files.createDirectory(dir.resolve("site")));
		IP2LocationModule module = new IP2LocationModule();
		try (DownloadSite site = new DownloadSite("token")) {
			// The site serves these bytes under that code to requests that carry the token given
			// to DownloadSite.
			site.put("DB5LITEBIN", bin.getFileName().toString(), Files.readAllBytes(bin));
			System.setProperty("ip2location.downloadUrl", site.getUrl());
			ServerShell shell = new ServerShell(Files.createDirectory(dir.resolve("server")).toFile(), Map.of()) {
			};
			ServerSettings settings = shell.getServerSettings();
			settings.setBool(ServerSettings.IP2LOCATION_ENABLED, true);
			settings.setString(ServerSettings.IP2LOCATION_TOKEN, "token");
			settings.setString(ServerSettings.IP2LOCATION_DATABASE, "DB5_LITE");

			module.initialize(shell);
			module.onServerReady(shell);
			// This polls every 20 ms for at most 10 s. On a timeout the loop just ends and the
			// assertions below fail.
			for (long end = System.currentTimeMillis() + 10_000; RegionLocationService.getDefaultName() == null
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(20);
			}
			assertArrayEquals(new String[] { IP2LocationRegionService.NAME }, RegionLocationService.getNames());
			assertEquals(1, site.getDownloadCount());
			assertEquals("US", RegionLocationService.getInstance(null).createRegionLocation(InetAddress.getByName("10.0.0.5"))
					.getInfo(0, null).getCountryISO());
			// The database lies in the server directory, where the settings name it
			assertTrue(Files.isRegularFile(shell.getCurrentDirectory().toPath().resolve("ip2location").resolve(bin.getFileName())));
		} finally {
			// Clearing the property keeps later tests in the JVM from downloading from this closed
			// site.
			module.dispose();
			System.clearProperty("ip2location.downloadUrl");
		}
	}
}
