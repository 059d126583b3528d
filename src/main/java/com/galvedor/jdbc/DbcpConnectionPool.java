package com.galvedor.jdbc;

import com.galvedor.ILog;
import com.galvedor.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * Database connection pool implemented with DBCP2.
 *
 */

class DbcpConnectionPool implements IDBConnectionPool {

    // Names and numeric values of the transaction isolation levels

    private static final String[] TRANSACTION_ISOLATION_NAMES = {
        "READ_UNCOMMITTED", "" + Connection.TRANSACTION_READ_UNCOMMITTED,
        "READ_COMMITTED", "" + Connection.TRANSACTION_READ_COMMITTED,
        "REPEATABLE_READ", "" + Connection.TRANSACTION_REPEATABLE_READ,
        "SERIALIZABLE", "" + Connection.TRANSACTION_SERIALIZABLE,
    };

    /**
     * List of supported properties and default values.  The String[] means a set of properties
     * where the configured value can be either the level name or its numeric value (as a String).
     * A String default means the value is not checked.  The checked values are saved in the
     * property list to pass to the BasicDataSourceFactory.
     */

    static final Map<String, Object> DEFAULT_PROPERTIES;
    static {
        // The Java type of each value picks the check made in loadProperties. Boolean, Integer and
        // Long values must parse as that type, a String[] maps level names to numbers, and a
        // String is not checked.
        Map<String, Object> m = new HashMap<>();

        m.put("description", "");
        m.put("classpath", "");
        m.put("driverClassName", "");
        m.put("url", "jdbc:");
        m.put("username", "");
        m.put("password", "");
        m.put("defaultAutoCommit", Boolean.FALSE);
        m.put("enableAutoCommitOnReturn", Boolean.TRUE);
        m.put("rollbackOnReturn", Boolean.TRUE);
        m.put("defaultReadOnly", Boolean.FALSE);
        m.put("cacheState", Boolean.TRUE);
        m.put("lifo", Boolean.TRUE);
        m.put("maxTotal", 8);
        m.put("maxIdle", 8);
        m.put("minIdle", 0);
        m.put("initialSize", 0);
        m.put("maxWaitMillis", -1L);
        m.put("testOnCreate", Boolean.FALSE);
        m.put("testOnBorrow", Boolean.TRUE);
        m.put("testOnReturn", Boolean.FALSE);
        m.put("timeBetweenEvictionRunsMillis", -1L);
        m.put("numTestsPerEvictionRun", 3);
        m.put("minEvictableIdleTimeMillis", 1800000L);
        m.put("softMinEvictableIdleTimeMillis", -1L);
        m.put("testWhileIdle", Boolean.FALSE);
        m.put("validationQuery", "");
        m.put("validationQueryTimeout", -1);
        m.put("connectionInitSqls", "");
        m.put("removeAbandonedOnBorrow", Boolean.FALSE);
        m.put("removeAbandonedOnMaintenance", Boolean.FALSE);
        m.put("removeAbandonedTimeout", 300);
        m.put("abandonedUsageTracking", Boolean.FALSE);
        m.put("logAbandoned", Boolean.FALSE);
        m.put("poolPreparedStatements", Boolean.FALSE);
        m.put("maxOpenPreparedStatements", -1);
        m.put("maxConnLifetimeMillis", -1L);
        m.put("logExpiredConnections", Boolean.TRUE);
        m.put("defaultQueryTimeout", 30);
        // Pairs of level name and numeric value, as listed in TRANSACTION_ISOLATION_NAMES.
        m.put("defaultTransactionIsolation", TRANSACTION_ISOLATION_NAMES);

        DEFAULT_PROPERTIES = m;
    }

    /**
     * Load the properties of the specified resource directory.
     * 
     * @param dir the directory resource
     * @param secretFetcher an optional secrets store reader, or {@code null}.  With a fetcher, a
     *   {@code passwordSecret} property names a password stored in that secrets store
     * @return the loaded list of properties, excluding {@code passwordSecret}
     * @throws FileNotFoundException when the {@code dir} does not exist or does not contain the
     *   "dbconf.properties" file
     * @throws IOException in case of I/O error
     */

