package com.galvedor.jdbc;

import com.galvedor.IFileURLResolver;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.prop.PropCnr;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helper that locates the JDBC drivers directory, turns a driver classpath into class
 * loader URLs, creates connection pools and tracks them for disposeAll.
 */
public class JDBCHelper
{
    static IFileURLResolver resolver;
    private final static HashMap<String, String> propertyAliases = new HashMap<String, String>(
            3 );
    /**
     * All pools not disposed, for global closing.
     */
    private static final ArrayList<DbcpConnectionPool> pools = new ArrayList<DbcpConnectionPool>();
    static File                                        driversDirectory;
    static boolean                                     debugEnabled      = SystemConfig.isDevelopmentMode;
    private static File                                privateDirectory;
    private static boolean                             usePrivateDirectory;

    /**
     * Because of the reluctant "+?", group 1 is the stem before the first "-" followed by a digit:
     * "mysql-connector-java-8.0.23.jar" gives "mysql-connector-java". The match is
     * case-insensitive, so ".JAR" matches.
     */
    private static final Pattern jarNamePattern      = Pattern
            .compile( "^(.+?)-[0-9].*[.]jar$", Pattern.CASE_INSENSITIVE );

    /**
     * from(String, PropCnr, Properties) consults these aliases only when the JDBC name has no
     * value.
     */
    static
    {
        // JDBC property names and their alternative names
        // in the Eclipse Database properties
        propertyAliases.put( "classpath", "jarList" );
        propertyAliases.put( "driverClassName", "driverClass" );
        propertyAliases.put( "url", "URL" );
    }

    /**
     * Set use of a private local directory for JDBC drivers.
     * 
     * The private directory is [userHomeDir]/.iizi/jdbc-drivers. Once set, it is used
     * as the JDBC drivers directory by "initialize(IFileURLResolver)".
     * 
     * If the directory does not exist and usePrivateDirectory is true, it is created.
     * If usePrivateDirectory is true, the JDBC drivers are copied to it on initialization.
     * 
     * If not called, the JDBC drivers directory is only provided by accessing resources from URL.
     * 
     * @param usePrivateDirectory if true, the JDBC jar directory is created if not existent
     *                            and the JDBC drivers are copied to it on initialization.
     *                            
     * @return null if use of a local private directory is configured,
     *         otherwise an error message explaining why.
     */
    public static String setUsePrivateDirectory(boolean usePrivateDirectory)
    {
        File dir = Utilities.getCanonicalFile( new File(
                System.getProperty( "user.home" ), ".iizi/jdbc-drivers" ) );

        if( !dir.exists() )
        {
            // With false, nothing is created and the directory must already exist.
            if( usePrivateDirectory == false )
            {
                return "Private user directory for JDBC drivers "
                        + "\"" + dir + "\" does not exist";
            }

            try
            {
                Files.createDirectories( dir.toPath() );
            }
            catch( IOException | InvalidPathException e )
            {
                return "Failed creating user directory for JDBC drivers "
                        + "\"" + dir + "\": " + e.getMessage();
            }
        }
        if( !dir.isDirectory() )
        {
            return "Private user directory for JDBC drivers "
                    + "\"" + dir + "\" is not a directory but a file";
        }

        // The fields change only on success, so a returned error message leaves the earlier
        // setting in place.
        JDBCHelper.usePrivateDirectory = usePrivateDirectory;
        privateDirectory = dir;
        return null;
    }

