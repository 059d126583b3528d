/*
 * Gives database access through a lazily created singleton whose connection pool is handed in by
 * DBUtilities through a registered callback. The static execute helpers run a DBOperation on the
 * caller's connection, or on a pooled connection that is closed afterwards. getAppID looks up an
 * application's numeric aid from its lowercased name. getEnabledApps scans IZS.APPS, skips
 * disabled apps and those already loaded from the command line, and reads each remaining app's
 * default-version instance row. It drops disabled or unapproved instances and loads each jar blob
 * into memory, returning the survivors as DBApp objects.
 */
package com.galvedor.server.db;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.jdbc.IDBConnectionPool;
import com.galvedor.server.app.DBApp;
import com.galvedor.util.MemoryJarFile;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

public class DBFunctions {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile DBFunctions    instance;

    private                 IDBConnectionPool       connectionPool;

    private DBFunctions() throws SQLException {
        // The pool arrives through the callback, and getConnection uses whatever pool it has set.
        DBUtilities.registerPoolProxy(pool -> connectionPool = pool);
    }

    public static DBFunctions getInstance() throws SQLException {
        // Reads the field without locking first; only when it is null does it lock and read it
        // again, so a single instance is ever constructed.
        DBFunctions instance = DBFunctions.instance;
        if (instance == null) {
            synchronized (DBFunctions.class) {
                instance = DBFunctions.instance;
                if (instance == null) {
                    DBFunctions.instance = instance = new DBFunctions();
                }
            }
        }
        return instance;
    }

    /** Always call connection.close() */
    Connection getConnection() throws SQLException {
        return connectionPool.getConnection();
    }

    public static <RESULT> RESULT execute(DBOperation<RESULT> operation) throws SQLException, NotFoundException {
        return execute(null, operation);
    }

    public static <RESULT> RESULT execute(Connection connection, DBOperation<RESULT> operation) throws SQLException, NotFoundException {
        // A caller's connection is used as it is and left open. Otherwise a pooled connection is
        // opened, committed first if auto-commit is off, so the operation starts with no pending
        // transaction, and it is closed by try-with-resources.
        if(connection != null) {
            return operation.run(connection);
        } else {
            try(Connection db = DBFunctions.getInstance().getConnection()) {
                if (db.getAutoCommit() == false) {
                    db.commit();
                }
                return operation.run(db);
            }
        }
    }

    public static long getAppID(String appName) throws NotFoundException, SQLException {
        return getAppID(null, appName);
    }

    public static long getAppID(Connection connection, String appName) throws NotFoundException, SQLException {
        // Locale.ENGLISH makes the lowercasing independent of the default locale; for example,
        // "MyApp" is looked up as "myapp".
        final String appNameId = appName.toLowerCase(Locale.ENGLISH);
        return execute(connection, (l_connection) -> {
            try (PreparedStatement statement = l_connection.prepareStatement("SELECT aid from IZS.APPS where app_name_id=?")) {
                statement.setString(1, appNameId);
                try (ResultSet r_apps = statement.executeQuery()) {
                    // A missing row raises NotFoundException; otherwise the first row's aid is
                    // returned.
                    if(!r_apps.next())
                        throw new NotFoundException("Application name ID '" + appNameId + "' is not found");
                    return r_apps.getLong(1);
                }
            }
        });
    }

