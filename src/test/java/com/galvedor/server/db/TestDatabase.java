package com.galvedor.server.db;

import com.galvedor.IFileURLResolver;
import com.galvedor.Utilities;
import com.galvedor.jdbc.IDBConnectionPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The server database of a test JVM. DBUtilities creates its pool once per JVM, so the tests that
 * use it in-process share one Derby database, in a temporary directory deleted at exit, served on a
 * free loopback port.
 */
public final class TestDatabase {

	private static IDBConnectionPool pool;

	private TestDatabase() {
	}

	/**
	 * @return the server's pool, opened on the first call
	 */
	public static synchronized IDBConnectionPool open() throws Exception {
		if (pool == null) {
			Path dir = Files.createTempDirectory("server-db");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					Utilities.deleteDirectoryRecursive(dir, null);
				} catch (IOException e) {
					// left for the system's temporary files cleanup
				}
			}));
			DBUtilities.setDirectory(dir.toString());
			DBUtilities.setServerPort(freePort());
			pool = DBUtilities.getConnectionPool(new IFileURLResolver() {});
		}
		return pool;
	}

	/**
	 * @return a loopback port free now
	 */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
