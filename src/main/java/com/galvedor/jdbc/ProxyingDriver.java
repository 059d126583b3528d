package com.galvedor.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A Driver that wraps Connections in a proxy ignoring commit and rollback
 * calls while in auto-commit mode.
 */
final class ProxyingDriver implements Driver
{

    /** The driver being wrapped. */
    private final Driver delegate;

    /**
     * Constructor.
     *
     * @param delegate
     *            the driver instance to wrap
     */
    ProxyingDriver(Driver delegate) {
        // A null delegate fails here rather than on first use.
        this.delegate = Objects.requireNonNull( delegate );
    }

    /** {@inheritDoc} */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Connection conn = delegate.connect( url, info );
        // A null from the delegate, meaning the URL is not one it handles, is passed through
        // unwrapped.
        return (conn != null) ? wrap( conn ) : null;
    }

    /**
     * Wraps {@code conn} in a proxy.
     *
     * @param conn the Connection to wrap
     * @return a proxied version of {@code conn}
     */
    static Connection wrap(Connection conn) {
        // The proxy implements only Connection, so casts to the driver's own connection interfaces
        // fail on it.
        return (Connection)Proxy.newProxyInstance(
            ProxyingDriver.class.getClassLoader( ),
            new Class<?>[] {Connection.class},
            new ConnectionHandler( conn ) );
    }

    /** {@inheritDoc} */
    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return delegate.acceptsURL( url );
    }

    /** {@inheritDoc} */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {
        return delegate.getPropertyInfo( url, info );
    }

    /** {@inheritDoc} */
    @Override
    public int getMajorVersion() {
        return delegate.getMajorVersion( );
    }

    /** {@inheritDoc} */
    @Override
    public int getMinorVersion() {
        return delegate.getMinorVersion( );
    }

    /** {@inheritDoc} */
    @Override
    public boolean jdbcCompliant() {
        return delegate.jdbcCompliant( );
    }

    /** {@inheritDoc} */
    @Override
    public java.util.logging.Logger getParentLogger()
            throws SQLFeatureNotSupportedException {
        return delegate.getParentLogger( );
    }

    /** InvocationHandler that proxies a Connection. */
    private static final class ConnectionHandler implements InvocationHandler
    {

        /** The JDBC {@code Connection} being proxied. */
        private final Connection connection;

        /**
         * Constructor.
         *
         * @param c the connection to wrap
         */
        ConnectionHandler(Connection c) {
            this.connection = c;
        }

        /**
         * Invokes the method on the underlying connection.
         *
         * @param proxy
         *            the object on which the method is being invoked
         * @param method
         *            the {@code Method} being called
         * @param args
         *            the method's call parameters
         * @return the result of calling the method
         * @throws Throwable
         *             if an error occurs
         */
        @Override
        public Object invoke(Object proxy, final Method method, final Object[] args)
                throws Throwable {
            Object ret;
            final String name = method.getName( );

            // Only the no-argument commit() and rollback() are skipped; rollback(Savepoint) always
            // reaches the connection. getAutoCommit is queried on every such call.
            if( args == null )
            {
                // Commit and rollback are ignored in auto-commit mode
                if( (name.equals( "commit" ) || name.equals( "rollback" ))
                    && connection.getAutoCommit( ) )
                {
                    return null;
                }
            }
            // equals(Object) compares the proxy identity
            else if( (args.length == 1) && name.equals( "equals" )
                  && (method.getDeclaringClass( ) == Object.class) )
            {
                return (proxy == args[0]);
            }
            try
            {
                ret = method.invoke( connection, args );
            }
            catch( InvocationTargetException ite )
            {
                // This rethrows the connection's own exception, e.g. SQLException, instead of the
                // reflection wrapper.
                Throwable cause = ite.getCause( );
                throw cause != null ? cause : ite;
            }
            return ret;
        }
    }

}
