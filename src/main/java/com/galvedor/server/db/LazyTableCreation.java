/*
 * Runs table-creation callbacks through one shared instance, serializing them on a private lock
 * and returning each callback's result or passing on its SQLException.
 */
package com.galvedor.server.db;

import java.sql.SQLException;
import java.util.Objects;

public final class LazyTableCreation {

	private static final LazyTableCreation INSTANCE = new LazyTableCreation();
	private final Object lock = new Object();

	public static LazyTableCreation server() {
		return INSTANCE;
	}

	@FunctionalInterface
	public interface Creation<T> {
		T create() throws SQLException;
	}

	public <T> T run(Creation<T> creation) throws SQLException {
		Objects.requireNonNull(creation, "creation");
		synchronized (lock) {
			return creation.create();
		}
	}
}
