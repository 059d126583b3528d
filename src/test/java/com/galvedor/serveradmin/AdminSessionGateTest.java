/*
 * Builds a server shell from a minimal config that holds one default environment, then loads its
 * applications. It opens administration sessions directly, either with no user or with a freshly
 * created administrator. The gate sends the userless session to the sign-in start space and leaves
 * the administrator's start alone. After onInitialized sees a desktop user agent, focusing the
 * dashboard succeeds; after it sees a phone, focusing the sessions space is refused with a
 * larger-screen message. Client views are built from JDK dynamic proxies.
 */
package com.galvedor.serveradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.SessionInfo;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserSessions;

import java.lang.reflect.Proxy;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The administration application as the server loads it at start, from the ServerAdmin and SignIn
 * modules shipped with it, and the gate of its application sessions.
 */
class AdminSessionGateTest {

	@TempDir
	Path dir;

	/** A started shell with the administration application loaded. */
	private ServerShell shell() throws Throwable {
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"default\"/></prop></props>");
		ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		// Only the applications are loaded; startServer is not called.
		shell.loadApplications();
		return shell;
	}

	/** A session of the administration application, admitted through the gate that the ServerAdmin module names. */
	private static AppSessionGyro session(ServerShell shell, AuthenticatedUser user) throws Exception {
		// The query names the admin application and the environment "default" declared in the
		// config above.
		ClientParams params = new ClientParams(shell, "app=" + ServerShell.ADMIN_APP_ID + "&env=default", true);
		return new AppSessionGyro(shell, new SessionInfo(new InetSocketAddress("127.0.0.1", 1)),
				new UserSessions(shell.getActiveUserSessions(), params.user, ServerShell.ADMIN_APP_ID), params, user);
	}

	@Test
	void aSessionWithoutAnAdministratorIsSentToSignIn() throws Throwable {
		ServerShell shell = shell();
		try {
			AppFactory admin = shell.getApplication(ServerShell.ADMIN_APP_ID);
			assertNotNull(admin);
			AppSessionGyro session = session(shell, null);
			try {
				// With a null user, the gate returns a focus that references the sign-in module's
				// start space.
				assertEquals("SignIn:/vs/signin/start", new AdminSessionGate().getInitialVSFocus(session, null).getReferencePropName());
			} finally {
				// The session is disposed before the shell, through nested finally blocks.
				session.dispose();
			}
		} finally {
			shell.dispose();
		}
	}

	@Test
	void anAdministratorsSessionIsAdmittedAndItsPagesOpenOnALaptopNotOnAPhone() throws Throwable {
		// The database is opened before the user is created; nanoTime makes the name unique across
		// runs.
		TestDatabase.open();
		String name = "root" + System.nanoTime();
		// The user is created in the admin group.
		BasicUserInfo info = BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Root-Pass-42"), false,
				name + "@example.com", "en", false, null, GroupInfo.ADMIN_GROUP_NAME);
		ServerShell shell = shell();
		try {
			AppSessionGyro session = session(shell, new AuthenticatedUser(info));
			try {
				// the session keeps the module's own start screen
				assertNull(new AdminSessionGate().getInitialVSFocus(session, null));
				// The references are resolved and then replaced by the session's virtualized
				// copies, which the focus requests act on.
				IVSComponent dashboard = session.getVirtualizedVSComponent((IVSComponent)session.getRuntimePropFromReference("ServerAdmin:/vs/dashboard", true));
				IVSComponent sessions = session.getVirtualizedVSComponent((IVSComponent)session.getRuntimePropFromReference("ServerAdmin:/vs/sessions", true));
				new AdminSessionGate().onInitialized(client(session, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/131.0"));
				// A null result means the focus was granted; a string is the reason for a refusal,
				// as checked below.
				assertNull(session.getFocusEngine(dashboard).requestFocus(dashboard, null, true, null));
				new AdminSessionGate().onInitialized(client(session, "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile/15E148"));
				assertTrue(session.getFocusEngine(sessions).requestFocus(sessions, null, true, null).startsWith("ServerAdmin needs a larger screen"));
			} finally {
				session.dispose();
			}
		} finally {
			shell.dispose();
		}
	}

	/** The session as seen with one client, whose browser tells the user agent. */
	private static IAppSessionGyro client(AppSessionGyro session, String userAgent) throws Exception {
		// The environment holds nothing but the user agent in its client part.
		EnvProps environment = new EnvProps(Atom.ENV);
		environment.getClientEnv().put("userAgent", userAgent);
		// The client proxy answers getEnvironment and returns null for every other method.
		IClientSessionGyro client = (IClientSessionGyro)Proxy.newProxyInstance(AdminSessionGateTest.class.getClassLoader(),
				new Class<?>[] { IClientSessionGyro.class }, (p, m, a) -> m.getName().equals("getEnvironment") ? environment : null);
		// getClientSessionGyros returns the single client, and every other call is forwarded to
		// the real session by reflection.
		return (IAppSessionGyro)Proxy.newProxyInstance(AdminSessionGateTest.class.getClassLoader(), new Class<?>[] { IAppSessionGyro.class },
				(p, m, a) -> m.getName().equals("getClientSessionGyros") ? new IClientSessionGyro[] { client } : m.invoke(session, a));
	}
}
