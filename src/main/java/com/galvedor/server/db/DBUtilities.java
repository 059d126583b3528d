package com.galvedor.server.db;

import com.galvedor.IFileURLResolver;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.jdbc.IDBConnectionPool;
import com.galvedor.jdbc.IDBConnectionPool.Flavor;
import com.galvedor.jdbc.JDBCHelper;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ISecretsStore;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.SecretsStores;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.secrets.SecretsLifecycle;
import com.galvedor.server.secrets.SecretsStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

public class DBUtilities
{
	/**
	 * Default subdirectory (relative to the working directory) where the Derby server database
	 * files are stored when no database directory has been configured via {@link #setDirectory(String)}.
	 */
	public static final String DEFAULT_DATABASE_DIRECTORY = "db";

	private static boolean serverAutoStart = true;
	private static boolean autoCreate = true;
	private static String serverHost = "localhost";
	private static int serverPort = 1527;
	private static String databaseDirectory = DEFAULT_DATABASE_DIRECTORY;

	private static IDBConnectionPool connectionPool;
	/** The proxies given the pool, given the next one when a pool disposed of with its server is built again. */
	private static final ArrayList<IDBPoolProxy> poolProxies = new ArrayList<>();
	private static IFileURLResolver fileURLResolver = new IFileURLResolver() {};
	private static Flavor jdbcFlavor = Flavor.FLAVOR_UNKNOWN;

	/** when set - database configuration properties files directory */
	private static File dbConfDir;

	/**
	 * Prefix of the context names {@link SecretsStore} keys must live in to name a database
	 * password: the {@code passwordSecret} of a database configuration (a {@code dbconf.properties})
	 * is valid only when it names such a key.
	 */
	public static final String SECRETS_CONTEXT_PREFIX = "dbconf.";

	/**
	 * 1 when Database connection pool was created
	 * -1 when Database connection pool creation failed
	 */
	private static int serverDatabaseReady;

	public static Flavor getJDBCFlavor()
	{
		return jdbcFlavor;
	}

	/**
	 * Configure the directory containing the iiziServer JDBC configuration (the file {@code dbconf.properties}).
	 * @param dbConfDirectory the directory containing the iiziServer JDBC configuration file
	 * @see #poolFromFile(File)
	 * @throws FileNotFoundException if directory is not found or the JDBC configuration file does not exist in the directory
	 */
	public static void setDBConfDir(String dbConfDirectory) throws FileNotFoundException
	{
		File dbConfDir = Utilities.getCanonicalFile(dbConfDirectory);
		if (!dbConfDir.isDirectory())
		{
			throw new FileNotFoundException("Database configuration directory \"" + dbConfDir.getPath() + "\" is not found");
		}
		File dbConfFile = new File(dbConfDir, "dbconf.properties");
		if (!dbConfFile.isFile())
		{
			throw new FileNotFoundException("Database configuration file \"" + dbConfFile.getPath() + "\" is not found");
		}
		// Assigned only after both checks pass; on an exception the previous directory stays.
		DBUtilities.dbConfDir = dbConfDir;
	}

	public static void setFileURLResolver(IFileURLResolver resolver)
	{
		fileURLResolver = Objects.requireNonNull(resolver);
	}

	/**
	 * Configure auto create of the server database (default is true = auto create)
	 */
	public static void setAutoCreate(boolean autoCreate)
	{
		DBUtilities.autoCreate = autoCreate;
	}

	/**
	 * Sets whether the Derby server is to be started when the connection pool is created.
	 *
	 * @param autoStart {@code true} to start the server automatically (default), {@code false} otherwise
	 */
	public static void setServerAutoStart(boolean autoStart)
	{
		serverAutoStart = autoStart;
	}

	/**
	 * Set the host name of the Derby server.
	 *
	 * @param host host name (default is localhost)
	 */
	public static void setServerHost(String host)
	{
		if (host == null)
		{
			throw new NullPointerException("host is null");
		}
		if (host.isEmpty())
		{
			throw new IllegalArgumentException("Host name is empty for Client Derby driver");
		}
		serverHost = host;
	}

	public static String getServerHost()
	{
		return serverHost;
	}

	public static void setServerPort(int port)
	{
		// 65535 is rejected along with 0 and negatives.
		if (port < 1 || port > 65534)
		{
			throw new IllegalArgumentException("Port must be 1 to 65534 for Client Derby driver");
		}
		serverPort = port;
	}

	public static int getServerPort()
	{
		return serverPort;
	}