    static Properties loadProperties(
        File dir, BiFunction<String, File, String> secretFetcher
    ) throws IOException {
        Properties p;
        File f;

        dir = Utilities.getCanonicalFile(dir);
        if (!dir.isDirectory()) throw new FileNotFoundException("Directory \"" + dir.getPath() + "\" does not exist");
        f = new File(dir, "dbconf.properties");
        if (!f.isFile()) throw new FileNotFoundException("File \"" + f.getPath() + "\" does not exist");
        p = new Properties();
        // Read as UTF-8 through a Reader. Properties.load(InputStream) would decode the file as
        // ISO-8859-1.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), Utilities.UTF8))) {
            p.load(in);
        }
        Properties filtered = new Properties();
        String passwordSecret = null;
        Iterator<?> it = p.keySet().iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof String) {
                String k = (String)o;
                if (k.equalsIgnoreCase("debug")) {

                    // A debug key turns on the debug flag; it is not a pool property.

                    JDBCHelper.debugEnabled = true;
                } else {
                    Object v = p.get(k);
                    if (!(v instanceof String)) {
                        ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " +
                            f.getPath() + " property '" + k + "' value is not a String: '" + v + "'");
                    } else {
                        String s = (String)v;
                        if (k.startsWith("driver.")) {
                            // Strips the 7-character "driver." prefix and appends to
                            // connectionProperties. For example, "driver.ssl=true" then
                            // "driver.tz=UTC" give "ssl=true;tz=UTC;", in scan order.
                            k = k.substring(7);
                            Object o2 = filtered.remove("connectionProperties");
                            filtered.put("connectionProperties", (o2 instanceof String ? (String)o2 : "") + k + "=" + s + ";");
                        } else if (k.equals("passwordSecret")) {

                            // The name of a password kept in a secrets store.  It is not passed
                            // in the property list of the connection pool.

                            passwordSecret = s.trim();
                        } else {
                            // The default values serve only as type markers for the check. They
                            // are never copied into the result, so an unset key is simply absent.
                            // A key missing from DEFAULT_PROPERTIES is dropped with a warning.
                            Object refv = DEFAULT_PROPERTIES.get(k);
                            if (refv == null) {
                                ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " + f.getPath() +
                                    " property '" + k + "' is not supported by ACME, value: '" + s + "'");
                                continue;
                            } else if (refv instanceof Boolean) {
                                try {
                                    if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
                                        throw new IllegalArgumentException(s);
                                    }
                                } catch (Exception e) {
                                    ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " + f.getPath() + 
                                        " property '" + k + "' value is not a Boolean, value: '" + s + "'");
                                    continue;
                                }
                            } else if (refv instanceof Integer) {
                                try {
                                    Integer.valueOf(s);
                                } catch (Exception e) {
                                    ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " + f.getPath() + 
                                        " property '" + k + "' value is not a Integer, value: '" + s + "'");
                                    continue;
                                }
                            } else if (refv instanceof Long) {
                                try {
                                    Long.valueOf(s);
                                } catch (Exception e) {
                                    ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " + f.getPath() + 
                                        " property '" + k + "' value is not a Long, value: '" + s + "'");
                                    continue;
                                }
                            } else if (refv instanceof String[]) {
                                String[] enumkeys = (String[])refv;
                                // The array holds name/number pairs. The extra ek++ inside the
                                // body plus the loop's ek++ step through it two entries at a time.
                                // A value matching neither a name nor a number is kept unchanged.
                                for (int ek = 0; ek < enumkeys.length; ek++) {
                                    String ekn = enumkeys[ek++];
                                    String ekv = enumkeys[ek];
                                    // Names match without regard to case, and numbers must match
                                    // exactly. For example, "serializable" and "8" both become
                                    // "8".
                                    if (ekn.equalsIgnoreCase(s) || ekv.equals(s)) {
                                        s = ekv;
                                        break;
                                    }
                                }
                            } else if (!(refv instanceof String)) {
                                // Reached only when a DEFAULT_PROPERTIES entry has a value type
                                // not handled above.
                                throw new InternalError("supportedProperties key " + k + ": invalid value class = " + refv.getClass());
                            }
                            filtered.put(k, s);
                        }
                    }
                }
            } else {
                ILog.WARNING(IDBConnectionPool.class, "Database connection pool configuration file " +
                    f.getPath() + " property key is not a String: '" + o + "'");
            }
        }

        // The secret name was trimmed, so a blank passwordSecret counts as absent.
        if (passwordSecret == null || passwordSecret.isEmpty()) return filtered;

        // When the file gives both a password and a secret name, the password of the file wins.

        Object existing = filtered.get("password");
        if (existing instanceof String && !((String)existing).isEmpty()) {
            ILog.INFO(IDBConnectionPool.class, "Database connection pool configuration file " +
                f.getPath() + " sets both 'password' and 'passwordSecret': the password of the " +
                "file is used and the secrets store is not asked");
            return filtered;
        }

        if (secretFetcher == null) {
            ILog.SEVERE(IDBConnectionPool.class, "Database connection pool configuration file " +
                f.getPath() + " names its password in the secrets store ('passwordSecret'), but " +
                "this pool is created without access to a secrets store: no password is set");
            return filtered;
        }

        // A null secret leaves the password as it is, which here is either absent or empty.
        String secret = secretFetcher.apply(passwordSecret, f);
        if (secret != null) {
            filtered.put("password", secret);
        }
        return filtered;
    }

    /**
     * Create a connection pool using a list of persistent properties of the pool data source.
     * 
     * @param name the name of the database connection pool
     * @param driver the directory passed with the class path to build the URLs of the driver
     *   class loader
     * @param p the properties initializing the data source
     * @param embeddedDerby the embedded Derby database notified when the pool is closed, or
     *   {@code null}
     * @return the newly created connection pool
     * @throws IOException in case of I/O error
     * @throws SQLException in case of SQL error
     */

    static IDBConnectionPool create(
        String name, File driver, Properties p, DerbyImpl embeddedDerby
    ) throws IOException, SQLException {
        // initialSize is taken out of the factory properties and applied only after the driver is
        // set. Otherwise the factory could try to open connections before the driver class loader
        // and driver exist. A value that is not a whole number throws NumberFormatException.
        Object rawinitialsize = p.remove("initialSize");
        int initialsize = (rawinitialsize instanceof String ? Integer.parseInt((String) rawinitialsize) : 0);
        // classpath and driverClassName are removed so that the factory never loads the driver
        // itself. The driver is loaded below through a dedicated URLClassLoader instead.
        Object rawclasspath = p.remove("classpath");
        String classpath = (rawclasspath instanceof String? (String)rawclasspath : null);
        Object rawdriverclass = p.remove("driverClassName");
        String driverClassName = (rawdriverclass instanceof String? (String)rawdriverclass : null);
        URL[] classLoaderURLs = JDBCHelper.getClassLoaderURLs(driver, classpath);

        BasicDataSource ds = null;
        try {
            ds = BasicDataSourceFactory.createDataSource(p);
        } catch (Throwable e) {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException e2) {
                    e.addSuppressed(e2);
                }
            }
            throw new SQLException("Failed creating the database connection pool " + name + " data source", e);
        }
        // Every failure path below closes this loader, so the driver's jar files are released.
        URLClassLoader cl = new URLClassLoader(classLoaderURLs, JDBCHelper.class.getClassLoader());
        ds.setDriverClassLoader(cl);

        if (driverClassName == null || driverClassName.isEmpty()) {
            cl.close();
            throw new SQLException("Driver class name not specified for the database connection pool " + name + " data source");
        }

        try {
    	    // initialize is true, so the driver's static initializer runs within this class
    	    // loader.
    	    Class<?> driverClass = Class.forName(driverClassName, true, cl);
            Driver realDriver = ((Driver)driverClass.getDeclaredConstructor().newInstance());
            ds.setDriver(new ProxyingDriver(realDriver));
        } catch (Throwable e) {
            cl.close();
            throw new SQLException("Failed loading driver for the database connection pool " + name +
                " data source, URLs = " + Arrays.toString(classLoaderURLs) +
                ", Driver class name = " + driverClassName, e);
        }
        if (initialsize > 0) {
            ds.setInitialSize(initialsize);
        }

        try {
            // On failure, both the data source and the class loader are closed. Any close errors
            // are attached to the thrown exception as suppressed exceptions.
            DbcpConnectionPool result = new DbcpConnectionPool(name, ds, driverClassName, embeddedDerby);
            JDBCHelper.register(result);
            return result;
        } catch (SQLException e) {
            Throwable err = e;
            try {
                ds.close();
            } catch (SQLException e2) {
                err.addSuppressed(e2);
            }
            try {
                cl.close();
            } catch (IOException e2) {
                err.addSuppressed(e2);
            }
            throw e;
        }
    }

    /**
     * The configured JDBC driver flavor.
     */

    private final Flavor flavor;

    /**
     * The connection pool name.
     */

    private final String name;

    /**
     * The DBCP2 data source.
     */

    private final BasicDataSource dataSource;

    /**
     * The embedded Derby database, or {@code null}.
     */

    private final DerbyImpl derby;

    /**
     * Construct a database connection pool.
     * 
     * @param name the database connection pool name
     * @param ds the DBCP2 data source
     * @param driverClassName the JDBC driver class name
     * @param embeddedDerby the embedded Derby database, or {@code null}
     * @throws SQLException in case of error
     */

    private DbcpConnectionPool(
        String name, BasicDataSource ds, String driverClassName, DerbyImpl embeddedDerby
    ) throws SQLException {
        this.name = name;
        this.dataSource = ds;
        this.derby = embeddedDerby;

        // Assign abandoned and datasource log writers. The abandoned logs is level 2, and the datasource the level 3.

        ds.setAbandonedLogWriter(new PrintWriter(createLogWriter(2, "abandoned-", "-log"), true));
        ds.setLogWriter(new PrintWriter(createLogWriter(3, "datasource-", "-log"), true));
        this.flavor = Flavor.fromDriverClass(driverClassName);
        ILog.INFO(getClass(), "Database connection pool " + name + " created for driver " + driverClassName);
    }


    /**
     * See {@link IDBConnectionPool#getFlavor()} documentation.
     */

    @Override
    public Flavor getFlavor() {
        return flavor;
    }

    /**
     * See {@link IDBConnectionPool#getName()} documentation.
     */

    @Override
    public String getName() {
        return name;
    }

    /**
     * Create a Writer which logs at a particular level every line received.
     * 
     * @param level the level to use
     * @param prefix the tag prefix to use (is followed by the database connection pool name)
     * @param suffix the tag suffix to use (after the database connection pool name)
     * @return the log writer
     */

    private Writer createLogWriter(int level, String prefix, String suffix) {
        String ppf = prefix;
        return new Writer() {
            // Tag built from prefix, pool name and suffix, for example "[abandoned-pool1-log]  ".
            private final String prefix = "[" + ppf + name + suffix + "]  ";
            private final StringBuilder line = new StringBuilder();
            private volatile boolean closed;

            /**
             * See {@link Writer#write(char[], int, int)} documentation.
             */

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                // Once the writer is closed, further text is discarded.
                if (!closed) while (len-- > 0) {
                    char c = cbuf[off++];
                    // Carriage returns are dropped, so "a\r\nb" logs one line "a" and keeps "b"
                    // buffered until the next newline, flush or close.
                    if (c == '\r') continue;
                    if (c == '\n') {
                        ILog.log(level, IDBConnectionPool.class, prefix + line);
                        line.setLength(0);
                    } else {
                        line.append(c);
                    }
                }
            }

            /**
             * See {@link Writer#flush()} documentation.
             */

            @Override
            public synchronized void flush() throws IOException {
                // Logs a trailing partial line that has no newline yet. An empty buffer logs
                // nothing.
                if (!closed && line.length() > 0) {
                    ILog.log(level, IDBConnectionPool.class, prefix + line);
                    line.setLength(0);
                }
            }

            /**
             * See {@link Writer#close()} documentation.
             */

            @Override
            public synchronized void close() throws IOException {
                if (!closed) {
                    // Flushes before setting closed, because flush does nothing once closed is
                    // true.
                    flush();
                    closed = true;
                }
            }
        };
    }

    /**
     * See {@link IDBConnectionPool#dispose()} documentation.
     */

    @Override
    public void dispose() throws SQLException {
        closePool(false);
    }

    /**
     * Close the pool; used by {@link #dispose()} and at system shutdown.
     * 
     * @param systemShutdown whether the close is part of a system shutdown
     * @throws SQLException in case of error
     */

    synchronized void closePool(boolean systemShutdown) throws SQLException {
        // Unregistering comes first and also happens when the pool is already closed. Repeated
        // calls are therefore harmless.
        JDBCHelper.unregister(this);

        // Returning here keeps the Derby notification to one per pool close.
        if (dataSource.isClosed()) return;
        try {
            dataSource.close();
        } finally {
            ILog.INFO(getClass(), "Database connection pool " + name + " closed");
            // Runs even when dataSource.close throws, so the driver class loader is always
            // released. An IOException on closing it is ignored.
            ClassLoader driverClassLoader = dataSource.getDriverClassLoader();
            if (driverClassLoader instanceof URLClassLoader) {
                dataSource.setDriverClassLoader(null);
                try {
                    ((URLClassLoader)driverClassLoader).close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only when dataSource.close did not throw.
        if (derby != null) {
            derby.poolClosed(systemShutdown);
        }
    }

    /**
     * See {@link IDBConnectionPool#getConnection()} documentation.
     */

    @Override
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public boolean isDisposed() {
        return dataSource.isClosed();
    }
}
