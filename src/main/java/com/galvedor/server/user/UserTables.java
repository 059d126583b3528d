package com.galvedor.server.user;

import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.push.engine.store.ConnectionSource;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates the missing tables of the users' records from the resource createUserTables.sql of this
 * package, once per run.
 */
public final class UserTables {

	private static volatile boolean ready;

	private UserTables() {
	}

	/**
	 * Creates the missing tables and commits.
	 *
	 * @param connection a connection with the auto-commit disabled
	 * @throws SQLException on a database failure
	 */
	public static void ensure(Connection connection) throws SQLException {
		if (ready)
			return;
		String resource = UserTables.class.getPackageName().replace('.', '/') + "/createUserTables.sql";
		InputStream in = UserTables.class.getClassLoader().getResourceAsStream(resource);
		if (in == null)
			throw new SQLException("Failed opening \"" + resource + "\"");
		DBUtilities.createTables(connection, in);
		connection.commit();
		ready = true;
	}

	/**
	 * Creates the missing tables through a connection of its own, so that a transaction of the
	 * caller is not committed.
	 *
	 * @param connections the connections of the server database
	 * @throws SQLException on a database failure
	 */
	public static void ensure(ConnectionSource connections) throws SQLException {
		if (ready)
			return;
		try (Connection connection = connections.open()) {
			ensure(connection);
		}
	}
}