    public static DBApp[] getEnabledApps(Set<String> skipAppIDs) throws SQLException {
        ILog.INFO(DBFunctions.class, "Retrieving enabled apps from database");
        // A one-element array serves as a counter the lambda can increment; it counts only jars
        // actually read from blobs.
        final int[] loaded = new int[1];
        ArrayList<DBApp> allApps = new ArrayList<>();
        long t = System.nanoTime();
        execute(connection -> {
            // Ordered by app_id, so the returned array follows app_id order.
            try (PreparedStatement appsStatement = connection.prepareStatement("SELECT enabled,aid,app_id,def_version,created FROM IZS.APPS ORDER BY app_id");
                 ResultSet r_apps = appsStatement.executeQuery()) {

                while (r_apps.next()) {
                    boolean enabled = r_apps.getBoolean(1);
                    if (!enabled)
                        continue;
                    long aid = r_apps.getLong(2);
                    String appID = r_apps.getString(3);
                    String version = r_apps.getString(4);
                    long creationTime = r_apps.getLong(5);

                    if (skipAppIDs.contains(appID)) { // skip ID already loaded by server command line
                        ILog.WARNING(DBFunctions.class, "App ID \"" + appID + "\" version \"" + version + "\" found in database but overridden by server command line app loading: ignoring the database app entry from " + Utilities.formatDate(creationTime));
                        continue;
                    }

                    // aid is a long, so only digits are concatenated into the SQL. The version is
                    // bound as a parameter, and only the app's default version is read.
                    try (PreparedStatement statement = connection.prepareStatement("SELECT enabled,approval,unapproved,environment,created,path,jar" +
                            " FROM IZS.APP_INSTANCE where aid=" + aid + " AND version=?")) {
                        statement.setString(1, version);
                        try (ResultSet r_appInstance = statement.executeQuery()) {

                            // A missing instance row is logged as severe, and the app is skipped.
                            if (r_appInstance.next() == false) { // should not be
                                ILog.SEVERE(DBFunctions.class, "App ID \"" + appID + "\" version \"" + version + "\" not found in database, database app entry from " + Utilities.formatDate(creationTime));
                                continue;
                            }

                            if (r_appInstance.getBoolean(1) == false) {
                                ILog.INFO(DBFunctions.class, "Ignoring loading of App ID \"" + appID + "\" version \"" + version + "\": it is not enabled");
                                continue;
                            }

                            int approval = r_appInstance.getInt(2);
                            // Only approval 0 is loaded. Otherwise the value is labelled (1
                            // waiting, 2 processing, 3 rejected, anything else unknown) and logged
                            // with the unapproved reason if one exists.
                            if(approval != 0) {
                                String approvalStatus;
                                switch(approval) {
                                case 1 : approvalStatus = "waiting"; break;
                                case 2 : approvalStatus = "processing"; break;
                                case 3 : approvalStatus = "rejected"; break;
                                default: approvalStatus = "unknown (" + approval + ")"; break;
                                }
                                String unapproved = r_appInstance.getString(3);
                                if(unapproved != null)
                                    approvalStatus += ", reason = " + unapproved;
                                ILog.INFO(DBFunctions.class, "Ignoring loading of App ID \"" + appID + "\" version \"" + version + "\": approval state = " + approvalStatus);
                                continue;
                            }

                            String environment = r_appInstance.getString(4);
                            long entryCreationTime = r_appInstance.getLong(5);
                            String path = r_appInstance.getString(6);

                            Blob jarFileBlob = r_appInstance.getBlob(7);
                            MemoryJarFile jarFile = null;
                            // A null blob still yields a DBApp, with a null jarFile. A read
                            // failure skips the app. The JarInputStream is opened with
                            // verification turned on.
                            if (jarFileBlob != null) {
                                long l_t = System.nanoTime();
                                try (InputStream blobIn = jarFileBlob.getBinaryStream(); JarInputStream jarInputStream = new JarInputStream(blobIn, true)) {
                                    jarFile = MemoryJarFile.createJarFile(jarInputStream, entryCreationTime);
                                } catch (IOException ex) {
                                    ILog.SEVERE(DBFunctions.class, "Failed loading App ID \"" + appID + "\" version \"" + version + "\" from database", ex);
                                    continue;
                                }
                                ILog.INFO(DBFunctions.class, "Loaded App ID \"" + appID + "\" version \"" + version + "\" from database in " + ((System.nanoTime() - l_t) / 1000000) + "ms, entry created " + Utilities.formatDate(entryCreationTime));
                                loaded[0]++;
                            }

                            allApps.add(new DBApp(appID, aid, entryCreationTime, version, environment, path, jarFile));
                        }
                    }
                }

            }

            return null;
        });

        int allAppsCount = allApps.size();
        String info = "";
        // The timing covers the whole scan from before the query, and it is reported only when at
        // least one jar was loaded.
        if(loaded[0] > 0)
            info = " (loaded " + loaded[0] + " from it in " + ((System.nanoTime() - t) / 1000000) + "ms)";
        ILog.INFO(DBFunctions.class, "Found " + allAppsCount + " enabled and approved App IDs from database" + info + ": " + allApps.stream().map(application -> application.appID).collect(Collectors.joining(", ")));
        return allApps.toArray(new DBApp[allAppsCount]);
    }
}