	/**
	 * Configuration of the database directory.
	 *
	 * if directory does not exists an exception is thrown
	 * @param directory
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void setDirectory(String directory) throws FileNotFoundException, IOException
	{
        File databaseCanonicalDir = new File(directory).getCanonicalFile();
        if (!databaseCanonicalDir.exists())
        {
            throw new FileNotFoundException("Database directory \"" + databaseCanonicalDir.getPath() + "\" does not exist");
        }
        if (!databaseCanonicalDir.isDirectory())
        {
            throw new FileNotFoundException("Database directory \"" + databaseCanonicalDir.getPath() + "\" is not a directory");
        }
        // The canonical path is stored, so getDatabaseDirectory returns an absolute path.
        databaseDirectory = databaseCanonicalDir.getPath();
	}

	public static String getDatabaseDirectory()
	{
		return databaseDirectory;
	}

	/**
	 * Register an {@link IDBConnectionPool} proxy
	 * @param poolProxy proxy
	 * @throws SQLException
	 */
	public static void registerPoolProxy(IDBPoolProxy poolProxy) throws SQLException
	{
		// Only proxies whose class name starts with "com.galvedor." receive the pool. Any other proxy
		// gets a SecurityException before the pool is created.
		if (poolProxy.getClass().getName().startsWith("com.galvedor."))
		{
			poolProxy.assignConnectionPool(getDefaultConnectionPool());
			synchronized (DBUtilities.class)
			{
				poolProxies.add(poolProxy);
			}
		}
		else
		{
			throw new SecurityException("Access denied");
		}
	}

	/**
	 * Uses the resolver given to setFileURLResolver. Synchronized with getConnectionPool on the
	 * class, so creation happens once.
	 */
	private synchronized static IDBConnectionPool getDefaultConnectionPool() throws SQLException
	{
		return getConnectionPool(fileURLResolver);
	}

	/**
	 * Get the iiziServer database connection pool, creating it on the first call.
	 *
	 * @param fileURLResolver file URL resolver used to initialize JDBC
	 * @return {@link IDBConnectionPool}
	 * @throws SQLException
	 */
	public synchronized static IDBConnectionPool getConnectionPool(IFileURLResolver fileURLResolver) throws SQLException
	{
		// The pool is built once. Later calls return it and ignore their fileURLResolver argument;
		// a pool disposed of with its server is built again for the next one.
		if (connectionPool == null || connectionPool.isDisposed())
		{
			try
			{
				long start = System.currentTimeMillis();
				IDBConnectionPool pool;
				try
				{
					File derbySystemDir = JDBCHelper.initialize(fileURLResolver);
					if (dbConfDir != null)
					{
						// Managed Database (JDBC configuration file dbconf.properties exists)
						pool = poolFromFile(dbConfDir);
					}
					else
					{
						// non managed database pools
						DerbyImpl derbyDatabaseCursor = new DerbyImpl(derbySystemDir, new File(databaseDirectory), serverAutoStart, serverHost, serverPort, "iiziServer", autoCreate,
								"iiziServer", "iizi");
						pool = poolFromDerby(derbyDatabaseCursor);
					}
				}
				catch (Throwable e)
				{
					throw new SQLException("Failed creating iiziServer database pool", e);
				}
				// The flavor is recorded before the connection test and table creation, because
				// createTables(Connection, InputStream) converts the script for jdbcFlavor.
				jdbcFlavor = pool.getFlavor();

				// test the connection
				String errorCaption = "createPool";
				try
				{
					Connection sqlcon = pool.getConnection();
					// A null connection is accepted here; only an exception fails the test.
					if (sqlcon != null)
					{
						sqlcon.close();
					}
				}
				catch (Exception e)
				{
					throw new SQLException("Failed creating database connection pool (" + errorCaption + ")", e);
				}

				if (autoCreate)
				{
					// Creating base tables
					try (Connection server = pool.getConnection())
					{
						// Existence of IZS.EXT_FILES alone stands for all base tables.
						if (!isBaseTablesCreated(server))
						{
							ILog.INFO(DBUtilities.class, "Creating internal server database tables");
							createBaseTables(server);

							server.commit();
						}
					}
					catch (SQLException e)
					{
						throw new SQLException("Failed creating tables", e);
					}
				}

				// The pool is published only after the test and table creation succeed, so a
				// failure leaves connectionPool null.
				connectionPool = pool;
				for (IDBPoolProxy proxy : poolProxies)
				{
					proxy.assignConnectionPool(pool);
				}

		        ILog.FINE(DBUtilities.class, "Database connection pool " + connectionPool.getName() + " created @" + (System.currentTimeMillis() - start) + "ms");
				serverDatabaseReady = 1;
			}
			finally
			{
				// Only a failed first creation marks -1. A later call retries while connectionPool
				// is still null, and a success then sets 1.
				if (serverDatabaseReady == 0)
				{
					serverDatabaseReady = -1;
				}
			}
		}
		return connectionPool;
	}

	/**
	 * Create a database connection pool cursor from the JDBC configuration directory.
	 * Database passwords named by the configuration are resolved by {@link #resolvePassword(String, File)}.
	 *
	 * @param JDBCConfigDirectory directory containing the JDBC configuration file dbconf.properties
	 * @return database connection pool cursor
	 * @throws IOException if an i/o error occurred
	 */
	static IDBConnectionPool poolFromFile(File JDBCConfigDirectory) throws IOException, SQLException
	{
		String dbId = "iiziServer Database";
		return JDBCHelper.from(dbId, JDBCConfigDirectory, DBUtilities::resolvePassword);
	}

