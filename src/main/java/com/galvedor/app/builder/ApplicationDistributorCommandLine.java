/*
 * Builds a distribution Jar for each project directory named on the command line, one project at a
 * time. main reads an optional -silent flag and checks for unlimited cryptography. It then calls
 * initialize once to set up the static property factory, property manager and plugin loader that
 * every build reuses. buildProject runs buildDistribution and turns its exceptions into a numeric
 * result, and main exits with the count of failed directories. buildDistribution loads, verifies
 * and resolves the project, writes a temporary Jar, test-loads it through an AppFactory, and only
 * then copies it to the destination.
 */
package com.galvedor.app.builder;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.app.BuildException;
import com.galvedor.app.CancelException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.PluginLoader;
import com.galvedor.server.app.AppFactory;
import com.galvedor.text.DefaultInfoHolder;
import com.galvedor.text.ValidationKStringInfoProviderHolder;
import com.galvedor.util.XJarFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

// Command line utility to build and distribute iiziApp application from project files (project directory containing the "App" folder.)
public class ApplicationDistributorCommandLine
{
    // Properties for creating source elements.
    private static PropFactory propFactory;
    /**
     * Set by initialize before any project is built; shared by every ApplicationDistributor
     * created in buildDistribution.
     */
    private static PropMgr propMgr;
    private static PluginLoader pluginLoader;
    
    // Display execution messages
    private static boolean verbose = true;

    // Build distribution jar from configurations in directories. Each directory must be a module project.
    public static void main(String[] args)
    {
        long start = System.nanoTime();

        // Index of the first project directory: 0, or 1 when -silent is given.
        int directoryIndex = 0;

        if (args.length == 0)
            printUsageAndExit();

        // The flag is matched case-insensitively and only as the first argument; "-silent" given
        // alone still has no directory, so usage is printed.
        if (args[0].toLowerCase().equals("-silent"))
        {
            verbose = false;
            directoryIndex++;
            
            if (args.length < 2)
                printUsageAndExit();
        }

        if (verbose)
            printBanner();

        // Exits with status 9 before any project is processed.
        if (!SystemConfig.HAS_UNLIMITED_CRYPTO)
        {
            System.err.println("Java Unlimited Cryptography is missing or cannot be configured!\n" +
                               "ApplicationDistributor does not function if the Java Unlimited JCE Policy is not installed\n" +
                               "in JRE/JDK lib/security directory.\n\n" +
                               "Please download it from the Oracle Java site\n" +
                               "and install it before continuing.\n\n" +
                               "iiziServer cannot start.\n");
            System.exit(9);
        }

        initialize();

        int errorCount = 0;
        
        // directoryIndex is advanced inside the body when the File is created, not in the loop
        // header.
        for (int length = args.length; directoryIndex < length;)
        {
            if (verbose)
                System.out.println("\nProcessing '" + args[directoryIndex] + "':\n");

            File dir = new File(args[directoryIndex++]);  // Project path
            
            try
            {
                // On failure the path is kept as given, and the directory test below still decides
                // whether it is usable.
                dir = dir.getCanonicalFile();
            }
            catch (IOException ignored)
            {
            }

            // A missing directory counts as one failure and the remaining arguments are still
            // processed.
            if (!dir.isDirectory())
            {
                System.out.println(" - Directory does not exist: " + dir.getPath());
                errorCount++;
            }
            else
            {
                // Any nonzero result counts once, whatever the kind of failure.
                if (buildProject(dir) != 0)
                    errorCount++;
            }
        }

        if (verbose)
            System.out.println("\nDone, elapsed time " + Utilities.formatDurationNanos(System.nanoTime() - start) + ".\n");
        
        // The exit status is the number of failed directories, e.g. two bad directories out of
        // five exit with 2; with no failure main returns normally.
        if (errorCount != 0)
            System.exit(errorCount);
    }

    private static void printBanner()
    {
        System.out.println("\n" +
                           "iiziApp Distribution builder (version " + SystemConfig.VERSION_BUILD + "):\n" +
                           "========================================" +
                           "================================".substring(0, SystemConfig.VERSION_BUILD.length()) + "\n\n" +
                           "(C) Copyright Example Corp, 2026.\n" +
                           "All rights reserved.");
    }