    /**
     * Initialize the class with a file URL resolver, and return
     * the resolved local driver directory.
     * 
     * @param resolver a resolver from a JAR file URL to a local file.
     * @throws IOException if the JDBC drivers directory cannot be located.
     */
    public static File initialize(IFileURLResolver resolver) throws IOException
    {
        // Initialization happens once: after a successful run, later calls ignore their resolver
        // and return driversDirectory. A failure thrown before the resolver is stored leaves it
        // null, so a later call retries.
        if( JDBCHelper.resolver == null )
        {
            String failure = "The JDBC drivers directory "
                    + "\"" + "jdbc-drivers" + "\" cannot be located";
            URL url = JDBCHelper.class.getClassLoader().getResource(
                    "jdbc-drivers" );

            if( url == null )
            {
                failure += ": URL resource not found";
            }
            else
            {
                File dir = null;

                try
                {
                    // A null resolver, or any exception from resolveURL, ends in the IOException
                    // below, with dir shown as null.
                    dir = resolver.resolveURL( url );
                    if( !dir.exists() )
                    {
                        failure += ": resource \"" + dir.getPath()
                                + "\" is not found from URL " + url;
                    }
                    else if( !dir.isDirectory() )
                    {
                        failure += ": resource \"" + dir.getPath()
                                + "\" is not a directory from URL " + url;
                    }
                    else
                    {
                        failure = null; // Do not throw an error
                        driversDirectory = dir;
                    }
                }
                catch( Exception e )
                {
                    failure += ": resource \"" + dir + "\" is not found from URL "
                            + url;
                }
            }
            if( failure != null )
            {
                throw new IOException( failure );
            }

            // This must be stored before copyJDBCDriversTo below. That method calls initialize
            // again, and because the resolver is already set, the nested call returns the resource
            // directory as the copy source instead of repeating the lookup.
            JDBCHelper.resolver = resolver;

            // A failure from here on leaves the resolver stored, so later calls skip these checks
            // and return driversDirectory as it stands.
            if( privateDirectory != null )
            {
                if( !privateDirectory.isDirectory() )
                {
                    throw new FileNotFoundException(
                            "Private user directory for JDBC drivers "
                                    + "\"" + privateDirectory + "\" is not found" );
                }

                if( usePrivateDirectory )
                {
                    UpdateJDBCDriversDirectory.copyJDBCDriversTo( privateDirectory, resolver );
                }
                driversDirectory = privateDirectory;
            }
        }
        return driversDirectory;
    }

    /**
     * @param dir a dir for relative paths in the classpath, may be 'null'
     */
    public static URL[] getClassLoaderURLs(File dir, String classpath)
            throws IOException
    {
        // Entries are comma-separated and trimmed, and blank ones are skipped. Relative entries
        // resolve against dir when it is given. With no classpath, dir is the only URL, and with
        // neither the result is empty. Any bad entry fails the whole call.
        Path dirRelative = null;
        ArrayList<URL> urls = new ArrayList<>();

        if( dir != null )
        {
            dir = Utilities.getCanonicalFile( dir );
            if( !dir.isDirectory() )
            {
                throw new FileNotFoundException( "The 'dir' parameter " + dir.getPath() + " is not a directory" );
            }
            try
            {
                dirRelative = dir.toPath( );
            }
            catch( InvalidPathException e )
            {
                throw new IOException( "Invalid path \"" + dir.getAbsolutePath( ) + "\"", e );
            }
        }
        if( classpath != null && !classpath.isEmpty() )
        {
            StringTokenizer st;

            for( st = new StringTokenizer( classpath, "," ); st
                    .hasMoreTokens(); )
            {
                String path = st.nextToken().trim();

                if( path.isEmpty() )
                {
                    continue;
                }

                File classpathElement = null;

                try
                {
                    classpathElement = resolveEntry( path, dirRelative );

                    // Files must end in ".jar" or ".zip" in any case; directories are accepted as
                    // they are.
                    if( classpathElement.isFile() )
                    {
                        // Check that the path matches a Jar or Zip file.
                        String name = classpathElement.getName();
                        int dot_pos = name.lastIndexOf( '.' );
                        String ext;

                        if( dot_pos < 0
                                || !((ext = name.substring( dot_pos + 1 ))
                                        .equalsIgnoreCase( "jar" ) || ext.equalsIgnoreCase( "zip" )) )
                        {
                            throw new IOException( "Path \"" + path
                                    + "\" (" + classpathElement.getPath()
                                    + ") is not a Jar or a Zip file" );
                        }
                    }
                    else if( !classpathElement.isDirectory() )
                    {
                        throw new FileNotFoundException( "Path \""
                                + path + "\" (" + classpathElement.getPath()
                                + ") is not found" );
                    }
                    urls.add( toClassLoaderURL( classpathElement ) );
                }
                catch( Exception e )
                {
                    // This also rewraps the IOExceptions thrown just above, so every entry failure
                    // carries this prefix. Only the cause's message is kept.
                    String info = "Invalid path \"" + path
                            + "\" for URL";

                    if( classpathElement != null )
                    {
                        info += " (" + classpathElement.getPath() + ")";
                    }
                    throw new IOException( info + ": " + e.getMessage() );
                }
            }
        }
        else if( dir != null )
        {
            try
            {
                urls.add( toClassLoaderURL( dir ) );
            }
            catch( Exception e )
            {
                throw new IOException( "Invalid path \"" + dir.getPath()
                        + "\" for URL: " + e.getMessage() );
            }
        }
        return urls.toArray( new URL[urls.size()] );
    }

