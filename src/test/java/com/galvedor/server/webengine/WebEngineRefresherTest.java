/*
 * Serves fixed JSON for the Chrome, Firefox and Edge feeds from a local HTTP server, then starts
 * the refresher with refresh enabled and those four URIs. The test waits until the advisor's table
 * gains Chrome major 143. It then checks the dates the refresher derived for Chrome and Edge, and
 * the Firefox releases and ESR majors written to the cache file. The refresher and the HTTP server
 * are stopped in finally, whatever the assertions do.
 */
package com.galvedor.server.webengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.server.prop.ServerSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebEngineRefresherTest {

	@TempDir
	Path dir;

	/**
	 * The exact body length is sent in the headers, and close ends the exchange after the body is
	 * written.
	 */
	private static void answer(HttpExchange ex, String json) throws IOException {
		final byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	// The Chrome Version History stand-in: the newest served major is 143, and each major query
	// gets its first release.
	private static void chrome(HttpExchange ex) throws IOException {
		final String q = ex.getRequestURI().getQuery();
		// A query matching neither branch gets an empty release list.
		String release = "";
		// The newest-first query and the query for major 143 get the same release.
		if(q.contains("order_by=version desc") || q.contains("version>=143,"))
			release = "{\"version\":\"143.0.7499.40\",\"fraction\":0.25,\"serving\":{\"startTime\":\"2025-12-02T18:00:00Z\"}}";
		else if(q.contains("version>=142,"))
			release = "{\"version\":\"142.0.7444.48\",\"fraction\":1,\"serving\":{\"startTime\":\"2025-10-28T21:00:00-05:00\"}}";
		answer(ex, "{\"releases\":[" + release + "]}");
	}

	@Test
	void refresherExtendsTheTableFromTheFeeds() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the base URL.
		final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/chrome", WebEngineRefresherTest::chrome);
		http.createContext("/firefox/history", ex -> answer(ex, "{\"115.0\":\"2023-07-04\",\"140.0\":\"2025-06-24\",\"144.0\":\"2025-10-14\",\"144.0.1\":\"2025-10-20\"}"));
		// FIREFOX_ESR_NEXT is empty, so only 140.4.0esr and 115.29.0esr give ESR majors.
		http.createContext("/firefox/versions", ex -> answer(ex, "{\"FIREFOX_ESR\":\"140.4.0esr\",\"FIREFOX_ESR115\":\"115.29.0esr\",\"FIREFOX_ESR_NEXT\":\"\"}"));
		// Stable lists major 142 and Beta lists major 143.
		http.createContext("/edge", ex -> answer(ex, "[{\"Product\":\"Stable\",\"Releases\":[{\"ProductVersion\":\"142.0.3595.53\"}]},"
				+ "{\"Product\":\"Beta\",\"Releases\":[{\"ProductVersion\":\"143.0.3650.1\"}]}]"));
		http.start();
		final String base = "http://127.0.0.1:" + http.getAddress().getPort();
		final ServerSettings settings = new ServerSettings(Atom.SETTINGS);
		settings.setBool(ServerSettings.WEB_ENGINE_REFRESH, true);
		final WebEngineRefresher refresher = WebEngineRefresher.startRefresher(settings, dir.toFile(), URI.create(base + "/chrome"),
				URI.create(base + "/firefox/history"), URI.create(base + "/firefox/versions"), URI.create(base + "/edge"), Duration.ZERO);
		assertNotNull(refresher);
		try {
			final Path cache = WebEngineRefresher.cacheFileOf(settings, dir.toFile());
			// Polls up to 250 times at 20 ms, about five seconds; running out does not fail here,
			// the assertions below do.
			for(int i = 0; i < 250 && !WebEngineAdvisor.getTable().getFirstStable().containsKey(143); i++)
				Thread.sleep(20);

			final WebEngineSupportTable table = WebEngineAdvisor.getTable();
			// Chrome majors past the bundled ones, dated by the UTC day of their first serving.
			assertEquals(LocalDate.of(2025, 10, 29), table.getFirstStable().get(142));
			assertEquals(LocalDate.of(2025, 12, 2), table.getFirstStable().get(143));
			// The newer Edge Stable majors are dated the day they are first seen; Beta is not.
			final LocalDate today = LocalDate.now(Clock.systemUTC());
			assertEquals(today, table.getEdgeFirstStable().get(142));
			// lastKey being 142 shows that Beta's 143 was not added.
			assertEquals(142, table.getEdgeFirstStable().lastKey());
			// The Firefox part: the first day of each major and the ESR majors.
			final JSONObject firefox = new JSONObject(Files.readString(cache)).getJSONObject("firefox");
			// 144.0 and 144.0.1 share major 144, and the key keeps the earlier date.
			assertEquals("2025-10-14", firefox.getJSONObject("releases").getString("144"));
			assertEquals(Set.of(115, 140), WebEngineSupportTable.parseEsrMajors(firefox));
		}
		finally {
			refresher.stop();
			http.stop(0);
		}
	}
}
