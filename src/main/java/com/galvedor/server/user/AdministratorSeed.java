package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.user.UserLocaleString;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * The first administrator of the server database, made when the server starts on a database without
 * users: the account {@value #ACCOUNT} in the group Administrators, with a placeholder e-mail address
 * and a generated initial password that must be changed at the first sign-in, written to the
 * {@value InitialAdminPassword#FILE_NAME} file. With the system property
 * {@value InitialAdminPassword#RESET_PROPERTY} naming an account (an empty value names
 * {@value #ACCOUNT}), that account gets a new generated password the same way.
 */
public final class AdministratorSeed {

	/** The account of the first administrator. */
	public static final String ACCOUNT = "admin";

	private AdministratorSeed() {
	}

	/**
	 * The server starts on its database: the first administrator is made when the database has no
	 * users, and an asked reset is done. Failures are logged.
	 */
	public static void onServerStart() {
		try (Connection con = DBUtilities.getPooledConnection()) {
			onDatabaseOpened(con);
		} catch (SQLException e) {
			ILog.SEVERE(AdministratorSeed.class, "The initial administrator could not be set up", e);
		}
	}

	/**
	 * @param con a connection of the database, auto-commit disabled
	 */
	static void onDatabaseOpened(Connection con) {
		try {
			boolean empty;
			try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM IZS.USERS"); ResultSet rs = ps.executeQuery()) {
				empty = rs.next() && rs.getLong(1) == 0;
			}
			if (empty)
				seed(con);
			String reset = System.getProperty(InitialAdminPassword.RESET_PROPERTY);
			if (reset != null)
				reset(con, reset.isBlank() ? ACCOUNT : reset.trim());
		} catch (SQLException | NotFoundException | IOException e) {
			try {
				con.rollback();
			} catch (SQLException ignored) {
				// the failure is logged below
			}
			ILog.SEVERE(AdministratorSeed.class, "The initial administrator could not be set up", e);
		}
	}

	private static void seed(Connection con) throws SQLException, NotFoundException, IOException {
		String password = InitialAdminPassword.generatePassword();
		GroupInfo administrators = GroupInfo.getGroup(con, "Administrators");
		BasicUserInfo.createNewUser(con, ACCOUNT, UserAuthentication.getInstance().createNewPasswordHash(ACCOUNT, password), true,
				ACCOUNT + "@" + AdministratorAccess.SEEDED_EMAIL_DOMAIN, null, false, Map.of(), administrators);
		con.commit();
		ILog.INFO(AdministratorSeed.class, "Created the administrator \"" + ACCOUNT + "\" of the new server database");
		InitialAdminPassword.writePasswordFile(ACCOUNT, password);
	}

	private static void reset(Connection con, String account) throws SQLException, NotFoundException, IOException {
		BasicUserInfo info = BasicUserInfo.newBasicUserInfo(con, account, true);
		String password = InitialAdminPassword.generatePassword();
		UserLocaleString error = info.writePasswordSetByAdministrator(con, password, true, 0);
		if (error != null) {
			con.rollback();
			ILog.SEVERE(AdministratorSeed.class, "The password of \"" + account + "\" was not reset (" + InitialAdminPassword.RESET_PROPERTY
					+ "): " + error.english);
			return;
		}
		if (info.getFailCount() != 0)
			info.clearFailedLogins(con);
		con.commit();
		ILog.INFO(AdministratorSeed.class, "Reset the password of \"" + account + "\" as " + InitialAdminPassword.RESET_PROPERTY + " asks");
		InitialAdminPassword.writePasswordFile(account, password);
	}
}
