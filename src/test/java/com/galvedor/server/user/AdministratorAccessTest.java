/*
 * Empties the users table, lets AdministratorSeed create an administrator, and then compares what
 * the seeded account may do with what a fresh ordinary user may do. InitialAdminPassword's working
 * directory and output sink are static fields. For the test they point at the JUnit temporary
 * directory and at a consumer that drops the text. The finally block restores both so later tests
 * see their earlier values. The seeded file supplies the account and password used to sign in. The
 * test then checks the refusals, the two password policies and, last, that a password change
 * deletes the file.
 */
package com.galvedor.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.passwordpolicy.PasswordPolicyResult.ReturnCode;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.user.SigninResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdministratorAccessTest {

	@TempDir
	Path dir;

	@Test
	void theAdministratorSeededOnAnEmptyDatabasePassesTheGatesOthersDoNot() throws Exception {
		TestDatabase.open();
		Path workingDirectory = InitialAdminPassword.workingDirectory;
		Consumer<String> output = InitialAdminPassword.outputSink;
		InitialAdminPassword.workingDirectory = dir;
		InitialAdminPassword.outputSink = text -> {
		};
		try {
			try (Connection con = DBUtilities.getPooledConnection()) {
				try (Statement st = con.createStatement()) {
					// Deleting every user leaves the table empty, which is the state in which the
					// seed is expected to create the administrator. The deletion is committed
					// before the seed runs on the same connection.
					st.executeUpdate("DELETE FROM IZS.USERS");
				}
				con.commit();
				AdministratorSeed.onDatabaseOpened(con);
			}
			Path file = dir.resolve(InitialAdminPassword.FILE_NAME);
			assertEquals(AdministratorSeed.ACCOUNT, InitialAdminPassword.readAccount(file));
			// A null answer means permissionProblem found nothing to report about the seeded file.
			assertNull(InitialAdminPassword.permissionProblem(file));
			String password = InitialAdminPassword.readPassword(file);

			BasicUserInfo admin, plain;
			UserAuthentication ua = UserAuthentication.getInstance();
			try (Connection con = DBUtilities.getPooledConnection()) {
				assertEquals(SigninResult.SUCCESS, ua.validatePasswordSignIn(con, AdministratorSeed.ACCOUNT, password).result);
				admin = BasicUserInfo.newBasicUserInfo(con, AdministratorSeed.ACCOUNT, false);
			}
			// The nanoTime suffix keeps the name from colliding with users that other tests or
			// runs left in the test database.
			String name = "plain" + System.nanoTime();
			plain = BasicUserInfo.createNewUser(name, ua.createNewPasswordHash(name, "Plain-Pass-1"), false, null, null, false, null);

			assertNull(AdministratorAccess.refusal(admin));
			assertEquals("user '" + name + "' is in no group named 'Administrators' (groups: none; \"all apps\" admits nobody)",
					AdministratorAccess.refusal(plain));
			// The seeded password must be changed before the administration opens.
			assertEquals("user 'admin' must change the password first", AdministratorAccess.sessionRefusal(new AuthenticatedUser(admin)));
			assertTrue(AdministratorAccess.isServerAdmin("com.galvedor.serveradmin"));
			assertFalse(AdministratorAccess.isServerAdmin(null));
			ServerSettings settings = new ServerSettings();
			// The nine-character password "Abcdefgh1" is too short under the administrator policy
			// but passes the ordinary one. So, with default settings, the two policies differ at
			// least in their minimum length.
			assertEquals(ReturnCode.TOO_SHORT, AdministratorAccess.passwordPolicyFor(settings, admin).validate(null, "Abcdefgh1").returnCode);
			assertEquals(ReturnCode.OK, AdministratorAccess.passwordPolicyFor(settings, plain).validate(null, "Abcdefgh1").returnCode);

			// The changed password deletes the file.
			assertNull(admin.changePassword(password, "New-Admin-Pass-77", 0));
			// changePassword answered null above, which the test takes as success, so the seeded
			// password file must now be gone.
			assertFalse(Files.exists(file));
		} finally {
			// Restoring the static fields here, even after a failed assertion, keeps the
			// redirection from leaking into other tests.
			InitialAdminPassword.workingDirectory = workingDirectory;
			InitialAdminPassword.outputSink = output;
		}
	}
}