	/**
	 * Create a database connection pool cursor from a derby database
	 * @param derbyCursor
	 * @return database connection pool cursor {@link IDBConnectionPool}
	 * @throws IOException if an i/o error occurred
	 */
	static IDBConnectionPool poolFromDerby(DerbyImpl derbyCursor) throws IOException, SQLException
	{
		String dbId = "iiziServer Database";
		return JDBCHelper.from(dbId, derbyCursor, DBUtilities::resolvePassword);
	}

	/**
	 * Resolves a database password from the secrets store: the {@code passwordSecret} of a
	 * database configuration is valid only when it names a {@link #SECRETS_CONTEXT_PREFIX dbconf.} key.
	 * <p>
	 * When no secrets store is installed in this process, the default store file is opened with
	 * the property factory of the running server, if any.
	 *
	 * @param fileNamePasswordSecret the key named by {@code passwordSecret}
	 * @param dbConfDir database configuration, named in the messages
	 * @return the password, or {@code null} when none is found
	 */
	static String resolvePassword(String fileNamePasswordSecret, File dbConfDir)
	{
        PropFactory serverPropFactory = null;
        // The default store is opened only when no store is installed, the process runs in a
        // server run mode, and the server is not stopped. Otherwise propFactory stays null and no
        // password is found.
        if (!SecretsStores.isInstalled()
                && RunMode.isAnyServerRunMode()
                && ServerShell._getState() != IServer.State.STOPPED)
        {
            ServerShell shell = ServerShell.getInstance();
            if (shell != null)
            {
                serverPropFactory = shell.getPropertyFactory();
            }
        }
        return resolvePasswordFrom(fileNamePasswordSecret, dbConfDir, SecretsStore.defaultFile(), serverPropFactory);
	}

	/**
	 * The resolver, decoupled from the process and its installed store: the store is read from
	 * {@code storeFile} when none is installed, and opened on it with {@code propFactory}.
	 * {@code propFactory} may be null, and then the store is simply not a possible source.
	 */
	static String resolvePasswordFrom(String fileNamePasswordSecret,
                                      File dbConfDir,
                                      Path storeFile,
                                      PropFactory propFactory)
    {
        final String sFileName = dbConfDir.getPath();
        // The key is validated before any store is touched. A name without the dbconf. prefix, or
        // one SecretsStore.checkKey rejects, yields null.
        boolean keyValid = fileNamePasswordSecret.startsWith(SECRETS_CONTEXT_PREFIX);
        if (keyValid)
        {
            try
            {
                SecretsStore.checkKey(fileNamePasswordSecret);
            }
            catch (IllegalArgumentException err)
            {
                keyValid = false;
            }
        }
        if (!keyValid)
        {
            ILog.SEVERE(DBUtilities.class, "The 'passwordSecret' of " + sFileName + " is not a key a database configuration may name (a context starting with '" + SECRETS_CONTEXT_PREFIX + "', then one or more names, separated by '/'): no database password is set");
            return null;
        }
        final String target = "key " + fileNamePasswordSecret + ", named by 'passwordSecret' in " + sFileName;
        ISecretsStore secretsStore = SecretsStores.isInstalled() ? SecretsStores.get() : null;
        SecretsStore openedByUs = null;
        String fromStore;
        SecretsStore.Kind kind;
        try
        {
            if (secretsStore == null)
            {
                // The store file must exist before a property factory is even needed, so its
                // absence is the message reported first.
                if (!Files.isRegularFile(storeFile))
                {
                    ILog.SEVERE(DBUtilities.class, "Database password not found, the secrets store " + storeFile + " does not exist: " + target);
                    return null;
                }
                if (propFactory == null)
                {
                    ILog.SEVERE(DBUtilities.class, "Database password not found, no secrets store is installed in this process and no server is running to read " + storeFile + ": " + target);
                    return null;
                }
                try
                {
                    // A store opened here is owned by this call and disposed in the finally on
                    // every return path.
                    secretsStore = openedByUs = SecretsStore.open(storeFile, propFactory, 0L, false);
                }
                catch (IOException err)
                {
                    ILog.SEVERE(DBUtilities.class, "Database password not found, the secrets store " + storeFile + " cannot be opened (" + err.getMessage() + "): " + target);
                    return null;
                }
            }

            // STRING is the default, because only a file store records kinds.
            kind = SecretsStore.Kind.STRING;
            try
            {
                fromStore = secretsStore.get(fileNamePasswordSecret);
                if (fromStore != null)
                {
                    // Only a file store records kinds: over any other store the entry is a string.
                    SecretsStore fileStore = SecretsLifecycle.fileStore(secretsStore);
                    if (fileStore != null)
                    {
                        kind = fileStore.getKind(fileNamePasswordSecret);
                    }
                }
            }
            catch (RuntimeException err)
            {
                // Any failure of the store means no password
                ILog.SEVERE(DBUtilities.class, "Database password not found, the secrets store " + secretsStore + " failed (" + err.getClass().getName() + "): " + target);
                return null;
            }
            if (fromStore == null)
            {
                ILog.SEVERE(DBUtilities.class, "Database password not in this machine's secrets store " + secretsStore + ": " + target);
                return null;
            }
            // A password entry is decoded with the engine a `password` prop uses.
            // A string entry is the secret itself.
            final String password;
            // A null kind is read as a plain string entry.
            if (kind == null || kind == SecretsStore.Kind.STRING)
            {
                password = fromStore;
            }
            else if (kind == SecretsStore.Kind.PASSWORD)
            {
                try
                {
                    password = new PasswordProp(Atom.get("password")).fromElementString(fromStore);
                }
                catch (PropException|RuntimeException err)
                {
                    ILog.SEVERE(DBUtilities.class, "Database password not usable, the entry of the secrets store " + secretsStore + " cannot be decoded (" + err.getClass().getName() + "): " + target);
                    return null;
                }
            }
            else
            {
                ILog.SEVERE(DBUtilities.class, "Database password not usable, the entry of the secrets store " + secretsStore + " is a " + kind + ", not a password or a string: " + target);
                return null;
            }
            ILog.INFO(DBUtilities.class, "Database password taken from the secrets store " + secretsStore + ": " + target);
            return password;
        }
        finally
        {
            if (openedByUs != null)
            {
                openedByUs.dispose();
            }
        }
    }

