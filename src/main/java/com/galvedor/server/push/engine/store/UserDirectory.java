package com.galvedor.server.push.engine.store;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Looks up the server's users in {@code IZS.USERS} for the push API: recipients named by user name
 * or user ID, and the names of user IDs.
 */
public final class UserDirectory
        {

    /** A user: ID and name. */
    public record UserRef ( long uid, String userName )
        {
        }

    private final ConnectionSource connections;

    public UserDirectory ( final ConnectionSource connectionSource )
        {
        this.connections = Objects.requireNonNull( connectionSource, "connections" );
        }

    /**
     * The users of the recipients, in their order, each once: a recipient is a user name
     * (compared without case) or a user ID in decimal. Unknown recipients are left out.
     */
    public List<UserRef> resolve ( final Collection<String> recipients )
    throws SQLException
        {
        final var users = new LinkedHashMap<Long, UserRef>();
        try ( var connection = connections.open();
              var byName = connection.prepareStatement( "SELECT uid,user_name FROM IZS.USERS WHERE user_name_lower=?" );
              var byId = connection.prepareStatement( "SELECT uid,user_name FROM IZS.USERS WHERE uid=?" ) )
            {
            for( final var recipient: recipients )
                {
                final var name = recipient.strip();
                UserRef user = null;
                try
                    {
                    byId.setLong( 1, Long.parseLong( name ) );
                    user = first( byId );
                    }
                catch( final NumberFormatException e )
                    {
                    // not an ID: a user name
                    }
                // A numeric text that is no user ID may still be a user name.
                if( user == null )
                    {
                    byName.setString( 1, name.toLowerCase( Locale.ENGLISH ) );
                    user = first( byName );
                    }
                if( user != null )
                    users.putIfAbsent( user.uid(), user );
                }
            }
        return new ArrayList<>( users.values() );
        }

    private static UserRef first ( final PreparedStatement search )
    throws SQLException
        {
        try ( var rows = search.executeQuery() )
            {
            return rows.next() ? new UserRef( rows.getLong( 1 ), rows.getString( 2 ) ) : null;
            }
        }

    /** The names of the users of the given IDs; an unknown ID is left out. */
    public Map<Long, String> namesOf ( final Collection<Long> uids )
    throws SQLException
        {
        final var names = new LinkedHashMap<Long, String>();
        final var distinct = new ArrayList<Long>( new LinkedHashSet<Long>( uids ) );
        try ( var connection = connections.open() )
            {
            for( int offset = 0; offset < distinct.size(); offset += 500 )
                {
                final var batch = distinct.subList( offset, Math.min( distinct.size(), offset + 500 ) );
                try ( var search = connection.prepareStatement( "SELECT uid,user_name FROM IZS.USERS WHERE uid IN ("
                    + "?,".repeat( batch.size() - 1 ) + "?)" ) )
                    {
                    for( int i = 0; i < batch.size(); i++ )
                        search.setLong( i + 1, batch.get( i ) );
                    try ( var rows = search.executeQuery() )
                        {
                        while( rows.next() )
                            names.put( rows.getLong( 1 ), rows.getString( 2 ) );
                        }
                    }
                }
            }
        return names;
        }
    }
