/*
 * Tests how sign-in settings are saved. A change that raises the protection, an administrator
 * password minimum of 14, is saved at once and written to the configuration file with no message.
 * A change that lowers it, staying signed in for 90 days, is refused until the session's
 * authentication UI reports both a recent sign-in and a second factor from an authenticator app.
 * Dynamic proxies supply that authentication UI and the client session passed to the save.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.user.MFAProof;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignInSettingsDesktopTest {

	@TempDir
	Path dir;

	@Test
	void aChangeThatLowersTheProtectionNeedsASecondStepOneThatRaisesItIsSaved() throws Exception {
		// The changes are kept in the security events of the database
		TestDatabase.open();
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		try {
			final AdminSession session = new AdminSession();
			// Answer 0 is set in advance for any question the save asks.
			session.answer = 0;
			final VSAction save = session.open("header").getAction("menu/save");
			final VirtualSpace page = session.open("signInSettings");
			final ServerSettings settings = shell.getServerSettings();

			// A longer password of the administrators raises the protection: it is saved at once.
			page.getField("signInSettings/passwords/admin/minLength").set_Integer(14);
			assertTrue(PendingChanges.of(session.gyro).isPending());
			assertNull(save.invokeExecute(null));
			// The setting is stored as the string "14" under its $signIn key, and its key appears
			// in the configuration file.
			assertEquals("14", settings.getString("$signIn.adminPassword.minLength"));
			assertTrue(Files.readString(shell.getServerConfigFile().toPath()).contains("$signIn.adminPassword.minLength"));
			assertTrue(session.messages.isEmpty(), session.messages.toString());

			// Staying signed in longer lowers it: without a second step it is refused.
			page.getField("signInSettings/staySignedIn/days").set_Integer(90);
			assertNull(save.invokeExecute(null));
			// The refused value never reaches the settings, and the first message gives the
			// reason.
			assertNull(settings.getString("$signIn.staySignedInDays"));
			assertEquals("Sign-in G2: Sign-in G2 needs second step", session.messages.get(0));

			// With a recent sign-in by an authenticator app it is saved.
			session.authentication = (IUserAuthenticationUI)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IUserAuthenticationUI.class },
					(p, m, a) -> switch(m.getName()) {
					case "getSecondFactorProof" -> new MFAProof(true, "totp");
					case "isRecentlyAuthenticated" -> true;
					default -> null;
					});
			// Every call on this client proxy returns null; the proxy is passed to the save as its
			// client.
			final IClientSessionGyro client = (IClientSessionGyro)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IClientSessionGyro.class },
					(p, m, a) -> null);
			page.getField("signInSettings/staySignedIn/days").set_Integer(90);
			assertNull(save.invokeExecute(client));
			assertEquals("90", settings.getString("$signIn.staySignedInDays"));
			// The typed getter reads the same stored value back as the int 90.
			assertEquals(90, settings.getStaySignedInDays());
			// Once both changes are saved, nothing is left pending.
			assertFalse(PendingChanges.of(session.gyro).isPending());
		}
		finally {
			shell.dispose();
		}
	}
}