	/**
	 * Check if base tables are created
	 * @param server server
	 * @return true if base tables are created
	 */
	private static boolean isBaseTablesCreated(Connection server)
	{
		// Any failure of the check, not only absence, is taken as the tables being missing.
		return isTableCreated(server, "IZS", "EXT_FILES");
	}

	/**
	 * Check whether a table exists in the given schema, distinguishing <b>absence</b>
	 * from <b>other failures</b>.
	 * <p>
	 * Unlike {@link #isTableCreated}, which maps <b>any</b> failure to {@code false}, this method
	 * returns {@code false} only when the database confirms the table does not exist (its SQL
	 * state is one of the <i>object not found</i> codes, see {@link #isAbsentState(String)}).
	 * <b>Any other error is re-thrown</b> - a lost connection, a permission problem, a timeout,
	 * a syntax error - so it is reported instead of silently behaving as if the table were absent.
	 *
	 * @param serverCnx open connection
	 * @param schema schema (iiziServer internal schema is IZS)
	 * @param tableIdentifier table name without schema prefix
	 * @return {@code true} if the table exists, {@code false} if the database confirms its absence
	 * @throws SQLException when the existence check fails for any reason other than the table
	 *                      being absent
	 */
	public static boolean tableExists(Connection serverCnx, String schema, String tableIdentifier) throws SQLException
	{
		Savepoint savePoint = null;
		try
		{
			// A savepoint is needed only inside a transaction. On engines that abort the whole
			// transaction after a failed statement, rolling back to it lets the caller's later
			// statements run.
			if (!serverCnx.getAutoCommit())
			{
				savePoint = serverCnx.setSavepoint();
			}
		}
		catch (SQLException error)
		{
			// The save point is only an optimization (undo the error if we fail);
			// without one, nothing is undone
			savePoint = null;
		}

		String sql = "SELECT * FROM " + schema + "." + tableIdentifier + " WHERE 1=0";
		try (Statement stm = serverCnx.createStatement())
		{
			stm.executeQuery(sql).close();
			// Table exists
			if (savePoint != null)
			{
				try
				{
					serverCnx.releaseSavepoint(savePoint);
				}
				catch (SQLException error)
				{
					// NOP
				}
			}
			return true;
		}
		catch (SQLException error)
		{
			// Exception expected if table does not exist (= if error is "table not found"),
			// in that case do nothing but undo the error
			if (savePoint != null)
			{
				try
				{
					serverCnx.rollback(savePoint);
				}
				catch (SQLException rollbackError)
				{
					// NOP
				}
			}
			// Only an object-not-found state gives false; the connection stays usable either way.
			if (isAbsentState(error.getSQLState()))
			{
				return false;
			}
			// Any other failure (connection lost, permission, timeout, syntax) is real: surface it
			throw error;
		}
	}

	/**
	 * {@code true} when the given SQL state means <i>the object does not exist</i> rather than the
	 * engine failing. Matched against the SQL state returned by the database, not by message text.
	 * <p>
	 * Derby's states are engine-specific ({@code 42X05} table, {@code 42Y07} schema), PostgreSQL
	 * reports {@code 42P01}, and the standard states are {@code 42S02} (table or view) and
	 * {@code 3F000} (schema). A {@code null} state is never an absence.
	 *
	 * @param sqlState SQL state of the error, may be {@code null}
	 * @return {@code true} for an <i>object not found</i> state, {@code false} otherwise
	 */
	public static boolean isAbsentState(String sqlState)
	{
		if (sqlState == null)
		{
			return false;
		}
		switch (sqlState)
		{
			case "42X05": // Derby: table or view does not exist
			case "42Y07": // Derby: schema does not exist
			case "42S02": // standard SQL: base table or view not found
			case "42P01": // PostgreSQL: relation does not exist
			case "3F000": // standard SQL: schema name not found
				return true;

			default:
				return false;
		}
	}

