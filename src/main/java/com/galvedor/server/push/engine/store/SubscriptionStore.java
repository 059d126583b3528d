package com.galvedor.server.push.engine.store;

import com.galvedor.ILog;
import com.galvedor.push.PushTransport;
import com.galvedor.push.VAPIDKeys;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.LazyTableCreation;
import com.galvedor.server.hub.HubDefinition;
import com.galvedor.server.user.DeviceTokenStore;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/**
 * The persistent registry of Push Notification subscriptions: one
 * {@code IZS.SUBSCRIPTIONS} row per (user, application, Topic, device).
 * Registered {@link Listener}s are told about every registration and
 * removal.
 */
public final class SubscriptionStore
        {

    /** Application scope of a subscription that applies to every application. */
    public static final String ALL_APPS = "*";

    /** The listeners told about registrations and removals. */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Columns that {@link #ensureSchema} adds when missing: upper-case name and column definition. */
    private static final String[][] addedColumns = new String[][] {
        { "VAPID_KEY", "vapid_key VARCHAR(43)" },
        { "FCM_PROJECT", "fcm_project VARCHAR(128)" } };

    /**
     * SQL states under which a failed {@code CREATE TABLE} or
     * {@code ADD COLUMN} may mean that another server created the
     * same object at the same moment; {@link #executeDdl} then checks
     * whether the object exists.
     */
    private static final Set<String> existingObjectStates =
        Set.of( "X0Y32", "42P07", "42701", "23505", "42S01", "42S21" );

    /**
     * Every operation opens its own connection from here and closes it when done.
     */
    private final ConnectionSource connections;

    /** Whether a Hub Definition is configured (see {@link #isHubConfigured}). */
    private final BooleanSupplier hubConfigured;

    /** Runs the DDL statements of this store. */
    private LazyTableCreation tableCreation = LazyTableCreation.server();

    /**
     * The hub check reads system properties and the environment each time ensureSchema asks, not
     * once at construction.
     */
    public SubscriptionStore ( final ConnectionSource connectionSource )
        {
        this( connectionSource,
            () -> isHubConfigured( System::getProperty, System::getenv ) );
        }

    /**
     * Same, with the hub detection given.
     *
     * @param hubConfigured {@code true} when a Hub Definition is configured
     * for this server, which stops {@link #ensureSchema} from replacing a
     * table of the previous shape
     */
    public SubscriptionStore ( final ConnectionSource connectionSource,
            final BooleanSupplier hubConfigured )
        {
        this.connections = Objects.requireNonNull( connectionSource, "connections" );
        this.hubConfigured = Objects.requireNonNull( hubConfigured, "hubConfigured" );
        }

    /** Whether {@link HubDefinition} finds a configured path through the given lookups. */
    static boolean isHubConfigured ( final UnaryOperator<String> propertyLookup,
            final UnaryOperator<String> environmentLookup )
        {
        // A null path from configuredPath means no Hub Definition.
        return HubDefinition.configuredPath( propertyLookup, environmentLookup ) != null;
        }

    /**
     * Makes sure the table {@code IZS.SUBSCRIPTIONS} exists in its current
     * shape: creates it when missing, adds missing {@link #addedColumns},
     * deletes the undeliverable APNs rows, and replaces a table of the
     * previous shape unless a Hub Definition is configured.
     *
     * @return {@code true} when this server changed the schema
     * @throws SQLException also when a table of the previous shape is found
     * while a Hub Definition is configured
     */
    public boolean ensureSchema ()
    throws SQLException
        {
        boolean changed = false;
        try ( var connection = connections.open() )
            {
            // Manual commit, so the catch below can roll back whatever this check left open.
            connection.setAutoCommit( false );
            try
                {
                // An empty list means the table exists under neither the upper- nor the lower-case
                // spelling.
                var columns = listSubscriptionColumns( connection );
                if( columns.isEmpty() )
                    {
                    ILog.INFO( getClass(), "Creating table IZS.SUBSCRIPTIONS" );
                    final var statement =
                        "CREATE TABLE IZS.SUBSCRIPTIONS ( "
                            + "uid         BIGINT        NOT NULL, "
                            + "app_id      VARCHAR(253)  NOT NULL, "
                            + "topic       VARCHAR(253)  NOT NULL, "
                            + "device_uuid CHAR(36)      NOT NULL, "
                            + "provider    SMALLINT      NOT NULL, "
                            + "sub_id      VARCHAR(4000) NOT NULL, "
                            + "domain      VARCHAR(253)  NOT NULL, "
                            + "user_agent  VARCHAR(512)  NOT NULL, "
                            + "created     BIGINT        NOT NULL, "
                            + "last_seen   BIGINT        NOT NULL, "
                            + "last_ip     VARCHAR(45), "
                            + "region      VARCHAR(16), "
                            + "vapid_key   VARCHAR(43), "
                            + "fcm_project VARCHAR(128), "
                            + "CONSTRAINT subscriptions_key UNIQUE (uid, app_id, topic, device_uuid), "
                            + "FOREIGN KEY (uid) REFERENCES IZS.USERS(uid) ON DELETE CASCADE)";
                    // true means this server created the table in its current shape with no rows,
                    // so the column and APNs steps are not needed. false means another server
                    // created it at the same moment; its columns are then read again and go
                    // through the shape check below.
                    if( executeDdl( connection, "SUBSCRIPTIONS", statement, null ) )
                        return true;
                    columns = listSubscriptionColumns( connection );
                    }
                // These three columns mark the current shape. A table lacking any of them is taken
                // as the previous shape and goes to the replace branch below, which drops its
                // rows.
                if( columns.contains( "APP_ID" )
                    && columns.contains( "LAST_SEEN" )
                    && columns.contains( "REGION" ) )
                    {
                    // listColumns returns upper-case names, so the first entry of each pair must
                    // stay upper case for this check to match.
                    for( final var added: addedColumns )
                        if( !columns.contains( added[ 0 ] ) )
                            {
                            ILog.INFO( getClass(),
                                "Adding column " + added[ 1 ] + " to table "
                                    + "IZS.SUBSCRIPTIONS; the rows already stored keep NULL in it" );
                            // Stays false when another server added the column at the same moment.
                            changed |= executeDdl( connection, "SUBSCRIPTIONS",
                                "ALTER TABLE IZS.SUBSCRIPTIONS ADD COLUMN " + added[ 1 ], added[ 0 ] );
                            }
                    // Runs on every start with a current-shape table. It commits its own delete
                    // and never throws, so a failure there does not stop the schema check.
                    deleteApnsSubscriptions( connection );
                    connection.commit();
                    return changed;
                    }
                // The table has the previous shape: count its rows before it is replaced.
                long storedRows = 0;
                // The count only feeds the messages below; a database returning no row leaves it
                // 0, which reads as an empty table.
                try ( final var statement = connection.createStatement();
                      final var rows = statement.executeQuery( "SELECT COUNT(*) FROM IZS.SUBSCRIPTIONS" ) )
                    {
                    if( rows.next() )
                        storedRows = rows.getLong( 1 );
                    }
                // Read only here, once the previous shape is found. The SQLException thrown is
                // rolled back by the catch below and leaves the table as it is.
                if( hubConfigured.getAsBoolean() )
                    {
                    final var message = "Table IZS.SUBSCRIPTIONS has the previous shape (columns " + columns
                        + ") and a hub definition is configured: it is NOT replaced, because replacing "
                        + "it deletes its " + storedRows + " push subscription row(s) for every server "
                        + "sharing this database. This server's Push engine does not start; replace "
                        + "the table with the hub's servers stopped, e.g. by starting one server once "
                        + "without the hub definition";
                    ILog.SEVERE( getClass(), message );
                    throw new SQLException( message );
                    }
                if( storedRows > 0 )
                    ILog.WARNING( getClass(),
                        "Table IZS.SUBSCRIPTIONS has the previous shape (columns " + columns
                            + "): it is replaced and its " + storedRows
                            + " push subscription row(s) are LOST - they could not be migrated, because "
                            + "the previous shape's device_uuid CHAR(20) cannot hold the 36-character "
                            + "device UUID every client sends (so no client could ever have matched them) "
                            + "and the column cannot be widened in place. Devices subscribed before this "
                            + "revision must subscribe again" );
                else
                    ILog.INFO( getClass(),
                        "Table IZS.SUBSCRIPTIONS has the previous shape (columns " + columns
                            + ") and no rows: replacing it" );
                // Unlike executeDdl, a failure here is not checked against existingObjectStates,
                // so a concurrent replace by another server ends in the SQLException.
                tableCreation.run( () ->
                    {
                    executeStatement( connection, "DROP TABLE IZS.SUBSCRIPTIONS" );
                    executeStatement( connection,
                        "CREATE TABLE IZS.SUBSCRIPTIONS ( "
                            + "uid         BIGINT        NOT NULL, "
                            + "app_id      VARCHAR(253)  NOT NULL, "
                            + "topic       VARCHAR(253)  NOT NULL, "
                            + "device_uuid CHAR(36)      NOT NULL, "
                            + "provider    SMALLINT      NOT NULL, "
                            + "sub_id      VARCHAR(4000) NOT NULL, "
                            + "domain      VARCHAR(253)  NOT NULL, "
                            + "user_agent  VARCHAR(512)  NOT NULL, "
                            + "created     BIGINT        NOT NULL, "
                            + "last_seen   BIGINT        NOT NULL, "
                            + "last_ip     VARCHAR(45), "
                            + "region      VARCHAR(16), "
                            + "vapid_key   VARCHAR(43), "
                            + "fcm_project VARCHAR(128), "
                            + "CONSTRAINT subscriptions_key UNIQUE (uid, app_id, topic, device_uuid), "
                            + "FOREIGN KEY (uid) REFERENCES IZS.USERS(uid) ON DELETE CASCADE)" );
                    connection.commit();
                    return null;
                    } );
                return true;
                }
            catch( final SQLException e )
                {
                connection.rollback();
                throw e;
                }
            }
        }

    /**
     * Makes sure the push server ID exists in {@code IZS.PUSH_SERVER} and
     * returns it. Every server sharing the database uses the same ID.
     * When another server stores its ID at the same moment (SQLState
     * 23505 on the insert), that ID is read and used.
     */
    public String ensureServerId ()
    throws SQLException
        {
        try ( var connection = connections.open() )
            {
            connection.setAutoCommit( false );
            try
                {
                if( listColumns( connection, "PUSH_SERVER" ).isEmpty() )
                    {
                    ILog.INFO( getClass(), "Creating table IZS.PUSH_SERVER" );
                    executeDdl( connection, "PUSH_SERVER",
                        "CREATE TABLE IZS.PUSH_SERVER ( "
                            + "id          SMALLINT      NOT NULL, "
                            + "server_id   CHAR(36)      NOT NULL, "
                            + "created     BIGINT        NOT NULL, "
                            + "CONSTRAINT push_server_key PRIMARY KEY (id))", null );
                    }
                var serverId = readServerId( connection );
                if( serverId == null )
                    try
                        {
                        // A random UUID string is 36 characters, the width of server_id.
                        final var fresh = UUID.randomUUID().toString();
                        try ( final var insert = connection.prepareStatement(
                            "INSERT INTO IZS.PUSH_SERVER (id,server_id,created) VALUES (?,?,?)" ) )
                            {
                            // The table holds a single row with id 1. Its primary key makes a
                            // second insert by another server fail with the unique-violation state
                            // 23505.
                            insert.setInt( 1, 1 );
                            insert.setString( 2, fresh );
                            insert.setLong( 3, System.currentTimeMillis() );
                            insert.executeUpdate();
                            connection.commit();
                            serverId = fresh;
                            ILog.INFO( getClass(),
                                "Push server ID " + serverId + " made and stored in IZS.PUSH_SERVER: "
                                    + "every server sharing this database sends with it" );
                            }
                        }
                    catch( final SQLException e )
                        {
                        // Other errors go on to the outer catch, which rolls back.
                        if( !"23505".equals( e.getSQLState() ) )
                            throw e;
                        // Another server stored its ID first: use that one.
                        connection.rollback();
                        // The insert failed, so a stored row should exist; when it still reads as
                        // absent, the original error is rethrown.
                        serverId = readServerId( connection );
                        if( serverId == null )
                            throw e;
                        ILog.INFO( getClass(),
                            "Push server ID " + serverId + " was stored by another server on the same database "
                                + "at the same moment; it is used as found" );
                        }
                // Also ends the read-only transaction when the ID was found.
                connection.commit();
                return serverId;
                }
            catch( final SQLException e )
                {
                connection.rollback();
                throw e;
                }
            }
        }

    /** The stored server ID, trimmed, or {@code null} when none is stored. */
    private static String readServerId ( final Connection connection )
    throws SQLException
        {
        try ( final var select = connection.prepareStatement( "SELECT server_id FROM IZS.PUSH_SERVER WHERE id=?" ) )
            {
            select.setInt( 1, 1 );
            try ( final var rows = select.executeQuery() )
                {
                // Trimmed because a CHAR value can come back padded with blanks.
                return rows.next() ? rows.getString( 1 ).trim() : null;
                }
            }
        }

    /**
     * Executes the DDL {@code sql} for {@code table} and commits. When it
     * fails with one of the {@link #existingObjectStates} and the table (or
     * the column) exists afterwards, another server created it at the same
     * moment and it is used as found.
     *
     * @param column the added column, or {@code null} when a table is created
     * @return {@code true} when this server executed the DDL, {@code false}
     * when another server had created the object
     */
    private boolean executeDdl ( final Connection connection, final String table, final String sql,
            final String column )
    throws SQLException
        {
        try
            {
            tableCreation.run( () ->
                {
                executeStatement( connection, sql );
                connection.commit();
                return null;
                } );
            return true;
            }
        catch( final SQLException e )
            {
            // Other states propagate without a rollback here; the callers roll back.
            if( !existingObjectStates.contains( e.getSQLState() ) )
                throw e;
            // The failed statement's transaction is rolled back before the metadata is read.
            connection.rollback();
            final var existing = listColumns( connection, table );
            // For a table, any column listed means it exists; for a column, that upper-case name
            // must be listed. Otherwise the original error is rethrown.
            if( column == null ? existing.isEmpty() : !existing.contains( column ) )
                throw e;
            final var target = "IZS." + table;
            ILog.INFO( getClass(),
                ( column == null ? "Table " + target : "Column " + column + " of table " + target )
                    + " was created by another server on the same database at the same moment "
                    + "(SQLState " + e.getSQLState() + "); it is used as found" );
            return false;
            }
        }

    /** The COLUMN_NAMEs of the table {@code SUBSCRIPTIONS} in the {@code IZS} schema, upper case. */
    static List<String> listSubscriptionColumns ( final Connection connection )
    throws SQLException
        {
        return listColumns( connection, "SUBSCRIPTIONS" );
        }

    /** The COLUMN_NAMEs of a table of the {@code IZS} schema, upper case. */
    static List<String> listColumns ( final Connection connection, final String table )
    throws SQLException
        {
        final var metaData = connection.getMetaData();
        final var columns = new ArrayList<String>();
        // Tries the names in upper case first, then in lower case.
        for( final var spelling: new String[][] {
            { "IZS", table },
            { "IZS".toLowerCase( Locale.ENGLISH ), table.toLowerCase( Locale.ENGLISH ) } } )
            {
            try ( final var rows = metaData.getColumns( null, spelling[ 0 ], spelling[ 1 ], null ) )
                {
                while( rows.next() )
                    columns.add( rows.getString( "COLUMN_NAME" ).toUpperCase( Locale.ENGLISH ) );
                }
            // Stops at the first spelling that finds columns, so no name is listed twice.
            if( !columns.isEmpty() )
                break;
            }
        return columns;
        }

    private static void executeStatement ( final Connection connection, final String sql )
    throws SQLException
        {
        try ( final var statement = connection.createStatement() )
            {
            statement.execute( sql );
            }
        }

    /**
     * Deletes the rows of the APNs transport, which cannot be delivered,
     * logging each of them (up to 1000) first. A failure is logged and
     * leaves the rows in place.
     */
    private void deleteApnsSubscriptions ( final Connection connection )
        {
        final var ordinal = PushTransport.APNS.ordinal();
        try
            {
            long remaining = 0;
            try ( final var count = connection.prepareStatement(
                "SELECT COUNT(*) FROM IZS.SUBSCRIPTIONS WHERE provider=?" ) )
                {
                count.setInt( 1, ordinal );
                try ( final var rows = count.executeQuery() )
                    {
                    if( rows.next() )
                        remaining = rows.getLong( 1 );
                    }
                }
            // Nothing to delete; the caller's commit ends this read.
            if( remaining == 0 )
                return;
            // The LEFT JOIN keeps rows whose uid has no IZS.USERS row; their user name logs as
            // null.
            try ( final var scan = connection.prepareStatement(
                "SELECT s.uid,u.user_name,s.app_id,s.topic,s.device_uuid FROM IZS.SUBSCRIPTIONS s "
                    + "LEFT JOIN IZS.USERS u ON u.uid=s.uid WHERE s.provider=? "
                    + "ORDER BY s.uid,s.app_id,s.topic,s.device_uuid" ) )
                {
                scan.setInt( 1, ordinal );
                try ( final var rows = scan.executeQuery() )
                    {
                    var listed = 0;
                    // The ceiling is tested before next(), so the cursor stops after the 1000th
                    // row instead of moving past it.
                    while( listed < 1000 && rows.next() )
                        {
                        listed++;
                        ILog.INFO( getClass(),
                            "Deleting undeliverable APNs subscription: user '" + rows.getString( 2 )
                                + "' (uid " + rows.getLong( 1 ) + "), app_id '" + rows.getString( 3 )
                                + "', topic '" + rows.getString( 4 ) + "', device_uuid "
                                + rows.getString( 5 ).trim() );
                        }
                    }
                }
            // The listing ceiling never limits the delete below, which removes every APNs row.
            if( remaining > 1000 )
                ILog.INFO( getClass(),
                    "Undeliverable APNs subscriptions exceed the listing ceiling of 1000: "
                        + remaining + " row(s) found, only the first 1000 are listed above, all are deleted" );
            final int deleted;
            try ( final var delete = connection.prepareStatement(
                "DELETE FROM IZS.SUBSCRIPTIONS WHERE provider=?" ) )
                {
                delete.setInt( 1, ordinal );
                deleted = delete.executeUpdate();
                }
            // Committed here, so the delete stands even if the caller later rolls back.
            connection.commit();
            ILog.INFO( getClass(),
                "Deleted " + deleted + " undeliverable APNs subscription row(s) (provider ordinal "
                    + ordinal + "): the APNs transport is not implemented and delivery is "
                    + "FCM-only, so no client could have been reached through them; each deleted "
                    + "row is listed above" );
            }
        catch( final SQLException e )
            {
            // The rollback error is attached to the original one, so both appear in the log;
            // nothing is thrown to the caller.
            try
                {
                connection.rollback();
                }
            catch( final SQLException rollbackError )
                {
                e.addSuppressed( rollbackError );
                }
            ILog.SEVERE( getClass(),
                "Failed deleting the undeliverable APNs subscription rows of IZS.SUBSCRIPTIONS; "
                    + "they stay, and the server starts regardless", e );
            }
        }

    /**
     * Subscribes or renews a subscription, without VAPID key and Firebase
     * project. {@code appId} is an application id or {@link #ALL_APPS};
     * {@code subId} the transport-specific endpoint material.
     */
    public RegisterResult register ( final long uid, final String appId, final String topic,
            final String deviceUuid, final PushTransport transport, final String subId,
            final String domain, final String userAgent, final String lastIp )
    throws SQLException
        {
        return register( uid, appId, topic, deviceUuid, transport, subId, domain, userAgent, lastIp, null, null );
        }

    /**
     * Subscribes or renews a subscription. For the VAPID transport the
     * fingerprint of {@code vapidKey} is stored; for FCM the stripped
     * {@code fcmProject}.
     */
    public RegisterResult register ( final long uid, final String appId, final String topic,
            final String deviceUuid, final PushTransport transport, final String subId,
            final String domain, final String userAgent, final String lastIp,
            final String vapidKey, final String fcmProject )
    throws SQLException
        {
        // The log line is written for every outcome, including UNCHANGED after a concurrent
        // insert.
        final var outcome = storeSubscription( uid, appId, topic, deviceUuid, transport, subId,
            domain, userAgent, lastIp, vapidKey, fcmProject );
        ILog.INFO( getClass(),
            "Push Notification subscription " + outcome.name().toLowerCase( Locale.ENGLISH )
                + ": application '" + appId + "', Topic '" + topic + "', transport " + transport
                + ", device " + DeviceTokenStore.abbreviate( deviceUuid ) );
        return outcome;
    }

    private RegisterResult storeSubscription ( final long uid, final String appId, final String topic,
            final String deviceUuid, final PushTransport transport, final String subId,
            final String domain, final String userAgent, final String lastIp,
            final String vapidKey, final String fcmProject )
    throws SQLException
        {
        // Only a VAPID subscription stores a key fingerprint; every other transport stores NULL in
        // vapid_key.
        final var vapidKeyFingerprint = ( transport == PushTransport.VAPID ) ? VAPIDKeys.fingerprint( vapidKey ) : null;
        // Only FCM stores a project. A null or blank name stores NULL, and surrounding white space
        // is stripped.
        final var project = ( transport == PushTransport.FCM ) && ( fcmProject != null && !fcmProject.isBlank() ) ? fcmProject.strip() : null;
        // A project name longer than the column is not stored.
        final String storableProject;
        // 128 is the width of fcm_project.
        if( project != null && project.length() > 128 )
            {
            ILog.WARNING( getClass(),
                "The Firebase project of application '" + appId + "' is " + project.length()
                    + " characters and IZS.SUBSCRIPTIONS.fcm_project holds 128: the row is stored"
                    + " without it, as a row stored before the column existed" );
            storableProject = null;
            }
        else
            storableProject = project;
        final var now = System.currentTimeMillis();
        // user_agent is NOT NULL, so a missing agent is stored as an empty string. A longer one is
        // cut to the 512 characters the column holds: a 600-character agent keeps its first 512.
        final String agent = ( userAgent == null ) ? "" : userAgent;
        final var userAgentStored = agent.length() > 512 ? agent.substring( 0, 512 ) : agent;
        // Endpoint material is rejected rather than cut, before any connection is opened; 4000 is
        // the width of sub_id.
        if( subId.length() > 4000 )
            throw new SQLException( "Subscription is " + subId.length()
                + " characters, the column holds 4000" );
        try ( var connection = connections.open() )
            {
            connection.setAutoCommit( false );
            try
                {
                // The read and the later insert are not atomic; the 23505 branch of the catch
                // covers the gap. A stored row with an unknown provider reads as null here, so the
                // insert hits the unique key and the call ends as UNCHANGED without rewriting that
                // row.
                final var existing = findRecord( connection, uid, appId, topic, deviceUuid );
                if( existing != null )
                    {
                    // The VAPID key and Firebase project are only rewritten when the
                    // transport or the endpoint material changed.
                    final var sameSecurityAssociation = ( existing.transport() == transport )
                        && existing.subId().equals( subId );
                    try ( final var update = connection.prepareStatement(
                        "UPDATE IZS.SUBSCRIPTIONS SET provider=?,sub_id=?,domain=?,user_agent=?,last_seen=?,last_ip=?"
                            + ( sameSecurityAssociation ? "" : ",vapid_key=?,fcm_project=?" )
                            + " WHERE uid=? AND app_id=? AND topic=? AND device_uuid=?" ) )
                        {
                        var index = 1;
                        update.setInt( index++, transport.ordinal() );
                        update.setString( index++, subId );
                        update.setString( index++, domain );
                        update.setString( index++, userAgentStored );
                        update.setLong( index++, now );
                        update.setString( index++, lastIp );
                        if( !sameSecurityAssociation )
                            {
                            update.setString( index++, vapidKeyFingerprint );
                            update.setString( index++, storableProject );
                            }
                        update.setLong( index++, uid );
                        update.setString( index++, appId );
                        update.setString( index++, topic );
                        update.setString( index, deviceUuid );
                        update.executeUpdate();
                        }
                    // Committed before the listeners are told, so they only see stored changes.
                    connection.commit();
                    // Listeners only hear of renewals that changed the security association.
                    if( !sameSecurityAssociation )
                        notifyListenersRegistered( new SubscriptionRecord( uid, appId, topic, deviceUuid, transport,
                            subId, domain, userAgentStored, existing.created(), now, lastIp, existing.region(),
                            vapidKeyFingerprint, storableProject ), false );
                    return sameSecurityAssociation ? RegisterResult.UNCHANGED : RegisterResult.UPDATED;
                    }
                try ( var insert = connection.prepareStatement(
                    "INSERT INTO IZS.SUBSCRIPTIONS (uid,app_id,topic,device_uuid,provider,sub_id,domain,user_agent,created,last_seen,last_ip,region,vapid_key,fcm_project) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)" ) )
                    {
                    insert.setLong( 1, uid );
                    insert.setString( 2, appId );
                    insert.setString( 3, topic );
                    insert.setString( 4, deviceUuid );
                    // Stored as the enum ordinal: the same value readRecord maps back through
                    // PushTransport.fromOrdinal and deleteApnsSubscriptions matches on.
                    insert.setInt( 5, transport.ordinal() );
                    insert.setString( 6, subId );
                    insert.setString( 7, domain );
                    insert.setString( 8, userAgentStored );
                    // A new row starts with created and last_seen equal.
                    insert.setLong( 9, now );
                    insert.setLong( 10, now );
                    insert.setString( 11, lastIp );
                    // A new row has no region yet; setRegion fills it later.
                    insert.setString( 12, null );
                    insert.setString( 13, vapidKeyFingerprint );
                    insert.setString( 14, storableProject );
                    insert.executeUpdate();
                    }
                connection.commit();
                notifyListenersRegistered( new SubscriptionRecord( uid, appId, topic, deviceUuid, transport,
                    subId, domain, userAgentStored, now, now, lastIp, null, vapidKeyFingerprint, storableProject ), true );
                return RegisterResult.CREATED;
                }
            catch( final SQLException e )
                {
                connection.rollback();
                // The row was inserted by a concurrent registration.
                if( "23505".equals( e.getSQLState() ) )
                    return RegisterResult.UNCHANGED;
                throw e;
                }
            }
        }

    /** Removes one Topic ({@code appId}/{@code topic}) of a device, or all matching ones where these are null. */
    public int unregister ( final long uid, final String appId, final String topic,
            final String deviceUuid )
    throws SQLException
        {
        return unregister( uid, appId, topic, deviceUuid, "unsubscribed" );
        }

    /**
     * Removes one Topic ({@code appId}/{@code topic}) of a device, or all
     * matching ones where these are null, telling the listeners the given
     * reason. With the reason {@code "unsubscribed"} every removed
     * subscription is logged.
     */
    public int unregister ( final long uid, final String appId, final String topic,
            final String deviceUuid, final String reason )
    throws SQLException
        {
        // uid and deviceUuid always restrict the delete. A null appId or topic drops that
        // condition, so unregister(uid, null, null, device) removes every Topic of the device for
        // the user. Params are added in the order of the placeholders.
        final var whereClause = new StringBuilder( " WHERE uid=? AND device_uuid=?" );
        final var params = new ArrayList<>();
        params.add( uid );
        params.add( deviceUuid );
        if( appId != null )
            {
            whereClause.append( " AND app_id=?" );
            params.add( appId );
            }
        if( topic != null )
            {
            whereClause.append( " AND topic=?" );
            params.add( topic );
            }
        // Only this reason collects the records for per-row logging; "endpoint_stale" from delete
        // and the other reasons pass no batch.
        if( "unsubscribed".equals( reason ) )
            {
            final var removed = new ArrayList<SubscriptionRecord>();
            final var deleted = deleteWhere( whereClause.toString(), params, reason, removed );
            for( final var entry: removed )
                ILog.INFO( getClass(),
                    "Push Notification subscription removed (unsubscribe): application '"
                        + entry.appId() + "', Topic '" + entry.topic() + "', transport "
                        + entry.transport() + ", device "
                        + DeviceTokenStore.abbreviate( entry.deviceUuid() ) );
            // removed can be empty while rows were deleted, when every matching row had an unknown
            // provider and queryWhere skipped it.
            if( removed.isEmpty() )
                ILog.INFO( getClass(),
                    "Push Notification unsubscribe removed nothing: application '" + appId
                        + "', Topic '" + topic + "', device "
                        + DeviceTokenStore.abbreviate( deviceUuid ) + " held no such subscription" );
            return deleted;
            }
        return deleteWhere( whereClause.toString(), params, reason, null );
        }

    /** Removes the subscriptions of a user's device that have the endpoint material {@code subId}. */
    public int unregisterBySubscription ( final long uid, final String deviceUuid,
            final String subId )
    throws SQLException
        {
        final var params = new ArrayList<>();
        params.add( uid );
        params.add( deviceUuid );
        params.add( subId );
        return deleteWhere( " WHERE uid=? AND device_uuid=? AND sub_id=?", params,
            "unsubscribed", null );
        }

    /** Removes every subscription of a device, with the reason {@code "reset"}. */
    public int removeByDevice ( final String deviceUuid )
    throws SQLException
        {
        final var params = new ArrayList<>();
        params.add( deviceUuid );
        return deleteWhere( " WHERE device_uuid=?", params, "reset", null );
        }

    /** Removes every subscription of a user, with the reason {@code "reset"}. */
    public int removeByUser ( final long uid )
    throws SQLException
        {
        final var params = new ArrayList<>();
        params.add( uid );
        return deleteWhere( " WHERE uid=?", params, "reset", null );
        }

    /**
     * Reads and deletes all subscriptions of a user on the given
     * connection, without committing and without telling the listeners;
     * the caller may pass the result to {@link #notifyRemoved}.
     *
     * @return the deleted subscriptions, empty when the table does not exist
     */
    public static List<SubscriptionRecord> removeByUser ( final Connection connection, final long uid )
    throws SQLException
        {
        // Runs in the caller's transaction: nothing is committed and no listener is told, since
        // this static method sees no store's listeners. Rows with an unknown provider are deleted
        // but not returned.
        if( !DBUtilities.isTableCreated( connection, "IZS", "SUBSCRIPTIONS" ) )
            return List.of();
        final var params = new ArrayList<>();
        params.add( uid );
        // Read before the delete, while the rows still exist.
        final var removed = queryWhere( connection, " WHERE uid=?", params );
        try ( final var delete = connection.prepareStatement( "DELETE FROM IZS.SUBSCRIPTIONS WHERE uid=?" ) )
            {
            delete.setLong( 1, uid );
            delete.executeUpdate();
            }
        return removed;
        }

    /** Tells the listeners about the removal of {@code records} with the given reason. */
    public void notifyRemoved ( final List<SubscriptionRecord> records, final String reason )
        {
        for( final var record: records )
            notifyListenersRemoved( record, reason );
        }

    /**
     * The ids among {@code userIds} of users that are disabled. The ids are
     * queried in batches of 500.
     */
    public Set<Long> disabledUsers ( final Collection<Long> userIds )
    throws SQLException
        {
        if( userIds == null || userIds.isEmpty() )
            return Set.of();
        // The LinkedHashSet drops duplicate ids and keeps their order. Each id must be non-null,
        // since setLong unboxes it.
        final var distinct = new ArrayList<Long>( new LinkedHashSet<Long>( userIds ) );
        final var disabled = new HashSet<Long>();
        try ( var connection = connections.open() )
            {
            // Example: 1234 distinct ids run as batches of 500, 500 and 234; the last gets 233
            // "?," plus a closing "?".
            for( int offset = 0; offset < distinct.size(); offset += 500 )
                {
                final var batch = distinct.subList( offset, Math.min( distinct.size(), offset + 500 ) );
                // A user counts as disabled when its disabled column holds any value.
                try ( var search = connection.prepareStatement( "SELECT uid FROM IZS.USERS WHERE disabled IS NOT NULL AND uid IN ("
                    + "?,".repeat( batch.size() - 1 ) + "?)" ) )
                    {
                    for( int i = 0; i < batch.size(); i++ )
                        search.setLong( i + 1, batch.get( i ) );
                    try ( var result = search.executeQuery() )
                        {
                        while( result.next() )
                            disabled.add( result.getLong( 1 ) );
                        }
                    }
                }
            }
        return disabled;
        }

    /**
     * Deletes the rows matching {@code whereClause} and tells the listeners
     * about each after the commit. The rows are only read before the delete
     * when listeners or {@code batch} need them.
     *
     * @param reason the removal reason given to the listeners
     * @param batch receives the deleted records, or {@code null}
     * @return the count of deleted rows
     */
    private int deleteWhere ( final String whereClause, final List<Object> params,
            final String reason, final List<SubscriptionRecord> batch )
    throws SQLException
        {
        try ( var connection = connections.open() )
            {
            connection.setAutoCommit( false );
            try
                {
                // With no listener and no batch nobody uses the records, so the SELECT is skipped.
                // A listener added after this check is not told about this delete.
                final var recordsFilterable =
                    listeners.isEmpty() && batch == null;
                // The rows are read in the same transaction before the DELETE. Rows with an
                // unknown provider are deleted but missing from targets, so deleted can be larger
                // than targets.size().
                final var targets = recordsFilterable
                    ? List.<SubscriptionRecord>of()
                    : queryWhere( connection, whereClause, params );
                final int deleted;
                try ( var delete = connection.prepareStatement(
                    "DELETE FROM IZS.SUBSCRIPTIONS" + whereClause ) )
                    {
                    for( int i = 0; i < params.size(); i++ )
                        delete.setObject( i + 1, params.get( i ) );
                    deleted = delete.executeUpdate();
                    }
                // Committing before the listeners run means a listener sees only removals that
                // stand, and a failing listener cannot undo them.
                connection.commit();
                if( batch != null )
                    batch.addAll( targets );
                for( final var record: targets )
                    notifyListenersRemoved( record, reason );
                return deleted;
                }
            catch( final SQLException e )
                {
                connection.rollback();
                throw e;
                }
            }
        }

    /** The records of the rows matching {@code whereClause}; rows with an unknown provider are skipped. */
    private static List<SubscriptionRecord> queryWhere ( final Connection connection, final String whereClause,
            final List<Object> params )
    throws SQLException
        {
        final var records = new ArrayList<SubscriptionRecord>();
        try ( final var search = connection.prepareStatement(
            "SELECT uid,app_id,topic,device_uuid,provider,sub_id,domain,user_agent,created,"
                + "last_seen,last_ip,region,vapid_key,fcm_project FROM IZS.SUBSCRIPTIONS"
                + whereClause ) )
            {
            for( int i = 0; i < params.size(); i++ )
                search.setObject( i + 1, params.get( i ) );
            try ( final var rows = search.executeQuery() )
                {
                while( rows.next() )
                    {
                    final var entry = readRecord( rows );
                    if( entry != null )
                        records.add( entry );
                    }
                }
            }
        return records;
        }

    /**
     * Removes the subscription of {@code record} by its key
     * {@code uid/app_id/topic/device_uuid}, telling the listeners the reason
     * {@code "endpoint_stale"}.
     *
     * @return {@code true} when a row was removed
     */
    public boolean delete ( final SubscriptionRecord record )
    throws SQLException
        {
        // A record carries all four key values, so at most one row matches under the unique key.
        // The removal is reported with "endpoint_stale" and is not logged per row.
        return unregister( record.uid(), record.appId(), record.topic(), record.deviceUuid(),
            "endpoint_stale" ) > 0;
        }

    /** @return {@code true} when the listener was not yet added */
    public boolean addListener ( final Listener listener )
        {
        // addIfAbsent keeps one entry per listener, so each is told once per event. The
        // copy-on-write list lets listeners be added or removed while a notification loop runs;
        // that loop keeps the list it started with.
        return listeners.addIfAbsent( Objects.requireNonNull( listener, "listener" ) );
        }

    /** @return {@code true} when the listener was added before */
    public boolean removeListener ( final Listener listener )
        {
        return listeners.remove( listener );
        }

    private void notifyListenersRegistered ( final SubscriptionRecord record, final boolean created )
        {
        // Throwable is caught, Errors included, so every listener is called even after an earlier
        // one failed.
        for( final var listener: listeners )
            try
                {
                listener.onRegistered( record, created );
                }
            catch( final Throwable error )
                {
                // A failing listener must not break the registration.
                ILog.SEVERE( getClass(), "Subscription store listener failed", error );
                }
        }

    private void notifyListenersRemoved ( final SubscriptionRecord record, final String reason )
        {
        for( final var listener: listeners )
            try
                {
                listener.onRemoved( record, reason );
                }
            catch( final Throwable error )
                {
                // A failing listener must not break the removal.
                ILog.SEVERE( getClass(), "Subscription store listener failed", error );
                }
        }

    /** Finds one subscription, or {@code null} when none exists. */
    public SubscriptionRecord find ( final long uid, final String appId, final String topic,
            final String deviceUuid )
    throws SQLException
        {
        try ( var connection = connections.open() )
            {
            return findRecord( connection, uid, appId, topic, deviceUuid );
            }
        }

    private static SubscriptionRecord findRecord ( final Connection connection, final long uid,
            final String appId, final String topic, final String deviceUuid )
    throws SQLException
        {
        try ( var search = connection.prepareStatement( "SELECT uid,app_id,topic,device_uuid,"
            + "provider,sub_id,domain,user_agent,created,last_seen,last_ip,region,vapid_key,fcm_project "
            + "FROM IZS.SUBSCRIPTIONS WHERE uid=? AND app_id=? AND topic=? AND device_uuid=?" ) )
            {
            search.setLong( 1, uid );
            search.setString( 2, appId );
            search.setString( 3, topic );
            search.setString( 4, deviceUuid );
            try ( final var rows = search.executeQuery() )
                {
                // Returns null also when the row exists with an unknown provider.
                return rows.next() ? readRecord( rows ) : null;
                }
            }
        }

    /**
     * The subscriptions matching the given values, sorted by
     * {@code (uid, app_id, topic, device_uuid)}. A {@code null} or empty
     * argument does not restrict the result.
     */
    public List<SubscriptionRecord> query ( final long[] uids, final List<String> appIds,
            final List<String> topics, final List<
            String> deviceUuids )
    throws SQLException
        {
        final var statement = new StringBuilder(
            "SELECT uid,app_id,topic,device_uuid,provider,sub_id,domain,user_agent,created,"
                + "last_seen,last_ip,region,vapid_key,fcm_project FROM IZS.SUBSCRIPTIONS" );
        final var params = new ArrayList<>();
        var connector = " WHERE ";
        // A null or empty array adds no condition; with every argument empty, the whole table is
        // returned. Example: three uids give "uid IN (?,?,?)".
        if( uids != null && uids.length > 0 )
            {
            statement.append( connector ).append( "uid IN (" ).append( "?,".repeat( uids.length - 1 ) )
                .append( "?)" );
            for( final var uid: uids )
                params.add( uid );
            connector = " AND ";
            }
        // Each call returns " AND " once it has appended a condition, so the next one is joined
        // correctly. params follow the same order as the placeholders.
        connector = appendInClause( statement, params, connector, "app_id", appIds );
        connector = appendInClause( statement, params, connector, "topic", topics );
        appendInClause( statement, params, connector, "device_uuid", deviceUuids );
        statement.append( " ORDER BY uid,app_id,topic,device_uuid" );
        final var subscriptions = new ArrayList<SubscriptionRecord>();
        try ( var connection = connections.open();
              var search = connection.prepareStatement( statement.toString() ) )
            {
            for( int i = 0; i < params.size(); i++ )
                search.setObject( i + 1, params.get( i ) );
            try ( var rows = search.executeQuery() )
                {
                while( rows.next() )
                    {
                    final var record = readRecord( rows );
                    if( record != null )
                        subscriptions.add( record );
                    }
                }
            }
        return subscriptions;
        }

    /** The number of subscriptions that {@link #query} returns for the same arguments. */
    public int count ( final long[] uids, final List<String> appIds, final List<String> topics,
            final List<String> deviceUuids )
    throws SQLException
        {
        // Loads every matching row. Rows skipped by readRecord are not counted, as in query.
        return query( uids, appIds, topics, deviceUuids ).size();
    }

    private static String appendInClause ( final StringBuilder statement, final List<Object> params,
            final String connector, final String column, final List<String> values )
        {
        if( values == null || values.isEmpty() )
            return connector;
        statement.append( connector ).append( column ).append( " IN (" ).append( "?,".repeat( values.size() - 1 ) )
            .append( "?)" );
        params.addAll( values );
        return " AND ";
    }

    private static SubscriptionRecord readRecord ( final ResultSet rows )
    throws SQLException
        {
        // Column indexes follow the SELECT list shared by findRecord, queryWhere and query, so all
        // three must keep the same column order. The provider column holds PushTransport ordinals,
        // so reordering or removing enum constants remaps or orphans stored rows.
        final var ordinal = rows.getInt( 5 );
        final var transport = PushTransport.fromOrdinal( ordinal );
        if( transport == null )
            {
            // A provider ordinal that no PushTransport constant has: the row is skipped.
            ILog.SEVERE( SubscriptionStore.class,
                "Subscription row uid=" + rows.getLong( 1 ) + " device=" + rows.getString( 4 )
                    + " has provider ordinal " + ordinal + " outside the PushTransport constants; skipped" );
            return null;
            }
        // device_uuid is trimmed like the server ID, since a CHAR(36) value can come back padded.
        return new SubscriptionRecord( rows.getLong( 1 ), rows.getString( 2 ), rows.getString( 3 ),
            rows.getString( 4 ).trim(), transport, rows.getString( 6 ), rows.getString( 7 ),
            rows.getString( 8 ), rows.getLong( 9 ), rows.getLong( 10 ), rows.getString( 11 ),
            rows.getString( 12 ), rows.getString( 13 ), rows.getString( 14 ) );
        }

    /**
     * Updates {@code last_seen} and {@code last_ip} of a user's device; the
     * {@code region} is kept when the IP is unchanged and cleared otherwise.
     *
     * @return the count of updated rows
     */
    public int touch ( final long uid, final String deviceUuid, final String lastIp )
    throws SQLException
        {
        try ( var connection = connections.open() )
            {
            connection.setAutoCommit( false );
            // Under SQL comparison a NULL on either side of last_ip=? is not true. A row with no
            // stored IP, or a call with a null lastIp, therefore always has its region cleared.
            // Every Topic row of the device is touched, not one subscription.
            try ( var update = connection.prepareStatement(
                "UPDATE IZS.SUBSCRIPTIONS SET last_seen=?,last_ip=?,"
                + "region=CASE WHEN last_ip=? THEN region ELSE NULL END WHERE uid=? AND device_uuid=?" ) )
                {
                update.setLong( 1, System.currentTimeMillis() );
                update.setString( 2, lastIp );
                update.setString( 3, lastIp );
                update.setLong( 4, uid );
                update.setString( 5, deviceUuid );
                final var updated = update.executeUpdate();
                connection.commit();
                return updated;
                }
            catch( final SQLException e )
                {
                connection.rollback();
                throw e;
                }
            }
        }

    /** Sets the {@code region} of a user's device. */
    public void setRegion ( final long uid, final String deviceUuid, final String region )
    throws SQLException
        {
        try ( var connection = connections.open() )
            {
            connection.setAutoCommit( false );
            try ( var update = connection.prepareStatement(
                "UPDATE IZS.SUBSCRIPTIONS SET region=? WHERE uid=? AND device_uuid=?" ) )
                {
                // Applies to every Topic row of the device for the user; no listener is told.
                update.setString( 1, region );
                update.setLong( 2, uid );
                update.setString( 3, deviceUuid );
                update.executeUpdate();
                connection.commit();
                }
            catch( final SQLException e )
                {
                connection.rollback();
                throw e;
                }
            }
        }

    /** Observes registrations and removals of subscriptions. */
    public interface Listener
        {
        /**
         * A subscription was created, or renewed with a changed transport
         * or endpoint material.
         *
         * @param created {@code true} for a newly inserted row,
         * {@code false} for an updated one
         */
        void onRegistered ( SubscriptionRecord record, boolean created );

        /**
         * A subscription was removed.
         *
         * @param reason the removal reason, such as {@code "unsubscribed"},
         * {@code "reset"} or {@code "endpoint_stale"}
         */
        void onRemoved ( SubscriptionRecord record, String reason );
        }

    /** Outcome of {@link #register}. */
    public enum RegisterResult
            {
        /** A new subscription was inserted. */
        CREATED,
        /** An existing subscription got a new transport or endpoint material. */
        UPDATED,
        /** The subscription existed with the same transport and endpoint material. */
        UNCHANGED
            }

    }
