package com.galvedor.server.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.DemoProject;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserSessions;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientSessionTest {

	@TempDir
	Path dir;

	@Test
	void aClientOpensTheApplicationChangesItsPropertiesAndReconnectsWithItsToken() throws Throwable {
		try (DemoServer server = DemoServer.start(dir, false)) {
			AppLink link = server.openClient();
			// The application session made the space of its initial focus, which the client is told
			AppSessionGyro gyro = server.appSession();
			assertEquals("demo", gyro.getAppID());
			assertTrue(DemoProject.events.contains("create"), DemoProject.events::toString);
			assertEquals("Demo:/vs/main", link.root.getString("$focus"));

			// A change of the client reaches its session
			ClientSessionGyro client = gyro.getClientSessionGyros()[0];
			link.root.getEnvironment().setString("lang", "sv");
			link.sendTree();
			link.await(() -> "sv".equals(client.getLanguageCode()));
			assertEquals("sv", client.getLanguageCode());

			// The link goes; the client comes back with its token within the dormant time
			String token = link.token;
			link.closeLink(4000);
			link.reconnect(token);
			link.root.getEnvironment().setString("lang", "fi");
			link.sendTree();
			link.await(() -> "fi".equals(client.getLanguageCode()));
			assertEquals("fi", client.getLanguageCode());
			assertSame(gyro, server.appSession());

			// The token used before is stale
			assertThrows(Exception.class, () -> link.reconnect(token));
		}
	}

	@Test
	void aClientShowsTheValuesOfTheSessionsSpacesAndItsChangesAndActionsReachThem() throws Throwable {
		try (DemoServer server = DemoServer.start(dir, false)) {
			AppLink link = server.openClient();
			AppSessionGyro gyro = server.appSession();
			// The value the space's class set when it was created
			link.await(() -> "Welcome".equals(shown(link, "Demo:/vs/main", "greeting")));
			assertEquals("Welcome", shown(link, "Demo:/vs/main", "greeting"));

			// An action the client invokes runs in the session, and its result shows
			synchronized (link) {
				space(link, "Demo:/vs/main").getPropFromPath("inc").triggerRemoteEvent(0);
			}
			link.sendTree();
			link.await(() -> "1".equals(shown(link, "Demo:/vs/main", "count")));
			assertEquals("1", shown(link, "Demo:/vs/main", "count"));

			// A second client of the session; the first one changes a field
			UserSessions user = server.shell.getActiveUserSessions().getUserSessions()[0];
			AppLink second = AppLink.open(server.shell.getPropertyFactory(), server.port, ClientEndPointConstructor.PATH,
					"app=demo&user=" + user.getUserIdentifier().getUserID() + "&sid=" + user.getSessionIDs()[0]);
			second.sendTree();
			second.await(() -> shown(second, "Demo:/vs/main", "count") != null);
			assertEquals(2, gyro.getClientSessionsCount());
			synchronized (link) {
				((VSField)space(link, "Demo:/vs/main").getPropFromPath("name")).set_String("Ann");
			}
			link.sendTree();
			VSField name = (VSField)gyro.getRuntimePropFromReference("Demo:/vs/main/name", true);
			link.await(() -> "Ann".equals(name.get_String()));
			assertEquals("Ann", name.get_String());
			assertTrue(DemoProject.events.contains("name Ann"), DemoProject.events::toString);
			second.await(() -> "Hello Ann".equals(shown(second, "Demo:/vs/main", "greeting")));
			assertEquals("Ann", shown(second, "Demo:/vs/main", "name"));
			assertEquals("Hello Ann", shown(second, "Demo:/vs/main", "greeting"));
		}
	}

	@Test
	void anAdministratorsClientShowsTheGroupsPage() throws Throwable {
		TestDatabase.open();
		String name = "admin" + System.nanoTime();
		BasicUserInfo info = BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Admin-Pass-42"), false,
				name + "@example.com", "en", false, null, GroupInfo.ADMIN_GROUP_NAME);
		try (DemoServer server = DemoServer.start(dir, false)) {
			AppLink link = AppLink.open(server.shell.getPropertyFactory(), server.port, ClientEndPointConstructor.PATH, "app=" + ServerShell.ADMIN_APP_ID);
			link.sendTree();
			link.await(() -> link.root != null && link.root.getBool("$ready"));
			AppSessionGyro gyro = server.appSession();
			// Behind the licence gate: the session as a sign-in of the administrator leaves it, set by
			// the test; then the administrator goes to the groups page
			CompletableFuture<String> entered = new CompletableFuture<>();
			gyro.post(() -> {
				try {
					Field authenticated = AppSessionGyro.class.getDeclaredField("authenticatedUser");
					authenticated.setAccessible(true);
					authenticated.set(gyro, new AuthenticatedUser(info));
					IVSComponent groups = gyro.getVirtualizedVSComponent((IVSComponent)gyro.getRuntimePropFromReference("ServerAdmin:/vs/groups", true));
					entered.complete(gyro.getFocusEngine(groups).requestFocus(groups, null, true, null));
				} catch (Throwable e) {
					entered.completeExceptionally(e);
				}
			});
			assertEquals(null, entered.get(10, TimeUnit.SECONDS));
			link.await(() -> groupNames(link).contains(GroupInfo.ADMIN_GROUP_NAME));
			assertTrue(groupNames(link).contains(GroupInfo.ADMIN_GROUP_NAME), () -> groupNames(link).toString());
		}
	}

	/** The names of the groups in the table of the groups page that the client shows. */
	private static List<String> groupNames(AppLink link) {
		synchronized (link) {
			PropCnr page = space(link, "ServerAdmin:/vs/groups");
			List<String> names = new ArrayList<>();
			if (page != null && page.getPropFromPath("groups/groups") instanceof VSTable table)
				for (int i = 0; i < table.getRowCount(); i++)
					names.add(String.valueOf(table.getRow(i).getValue(0)));
			return names;
		}
	}

	/** The client's copy of the session's space that the reference names, null before it is there. */
	private static PropCnr space(AppLink link, String reference) {
		synchronized (link) {
			PropCnr spaces = link.root != null ? link.root.getProp("vs", PropCnr.class) : null;
			for (GProp<?> p : spaces != null ? spaces.getProps() : new GProp<?>[0])
				if (p instanceof PropCnr space && reference.equals(space.getString("$originalReference")))
					return space;
			return null;
		}
	}

	/** The value of a field of a space that the client shows, null before it is there. */
	private static String shown(AppLink link, String reference, String field) {
		synchronized (link) {
			PropCnr space = space(link, reference);
			return space != null && space.getPropFromPath(field) instanceof VSField f ? f.get_String() : null;
		}
	}
}