    /**
     * Exits with status 99 after showing the banner and syntax.
     */
    private static void printUsageAndExit()
    {
        printBanner();
            
        System.out.println(
                "\n" +
                "Syntax: java -ea -server -Xmx256m -classpath ... com.galvedor.app.builder.ApplicationDistributorCommandLine [-silent] project-dir-1 ... project-dir-N\n\n" +
                "Note 1: Java sources are NOT compiled, all the class files must be compiled before invoking the iiziApp Distribution builder.\n" +
                "Note 2: Any plugins such as Database, Terminal or Web Services must include the appropriate Jar files in the classpath.\n");
        
        System.exit(99);
    }

    /**
     * Must run before buildProject, since buildDistribution reads the static fields set here; a
     * failure loading property definitions exits with status 100.
     */
    private static void initialize()
    {
        // Set Run mode to designer
        RunMode.setRunMode(RunMode.DESIGNER, runnable -> {/* Don't care */});
        
        // Set the log level
        ILog.setLogLevel(3);

        // Use the same loader for all plugins
        ClassLoader loader = ApplicationDistributorCommandLine.class.getClassLoader();

        // Create a property factory for creating new source elements. 
        propFactory = new PropFactory(1, loader);

        try
        {
            propFactory.loadPropDefinitions();
        }
        catch (IOException xc)
        {
            System.out.println("\nFailed loading the property framework\n");
            xc.printStackTrace(System.out);
            System.exit(100);
        }

        // Create the property manager
        propMgr = propFactory.createPropertyManager(1, null);
      
        // Create the plugin loader.
        pluginLoader = new PluginLoader(propFactory, loader);
    }

    /**
     * Returns 0 on success, 9 on cancel, 1 for BuildException or PropException, 2 for IOException
     * or InvalidPathException, 3 for anything else; the header line is printed even in silent
     * mode.
     */
    private static int buildProject(File projectDirectory)
    {
        try
        {
            long start = System.nanoTime();
            System.out.println("Building project " + projectDirectory.getPath());

            buildDistribution(projectDirectory);

            if (verbose)
                System.out.println("Done, in " + Utilities.formatDurationNanos(System.nanoTime() - start));
            
            return 0;
        }
        catch (CancelException xt)
        {
            return 9;
        }
        catch (BuildException xt)
        {
            System.out.println("\n* Build failure: " + xt.getMessage());
            return 1;
        }
        catch (PropException xt)
        {
            System.out.println("\n* Build failure: " + xt.getMessage());
            xt.printStackTrace(System.out);

            // The parent is listed rather than the failing property itself, so the failing
            // property is shown in its context.
            GProp prop = xt.getProperty();                
            GProp parent = prop.getParent();

            // List the parent if there is one
            if (parent != null)
                prop = parent;
            
            prop.list(System.out);

            return 1;
        }
        catch (IOException | InvalidPathException xt)
        {
            System.out.println("\n* Build failure: " + xt.getMessage());
            xt.printStackTrace(System.out);
            
            // A PropException wrapped in an I/O failure gets the same property listing as a direct
            // PropException.
            if (xt.getCause() instanceof PropException)
            {
                GProp prop = ((PropException)xt.getCause()).getProperty();                
                GProp parent = prop.getParent();

                // List the parent if there is one
                if (parent != null)
                    prop = parent;

                prop.list(System.out);
            }

            return 2;
        }
        catch (Throwable xt)
        {
            System.out.println("\n* Build failure:\n");
            xt.printStackTrace(System.out);
            return 3;
        }
    }