	/**
	 * Check if a table is created
	 * @param serverCnx open connection
	 * @param schema (Schema internal is IZS)
	 * @param table
	 * @return true if the table exists, false on any failure
	 *
	 * The question is to know if a table should be created only if it does not already exist.
	 */
	public static boolean isTableCreated(Connection serverCnx, String schema, String table)
	{
		Savepoint savePoint = null;
		try
		{
			if (!serverCnx.getAutoCommit())
			{
				savePoint = serverCnx.setSavepoint();
			}
		}
		catch (SQLException error)
		{
			// The save point is only an optimization (undo the error if we fail);
			// without one, nothing is undone
			savePoint = null;
		}

		String sql = "SELECT * FROM " + schema + "." + table + " WHERE 1=0";
		try (Statement stm = serverCnx.createStatement())
		{
			stm.executeQuery(sql).close();
			// Table exists
			if (savePoint != null)
			{
				try
				{
					serverCnx.releaseSavepoint(savePoint);
				}
				catch (SQLException error)
				{
					// NOP
				}
			}
			return true;
		}
		catch (SQLException error)
		{
			// Exception expected if table does not exist (I mean if error is table not found)
			// In that case do nothing but undo the error
			if (savePoint != null)
			{
				try
				{
					serverCnx.rollback(savePoint);
				}
				catch (SQLException rollbackError)
				{
					// NOP
				}
			}
		}
		// Every failure, including a lost connection, ends here as false.
		return false;
	}


	public static int getServerDatabaseReady()
	{
		// A pool disposed of with its server counts as not tried until it is built again.
		final IDBConnectionPool pool = connectionPool;
		return pool != null && pool.isDisposed() ? 0 : serverDatabaseReady;
	}

	public static Connection getPooledConnection() throws SQLException
	{
		return getDefaultConnectionPool().getConnection();
	}

