/*
 * Starts one Derby network server for the whole class on a free port in a temporary directory. Its
 * pool is shared by the tests and disposed after all of them. One test loads CSV text into a table
 * through DefaultTableLoader. The other builds a second pool from a property container and checks
 * that its typed settings reach the connections.
 */
package com.galvedor.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.IFileURLResolver;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringProp;

import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pools of JDBCHelper on a Derby database served by DerbyImpl.
 */
class DefaultTableLoaderTest {

	@TempDir
	static Path dir;

	static DerbyImpl derby;

	/** The pool that started the network server, and stops it. */
	static IDBConnectionPool serverPool;

	@BeforeAll
	static void startDerby() throws Exception {
		int port;
		// Port 0 makes the system pick a free port; the socket is closed before Derby is given
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		derby = new DerbyImpl(JDBCHelper.initialize(new IFileURLResolver() {}), dir.toFile(), true, "localhost", port,
				"loader", true, "test", "test");
		// The pool is named loader, the same name that was given to DerbyImpl.
		serverPool = JDBCHelper.from("loader", derby);
	}

	@AfterAll
	static void stopDerby() throws Exception {
		serverPool.dispose();
	}

	@Test
	void loadsACsvIntoAnExistingTable() throws Exception {
		try (Connection c = serverPool.getConnection()) {
			try (Statement st = c.createStatement()) {
				// Derby creates schema T along with the table.
				st.execute("CREATE TABLE T.ITEMS (id INT, name VARCHAR(40), active BOOLEAN, day DATE)");
			}
			c.commit();
			// The rows cover a quoted field holding a comma, NULL read as SQL null, true and 0 as
			// booleans, and dates written with dashes and with slashes.
			try (DefaultTableLoader loader = new DefaultTableLoader(new StringReader("""
					1,"Anna, Lee",true,2024-02-29
					2,NULL,0,2024/12/01
					"""), c, "T.ITEMS", true, "id", "name", "active", "day")) {
				loader.processReader();
			}
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT id,name,active,day FROM T.ITEMS ORDER BY id")) {
				assertTrue(rs.next());
				assertEquals("Anna, Lee", rs.getString(2));
				assertTrue(rs.getBoolean(3));
				assertEquals(Date.valueOf("2024-02-29"), rs.getDate(4));
				assertTrue(rs.next());
				assertNull(rs.getString(2));
				assertFalse(rs.getBoolean(3));
				assertEquals(Date.valueOf("2024-12-01"), rs.getDate(4));
				assertFalse(rs.next());
			}
		}
	}

	@Test
	void aPoolFromAPropertyContainerTakesItsTypedSettings() throws Exception {
		PropCnr cnr = new PropCnr(Atom.get("db"));
		// Derby's default connection properties become string props; the two settings below are
		// added as a boolean prop and as a named isolation level.
		for (String name : derby.getDefaultProperties().stringPropertyNames()) {
			cnr.addProp(new StringProp(Atom.get(name), derby.getDefaultProperties().getProperty(name)));
		}
		cnr.addProp(new BoolProp(Atom.get("defaultAutoCommit"), false));
		cnr.addProp(new StringProp(Atom.get("defaultTransactionIsolation"), "SERIALIZABLE"));
		// A separate pool on the same server, disposed in finally so it does not outlive the test.
		IDBConnectionPool pool = JDBCHelper.from("typed", cnr, null);
		try (Connection c = pool.getConnection()) {
			assertFalse(c.getAutoCommit());
			// The name SERIALIZABLE reaches the connection as the matching JDBC isolation
			// constant.
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
		} finally {
			pool.dispose();
		}
	}
}
