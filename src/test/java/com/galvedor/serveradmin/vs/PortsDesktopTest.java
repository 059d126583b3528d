/*
 * Starts a real server shell from a configuration file written into a temporary directory. That
 * file sets a database port and one HTTP port bound to loopback. The ports page of an admin
 * session then adds a second port and restarts the shell so the new port is served. Next it closes
 * and reopens the port's listener, and finally stops and starts it. At each step the test checks
 * the state column of the port list and the status of a plain HTTP GET.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.TestDatabase;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortsDesktopTest {

	@TempDir
	Path dir;

	/** @return the status of a request to the port, on a connection of its own */
	static int get(int port) throws Exception {
		// The body is discarded and only the status code is kept. If the connection is refused,
		// send throws an IOException, and the close check below depends on that.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	static ServerShell start(Path dir) throws Throwable {
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		// Building the shell does not start it; startServer is called separately.
		shell.startServer();
		return shell;
	}

	@Test
	void aPortIsAddedThenOpenedClosedAndRestartedOnLoopback() throws Throwable {
		// Every port comes from its own freePort call: the added one here, and the database and
		// HTTP ports written into the file.
		final int port = TestDatabase.freePort();
		Files.createDirectories(dir.resolve("conf"));
		// The configuration is written before the shell is started, so the shell reads it at
		// startup.
		Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<IntProp name=\"$dbPort\">" + TestDatabase.freePort() + "</IntProp><prop class=\"com.galvedor.server.prop.WebServerPortConfig\" name=\"http\"><IntProp name=\"port\">"
				+ TestDatabase.freePort() + "</IntProp><StringProp name=\"bindAddress\">127.0.0.1</StringProp></prop></prop></props>");
		ServerShell shell = start(dir);
		try {
			VirtualSpace page = new AdminSession().open("ports");
			assertNull(page.getAction("ports/add").invokeExecute(null));
			page.getField("portDetails/name").set_String("extra");
			page.getField("portDetails/bind").set_String("127.0.0.1");
			page.getField("portDetails/port").set_Integer(port);
			assertTrue(page.getAction("portDetails/save").isEnabled());
			assertNull(page.getAction("portDetails/save").invokeExecute(null));
			// Row 0 is the configured HTTP port and row 1 is the port just added. Column 3 shows
			// "-" until a restart serves the new port.
			assertEquals("extra", page.getTable("ports/portList").getRow(1).getValue(0).toString());
			assertEquals("-", page.getTable("ports/portList").getRow(1).getValue(3).toString(), "served after a restart");

			shell.dispose();
			// After a restart the page is opened again from a new session, and the list is read
			// fresh.
			shell = start(dir);
			page = new AdminSession().open("ports");
			final VSTable list = page.getTable("ports/portList");
			// Row 1 is selected so that close, open, stop and start act on the added port.
			list.setSelection(1);
			assertEquals("open", list.getRow(1).getValue(3).toString());
			assertEquals(200, get(port));

			assertNull(page.getAction("ports/close").invokeExecute(null));
			// After a close the port reads "started", not "stopped": only its listener is gone.
			assertEquals("started", list.getRow(1).getValue(3).toString());
			// The listening socket closes as soon as its acceptor lets go of it
			assertThrows(IOException.class, () -> {
				// Polls every 50 ms for up to 2 seconds. The first IOException ends the loop and
				// passes the assertion. If the port keeps answering until the deadline, nothing is
				// thrown and the assertion fails.
				for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
					get(port);
				}
			});
			assertTrue(page.getAction("ports/open").isEnabled());
			assertNull(page.getAction("ports/open").invokeExecute(null));
			assertEquals("open", list.getRow(1).getValue(3).toString());
			assertEquals(200, get(port));

			// Restarted: stopped and started again.
			assertNull(page.getAction("ports/stop").invokeExecute(null));
			assertEquals("stopped", list.getRow(1).getValue(3).toString());
			assertTrue(page.getAction("ports/start").isEnabled());
			assertNull(page.getAction("ports/start").invokeExecute(null));
			// The last-operation field reports how many ports the start brought up, here one.
			assertEquals("Ports started 1 ", page.getField("ports/lastPortOp").get_String());
			assertEquals(200, get(port));
		}
		finally {
			shell.dispose();
		}
	}
}
