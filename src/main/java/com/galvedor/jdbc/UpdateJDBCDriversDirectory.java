/*
 * Mirrors the bundled JDBC drivers directory into a local destination directory, then makes that
 * destination the drivers directory used by JDBCHelper. copyJDBCDriversTo checks the destination
 * and asks JDBCHelper.initialize for the source directory. It then walks the source recursively
 * with copyDirectory, which recreates subdirectories and copies only files whose size or bytes
 * differ. The static derbyRunning flag suppresses the copy but still switches the drivers
 * directory. A command-line entry point runs the same copy for a single destination argument.
 */
package com.galvedor.jdbc;

import com.galvedor.IFileURLResolver;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class UpdateJDBCDriversDirectory
{
    /**
     * When true, copyJDBCDriversTo logs and skips the copy, but still sets the destination as the
     * drivers directory.
     */
    static boolean derbyRunning;
    /**
     * ILog level for every action message, fixed at construction: 3 in development mode and 5
     * otherwise.
     */
    private final int logLevel;

    /**
     * First argument: destination directory.
     */
    public static void main(String[] args)
    {
        // Exit status 9 reports a wrong argument count; status 1 reports a failed copy.
        if( args.length != 1 )
        {
            System.err.println( UpdateJDBCDriversDirectory.class.getName( )
                    + ": syntax: UpdateJDBCDriversDirectory destination_directory" );
            System.exit( 9 );
        }
        try
        {
            // The anonymous resolver overrides nothing, so the resource URL is resolved through
            // the interface's default methods.
            copyJDBCDriversTo( Utilities.getCanonicalFile( new File( args[0] ) ),
                               new IFileURLResolver()
                               {
                               } );
        }
        catch( IOException e )
        {
            System.err.println( UpdateJDBCDriversDirectory.class.getName( )
                + " failed: " + e.getMessage( ) );
            System.exit( 1 );
        }
    }

    /**
     * Copy the JDBC drivers to a directory, which then becomes the JDBC drivers directory.
     * @param dir destination directory for the JDBC drivers.
     * @param resolver a resolver from a JAR file URL to a local file.
     * @throws IOException if the destination directory is not found or copying failed.
     */
    public static void copyJDBCDriversTo(File dir,
                                         IFileURLResolver resolver)
        throws IOException
    {
        dir = Utilities.getCanonicalFile( dir );
        if( !dir.exists() )
        {
            throw new java.io.FileNotFoundException(
                    "Destination directory \"" + dir + "\" does does not exist" );
        }
        if( !dir.isDirectory() )
        {
            throw new java.io.FileNotFoundException(
                    "Destination directory \"" + dir + "\" is not a directory" );
        }
        if( derbyRunning )
        {
            ILog.INFO( UpdateJDBCDriversDirectory.class,
                       "Derby Database server is running, ignoring updating the JDBC drivers directory " + dir );
        }
        else
        {
            // When this is reached from JDBCHelper.initialize, JDBCHelper.resolver is already set,
            // so this nested initialize just returns the resource directory found there. When
            // reached first from main, it performs the lookup and throws IOException if the
            // resource directory is missing.
            new UpdateJDBCDriversDirectory( ( SystemConfig.isDevelopmentMode
                    ? 3 : 5 ) )
                            .copyDirectory( "",
                                            JDBCHelper.initialize( resolver ),
                                            dir );
        }
        // Runs even when the copy was skipped for Derby, so the destination becomes the drivers
        // directory in both cases.
        JDBCHelper.driversDirectory = dir;
    }

    /**
     * Compare 2 JAR, or any file, files.
     * @param from source file.
     * @param to  destination file.
     * @return true if the content is the same.
     * @throws NullPointerException if a file is null.
     */
    private static boolean isUnchanged(File from, File to)
        throws IOException
    {
        // A missing destination fails isFile and forces a copy. Comparing lengths first avoids
        // reading both files when sizes differ, and mismatch returns -1 only for identical
        // content.
        return
            to.isFile()
                && from.length() == to.length()
                && Files.mismatch( from.toPath( ), to.toPath( ) ) == -1;
    }

    private UpdateJDBCDriversDirectory(int logLevel)
    {
        this.logLevel = logLevel;
    }

    private void copyDirectory(String indent,
                               File fromDir,
                               File toDir)
            throws IOException
    {
        if( ! toDir.exists( ) )
        {
            // createDirectory does not create parents. Recursive calls arrive here only after the
            // parent was created or verified, and copyJDBCDriversTo checks that the top-level
            // destination exists.
            Files.createDirectory( toDir.toPath( ) );
            logAction( indent, "- created directory ", toDir, null );
        }
        logAction( indent, "- processing directory ", toDir, fromDir );
        if( ! toDir.isDirectory( ) )
        {
            throw new FileNotFoundException(
                    "Destination directory \"" + toDir + "\" is not a directory" );
        }

        File[] fromFiles = fromDir.listFiles( );

        if( fromFiles == null )
        {
            throw new IOException( "Failed listing directory \"" + fromDir + "\"" );
        }
        indent += "   ";
        // Files present only in the destination are left in place; nothing is deleted.
        for( File fromFile : fromFiles )
        {
            final String fName = fromFile.getName( );
            final File toFile = new File( toDir, fName );

            if( fromFile.isDirectory( ) )
            {
                copyDirectory( indent, fromFile, toFile );
            }
            else if( isUnchanged( fromFile, toFile ) )
            {
                logAction( indent, "- file unchanged ", toFile, null );
            }
            else
            {
                // Skips the existence check when the message would not be logged anyway.
                if( ILog.isLogged( this.logLevel ) )
                {
                    if( toFile.exists( ) )
                    {
                        logAction( indent, "- updating file ", toFile, fromFile );
                    }
                    else
                    {
                        logAction( indent, "- copy file ", toFile, fromFile );
                    }
                }
                Files.copy(
                    fromFile.toPath( ),
                    toFile.toPath( ),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES );
                long modified = fromFile.lastModified( );

                // Re-applies the source timestamp when the copy did not preserve it, and fails the
                // whole update if it cannot be set.
                if( modified != toFile.lastModified( )
                 && !toFile.setLastModified( modified ) )
                {
                    throw new IOException(
                            "Failed setting last modified date"
                                + " of destination copied file "
                                + "\"" + toFile + "\": " + Utilities.formatDate( modified ) );
                }
            }
        }
    }

    private void logAction(String indent, String description, File toFile, File fromFile)
    {
        // The message string is built only when this level is enabled.
        if( ILog.isLogged( this.logLevel ) )
        {
            String msg = indent + description + toFile;

            if( fromFile != null )
            {
                msg += " from " + fromFile;
            }
            ILog.log( this.logLevel, "UpdateJDBCDrivers", msg );
        }
    }
}
