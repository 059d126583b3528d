package com.galvedor.server.user.passkey;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.server.db.DBUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The storage of the passkeys of the users and of their user handles in the tables of the schema
 * {@value #SCHEMA}. A user can have several passkeys; the credential IDs and public keys are
 * stored as base64url text.
 */
public final class PasskeyStore
{
  /** The schema of the tables. */
  public static final String SCHEMA= "IZS";
  /** The table whose existence shows that the tables have been created. */
  public static final String PROBE_TABLE= "USER_CREDENTIALS";
  /** The file name of the batch in the folder of this class. */
  public static final String SCRIPT= "createPasskeyTables.sql";

  /**
   * Once true, connections skip the table check until reset() is called. Volatile so that every
   * thread sees the flag.
   */
  private static volatile boolean tablesReady;

  private PasskeyStore()
  {
  }

  /**
   * @return the resource name of the batch, in the package folder of this class
   */
  public static String getScriptResource()
  {
    // For example, "com/galvedor/server/user/passkey/createPasskeyTables.sql". The class loader takes
    // the name without a leading slash.
    String className= PasskeyStore.class.getName().replace('.', '/');
    return className.substring(0, className.lastIndexOf('/') + 1) + SCRIPT;
  }

  /**
   * Creates the tables of the batch, unless the probe table exists already; an existing table
   * gains the recovery column when it lacks it.
   *
   * @param connection a connection with the {@code autocommit} disabled
   * @return whether the tables were created by this call
   * @throws SQLException on a database failure
   */
  public static synchronized boolean createTables(final Connection connection)
    throws SQLException
  {
    // Synchronized so that the batch runs at most once at a time in this process. Another process
    // creating the tables at the same moment is covered by the check in the catch block.
    if (DBUtilities.isTableCreated(connection, SCHEMA, PROBE_TABLE))
    {
      // Tables created by an older batch may lack the recovery column.
      addRecoveryColumn(connection);
      tablesReady= true;
      return false;
    }
    String resource= getScriptResource();
    InputStream stream= PasskeyStore.class.getClassLoader().getResourceAsStream(resource);
    if (stream == null)
      throw new SQLException("Failed opening \"" + resource + "\"");
    try
    {
      ILog.INFO(PasskeyStore.class, "Creating the passkey tables from SQL file " + resource);
      DBUtilities.createTables(connection, stream);
      // The connection does not auto-commit, so the created tables persist only with this commit.
      connection.commit();
      tablesReady= true;
      return true;
    }
    catch (SQLException ex)
    {
      // The failure is ignored when the tables exist anyway.
      try
      {
        // The rollback clears the failed transaction before the table is checked again. A failed
        // rollback is ignored because the check decides the outcome.
        connection.rollback();
      }
      catch (SQLException ex2)
      {
        // Ignored.
      }
      if (!DBUtilities.isTableCreated(connection, SCHEMA, PROBE_TABLE))
        throw ex;
      addRecoveryColumn(connection);
      tablesReady= true;
      return false;
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (IOException ex)
      {
        // Nothing to do with a stream of an embedded resource.
      }
    }
  }

  /**
   * @param connection a database connection
   * @return whether the table has the recovery column; when the connection is in a transaction,
   *         a failed check is rolled back to a savepoint
   */
  private static boolean hasRecoveryColumn(final Connection connection)
  {
    // On databases that abort a whole transaction after a failed statement, the savepoint lets the
    // caller's transaction go on after the probe fails.
    Savepoint savepoint= null;
    try
    {
      if (!connection.getAutoCommit())
        savepoint= connection.setSavepoint();
    }
    catch (SQLException ex)
    {
      // The check goes on without a savepoint.
    }
    try (Statement statement= connection.createStatement())
    {
      // "WHERE 1=0" returns no rows; only whether the column resolves matters. Any failure counts
      // as a missing column.
      statement.executeQuery("SELECT recovery FROM " + SCHEMA + '.' + PROBE_TABLE + " WHERE 1=0").close();
      if (savepoint != null)
        try
        {
          connection.releaseSavepoint(savepoint);
        }
        catch (SQLException ex)
        {
          // Ignored.
        }
      return true;
    }
    catch (SQLException ex)
    {
      if (savepoint != null)
        try
        {
          connection.rollback(savepoint);
        }
        catch (SQLException ex2)
        {
          // Ignored.
        }
      return false;
    }
  }

  /**
   * Adds the recovery column to a table that lacks it. The passkeys stored before have the
   * value {@code null} in the added column.
   *
   * @param connection a database connection with the {@code autocommit} disabled
   * @throws SQLException on a database failure
   */
  private static void addRecoveryColumn(final Connection connection)
    throws SQLException
  {
    if (hasRecoveryColumn(connection))
      return;
    ILog.INFO(PasskeyStore.class, "Adding the column recovery to the table " + SCHEMA + '.' +
        PROBE_TABLE + "; the passkeys already stored keep NULL in it");
    try (Statement statement= connection.createStatement())
    {
      statement.executeUpdate("ALTER TABLE " + SCHEMA + '.' + PROBE_TABLE + " ADD COLUMN recovery BOOLEAN");
      connection.commit();
    }
    catch (SQLException ex)
    {
      try
      {
        connection.rollback();
      }
      catch (SQLException ex2)
      {
        // Ignored.
      }
      // If another process added the column concurrently, the failed ALTER is not an error.
      if (!hasRecoveryColumn(connection))
        throw ex;
    }
  }

  /** Forgets that the passkey tables have been ensured. */
  public static void reset()
  {
    tablesReady= false;
  }

  /**
   * @return a pooled connection with the passkey tables ensured on it. On a failed table
   *         creation the connection is closed before the failure is thrown.
   */
  private static Connection openConnection() throws SQLException
  {
    // The pooled connection does not auto-commit, so every use below ends with a commit, even a
    // read.
    Connection connection= DBUtilities.getPooledConnection();
    if (!tablesReady)
      try
      {
        createTables(connection);
      }
      catch (SQLException | RuntimeException ex)
      {
        try
        {
          connection.close();
        }
        catch (SQLException ex2)
        {
          // The original failure is thrown.
        }
        // The original exception is rethrown unchanged, after the connection has gone back to the
        // pool.
        throw ex;
      }
    return connection;
  }

  /**
   * @param userID the unique ID of the user
   * @return the user handle of the user, created on the first call for the user
   */
  public static byte[] getUserHandle(final long userID) throws SQLException
  {
    try (Connection connection= openConnection())
    {
      byte[] handle= findUserHandle(connection, userID);
      if (handle != null)
      {
        connection.commit();
        return handle;
      }
      // WebAuthn allows a user handle of at most 64 bytes. It is stored as 86 base64url
      // characters.
      handle= new byte[64];
      Utilities.getSecureRandom().nextBytes(handle);
      try (PreparedStatement statement= connection.prepareStatement(
          "INSERT INTO " + SCHEMA + ".USER_HANDLES (uid,handle) VALUES (?,?)"))
      {
        statement.setLong(1, userID);
        statement.setString(2, encodeBase64Url(handle));
        statement.executeUpdate();
        connection.commit();
        return handle;
      }
      catch (SQLException ex)
      {
        // A concurrent call may have created the handle of the user first.
        connection.rollback();
        // If no handle exists after the rollback, the insert failed for another reason and that
        // failure is thrown.
        handle= findUserHandle(connection, userID);
        connection.commit();
        if (handle == null)
          throw ex;
        return handle;
      }
    }
  }

  /**
   * @param connection a database connection
   * @param userID the unique ID of the user
   * @return the handle of the user, or {@code null} when the user has none
   */
  private static byte[] findUserHandle(final Connection connection, final long userID)
    throws SQLException
  {
    try (PreparedStatement statement= connection.prepareStatement(
        "SELECT handle FROM " + SCHEMA + ".USER_HANDLES WHERE uid=?"))
    {
      statement.setLong(1, userID);
      try (ResultSet results= statement.executeQuery())
      {
        return results.next() ? decodeBase64Url(results.getString(1)) : null;
      }
    }
  }

  /**
   * @param userHandle the user handle of an assertion
   * @return the unique ID of the user, or {@code -1} when no user has the handle
   */
  public static long findUser(final byte[] userHandle) throws SQLException
  {
    try (Connection connection= openConnection();
      PreparedStatement statement= connection.prepareStatement(
        "SELECT uid FROM " + SCHEMA + ".USER_HANDLES WHERE handle=?"))
    {
      // The handle is matched by its base64url text, the same form getUserHandle stores.
      statement.setString(1, encodeBase64Url(userHandle));
      try (ResultSet results= statement.executeQuery())
      {
        long userID= results.next() ? results.getLong(1) : -1L;
        connection.commit();
        return userID;
      }
    }
  }

  /**
   * @param credentialID the raw credential ID
   * @return the stored passkey, or {@code null} when none has the ID
   */
  public static StoredPasskey find(final byte[] credentialID) throws SQLException
  {
    // WebAuthn credential IDs are 1 to 1023 bytes long. Any other length returns null without a
    // query.
    if (credentialID.length == 0 || credentialID.length > 1023)
      return null;
    try (Connection connection= openConnection();
      PreparedStatement statement= connection.prepareStatement(
        "SELECT cred_id,uid,rp_id,alg,public_key,sign_count,aaguid,transports,backup_eligible," +
        "backup_state,att_fmt,created,last_used,nickname,recovery FROM " + SCHEMA +
        ".USER_CREDENTIALS WHERE cred_key=?"))
    {
      statement.setString(1, StoredPasskey.keyOf(credentialID));
      try (ResultSet results= statement.executeQuery())
      {
        StoredPasskey passkey= results.next() ? readPasskey(results) : null;
        connection.commit();
        // Another credential ID with the same key is never returned.
        return passkey != null && MessageDigest.isEqual(passkey.getCredentialId(), credentialID) ?
            passkey : null;
      }
    }
  }

  /**
   * @param userID the unique ID of the user
   * @param rpId the RP ID
   * @return the passkeys of the user for the RP ID, newest first
   */
  public static List<StoredPasskey> list(final long userID, final String rpId) throws SQLException
  {
    List<StoredPasskey> passkeys= new ArrayList<>();
    try (Connection connection= openConnection();
      PreparedStatement statement= connection.prepareStatement(
        "SELECT cred_id,uid,rp_id,alg,public_key,sign_count,aaguid,transports,backup_eligible," +
        "backup_state,att_fmt,created,last_used,nickname,recovery FROM " + SCHEMA +
        ".USER_CREDENTIALS WHERE uid=? AND rp_id=? ORDER BY created DESC, cred_key"))
    {
      statement.setLong(1, userID);
      statement.setString(2, rpId);
      try (ResultSet results= statement.executeQuery())
      {
        while (results.next())
          passkeys.add(readPasskey(results));
      }
      connection.commit();
    }
    return passkeys;
  }

  /**
   * @param passkey the passkey being registered
   * @return whether the passkey was stored; {@code false} when it exists already
   */
  public static boolean insert(final StoredPasskey passkey) throws SQLException
  {
    try (Connection connection= openConnection())
    {
      // Checking first returns false for a known key without depending on a constraint failure. It
      // also returns false when the key belongs to another user.
      try (PreparedStatement statement= connection.prepareStatement(
        "SELECT uid FROM " + SCHEMA + ".USER_CREDENTIALS WHERE cred_key=?"))
      {
        statement.setString(1, passkey.key);
        try (ResultSet results= statement.executeQuery())
        {
          if (results.next())
          {
            connection.commit();
            return false;
          }
        }
      }
      try (PreparedStatement statement= connection.prepareStatement(
        "INSERT INTO " + SCHEMA + ".USER_CREDENTIALS (cred_key,cred_id,uid,rp_id,alg,public_key," +
        "sign_count,aaguid,transports,backup_eligible,backup_state,att_fmt,created,last_used," +
        "nickname,recovery) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))
      {
        statement.setString(1, passkey.key);
        statement.setString(2, encodeBase64Url(passkey.getCredentialId()));
        statement.setLong(3, passkey.userID);
        statement.setString(4, passkey.rpId);
        statement.setInt(5, passkey.algorithm);
        statement.setString(6, encodeBase64Url(passkey.getPublicKey()));
        statement.setLong(7, passkey.signCount);
        statement.setString(8, passkey.aaguid);
        statement.setString(9, passkey.transports);
        statement.setBoolean(10, passkey.backupEligible);
        statement.setBoolean(11, passkey.backedUp);
        statement.setString(12, passkey.attestationFormat);
        statement.setLong(13, passkey.created);
        statement.setLong(14, passkey.lastUsed);
        statement.setString(15, passkey.nickname);
        statement.setBoolean(16, passkey.recovery);
        statement.executeUpdate();
        connection.commit();
        return true;
      }
      catch (SQLException ex)
      {
        // The same passkey may have been stored concurrently; that is not a failure.
        connection.rollback();
        // After the rollback, a row with the key means a concurrent insert stored it first.
        // Otherwise the original failure is thrown.
        try (PreparedStatement statement= connection.prepareStatement(
          "SELECT uid FROM " + SCHEMA + ".USER_CREDENTIALS WHERE cred_key=?"))
        {
          statement.setString(1, passkey.key);
          try (ResultSet results= statement.executeQuery())
          {
            boolean exists= results.next();
            connection.commit();
            if (exists)
              return false;
          }
        }
        throw ex;
      }
    }
  }

  /**
   * @param passkey the used passkey, as read when the assertion was verified
   * @param signCount the accepted sign counter
   * @param backedUp the backup state flag
   * @param lastUsed the last-used time
   * @return whether the record was updated; {@code false} when the stored sign count is no
   *         longer that of the given passkey
   */
  public static boolean recordUse(final StoredPasskey passkey, final long signCount,
    final boolean backedUp, final long lastUsed) throws SQLException
  {
    // The update matches only while the stored counter is still the one that was read. If a
    // concurrent use updated the counter first, no row matches and false is returned. For example,
    // two assertions both read 5, and only the first to write succeeds.
    try (Connection connection= openConnection();
      PreparedStatement statement= connection.prepareStatement(
        "UPDATE " + SCHEMA + ".USER_CREDENTIALS SET sign_count=?,backup_state=?,last_used=? " +
        "WHERE cred_key=? AND uid=? AND sign_count=?"))
    {
      statement.setLong(1, signCount);
      statement.setBoolean(2, backedUp);
      statement.setLong(3, lastUsed);
      statement.setString(4, passkey.key);
      statement.setLong(5, passkey.userID);
      statement.setLong(6, passkey.signCount);
      int updated= statement.executeUpdate();
      connection.commit();
      return updated == 1;
    }
  }

  /**
   * @param userID the unique ID of the user the passkey must belong to
   * @param credKey the storage key of the passkey
   * @param nickname the new nickname
   * @return whether the passkey was renamed
   */
  public static boolean rename(final long userID, final String credKey,
    final String nickname) throws SQLException
  {
    // The user ID in the condition limits renaming to the user's own passkeys. An unknown key or
    // another user's key gives false.
    try (Connection connection= openConnection();
      PreparedStatement statement= connection.prepareStatement(
        "UPDATE " + SCHEMA + ".USER_CREDENTIALS SET nickname=? WHERE cred_key=? AND uid=?"))
    {
      statement.setString(1, nickname);
      statement.setString(2, credKey);
      statement.setLong(3, userID);
      int updated= statement.executeUpdate();
      connection.commit();
      return updated == 1;
    }
  }

  /**
   * @param userID the unique ID of the user the passkey must belong to
   * @param credKey the storage key of the passkey
   * @return whether the passkey was removed
   */
  public static boolean remove(final long userID, final String credKey) throws SQLException
  {
    try (Connection connection= openConnection();
      PreparedStatement statement= connection.prepareStatement(
        "DELETE FROM " + SCHEMA + ".USER_CREDENTIALS WHERE cred_key=? AND uid=?"))
    {
      statement.setString(1, credKey);
      statement.setLong(2, userID);
      int removed= statement.executeUpdate();
      connection.commit();
      return removed == 1;
    }
  }

  /**
   * Removes every passkey of a user on the caller's transaction. Nothing is done when the table
   * does not exist.
   *
   * @param connection a database connection
   * @param userID the unique ID of the removed user
   * @return the number of removed passkeys
   */
  public static int removeAll(final Connection connection, final long userID) throws SQLException
  {
    // This does not go through openConnection, so the tables are not created here. There is no
    // commit; the caller's transaction decides.
    if (!DBUtilities.isTableCreated(connection, SCHEMA, PROBE_TABLE))
      return 0;
    try (PreparedStatement statement= connection.prepareStatement(
      "DELETE FROM " + SCHEMA + ".USER_CREDENTIALS WHERE uid=?"))
    {
      statement.setLong(1, userID);
      return statement.executeUpdate();
    }
  }

  /**
   * @param results a result set of the columns of {@link StoredPasskey}, in the order they are
   *        selected in
   * @return the passkey of the current row
   */
  private static StoredPasskey readPasskey(final ResultSet results) throws SQLException
  {
    // The column positions must match the SELECT order in find and list. JDBC getBoolean reads
    // NULL as false, so recovery is false for passkeys stored before the column was added.
    return new StoredPasskey(decodeBase64Url(results.getString(1)), results.getLong(2),
      results.getString(3), results.getInt(4), decodeBase64Url(results.getString(5)),
      results.getLong(6), results.getString(7), results.getString(8), results.getBoolean(9),
      results.getBoolean(10), results.getString(11), results.getLong(12), results.getLong(13),
      results.getString(14), results.getBoolean(15));
  }

  /** @return the base64url token of the raw bytes, without padding */
  private static String encodeBase64Url(final byte[] data)
  {
    // Unpadded base64url text, the same form that the user handle and credential lookups compare
    // against.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }

  /**
   * @param token a base64url token
   * @return the raw bytes
   */
  private static byte[] decodeBase64Url(final String token) throws SQLException
  {
    try
    {
      return Base64.getUrlDecoder().decode(token);
    }
    catch (IllegalArgumentException ex)
    {
      // A value that is not base64url, such as one containing '+' or '/', surfaces as an
      // SQLException like other database failures.
      throw new SQLException("A passkey value in the database is not base64url", ex);
    }
  }
}
