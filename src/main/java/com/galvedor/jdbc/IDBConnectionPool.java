package com.galvedor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DB Connection Pool interface.
 *
 */
public interface IDBConnectionPool
{
	// Generic attribute names for the connection pool configuration:

	/**
	 * Specifies the optional connection pool description text.
	 */
	static final String PN_DESCRIPTION = "description";

	/**
	 * Specifies the optional extra class-path resource(s) to load if required by the selected JDBC driver.
	 */
	static final String PN_CLASS_PATH = "classpath";

	/**
	 * The data source driver class name.
	 */
	static final String PN_DRIVER_CLASS_NAME = "driverClassName";

	/**
	 * The URL to be passed to the data source's driver to establish new connections.
	 */
	static final String PN_URL = "url";

	/**
	 * The user name to be passed to the data source's driver to establish new connections.
	 */
	static final String PN_USER_NAME = "username";

	/**
	 * (Plain-text) password to be passed to the data source's driver to establish new connections.
	 */
	static final String PN_PASSWORD = "password";

	/**
	 * An alternative to <b>PN_PASSWORD</b> attribute for specifying the password as a secret.
	 */
	static final String PN_PASSWORD_SECRET = "passwordSecret";

	/**
	 * Specifies the optional default auto-commit flag.
	 */
	static final String PN_DEFAULT_AUTO_COMMIT = "defaultAutoCommit";

	/**
	 * Each constant carries a fixed value separate from its ordinal; FLAVOR_UNKNOWN has value -1
	 * but ordinal 0, so value and ordinal are not interchangeable.
	 */
	public enum Flavor
	{
		/**
		 * An unknown / different from defined flavors.
		 */
		FLAVOR_UNKNOWN(-1),

		/**
		 * Derby (Apache) flavor.
		 */
		FLAVOR_DERBY(0),

		/**
		 * MySQL flavor.
		 */
		FLAVOR_MYSQL(1),

		/**
		 * PostgreSQL flavor.
		 */
		FLAVOR_POSTGRE(2),

		/**
		 * SQL Server flavor.
		 */
		FLAVOR_SQLSERVER(3),

		/**
		 * IBM DB2 flavor.
		 */
		FLAVOR_DB2(4);

		/**
		 * The constant internal (db flavor) value.
		 */
		public final int value;

		private Flavor(int val) { this.value = val; }

		/**
		 * Given a JDBC driver class name, identifies the implied flavor (constant value).
		 * <p>
		 * Recognized drivers are: Derby, MySQL, MariaDB (MySQL flavor), PostgreSQL - returns <b>FLAVOR_UNKNOWN</b> otherwise.
		 * <p>
		 * @param drvClassName
		 * @return the flavor (constant value)
		 */
		public static Flavor fromDriverClass(String drvClassName)
		{
			// Matching needs the dot on both sides of the segment, so a name that starts with
			// "mysql." is not recognized. SQL Server and DB2 are never returned here. A null name
			// throws NullPointerException.
			return drvClassName.contains(".derby.") ? FLAVOR_DERBY
					: drvClassName.contains(".mysql.") || drvClassName.contains(".mariadb.") ? FLAVOR_MYSQL
							: drvClassName.contains(".postgresql.") ? FLAVOR_POSTGRE
									: FLAVOR_UNKNOWN;
		}
	}

	/**
	 * Returns the connection pool name.
	 *
	 * @return the pool name
	 */
	public String getName();

	/**
	 * Returns the connection pool flavor.
	 *
	 * @return the flavor
	 */
	public Flavor getFlavor();

	/**
	 * Returns a SQL connection from pool.
	 *
	 * @return the connection from pool
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException;

	/**
	 * Disposes connection pool.
	 *
	 * @throws SQLException
	 */
	public void dispose() throws SQLException;

	/**
	 * Checks whether the connection pool is disposed.
	 *
	 * @return true if disposed
	 */
	public boolean isDisposed();
}