    /**
     * Resolve a classpath entry; by default, the canonical path is
     * that of the entry. A glob wildcard "*" represents a sequence
     * of zero or more characters of a filename.
     * If a JAR entry is not found, the newest one of the JAR files
     * with the same name before the version number in the directory
     * is taken instead.
     * @return a 'File' for the path, canonical or possibly with a newer
     *         version of a missing JAR entry.
     */
    private static File resolveEntry(String path, Path dirRelative) throws IOException
    {
        // Both '/' and the platform separator count; with neither, sep is -1 and name is the whole
        // path.
        int sep = Math.max( path.lastIndexOf( '/' ),
                            path.lastIndexOf( File.separatorChar ) );
        String name = path.substring( sep + 1 );

        // Only the last name component may hold "*"; a "*" in a directory part is taken literally.
        if( name.indexOf( '*' ) >= 0 )
        {
            // Without a directory part, "." resolves to dirRelative, or to the working directory
            // when that is null.
            File dir = resolvePath( sep >= 0 ? path.substring( 0, sep ) : ".",
                                 dirRelative );
            // Only regular ".jar" files are candidates, even when the glob would also match other
            // names.
            File newest = findNewestJar( dir, toGlobPattern( name ) );

            if( newest == null )
            {
                throw new FileNotFoundException( "Path \""
                        + path + "\" (" + new File( dir, name ).getPath()
                        + ") matches no Jar file" );
            }
            ILog.INFO( JDBCHelper.class, "Database driver classpath entry \""
                    + path + "\" matched by " + newest.getPath() );
            return newest;
        }

        File entry = resolvePath( path, dirRelative );

        if( entry.exists() )
        {
            return entry;
        }

        // The JAR is not found: if the name is "stem-version.jar",
        // take the newest stem-*.jar file of the same directory.
        Matcher m = jarNamePattern.matcher( name );
        // E.g. a missing "derby-10.14.2.0.jar" gives the pattern "derby-[0-9].*[.]jar$", and the
        // newest such jar in the same directory is used. Quoting keeps dots in the stem literal,
        // and a null parent yields no match.
        File newest = m.matches( )
                ? findNewestJar( entry.getParentFile(),
                                 Pattern.compile(
                                     Pattern.quote( m.group( 1 ) )
                                         + "-[0-9].*[.]jar$",
                                     Pattern.CASE_INSENSITIVE ) )
                : null;

        if( newest != null )
        {
            ILog.WARNING( JDBCHelper.class, "Database driver classpath entry \""
                    + path + "\" (" + entry.getPath()
                    + ") is not found: the newest " + m.group( 1 )
                    + "-*.jar of its directory is used instead, "
                    + newest.getPath()
                    + " - name the entry " + m.group( 1 )
                    + "-*.jar in the classpath to make this permanent" );
            return newest;
        }
        // This entry may not exist; getClassLoaderURLs then reports it as not found.
        return entry;
    }

    /** Resolve a path name, canonical or relative to 'dirRelative' if not 'null'. */
    private static File resolvePath( String path, Path dirRelative )
    {
        // Path.resolve returns 'path' itself when it is absolute, so absolute entries ignore
        // dirRelative.
        return dirRelative != null
                ? Utilities.getCanonicalFile( dirRelative.resolve( path ).toFile() )
                : Utilities.getCanonicalFile( path );
    }

