package com.galvedor.jdbc;

import com.galvedor.ILog;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.derby.drda.NetworkServerControl;

/**
 * A Derby database served by a Derby network server, which is started on demand in this
 * process when none answers on its host and port, and stopped when its connection pool closes.
 */
public class DerbyImpl
{
    /**
     * How long to wait for a started network server to answer.
     */
    private static final long START_TIMEOUT_MILLIS = 20000;

    private final File    sysDir;
    private final File    dbDir;
    private final boolean autoStart;
    private final String  host;
    private final int     port;
    private final String  dbName;
    private final boolean autoCreate;
    private final String  user;
    private final String  pwd;

    private DBServerState        state = DBServerState.UNKNOWN;

    /**
     * The network server started by this instance, or null.
     */
    private NetworkServerControl startedServer;

    /**
     * @param sysDir     the JDBC drivers directory holding the Derby jars in "derby"
     * @param dbDir      the directory of the database
     * @param autoStart  true to start the network server when none answers
     * @param host       the host name of the network server
     * @param port       the port of the network server
     * @param dbName     the database name, a directory in dbDir
     * @param autoCreate true to create the database when it does not exist
     * @param user       the database user
     * @param pwd        the database password
     */
    public DerbyImpl(File sysDir, File dbDir, boolean autoStart, String host, int port,
                     String dbName, boolean autoCreate, String user, String pwd)
    {
        this.sysDir = sysDir;
        this.dbDir = dbDir;
        this.autoStart = autoStart;
        this.host = host;
        this.port = port;
        this.dbName = dbName;
        this.autoCreate = autoCreate;
        this.user = user;
        this.pwd = pwd;
    }

    /**
     * Returns the connection pool properties of this database, starting its network server
     * if needed. A server that fails to start leaves its state in the log, and creating the
     * pool then fails on connecting.
     */
    public Properties getDefaultProperties()
    {
        startServer();

        String dbPath = new File( dbDir, dbName ).getAbsolutePath().replace( File.separatorChar, '/' );
        File derbyJars = new File( sysDir, "derby" );
        Properties p = new Properties();

        p.setProperty( "driverClassName", "org.apache.derby.client.ClientAutoloadedDriver" );
        p.setProperty( "url", "jdbc:derby://" + host + ":" + port + "/" + dbPath
                + (autoCreate ? ";create=true" : "") );
        p.setProperty( "username", user );
        p.setProperty( "password", pwd );
        p.setProperty( "classpath", new File( derbyJars, "derbyclient-*.jar" ).getPath()
                + "," + new File( derbyJars, "derbyshared-*.jar" ).getPath() );
        p.setProperty( "description", "Derby " + dbPath + " on " + host + ":" + port );
        return p;
    }

    /**
     * Called when the connection pool of this database is closed: stops the network server
     * if this instance started it.
     *
     * @param systemShutdown whether the pool closes as part of a system shutdown
     */
    public synchronized void poolClosed(boolean systemShutdown)
    {
        if( startedServer == null )
        {
            return;
        }
        setState( DBServerState.STOPPING );
        try
        {
            startedServer.shutdown();
            setState( DBServerState.STOPPED );
        }
        catch( Exception e )
        {
            ILog.SEVERE( DerbyImpl.class, "Failed stopping the Derby network server on "
                    + host + ":" + port + (systemShutdown ? " at system shutdown" : ""), e );
            setState( DBServerState.UNKNOWN );
        }
        startedServer = null;
        UpdateJDBCDriversDirectory.derbyRunning = false;
    }

    private synchronized void startServer()
    {
        if( state == DBServerState.STARTED || state == DBServerState.CONNECTABLE )
        {
            return;
        }

        InetAddress address;
        NetworkServerControl server;

        try
        {
            address = InetAddress.getByName( host );
            server = new NetworkServerControl( address, port, user, pwd );
        }
        catch( UnknownHostException e )
        {
            setState( DBServerState.INVALID_HOST );
            return;
        }
        catch( Exception e )
        {
            ILog.SEVERE( DerbyImpl.class, "Failed creating the Derby network server control", e );
            setState( DBServerState.START_FAILED );
            return;
        }

        if( ping( server ) )
        {
            // Another server answers, for instance started by another process: it is used, and
            // left running when the pool closes.
            setState( DBServerState.CONNECTABLE );
            return;
        }
        if( isListening( address ) )
        {
            setState( DBServerState.OTHER_DATABASE );
            return;
        }
        if( !autoStart )
        {
            setState( DBServerState.CONNECTION_FAILED );
            return;
        }

        setState( DBServerState.STARTING );
        boolean started = false;
        try
        {
            // The engine writes its derby.log in its system directory, here the first database
            // directory of this process.
            if( System.getProperty( "derby.system.home" ) == null )
            {
                System.setProperty( "derby.system.home", dbDir.getAbsolutePath() );
            }
            server.start( new PrintWriter( new LogWriter(), true ) );
            started = true;
            for( long end = System.currentTimeMillis() + START_TIMEOUT_MILLIS; !ping( server ); )
            {
                if( System.currentTimeMillis() > end )
                {
                    throw new Exception( "No answer within " + START_TIMEOUT_MILLIS + " ms" );
                }
                Thread.sleep( 50 );
            }
        }
        catch( Exception e )
        {
            ILog.SEVERE( DerbyImpl.class, "Failed starting the Derby network server on "
                    + host + ":" + port, e );
            if( started )
            {
                try
                {
                    server.shutdown();
                }
                catch( Exception e2 )
                {
                    // Kept so that poolClosed stops it.
                    startedServer = server;
                }
            }
            setState( DBServerState.START_FAILED );
            return;
        }
        startedServer = server;
        UpdateJDBCDriversDirectory.derbyRunning = true;
        setState( DBServerState.STARTED );
    }

    private static boolean ping(NetworkServerControl server)
    {
        try
        {
            server.ping();
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * Whether anything accepts connections on the port.
     */
    private boolean isListening(InetAddress address)
    {
        try( Socket socket = new Socket() )
        {
            socket.connect( new InetSocketAddress( address, port ), 2000 );
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    private void setState(DBServerState state)
    {
        this.state = state;
        ILog.INFO( DerbyImpl.class, "Derby network server on " + host + ":" + port + ": " + state );
    }

    /**
     * Logs the console lines of the network server.
     */
    private static final class LogWriter extends Writer
    {
        private final StringBuilder line = new StringBuilder();

        @Override
        public synchronized void write(char[] cbuf, int off, int len)
        {
            for( int end = off + len; off < end; ++off )
            {
                char c = cbuf[off];

                if( c == '\n' )
                {
                    flush();
                }
                else if( c != '\r' )
                {
                    line.append( c );
                }
            }
        }

        @Override
        public synchronized void flush()
        {
            if( line.length() > 0 )
            {
                ILog.INFO( "Derby", line.toString() );
                line.setLength( 0 );
            }
        }

        @Override
        public void close()
        {
            flush();
        }
    }
}
