package com.galvedor.server.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An operation run on a database connection by {@link DBFunctions#execute(Connection, DBOperation)}.
 *
 * @param <R> the result type
 */
@FunctionalInterface
public interface DBOperation<R> {

	/**
	 * @param connection the connection to use; the caller closes it
	 * @return the result
	 * @throws SQLException if the operation fails
	 */
	R run(Connection connection) throws SQLException;
}
