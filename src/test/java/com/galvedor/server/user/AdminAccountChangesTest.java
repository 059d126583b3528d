/*
 * Creates an account in the Administrators group, with one device token, and has that same
 * administrator act on it through AdminAccountChanges. Neither signing out everywhere nor setting
 * a new password takes effect on one's own account. The device token stays, and the original
 * password still signs in.
 */
package com.galvedor.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvedor.mail.Mail;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.user.SigninResult;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * An administrator's own account is not changed as another account is.
 */
class AdminAccountChangesTest {

	@Test
	void theAdministratorsOwnDevicesAndPasswordAreLeftAlone() throws Exception {
		TestDatabase.open();
		String name = "boss" + System.nanoTime();
		// The final argument puts the account in the Administrators group, and me below is this
		// same user.
		BasicUserInfo info = BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Boss-Pass-1"), false,
				name + "@mail.test", null, false, null, "Administrators");
		AuthenticatedUser me = UserAuthentication.getInstance().getUser(name);
		UserAuthentication.getInstance().getDeviceTokenStore().issue(info.id, "app", "device-1", "Laptop");

		// The administrator acts on their own account, so the result is not done and the one
		// device token is still listed.
		assertFalse(AdminAccountChanges.signOutEverywhere(me, info, (u, why) -> 0, null, Mail::queue, null).isDone());
		assertEquals(1, UserAuthentication.getInstance().getDeviceTokenStore().list(info.id).size());
		// Also not done: the password check below shows Boss-Pass-1 is still the valid password.
		assertFalse(AdminAccountChanges.setPassword(me, info, "Other-Pass-2", false, new PasswordPolicy(8, 3, 0), null, Mail::queue, null).isDone());
		try (Connection con = DBUtilities.getPooledConnection()) {
			assertEquals(SigninResult.SUCCESS, UserAuthentication.getInstance().validatePasswordSignIn(con, name, "Boss-Pass-1").result);
		}
	}
}