    /**
     * The steps must run in this order: load, verify, resolve references, create resource
     * operations, create the Jar, then test-load it. The success flag makes sure gen is disposed
     * once, either right after the Jar is created or in the outer finally when an earlier step
     * throws.
     */
    private static void buildDistribution(File projectDirectory) throws IOException, PropException, CancelException, InvalidPathException
    {
        ApplicationDistributor gen = new ApplicationDistributor(propFactory, propMgr, pluginLoader, verbose);
        boolean success = false;
        
        try
        {
            if (verbose)
                System.out.println(" - Loading application distribution configuration for Module project '" + projectDirectory.getName() + '\'');
            
            gen.loadApplicationDefinition(projectDirectory);

            if (verbose)
                System.out.println(" - Verifying");
            
            // A non-null verification message aborts the build as an IOException, which
            // buildProject maps to result 2.
            String error = gen.verifyModules();
            
            if (error != null)
                throw new IOException(error);
            
            if (verbose)
                System.out.println(" - Resolving references");

            // Installed before resolveReferences so that text validation during resolution uses
            // this application's container.
            DefaultInfoHolder.setKStringInfoProviderHolder(new ValidationKStringInfoProviderHolder(gen.appCnr, null));
            
            ArrayList<String> warnings = new ArrayList<>();
            ArrayList<String> messages = new ArrayList<>();
            
            gen.resolveReferences(warnings, messages);
                
            // Entries in messages are errors, and any error fails the build. For example, 2 errors
            // and 1 warning give "Application contains 2 errors and 1 warning:" followed by each
            // error line and then each warning line.
            int errorCount = messages.size();
                        
            if (errorCount > 0)
            {
                StringBuilder text = new StringBuilder("Application contains ").append(errorCount).append(errorCount > 1 ? " errors" : " error");

                int warningCount = warnings.size();
                
                if (warningCount > 0) // Also report the warnings in the error message
                    text.append(" and ").append(warningCount).append(warningCount > 1 ? " warnings" : " warning");

                text.append(':');
                
                for (String msg: messages)
                    text.append("\n - [ERROR]\t").append(msg);
        
                for (String msg: warnings)
                    text.append("\n - [WARNING]\t").append(msg);
            
                throw new BuildException(text.toString());
            }
            
            // Warnings alone never fail the build; they are only printed in verbose mode.
            if (verbose)
            {
                int warningCount = warnings.size();
                
                if (warningCount > 0)
                {
                    StringBuilder text = new StringBuilder("Application contains ").append(warningCount).append(warningCount > 1 ? " warnings:" : " warning:");

                    for (String msg: warnings)
                        text.append("\n - [WARNING]\t").append(msg);
                    
                    if (verbose)
                        System.out.println(text.append('\n').toString());
                }
            }
            
            if (verbose)
                System.out.println(" - Creating file operations");
            
            // Add all resources to distribution
            gen.createResourceOperations(null);

            if (verbose)
                System.out.println(" - Creating temporary application Jar");
            
            // Create the build file in temporary folder
            File tempFile = gen.createJar(null);
            gen.dispose();                          // No further use
            // From here gen is already disposed, so the outer finally must not dispose it again.
            success = true;
            
            AppFactory factory = null;
            
            try
            {
                if (verbose)
                    System.out.println(" - Verifying application Jar file");
                
                // Prepare the application for test. This will load the file in jar.
                XJarFile.clearLoadedFilesList();
                // The temporary Jar is loaded as a test application, with the loaded-files list
                // cleared before loading and again afterwards.
                factory = new AppFactory("TEST", Collections.emptySet(), null, gen, tempFile, null);

                // The app installation must be initialized to get a valid Atom.ENV property
                EnvProps envProps = new EnvProps(Atom.ENV);
                // As the existing comment notes, the root is initialized with an ENV property set
                // before prepare is called.
                factory.getAppRoot().initialize(factory, envProps);
     
                // A positive count of preparation errors fails the build; for example, 3 gives
                // "failed with 3 errors".
                int errorCount2 = factory.prepare(null, new HashSet<>()); // No progress indicator

                XJarFile.clearLoadedFilesList();
                
                if (errorCount2 > 0)
                    throw new BuildException("The application distribution failed with " + errorCount2 + " error" + (errorCount2 > 1 ? "s" : ""));
                
                // Obtained only after the test load succeeds, so a failed build leaves any
                // existing destination Jar unchanged.
                File destinationFile = gen.getDestinationJar(projectDirectory);
                
                if (verbose)
                    System.out.println(" - Copying temporary Jar to destination file '" + destinationFile.getPath() + '\'');
                
                // Copy generated Jar
                Files.copy(tempFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            finally
            {
                if (factory != null)
                    factory.dispose();
                
                // The temporary Jar is deleted whether the copy succeeded or not.
                tempFile.delete();
            }            
        }
        finally
        {
            // Covers failures before the Jar was created, when gen has not yet been disposed.
            if (!success)
                gen.dispose();
        }
    }
}
