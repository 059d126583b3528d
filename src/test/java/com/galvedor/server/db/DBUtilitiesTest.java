/*
 * Checks that DBUtilities opens the server database, creates its base tables and stops again when
 * its pools are disposed, for both the built-in Derby setup and a dbconf.properties that names
 * another database. DBUtilities configures itself once per JVM, so each JUnit test starts a child
 * JVM with this class as its main class and passes it either a directory and a port or a dbconf
 * directory. The child runs check and turns any failed assertion or error into exit status 1,
 * which the parent asserts to be 0.
 */
package com.galvedor.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.galvedor.IFileURLResolver;
import com.galvedor.jdbc.IDBConnectionPool;
import com.galvedor.jdbc.IDBConnectionPool.Flavor;
import com.galvedor.jdbc.JDBCHelper;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens the server database in a child JVM ({@link #main}), as DBUtilities keeps one pool per JVM.
 */
class DBUtilitiesTest {

	/** The PostgreSQL server, role and database that .ci/run sets up. */
	static final String PG_URL = "jdbc:postgresql://localhost:5432/dbtest", PG_USER = "dbtest", PG_PASSWORD = "dbtest";

	@TempDir
	Path dir;

	/**
	 * Starts a JVM from the running Java home with the test classpath. It inherits the parent's
	 * input and output so the child's stack trace shows in the test output. It returns the child's
	 * exit status.
	 */
	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), DBUtilitiesTest.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	@Test
	void theServerDatabaseOpensOnAFreshDirectoryAndStopsWithThePools() throws Exception {
		// The port is free when probed and is then released, so the child's Derby network server
		// can bind it.
		assertEquals(0, run(dir.toString(), String.valueOf(TestDatabase.freePort())));
		// The child leaves its database directory under the given directory, which shows it built
		// a fresh database there.
		assertTrue(Files.isDirectory(dir.resolve("iiziServer")));
	}

	@Test
	void aDbconfPropertiesOpensAnotherDatabaseWithItsFlavor() throws Exception {
		try (Connection c = DriverManager.getConnection(PG_URL, PG_USER, PG_PASSWORD); Statement st = c.createStatement()) {
			st.execute("DROP SCHEMA IF EXISTS IZS CASCADE");
		} catch (Exception e) {
			// A failed connection or drop skips the test rather than failing it. Dropping the
			// schema makes the child create the base tables from scratch.
			assumeTrue(false, "No PostgreSQL server for the role " + PG_USER + ": " + e);
		}
		// The dbconf classpath points at the jar or directory that holds the PostgreSQL driver.
		// Backslashes are doubled below because the properties format reads a single backslash as
		// an escape.
		Path driver = Path.of(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// "debug" comes first in the scan order of these keys and must not hide the keys after it.
		Files.writeString(dir.resolve("dbconf.properties"), "driverClassName=org.postgresql.Driver\n"
				+ "classpath=" + driver.toString().replace("\\", "\\\\") + "\n"
				+ "url=" + PG_URL + "\nusername=" + PG_USER + "\npassword=" + PG_PASSWORD + "\ndebug=true\n");
		assertEquals(0, run("-dbconf", dir.toString()));
	}

	/**
	 * Opens the server database, checks its base tables and closes the pools:
	 * {@code dir port} for Derby, {@code -dbconf dir} for a dbconf.properties.
	 */
	public static void main(String[] args) {
		// Every Throwable, including AssertionError, ends with status 1. System.exit sets the
		// status that run reads from waitFor.
		try {
			check(args);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	private static void check(String[] args) throws Exception {
		// Any first argument other than "-dbconf" is taken as the Derby directory, with the port
		// as the second argument.
		boolean derby = !args[0].equals("-dbconf");
		int port = 0;
		if (derby) {
			port = Integer.parseInt(args[1]);
			DBUtilities.setDirectory(args[0]);
			DBUtilities.setServerPort(port);
		} else {
			DBUtilities.setDBConfDir(args[1]);
		}
		IDBConnectionPool pool = DBUtilities.getConnectionPool(new IFileURLResolver() {});
		// Derby is chosen when no dbconf is set; the dbconf here names the PostgreSQL driver.
		assertEquals(derby ? Flavor.FLAVOR_DERBY : Flavor.FLAVOR_POSTGRE, DBUtilities.getJDBCFlavor());
		try (Connection c = DBUtilities.getPooledConnection()) {
			for (String table : new String[] { "USERS", "USER_DETAILS", "USER_PASSWORDS", "GROUPS", "USER_GROUPS", "APPS",
					"APP_INSTANCE", "AGREEMENTS", "EXT_FILES" }) {
				assertTrue(DBUtilities.tableExists(c, "IZS", table), table);
			}
			// Sorting by name gives Administrators before Default, the two groups a fresh database
			// is seeded with.
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT name FROM IZS.GROUPS ORDER BY name")) {
				assertTrue(rs.next());
				assertEquals("Administrators", rs.getString(1));
				assertTrue(rs.next());
				assertEquals("Default", rs.getString(1));
			}
			// The types the flavor conversion gives.
			String[] types = derby ? new String[] { "AGREEMENTS", "TEXT", "VARCHAR", "APP_INSTANCE", "JAR", "BLOB" }
					: new String[] { "agreements", "text", "varchar", "app_instance", "jar", "bytea" };
			// The types array holds triples of table, column and expected type name, so the loop
			// steps by 3. Derby stores unquoted names in upper case and PostgreSQL in lower case,
			// so each flavor looks up the names in its own case.
			for (int i = 0; i < types.length; i += 3) {
				try (ResultSet rs = c.getMetaData().getColumns(null, derby ? "IZS" : "izs", types[i], types[i + 1])) {
					assertTrue(rs.next());
					assertEquals(types[i + 2], rs.getString("TYPE_NAME"));
				}
			}
		}
		// Only the one pool opened above exists in this JVM, so disposeAll reports 1.
		assertEquals(1, JDBCHelper.disposeAll());
		assertTrue(pool.isDisposed());
		if (derby) {
			int derbyPort = port;
			// Once the pools are disposed the Derby network server no longer listens, so a
			// connection to its port is refused.
			assertThrows(Exception.class, () -> new Socket("localhost", derbyPort).close());
		}
	}
}
