package com.galvedor.server.push.engine.store;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Supplies JDBC connections to the push store's working database.
 */
@FunctionalInterface
public interface ConnectionSource {

  /**
   * Yields a working-database connection for the push store.
   *
   * @throws SQLException when no connection can be opened.
   */
  Connection open() throws SQLException;
}
