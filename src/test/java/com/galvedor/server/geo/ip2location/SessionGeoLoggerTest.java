/*
 * Checks that session connect, reconnect and disconnect are logged with the region of the client
 * address once geolocation is turned on in a running demo server. A log listener keeps the
 * messages whose originator is SessionGeoLogger. The settings are changed and applied through
 * IP2LocationModule.reconfigure, then a client behind a trusted proxy connects, drops and
 * reconnects. A second client on loopback checks that local addresses are not looked up.
 */
package com.galvedor.server.geo.ip2location;

import static org.junit.jupiter.api.Assertions.assertTrue;

import co.normelin.ip2location.IP2LocationTest;

import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.server.client.AppLink;
import com.galvedor.server.client.DemoServer;
import com.galvedor.server.prop.ServerSettings;
import com.ip2location.www.DownloadSite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionGeoLoggerTest {

	@TempDir
	Path dir;

	@Test
	void connectReconnectAndDisconnectAreLoggedWithTheRegionOfTheClientAddress() throws Throwable {
		Path bin = IP2LocationTest.writeBin(Files.createDirectory(dir.resolve("site")));
		// The log entries arrive on server threads while the test reads the list, hence a list
		// that is safe to iterate while it is written.
		List<String> lines = new CopyOnWriteArrayList<>();
		Consumer<LogEntry> listener = e -> {
			if ("SessionGeoLogger".equals(e.originator)) {
				lines.add(e.msg);
			}
		};
		Loggers.addListener(listener);
		try (DownloadSite site = new DownloadSite("token"); DemoServer server = DemoServer.start(dir, false)) {
			site.put("DB5LITEBIN", bin.getFileName().toString(), Files.readAllBytes(bin));
			// The IPv6 file is served too because IPv6 is enabled below and the forwarded address
			// is IPv6.
			site.put("DB5LITEBINIPV6", "IP2LOCATION-LITE-DB5.IPV6.BIN", Files.readAllBytes(bin));
			System.setProperty("ip2location.downloadUrl", site.getUrl());
			// The administrator turns the service and the session log on in the running server
			ServerSettings settings = server.shell.getServerSettings();
			settings.setBool(ServerSettings.IP2LOCATION_ENABLED, true);
			settings.setString(ServerSettings.IP2LOCATION_TOKEN, "token");
			settings.setString(ServerSettings.IP2LOCATION_DATABASE, "DB5_LITE");
			settings.setBool(ServerSettings.IP2LOCATION_IPV6, true);
			settings.setBool(ServerSettings.GEO_SESSION_LOG, true);
			settings.setString(ServerSettings.GEO_TRUSTED_PROXIES, "127.0.0.1");
			IP2LocationModule.getInstance().reconfigure(settings, server.shell.getCurrentDirectory());
			await(() -> RegionLocationService.getDefaultName() != null);

			// A client behind the trusted proxy is placed by its forwarded address
			AppLink link = server.openClient("X-Forwarded-For", "2001:db8::1");
			// Per the WebSocket standard, 4000 lies in the range left for applications and 1000 is
			// a normal closure. A reconnect with the session token between the two closes gives
			// the reconnect event, and the final close gives the disconnect.
			link.closeLink(4000);
			link.reconnect(link.token);
			link.closeLink(1000);
			await(() -> lines.size() >= 3);
			for (String event : new String[] { "connect", "reconnect", "disconnect" }) {
				assertTrue(lines.stream().anyMatch(l -> l.startsWith("Session geolocation " + event + ":")
						&& l.contains("ip=2001:db8::1") && l.contains("provider=IP2Location") && l.contains("country=JP")), lines::toString);
			}

			// A client on loopback is not looked up
			lines.clear();
			// This client sends no forwarded header, so its address is loopback.
			server.openClient();
			await(() -> !lines.isEmpty());
			assertTrue(lines.get(0).contains("provider=none (private or local address, not looked up)"), lines::toString);
		} finally {
			Loggers.removeListener(listener);
			System.clearProperty("ip2location.downloadUrl");
		}
	}

	/**
	 * On a timeout this returns silently, and the assertion that follows reports the failure.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}
}
