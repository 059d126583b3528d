/*
 * Exercises the administration dashboard page inside a real server shell. It checks system facts,
 * session counts, live and history charts, and the stop, restart and update controls with and
 * without a supervisor. The static helpers build the pieces in order. shell writes a configuration
 * and loads the applications, and session makes an admin application session whose message boxes
 * are recorded and answered automatically. open resolves a page, client wraps the session in a
 * proxy, panel yields a client copy of a panel, chart finds a chart in it, and supervisor sets the
 * static supervisor option by reflection. The test resets that option and the pending update
 * afterwards, because both outlive the shell.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.SessionInfo;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.gyro.IMessageBoxReply;
import com.galvedor.os.OSSystemInfo;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.UIParticipants;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserSessions;
import com.galvedor.text.KString;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DashboardDesktopTest {

	@TempDir
	Path dir;

	/** A shell in the directory with the administration application loaded. */
	static ServerShell shell(Path dir) throws Throwable {
		// The conf directory must exist before the configuration file inside it is written.
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<StringProp name=\"$defaultConfigEnv\">default</StringProp><prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"default\"/></prop></props>");
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		// Loading the applications makes the administration application available to the sessions
		// made below.
		shell.loadApplications();
		return shell;
	}

	/**
	 * A session of the administration application, whose administrator answers each message box with
	 * the button answer[0] (none when negative); the texts shown are kept.
	 */
	static AppSessionGyro session(ServerShell shell, AuthenticatedUser user, List<String> shown, int[] answer) throws Exception {
		// The parameter string selects the administration application and the environment named
		// "default" from the written configuration.
		final ClientParams params = new ClientParams(shell, "app=" + ServerShell.ADMIN_APP_ID + "&env=default", true);
		// The loopback address with port 1 only fills the session info; no connection is made.
		return new AppSessionGyro(shell, new SessionInfo(new InetSocketAddress("127.0.0.1", 1)),
				new UserSessions(shell.getActiveUserSessions(), params.user, ServerShell.ADMIN_APP_ID), params, user) {
			@Override
			public void messageBox(IMessageBoxReply reply, IMessageBox.Icon icon, KString title, KString message, KString... buttons) {
				// The raw text of each message is appended to the caller's list, so a test can
				// check the last question asked.
				shown.add(message.getRawString());
				// answer is a one-element array so the caller can change the reply after the
				// session exists; a negative value leaves the box unanswered, and a null reply has
				// nothing to call.
				if(reply != null && answer[0] >= 0)
					reply.onMessageBoxReply(answer[0]);
			}
		};
	}

	/** The session's page, its bound class made and created. */
	static VirtualSpace open(AppSessionGyro session, String space) {
		// The reference "ServerAdmin:/vs/" plus the space name is resolved in the session and then
		// virtualized, giving the page object whose fields and actions the tests drive.
		return (VirtualSpace)session.getVirtualizedVSComponent((IVSComponent)session.getRuntimePropFromReference("ServerAdmin:/vs/" + space, true));
	}

	/** A client of the session. */
	static IClientSessionGyro client(AppSessionGyro session) {
		// A dynamic proxy stands in for the client side and implements only the two methods the
		// panels use here.
		return (IClientSessionGyro)Proxy.newProxyInstance(DashboardDesktopTest.class.getClassLoader(), new Class<?>[] { IClientSessionGyro.class },
				(p, m, a) -> switch(m.getName()) {
				case "getAppSessionGyro" -> session;
				case "getVirtualizedPropFromReference" -> session.getRuntimePropFromReference((String)a[0], true);
				// Any other method returns false when it returns boolean and null otherwise; a
				// method returning another primitive type would fail on the null when the proxy
				// call is unboxed.
				default -> m.getReturnType() == boolean.class ? false : null;
				});
	}

	/** The client's copy of a panel, made as the panel is shown. */
	static UIPanelBase panel(AppSessionGyro session, IClientSessionGyro client, String name) throws Exception {
		// The panel is cloned so the client works on its own copy, as when a panel is shown.
		final UIPanelBase panel = (UIPanelBase)((UIPanelBase)session.getRuntimePropFromReference("ServerAdmin:/panel/desktop/" + name, true)).clone();
		panel.setClientSessionGyro(client);
		// Announcing the virtualized panel to its participants is what attaches the charts to
		// their data sources.
		UIParticipants.onPanelVirtualized(panel, client);
		return panel;
	}

	/**
	 * A linear search over all charts in the panel by prop name; returns null when none matches.
	 */
	static UIChart chart(UIPanelBase panel, String name) {
		for(final UIChart c : panel.getAllProps(UIChart.class))
			if(c.getPropName().equals(name))
				return c;
		return null;
	}

	/**
	 * readOptions is private and static, so it is called by reflection with a null receiver.
	 */
	static void supervisor(String option) throws Exception {
		final Method m = ServerShell.class.getDeclaredMethod("readOptions", String[].class);
		m.setAccessible(true);
		// The cast to Object passes the String array as the single argument instead of letting it
		// be spread as the varargs array.
		m.invoke(null, (Object)new String[] { "-supervisor", option });
	}

	@Test
	void theDashboardShowsTheServerAndItsChartsStopsItAndRestartsOrUpdatesItOnlyUnderTheSupervisor() throws Throwable {
		TestDatabase.open();
		// A name from nanoTime keeps the new user distinct from users left in the test database by
		// earlier runs.
		final String name = "dash" + System.nanoTime();
		final BasicUserInfo info = BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Dash-Pass-42"), false,
				name + "@example.com", "en", false, null, GroupInfo.ADMIN_GROUP_NAME);
		final ServerShell shell = shell(dir);
		// Starting the OS history now gives the history chart samples to draw later in the test.
		shell.getOSSystemInfo().startHistory(OSSystemInfo.DEFAULT_INTERVAL);
		final List<String> shown = new ArrayList<>();
		// The first message box is answered with button 0.
		final int[] answer = { 0 };
		final AppSessionGyro session = session(shell, new AuthenticatedUser(info), shown, answer);
		try {
			final VirtualSpace page = open(session, "dashboard");
			final IClientSessionGyro client = client(session);
			assertEquals(Runtime.getRuntime().availableProcessors(), page.getField("dashboard/os/availableProcessors").get_Integer());
			assertEquals(Runtime.getRuntime().maxMemory(), page.getField("dashboard/os/totalJVMMemorySize").get_Long());
			assertEquals(System.getProperty("os.arch"), page.getField("dashboard/os/osArchitecture").get_String());
			assertEquals(0, page.getField("dashboard/sess/userCurr").get_Integer());
			// With no license installed the license field carries the missing-license text key.
			assertTrue(page.getField("dashboard/sess/license").getPropValue(Atom.VALUE, KString.class).getRawString().contains("licenseMissingText"));
			assertTrue(page.getAction("dashboard/os/history").isEnabled());

			// The live chart takes the samples as they come; the history chart draws the history.
			final UIChart load = chart(panel(session, client, "dashboardDesktop"), "loadChart");
			final Series cpu = load.getSeries()[0];
			assertEquals("Live series system cpu", cpu.getPropName());
			// Samples arrive asynchronously, so the loop polls every 50 ms for up to five seconds
			// until the CPU series has a value.
			for(final long end = System.currentTimeMillis() + 5000; cpu.getValues().length == 0 && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertTrue(cpu.getValues().length > 0);
			final Series[] history = chart(panel(session, client, "OS-History"), "Chart").getSeries();
			// The history chart has 11 series, and index 9 is the system load.
			assertEquals(11, history.length);
			assertEquals("History: system load", history[9].getPropName());
			assertTrue(history[9].getValues().length > 0);

			// Without a supervisor the server can only be stopped.
			assertFalse(page.getAction("dashboard/server/restart").isEnabled());
			assertFalse(page.getAction("dashboard/server/update").isEnabled());
			assertEquals("The server runs without a supervisor: it cannot restart itself.", page.getField("dashboard/server/message").get_String());
			// Executing a disabled action returns this text instead of null.
			assertEquals("Action is disabled", page.getAction("dashboard/server/restart").invokeExecute(client));

			// From here on the server counts as running under a supervisor, which enables restart
			// and update.
			supervisor("wrapper");
			Files.createDirectories(shell.getUpdatesDirectory().toPath());
			// A file in the updates directory is what the choose action can pick as the pending
			// update.
			Files.writeString(shell.getUpdatesDirectory().toPath().resolve("update-1.jar"), "jar");
			page.getField("dashboard/server/updateFile").set_String("update-1.jar");
			assertNull(page.getAction("dashboard/server/choose").invokeExecute(client));
			assertEquals("Update pending: update-1.jar", page.getField("dashboard/server/message").get_String());
			assertTrue(page.getAction("dashboard/server/update").isEnabled());
			// The update asks for the administrator's password, the one set when the user was
			// created.
			page.getField("dashboard/server/password").set_String("Dash-Pass-42");
			assertNull(page.getAction("dashboard/server/update").invokeExecute(client));
			// The confirmation question is the last message recorded; answer 0 accepted it.
			assertEquals("Update the server with update-1.jar now?", shown.get(shown.size() - 1));
			assertEquals("The server is updated and restarts.", page.getField("dashboard/server/message").get_String());
			// The test expects exit code 101 after an update, 100 after a restart and 0 after a
			// stop, each read from the shell that waitForExit is called on.
			assertEquals(101, shell.waitForExit());

			// A fresh shell in its own directory is the one whose exit the restart is checked
			// against; refresh first updates the page's server state.
			final ServerShell restarted = new ServerShell(Files.createDirectories(dir.resolve("restarted")).toFile(), Map.of()) {
			};
			assertNull(page.getAction("dashboard/server/refresh").invokeExecute(client));
			assertNull(page.getAction("dashboard/server/restart").invokeExecute(client));
			assertEquals("The server restarts.", page.getField("dashboard/server/message").get_String());
			assertEquals(100, restarted.waitForExit());

			// The same steps with a further shell check that stop leads to exit code 0.
			final ServerShell stopped = new ServerShell(Files.createDirectories(dir.resolve("stopped")).toFile(), Map.of()) {
			};
			assertNull(page.getAction("dashboard/server/refresh").invokeExecute(client));
			assertNull(page.getAction("dashboard/server/stop").invokeExecute(client));
			assertEquals("The server stops.", page.getField("dashboard/server/message").get_String());
			assertEquals(0, stopped.waitForExit());
		}
		finally {
			// Resetting the supervisor option and the pending update keeps this static state from
			// leaking into other tests.
			supervisor("none");
			ServerShell.setPendingUpdate(null);
			session.dispose();
			shell.dispose();
		}
	}
}