	/**
	 * Create base tables from the resource createBaseTables.sql of this package
	 * @param connection open table/index creation context
	 * @throws SQLException
	 */
	private synchronized static void createBaseTables(Connection connection) throws SQLException
	{
		// For this class, "com/galvedor/server/db/DBUtilities" becomes "com/galvedor/server/db/", and
		// the script is looked up next to the class.
		String resourceDirectory = DBUtilities.class.getName().replace('.', '/');
		resourceDirectory = resourceDirectory.substring(0, resourceDirectory.lastIndexOf('/') + 1);
		String filePath = resourceDirectory + "createBaseTables.sql";
		ILog.INFO(DBUtilities.class, "Creating base tables from SQL file " + filePath);
		InputStream in = DBUtilities.class.getClassLoader().getResourceAsStream(filePath);
		if (in == null)
		{
			throw new SQLException("Failed opening \"" + filePath + "\"");
		}
		try
		{
			createTables(connection, in);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException ignore)
			{
				// NOP
			}
		}
	}

	@SuppressWarnings("javadoc")
	public static synchronized void createTables(Connection server, InputStream sqlScript) throws SQLException
	{
		// Uses the flavor of the server pool, UTF-8, and 4096 as the Derby VARCHAR length. The
		// lambda returns null because there is no result.
		LazyTableCreation.server().run(() ->
		{
			createTables(jdbcFlavor, server, sqlScript, StandardCharsets.UTF_8, 4096);
			return null;
		});
	}

	/**
	 * Create a set of tables, index, reference.... as defined by a SQL script.
	 * <br>As this method is synchronized simultaneous calls are serialized.
	 * <br>SQL must be simple (each statement is ended by ';').
	 * <br>SQL script can include flavor specific statements thanks to
	 * <pre>
	 * FLAVOR_XXX:SQL statement ...
	 * </pre>
	 * with XXX being one of {@link Flavor#values()}.
	 * <br>For MySQL flavor automatically replace 'GENERATED BY DEFAULT AS IDENTITY' by 'AUTO_INCREMENT'.
	 * <br>For Derby flavor automatically replace 'TEXT' by 'VARCHAR(varcharLength)'.
	 *
	 * @param flavor specific JDBC Driver flavor (MySQL,...)
	 * @param server open table creation context
	 * @param sqlScript a InputStream with SQL statements for table creation
	 * @param encoding character encoding
	 * @param varcharLength varchar length used for Derby
	 * @throws SQLException
	 */
	public static synchronized void createTables(Flavor flavor,
												 Connection server,
												 InputStream sqlScript,
												 Charset encoding,
												 int varcharLength) throws SQLException
	{
		// The trailing spaces keep words such as TEXTFIELD from matching. The replacements cut
		// length - 1, so the space after the keyword is kept.
		final String TEXT_KEYWORD = "TEXT ";
		final String BLOB_KEYWORD = "BLOB ";
		final String IDENTITY_KEYWORD = "GENERATED BY DEFAULT AS IDENTITY";
		final String IDENTITY_KEYWORD_FOR_MARIA_DB = "AUTO_INCREMENT";

		// Read SQL script
		String schema = null;
		String tableName = null;
		// Starts true, so statements placed before any CREATE TABLE are always executed.
		boolean createOwnTable = true;
		StringBuilder allSQLInstructions = new StringBuilder();
		// Absorb SQL string literals so that ';', '--', '...TEXT ...' and '...BLOB ...'
		// found inside them can't begin a new statement by mistake; restored after the split
		List<String> sqlStringLiterals = new ArrayList<>();

		// The whole script is read into memory and decoded with encoding before its literals are
		// protected. Closing fin also closes the caller's sqlScript.
		String sCRLF = "\n";
		try (InputStream fin = sqlScript;
			 BufferedReader bin = new BufferedReader(new StringReader(protectStringLiterals(new String(fin.readAllBytes(), encoding), sqlStringLiterals))))
		{
			do
			{
				String sLine = bin.readLine();
				if (sLine == null)
					break;

				// Remove SQL comments
				int pos = sLine.indexOf("--");
				// Line comments are cut only after literal protection, so a "--" inside a quoted
				// string is kept.
				if (pos >= 0)
					sLine = sLine.substring(0, pos);
				String sInstruction = sLine.trim();

				if (flavor == Flavor.FLAVOR_MYSQL)
				{
					// Convert MariaDb ID notation
					pos = sInstruction.indexOf(IDENTITY_KEYWORD);
					// A match at index 0 is not converted. Only the first occurrence on a line is
					// replaced, for example "ID INT GENERATED BY DEFAULT AS IDENTITY" becomes "ID
					// INT AUTO_INCREMENT".
					if (pos > 0)
					{
						sInstruction = sInstruction.substring(0, pos)
									   + IDENTITY_KEYWORD_FOR_MARIA_DB
									   + sInstruction.substring(pos + IDENTITY_KEYWORD.length());
					}
				}
				if (flavor == Flavor.FLAVOR_DERBY)
				{
					// Convert TEXT(...) notation
					pos = sInstruction.indexOf("TEXT(");
					// "TEXT(200)" becomes "VARCHAR(200)"; only the first occurrence on the line is
					// converted.
					if (pos > 0)
					{
						sInstruction = sInstruction.substring(0, pos)
									   + "VARCHAR("
									   + sInstruction.substring(pos + 5);
					}

					// Convert plain TEXT notation
					int posA = indexOfWord(sInstruction, TEXT_KEYWORD);
					// "NAME TEXT NOT NULL," becomes "NAME VARCHAR(4096) NOT NULL," with
					// varcharLength 4096. A bare TEXT not followed by a space, such as "TEXT,", is
					// also converted, but only when it does not start the line.
					int posB = indexOfWord(sInstruction, TEXT_KEYWORD.trim());
					if ((posA < 0) && (posB > 0))
					{
						posA = posB;
					}
					if (posA > 0)
					{
						sInstruction = sInstruction.substring(0, posA)
									   + "VARCHAR("
									   + varcharLength
									   + ")"
									   + sInstruction.substring(posA + TEXT_KEYWORD.length() - 1);
					}

					// Get rid of shorter BLOB maximum sizes as not applied for derby
					sInstruction = sInstruction
						.replace("MEDIUMBLOB", "BLOB      ")
						.replace("LONGBLOB", "BLOB      ");
				}
				if (flavor == Flavor.FLAVOR_POSTGRE)
				{
					// Convert TEXT(...) notation
					pos = sInstruction.indexOf("TEXT(");
					if (pos > 0)
					{
						sInstruction = sInstruction.substring(0, pos)
									   + "VARCHAR("
									   + sInstruction.substring(pos + 5);
					}

					sInstruction = sInstruction
						.replace("LONGBLOB", "BYTEA   ")
						.replace("MEDIUMBLOB", "BYTEA     ");
					// Look for variable length BLOB ( ... ) notation
					pos = sInstruction.indexOf("BLOB(");
					// Variable length "DATA BLOB(16M)," becomes "DATA BYTEA," by dropping
					// everything up to the closing parenthesis.
					if (pos > 0)
					{
						int posEnd = sInstruction.indexOf(')', pos);
						if (posEnd > pos)
						{
							sInstruction = sInstruction.substring(0, pos)
										   + "BYTEA"
										   + sInstruction.substring(posEnd + 1);
						}
					}

					// Postgre uses BYTEA in place of BLOB
					pos = indexOfWord(sInstruction, BLOB_KEYWORD.trim());
					if (pos > 0)
					{
						sInstruction = sInstruction.substring(0, pos)
									   + "BYTEA"
									   + sInstruction.substring(pos + BLOB_KEYWORD.length() - 1);
					}

					// Convert basic DOUBLE to Postgre specific DOUBLE PRECISION
					pos = sInstruction.indexOf("DOUBLE");
					// "DOUBLE" becomes "DOUBLE PRECISION" unless it is already written that way.
					if (pos > 0)
					{
						String sDOUBLEPRECISION = "DOUBLE PRECISION";
						if (!sInstruction.startsWith(sDOUBLEPRECISION, pos))
						{
							sInstruction = sInstruction.substring(0, pos)
										   + sDOUBLEPRECISION
										   + sInstruction.substring(pos + "DOUBLE".length());
						}
					}
				}

				// Remove spaces before commas
				while (sInstruction.indexOf(" ,") >= 0)
					sInstruction = sInstruction.replace(" ,", ",");

				allSQLInstructions.append(sInstruction).append(sCRLF);
			}
			while (true);
		}
		catch (IOException error)
		{
			throw new SQLException("Failed loading the SQL statements to create the database tables", error);
		}

		// Split instructions one by one
		StringTokenizer st = new StringTokenizer(allSQLInstructions.toString(), ";");
		// StringTokenizer skips consecutive ';', so empty statements never reach execution.
		while (st.hasMoreTokens())
		{
			String before = st.nextToken().trim();
			if (before.isEmpty())
			{
				continue;
			}
			// filter out comments
			StringWriter w = new StringWriter();
			try
			{
				BufferedReader reader = new BufferedReader(new StringReader(before));
				do
				{
					String line = reader.readLine();
					if (line == null)
					{
						break;
					}
					int pos = line.indexOf("--");
					if (pos >= 0)
					{
						line = line.substring(0, pos);
					}
					line = line.trim();
					if (!line.isEmpty())
					{
						w.write(line);
						w.write('\n');
					}
				}
				while (true);
			}
			catch (IOException error)
			{
				// not expected from a StringReader
			}
			String after = w.toString().trim();
			if (after.isEmpty() || after.replace(';', ' ').isBlank())
			{
				continue;
			}
			// Restore the SQL string literals absorbed while loading the script
			after = restoreStringLiterals(after, sqlStringLiterals);
			// Literals are put back only after splitting on ';' and stripping "--", so a ';' or
			// "--" inside a quoted string survives.
			String sInstruction = after;

			// Optional database flavor prefix: "FLAVOR_XXX:SQL statement"
			// no prefix = statement executed for every database flavor
			String flavorSuffix = "";
			// The label is the text before the first ':' and must name a Flavor constant. A
			// statement for another flavor is skipped without touching createOwnTable.
			int iLabelEndsAt = sInstruction.indexOf(":");
			if (iLabelEndsAt > 0 && sInstruction.startsWith("FLAVOR_"))
			{
				String label = sInstruction.substring(0, iLabelEndsAt);
				try
				{
					Flavor labelledFlavor = Flavor.valueOf(label);
					if (labelledFlavor != flavor)
					{
						// Statement specialized for another database flavor
						continue;
					}
					sInstruction = sInstruction.substring(iLabelEndsAt + 1).trim();
					flavorSuffix = " flavored statement for " + labelledFlavor;
				}
				catch (Throwable error)
				{
					// Flavor.valueOf rejects a label that is not a Flavor constant name, so a
					// misspelt prefix stops the whole script.
					throw new SQLException("Unknown database flavor '" + label + "', statement: " + sInstruction);
				}
			}

			// Only create a missing table
			if (sInstruction.startsWith("CREATE TABLE "))
			{
				// Skips "CREATE" and "TABLE". The schema is the text up to the first '.', and the
				// table name runs up to the next '.' or space.
				StringTokenizer tablest = new StringTokenizer(sInstruction, " ");
				tablest.nextToken();
				tablest.nextToken();
				schema = tablest.nextToken(".");
				tableName = tablest.nextToken(". ");
				// The first CREATE TABLE decides whether the statements that follow run. If the
				// table already exists, every later statement is skipped until the next CREATE
				// TABLE, so its indexes and references are not re-applied.
				createOwnTable = !isTableCreated(server, schema, tableName);
				if (!createOwnTable)
				{
					ILog.INFO(DBUtilities.class, "IGNORING CREATION OF TABLE \"" + schema + "." + tableName + "\" --> IT ALREADY EXISTS");
					continue;
				}
			}
			else if (!createOwnTable)
			{
				// Only focus on the table I created
				ILog.INFO(DBUtilities.class, "TABLE \"" + schema + "." + tableName + "\" ALREADY EXISTS --> IGNORING execution of" + flavorSuffix + ":\n    " + sInstruction.replace("\n", "\n    ") + ";");
				continue;
			}

			ILog.INFO(DBUtilities.class, "Executing" + flavorSuffix + ":\n    " + sInstruction.replace("\n", "\n    ") + ";");

			try (Statement stm = server.createStatement())
			{
				stm.execute(sInstruction);
			}
			// Each statement is committed on its own. When a later statement fails, the tables
			// already created stay.
			server.commit();
		}
	}

	/* ===================================================================================================================*/
	// QUOTED SQL STRING LITERAL PROTECTION - DATABASE AGNOSTIC
	// The creation script is cut on ; split on lines and scanned for keywords. A statement
	// carrying a TEXT, BLOB, ; or -- inside a quoted string literal must not fall apart.
	// Quotes inside comments are left as they are.
	/* ===================================================================================================================*/
	/** Base of the Unicode Private Use Area chars marking an absorbed string literal */
	private static final char PSL_MARKER_BASE = '\uE000';
	private static final char PSL_CLOSE = '\uE001';

	/**
	 * Replace each SQL string literal (a sequence of characters quoted by single quotes) in the
	 * script by a marker holding its index in {@code literals}, so what follows becomes blind to
	 * ; , -- and keywords. Comments are copied unchanged.
	 * <br>When the script already contains a marker char it is returned unchanged.
	 *
	 * @param sql SQL script
	 * @param literals list to fill in with the protected string literals (the marker holds
	 *                 the index)
	 * @return the SQL script with its string literals replaced by markers
	 */
	static String protectStringLiterals(String sql, List<String> literals)
	{
		// A script that already holds either marker char is left unprotected. Its literals list
		// stays empty, and restoreStringLiterals then returns every statement unchanged.
		if (sql.indexOf(PSL_MARKER_BASE) >= 0 || sql.indexOf(PSL_MARKER_BASE + 1) >= 0)
		{
			return sql;
		}
		int len = sql.length();
		StringBuilder out = new StringBuilder(len);
		int i = 0;
		while (i < len)
		{
			char c = sql.charAt(i);
			// Quotes inside comments must not open a literal. A line comment runs to the first
			// '\n' or '\r', and an unterminated block comment runs to the end of the script.
			if (c == '-' && sql.startsWith("--", i))
			{
				// line comment: up to the end of the line
				int j = i;
				while (j < len && sql.charAt(j) != '\n' && sql.charAt(j) != '\r')
				{
					j++;
				}
				// Append the comment part
				out.append(sql, i, j);
				i = j;
			}
			else if (c == '/' && sql.startsWith("/*", i))
			{
				// block comment: up to its end
				int endStart = sql.indexOf("*/", i + 2);
				int end = endStart < 0 ? len : endStart + 2;
				// Append the comment part
				out.append(sql, i, end);
				i = end;
			}
			else if (c == '\'')
			{
				// A literal ends at the next single quote. A doubled quote such as 'it''s'
				// therefore becomes two adjacent literals, 'it' and 's'. They are restored side by
				// side, so the text comes back intact.
				int end = sql.indexOf('\'', i + 1);
				if (end < 0)
				{
					// unterminated literal: keep the rest as it is
					out.append(sql, i, len);
					break;
				}
				// Each literal becomes the marker base char, its index in decimal, then PSL_CLOSE.
				// For example, the first literal 'a;b' becomes base char, "0", close char, and
				// literals.get(0) is "'a;b'" with its quotes kept.
				out.append(PSL_MARKER_BASE).append(literals.size()).append(PSL_CLOSE);
				literals.add(sql.substring(i, end + 1));
				i = end + 1;
			}
			else
			{
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/**
	 * Reinsert each protected string literal into a statement, so the statement SQL is
	 * executed and reported intact.
	 *
	 * @param nskSql a SQL fragment coming from {@link #protectStringLiterals(String, List)}
	 * @param literals literals protected while loading the creation script
	 * @return the statement with its string literals reinserted
	 */
	static String restoreStringLiterals(String nskSql, List<String> literals)
	{
		// With no literal recorded or no marker present there is nothing to put back.
		if (literals.isEmpty() || nskSql.indexOf(PSL_MARKER_BASE) < 0)
		{
			return nskSql;
		}
		StringBuilder out = new StringBuilder(nskSql.length() + 64);
		int i = 0;
		int marker = nskSql.indexOf(PSL_MARKER_BASE, i);
		while (marker >= 0)
		{
			// The digits between the base char and PSL_CLOSE are the literal's index into
			// literals.
			int closeAt = nskSql.indexOf(PSL_CLOSE, marker + 1);
			out.append(nskSql, i, marker);
			// Get string indexed in nsk script and Append it back
			out.append(literals.get(Integer.parseInt(nskSql.substring(marker + 1, closeAt))));
			// Prepare next
			i = closeAt + 1;
			marker = nskSql.indexOf(PSL_MARKER_BASE, i);
		}
		// No more marker append the end of the sql
		out.append(nskSql, i, nskSql.length());
		// build fixed sql
		nskSql = out.toString();
		return nskSql;
	}
	/* ===================================================================================================================*/

	/**
	 * Index of the first occurrence of {@code word} that is not part of a longer identifier,
	 * or -1 when there is none.
	 */
	private static int indexOfWord(String s, String word)
	{
		int wordLength = word.trim().length();
		for (int pos = s.indexOf(word); pos >= 0; pos = s.indexOf(word, pos + 1))
		{
			int end = pos + wordLength;
			if ((pos == 0 || !Character.isJavaIdentifierPart(s.charAt(pos - 1)))
				&& (end == s.length() || !Character.isJavaIdentifierPart(s.charAt(end))))
			{
				return pos;
			}
		}
		return -1;
	}

	public static File getDBConfDir()
	{
		return dbConfDir;
	}

}