    /** Convert a filename pattern with "*" wildcards to a matching expression. */
    private static Pattern toGlobPattern(String name)
    {
        // Delimiters come back as tokens, so each "*" becomes ".*" and the text between is quoted:
        // "ojdbc*.jar" gives "\Qojdbc\E.*\Q.jar\E". Unlike jarNamePattern this is case-sensitive,
        // and matches() needs the whole name to match.
        StringBuilder m = new StringBuilder( );
        StringTokenizer st = new StringTokenizer( name, "*", true );

        for( ; st.hasMoreTokens(); )
        {
            String tok = st.nextToken( );

            m.append( tok.equals( "*" ) ? ".*" : Pattern.quote( tok ) );
        }
        return Pattern.compile( m.toString() );
    }

    /**
     * Return the JAR file of the given directory that matches 'expr',
     * whose version number is the most recent one.
     */
    private static File findNewestJar(File dir, Pattern expr)
    {
        File newest = null;
        // listFiles gives null for a non-directory or a listing error, and both yield null here.
        File[] content = dir != null ? dir.listFiles() : null;

        if( content != null )
        {
            for( File f : content )
            {
                String fName = f.getName();

                if( f.isFile()
                 && fName.toLowerCase().endsWith( ".jar" )
                 && expr.matcher( fName ).matches() )
                {
                    // On a tie the file listed first is kept, and File.listFiles defines no
                    // listing order.
                    if( newest == null
                     || compareVersions( fName, newest.getName( ) ) > 0 )
                    {
                        newest = f;
                    }
                }
            }
        }
        return newest;
    }

    /**
     * Compare two versions of the same file basename, e.g.
     * "mysql-connector-java-8.0.23.jar" > "mysql-connector-java-8.0.9.jar";
     * digits are compared numerically.
     */
    private static int compareVersions(String n1, String n2)
    {
        // Runs of digits are compared as numbers without parsing, so long runs cannot overflow.
        // Leading zeros are skipped, the longer run is greater, and runs of equal length compare
        // lexically. E.g. in "8.0.23" vs "8.0.9" the runs 23 and 9 have 2 and 1 digits, so the
        // first is newer.
        int i1 = 0, i2 = 0;

        for( ; i1 < n1.length() && i2 < n2.length(); )
        {
            char c1 = n1.charAt( i1 );
            char c2 = n2.charAt( i2 );

            if( Character.isDigit( c1 ) && Character.isDigit( c2 ) )
            {
                int e1 = i1, e2 = i2, s1 = i1, s2 = i2;

                for( ; e1 < n1.length( ) && Character.isDigit( n1.charAt( e1 ) ); ++e1 );
                for( ; e2 < n2.length( ) && Character.isDigit( n2.charAt( e2 ) ); ++e2 );
                // The scan stops one short of the run's end, so an all-zero run like "000" keeps
                // one digit and equals "0".
                for( ; s1 < e1 - 1 && n1.charAt( s1 ) == '0'; ++s1 );
                for( ; s2 < e2 - 1 && n2.charAt( s2 ) == '0'; ++s2 );

                int cmp = (e1 - s1) - (e2 - s2);

                if( cmp == 0 )
                {
                    // Same number of digits: compare lexically
                    cmp = n1.substring( s1, e1 ).compareTo( n2.substring( s2, e2 ) );
                }
                if( cmp != 0 )
                {
                    return cmp;
                }
                i1 = e1;
                i2 = e2;
            }
            else if( c1 != c2 )
            {
                // A digit against a non-digit makes the digit side greater, e.g. "v2.jar" >
                // "v.jar"; otherwise plain char order decides.
                return Character.isDigit( c1 ) ? 1
                                               : Character.isDigit( c2 ) ? -1
                                                                         : c1 - c2;
            }
            else
            {
                ++i1;
                ++i2;
            }
        }
        // When one name is used up, the one with more characters left over is greater; equal
        // remainders give 0.
        return (n1.length() - i1) - (n2.length() - i2);
    }

    /**
     * Convert a File to a class loader URL (for JAR files, the JAR URL,
     * not the "file:" URL of the file).
     */
    private final static URL toClassLoaderURL(File path) throws IOException
    {
        // Only ".jar" files get the XJarFile URL; ".zip" files and directories get a plain "file:"
        // URL.
        path = path.getCanonicalFile();
        return path.isFile()
            && path.getName().toLowerCase().endsWith( ".jar" )
                 ? XJarFile.getJarFile( path ).getURL()
                 : path.toURI().toURL();
    }

