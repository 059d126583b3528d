package com.galvedor.server.db;

import com.galvedor.jdbc.IDBConnectionPool;

/**
 * Receives the server's database connection pool, see {@link DBUtilities#registerPoolProxy(IDBPoolProxy)}.
 */
@FunctionalInterface
public interface IDBPoolProxy {

	/**
	 * @param pool the server's database connection pool
	 */
	void assignConnectionPool(IDBConnectionPool pool);
}