    /**
     * Create a new connection pool associated with a database described by a properties file.
     * 
     * @param name  the pool name
     * @param propFile the properties file defining the database.
     * 
     * @throws SQLException if database pool creation failed
     * @throws IOException  if loading the properties file failed
     */
    public static IDBConnectionPool from(String name, File propFile)
        throws IOException, SQLException
    {
        return from( name, propFile, (BiFunction<String, File, String>)null );
    }

    /**
     * Create a new connection pool associated with a database described by a properties file.
     * A "description" property is appended to the pool name.
     * 
     * @param name  the pool name
     * @param dbPropFile  database properties file
     * @param processor an optional processor used when loading the properties, may be null.
     * @throws SQLException if database pool creation failed
     * @throws IOException  if loading the properties file failed
     */
    public static IDBConnectionPool from(String name, File dbPropFile, BiFunction<String, File, String> processor)
        throws IOException, SQLException
    {
        Properties properties = DbcpConnectionPool.loadProperties( dbPropFile, processor );
        // The description is removed so it is not passed on as a pool property. Only a String
        // value is appended, e.g. "Main" becomes "Main - Sales".
        Object v = properties.remove( "description" );

        if( v instanceof String )
        {
            name += " - " + v;
        }
        return DbcpConnectionPool.create( name, dbPropFile, properties, null );
    }

    /**
     * Open a Derby database.
     * 
     * @param name the pool name
     * @param derby a Derby description from which to get JDBC driver properties
     *              
     * @return a connection pool for the Derby database.
     * 
     * @throws IOException if loading the properties failed
     * @throws SQLException if database pool creation failed
     */
    public static IDBConnectionPool from(String name, DerbyImpl derby)
        throws IOException, SQLException
    {
        return from( name, derby, null );
    }

    /**
     * Open a Derby database.
     * 
     * If the JDBC drivers directory contains a "dbconf.properties" file, the properties
     * are loaded from that directory, otherwise they are taken from the Derby description.
     * 
     * @param name the pool name
     * @param derby a Derby description from which to get JDBC driver properties
     * @param processor an optional processor used when loading the properties, may be null.
     *              
     * @return a connection pool for the Derby database.
     * 
     * @throws IOException if loading the properties failed
     * @throws SQLException if database pool creation failed
     */
    public static IDBConnectionPool from(String name, DerbyImpl derby, BiFunction<String, File, String> processor)
            throws IOException, SQLException
    {
        // This is null until initialize succeeds. With a null parent, new File looks for
        // "dbconf.properties" relative to the working directory.
        File path = JDBCHelper.driversDirectory;
        Properties properties;

        try
        {
            // A dbconf.properties in the drivers directory replaces the Derby properties
            if( new File( path, "dbconf.properties" ).isFile() )
            {
                properties = DbcpConnectionPool.loadProperties(
                        path,
                        processor );
            }
            else
            {
                properties = derby.getDefaultProperties();
            }
            Object v = properties.remove( "description" );

            if( v instanceof String )
            {
                name += " - " + v;
            }
        }
        catch( FileNotFoundException e )
        {
            properties = derby.getDefaultProperties();
        }

        return DbcpConnectionPool.create( name, path, properties, derby );
    }

    /**
     * Create a new connection pool associated with a database described by the properties
     * of a property container.
     * 
     * @param name  the pool name
     * @param cnr   a property container defining the properties
     *              used for a JDBC connection
     * @param parameters not used
     * @throws SQLException if database pool creation failed
     * @throws IOException if creating the pool failed
     */
    public static IDBConnectionPool from(String name, PropCnr cnr, Properties parameters)
        throws SQLException, IOException
    {
        // Only keys of DEFAULT_PROPERTIES are taken from the container, and 'parameters' is not
        // read.
        Properties properties = new Properties();
        String mappedKey;
        Object defaultValue;
        Object value;

        for( Map.Entry<String, Object> dbProperty
                : DbcpConnectionPool.DEFAULT_PROPERTIES.entrySet() )
        {
            Object actualKey;
            Object actualValue;

            mappedKey = dbProperty.getKey();
            defaultValue = dbProperty.getValue();
            actualKey = mappedKey;

            // Since && binds tighter than ||, the alias is read only when the container has no
            // value under the JDBC name. actualKey then holds whichever name gave the value, or
            // null if there is no alias.
            if( (value = cnr.getPropValue( (String)actualKey )) != null
             || (actualKey = propertyAliases.get( mappedKey )) != null
             && (value = cnr.getPropValue( (String)actualKey )) != null )
            {
                actualValue = value;
                if( debugEnabled )
                {
                    // The password value is never printed.
                    if( mappedKey.equals( "password" ) )
                    {
                        System.err.println( " * Found key 'password' --> '***** (hidden)'" );
                    }
                    else if( mappedKey.equals( actualKey ) )
                    {
                        System.err.println( " * Found key '" + mappedKey + "' --> " + actualValue );
                    }
                    else
                    {
                        System.err.println( " * Found key " + mappedKey + " --> " + actualValue
                                + ", named " + actualKey + " for the Eclipse Database properties" );
                    }
                }
                // Classes must match exactly, so an Integer where the default is a Long is logged
                // and skipped; a String[] default takes a String, the level name or number. Values
                // of other types that pass this test are dropped without a message.
                if( !defaultValue.getClass().equals( actualValue.getClass() )
                 && !(defaultValue instanceof String[] && actualValue instanceof String) )
                {
                    ILog.SEVERE( JDBCHelper.class, "Value for key \"" + actualKey + "\""
                            + " in property container (" + cnr.getReferencePropName() + ")"
                            + " found, but wrong class: "
                            + actualValue.getClass() + " != " + defaultValue.getClass()
                            + " = " + actualValue );
                    continue;
                }
                else if( actualValue instanceof String
                      || actualValue instanceof Boolean
                      || actualValue instanceof Integer
                      || actualValue instanceof Long )
                {
                    // The value is stored under the JDBC name even when found through the alias,
                    // e.g. a "jarList" value is put as "classpath", and as a String, the only
                    // type BasicDataSourceFactory reads.
                    properties.put( mappedKey, actualValue.toString() );
                }
            }
        }

        if( debugEnabled )
        {
            System.err.println( "--- JDBC properties for pool " + name + " ---" );
            for( Iterator<Map.Entry<Object, Object>> i = properties.entrySet()
                    .iterator(); i.hasNext(); )
            {
                Map.Entry<Object, Object> entry = i.next();
                Object key = entry.getKey();

                if( "password".equals( key ) )
                {
                    System.err.println( " - 'password' = '***** (hidden)'" );
                }
                else
                {
                    System.err.println( " - '" + entry.getKey()
                            + "' = '" + entry.getValue() + "'" );
                }
            }
        }
        // driversDirectory is null until initialize succeeds.
        return DbcpConnectionPool.create( name,
                                          driversDirectory,
                                          properties, null );
    }

    static void register(DbcpConnectionPool pool)
    {
        synchronized( pools )
        {
            pools.add( pool );
        }
    }

    static boolean unregister(DbcpConnectionPool pool)
    {
        synchronized( pools )
        {
            for( Iterator<DbcpConnectionPool> i = pools.iterator(); i.hasNext(); )
            {
                // Matches by identity and removes only the first occurrence.
                if( i.next() == pool )
                {
                    i.remove( );
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Dispose all connection pools, for instance on application exit.
     */
    public static int disposeAll()
    {
        DbcpConnectionPool[] poolArray;

        // The list is copied and cleared under the lock, and pools are closed outside it. Pools
        // registered meanwhile are not closed by this call.
        synchronized( pools )
        {
            poolArray = pools.toArray( new DbcpConnectionPool[pools.size()] );
            pools.clear();
        }
        for( DbcpConnectionPool pool : poolArray )
        {
            try
            {
                pool.closePool( false );
            }
            catch( SQLException e )
            {
                ILog.SEVERE( JDBCHelper.class, "Failed disposing database connection pool", e );
            }
        }
        // Counts every pool attempted, including those whose close failed.
        return poolArray.length;
    }
}
