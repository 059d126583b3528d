package com.galvedor.js.build;

import com.galvedor.IWebServerCompression;
import com.galvedor.SystemConfig;
import com.galvedor.js.build.HTMLSourceInfo.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  This JAVA executable performs the compression of the iiziApp HTML sources and their dependencies,
 *  copying the compressed AMD JavaScript files over their sources when building, cleaning up the development
 *  files that are no longer needed, and finally running the {@link RuntimeBuilderCompressor}.
 */
public class WebResourceCompressor {
    
    private static final AppSpec[] DEFAULT_TARGETS = {
            new AppSpec("iiziApp", true),
            new AppSpec("iiziApp", false),
            new AppSpec("zalteNexDesigner", false),
            new AppSpec("zalteNexDesignViewer", true),
            new AppSpec("zalteNexDesignViewer", false),
            new AppSpec("iiziVSViewer", false),
    };

    /** The targets used with the {@code -serverOnly} option. */
    private static final AppSpec[] SERVER_ONLY_TARGETS = {
            new AppSpec("iiziApp", true),
            new AppSpec("iiziApp", false),
            new AppSpec("iiziVSViewer", false),
    };
      
    /** List of root subdirectories that are to be cleaned from all non compressed development files not necessary anymore.*/
    private static final String[] cleanupRoots = { 
            "dojo",
            "iz",
            "TESTING"            
    };
    
    /** 
     * List of development files and subdirectories, relative to rootDir, that must be kept even though they are under one of the 
     * {@link #cleanupRoots }. All other non compressed files under these paths are deleted. Note that if a higher directory is kept
     * then there is no need to keep some of its subdirectories.
     */
    private static final String[] keptPaths = { 
            "dojo/dj",
            "common",
            "iz/cookies.min.js",
            "iz/dojoenv.min.js",
            "iz/gate-syntax.js",
            "iz/externalBrowserPages.js",
            "iz/appsIiziRun.js",
            "iz/css/dir.css",
            "iz/css/externalBrowserPages.css",
            "iz/css/iiziCommonMsg.css",
            "iz/css/iiziThemes.css",
            "iz/css/iiziDojoOverlay-ios7.css",
            "iz/m"
    };
    
    /**
     * Global verbose mode set by the {@code -verbose} option in parseArguments.
     * @see #main(String[])
     */
    private static boolean verbose;
    
    /**
     * Absolute root file system directory where the HTML sources and their dependencies
     * are to be found.
     */
    private static File rootDir;

    /**
     * Main class entry point for automated execution.
     * 
     * <p>Synopsis: <code>WebResourceCompressor [{@code -}verbose] [-build | -create | -clean] [-serverOnly] {@code rootDir}</code>
     * <dl>
     * <dt>{@code -} verbose</dt><dd>Enables additional output. When missing only errors are sent
     * to standard error output.
     * <dt><code>rootDir</code></dt><dd>Relative or absolute root directory that contains all 
     * sources to be processed.
     * </dl>
     * </p>
     * @param args Command line arguments
     * @see WebResourceCompressor
     */
    public static void main(String[] args) {
        // Only a failure ends the JVM with System.exit; on success main simply returns.
        int exitCode = WebResourceCompressor.parseArguments(args);
        if (exitCode != 0)
            System.exit(exitCode);
    }
    
    /**
     * Parses the arguments, ensures that Java cryptography is correctly installed, and then
     * launches the process.
     * @param args Command line arguments -- see {@link #main(String[])}.
     * @return Native Java command line exit code: zero in case of success, non zero if failure
     */
    private static int parseArguments(String[] args) {
        // The mode is -1 until an option picks one: 0 for -build, 1 for -create, 2 for -clean.
        // When several are given, the last one wins.
        int clean = -1;
        boolean serverOnly = false;
        for (String arg : args) {
        	if (arg.startsWith("-")) {
                // The dash is stripped and the option lowercased, so "-serverOnly" and
                // "-SERVERONLY" both match "serveronly".
                final String option = arg.substring(1).toLowerCase();
        	    switch (option) {
                    case "verbose": verbose = true; InfoFromSources.verbose = true; break;
                    case "build": clean = 0; break;
                    case "create": clean = 1; break;
                    case "clean": clean = 2; break;
                    case "serveronly": serverOnly = true; break;
                    default: return printUsage();
        	    }
                
            } else if (rootDir != null) {
                return printUsage();
            } else {
                try {
                    // The canonical form resolves relative paths and links. Any IOException here,
                    // including the one thrown for a non-directory, exits with code 2.
                    rootDir = new File(arg).getCanonicalFile();
                    if (!rootDir.isDirectory())
                        throw new FileNotFoundException();
                } catch (IOException ex) {
                    System.err.println("Root directory " + rootDir + " is not a directory");
                    return 2;
                }
        	}
        }
        // A mode and a root directory are both mandatory. An unknown option has already returned
        // the usage code 9.
        if (clean < 0 || rootDir == null)
            return printUsage();

        // This check runs only after the arguments are valid, and it shares exit code 9 with usage
        // errors.
        if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {
        	System.err.println("Java Unlimited Cryptography is missing or cannot be configured!\n"
                    + "iiziServer does not function if the Java Unlimited JCE Policy is not installed\n"
            		+ "in JRE/JDK lib/security directory.\n \n"
        	        + "Please download it from the Oracle Java site\n"
        		    + "and install it before continuing.\n \n"
        		    + "iiziServer cannot start.\n "
        	);
        	return 9;
        }
        final ArrayList<HTMLSourceInfo.Config> configs = new ArrayList<>();
        final AppSpec[] targets = serverOnly ? SERVER_ONLY_TARGETS : DEFAULT_TARGETS;
        try {
            final boolean create = clean == 0;
            // Every target is compressed first. Post-processing and the deletion of development
            // files start only once all configs exist, so no target is compressed after files were
            // removed. -create compresses only, and copies no AMD files.
            if (create || clean == 1) {
                for (AppSpec target : targets)
                    configs.add(WebResourceCompressor.compressHtmlSource(target.appName, create, target.minified));
                if (create) {
                    for (Config config : configs)
                        config.postProcess(verbose);
                    WebResourceCompressor.cleanUpDevFiles();
                }
                
            } else {
                // Clean mode looks up the existing config of each target, with its minify flag,
                // and asks it to clean up instead of compressing.
                final HTMLSourcesManager hsm = HTMLSourcesManager.getInstance(null, null);
                for (AppSpec target : targets) {
                    final File source = new File(rootDir, target.appName + ".html");
                    if (verbose)
                        System.out.println("Cleaning up for HTML source --> " + source.getCanonicalPath());
                    hsm.getHTMLSourceInfo(source).lookupConfig(target.minified, false, false).cleanUp(verbose);
                }
            }
            if (verbose)
                System.out.println("\nDone.\n");
            // Only -build runs RuntimeBuilderCompressor, after cleanup, with rootDir as its single
            // argument. Its static verbose flag must be set before the call.
            if (create) {
                RuntimeBuilderCompressor.verbose = verbose;
                RuntimeBuilderCompressor.main(new String[] { rootDir.getPath() });
            }
        } catch (Throwable e) {
            // Any Throwable, including an InternalError from getFile, is printed and turned into
            // exit code 1.
            e.printStackTrace(System.err);
            return 1;
        }
        return 0;
    }
    
    private static int printUsage() {
        System.err.println("WebResourceCompressor: syntax: WebResourceCompressor [-build] [-create] [-clean] [-serverOnly]");
        return 9;
    }
    
    /** The resolved files of place holders: rootDir-relative file names, or absolute names */
    private static final HashMap<String, File> resolvedFiles = new HashMap<>();
    
    /**
     * Returns the file or directory of a place holder, taken from the Java system property with the 
     * same name, or else from the first non comment line of the rootDir file with that name.
     * If the file does not exist, then an {@link InternalError} is thrown.
     * @return the resolved file or directory
     * @throws InternalError When it cannot be located, either through the Java system property,
     *                       or the place holder file.
     */
    public static synchronized File getFile(String placeHolder) {
        // Only successful resolutions are cached, so a failed place holder is retried on its next
        // use. The method is synchronized, so the lookup and the put happen together.
        File file = resolvedFiles.get(placeHolder);
        if (file == null) {
            // A system property with the same name takes precedence over the place holder file
            // under rootDir.
            final String placeHolderPath = System.getProperty(placeHolder);
            if (placeHolderPath != null) {
                file = new File(placeHolderPath);
                if (!file.exists())
                    throw new InternalError("\"" + placeHolder + "\" system property is not set to an existing file or directory");
            } else {
                final File phFile = new File(rootDir, placeHolder);
                try (final BufferedReader in = new BufferedReader(new FileReader(phFile))) {
                    while (true) {
                        String path = in.readLine();
                        if (path == null)
                            throw new InternalError("\"" + placeHolder + "\" file does not contain a file or directory name");
                        // Lines starting with ';' are comments. Only the first other line is used.
                        if (path.startsWith(";"))
                            continue;
                        // A leading '/' marks an absolute path. Any other path is taken relative
                        // to rootDir.
                        file = path.startsWith("/") ? new File(path) : new File(rootDir, path);
                        if (!file.exists())
                            throw new InternalError("\"" + placeHolder + "\" file specified the file or directory \"" + path + "\" that does not exist for root \""
                                                    + rootDir.getAbsolutePath() + "\"");
                        break;
                    }
                } catch (Throwable t) {
                    // Catching Throwable also wraps the InternalErrors thrown above and a missing
                    // place holder file. The first cause is kept.
                    throw new InternalError("Failure reading \"" + phFile.getAbsolutePath() + "\"", t);
                }
            }
            resolvedFiles.put(placeHolder, file);
        }
        return file;
    }
    
    /**
     * Compresses a given HTML source through the HTMLSourcesManager.
     * @param htmlSourcePath root directory relative path to HTML source file, without the ".html" extension
     * @param copyAMD Whether to copy the compressed AMD JavaScript files over their sources
     * @param minify   passed to the HTML source info when getting its configuration.
     * @return The corresponding Config object
     */
    private static Config compressHtmlSource(final String htmlSourcePath, final boolean copyAMD, boolean minify) throws IOException {
        try {
            final ISourceResolver srcResolver = new ISourceResolver() {
                @Override
                public File resolveSourcePath(String path) {
                    // A path of the form "$X$/a/b.js" resolves to getFile("X") joined with
                    // "a/b.js", and "$X$" alone resolves to getFile("X") itself. Paths without a
                    // closing '$' fall through to rootDir.
                    if (!path.isEmpty() && path.charAt(0) == '$') {
                        int dollar = path.indexOf('$', 1);
                        if (dollar > 0) {
                            final String globalName = path.substring(1, dollar);
                            File globalFile = resolvedFiles.get(globalName);
                            if (globalFile == null)
                                globalFile = WebResourceCompressor.getFile(globalName);
                            if (globalFile != null) {
                                String suffix = path.substring(dollar + 1);
                                if (suffix.startsWith("/"))
                                    suffix = suffix.substring(1);
                                return suffix.isEmpty() ? globalFile : new File(globalFile, suffix);
                            }
                        }
                    }
                    return new File(rootDir, path);
                }
            };
            // Insertion order keeps the copies in the order the redirections were reported. A
            // source reported twice keeps its last destination.
            final LinkedHashMap<File, File> redirs = new LinkedHashMap<>();
            final IWebServerCompression webServer = new IWebServerCompression() {
                @Override
                public void addFileRedirection(String path, File file) {}
                @Override
                public void addFileRedirection(File src, File dest) {
                    redirs.put(src, dest);
                }
            };
            final File htmlSource = new File(rootDir, htmlSourcePath + ".html");
            if (verbose)
                System.out.println("Compressing from HTML source --> " + htmlSource.getCanonicalPath());
            final Config config = HTMLSourcesManager.getInstance(webServer, srcResolver)
                                                    .getHTMLSourceInfo(htmlSource)
                                                    .getConfig(minify, false);
            config.compress(verbose);
            if (copyAMD) {
                for (Map.Entry<File, File> entry : redirs.entrySet()) {
                    if (verbose)
                        System.out.println("Compressed AMD JS -->" + entry.getKey().getCanonicalPath() + " --> " + entry.getValue().getCanonicalPath());
                    // The compressed destination overwrites its own source file, which is why this
                    // is done only in -build mode.
                    Files.copy(entry.getValue().toPath(), entry.getKey().toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return config;
        } catch (InvalidPathException e) {
            // InvalidPathException is unchecked and is rethrown as IOException to fit the declared
            // contract.
            throw new IOException("Invalid path", e);
        }
    }
    
    /**
     * Cleans up all directories under {@code rootDir} that are specified in {@link #cleanupRoots},
     * after the compression has been done. Only files and directories listed
     * in {@link #keptPaths} are kept by this method. All other files are removed, as well as directories left empty.
     */
    private static void cleanUpDevFiles() throws IOException, InvalidPathException {
        if (verbose)
            System.out.println("\nCleaning up compressed development files that are not longer needed:");
        final HashSet<File> kept = new HashSet<>();
        // Kept paths are canonicalized so that they compare equal to the canonical files met in
        // cleanDirectory.
        for (String path : keptPaths)
            kept.add(new File(rootDir, path).getCanonicalFile());
        for (String path : WebResourceCompressor.cleanupRoots) {
            final File dir = new File(rootDir, path);
            // Cleanup roots that do not exist are skipped.
            if (dir.isDirectory())
                WebResourceCompressor.cleanDirectory(dir.getCanonicalFile(), kept);
        }
    }
    
    private static void cleanDirectory(File dir, HashSet<File> kept) throws IOException, InvalidPathException {
        // A kept directory keeps its whole subtree untouched and is never counted.
        if (kept.contains(dir)) {
            if (verbose)
                System.out.println(" - keeping directory " + dir);
            return;
        }
        // listFiles returns null when the directory cannot be read, which aborts the cleanup.
        final File[] files = dir.listFiles();
        if (files == null)
            throw new IOException("Failed reading directory " + dir);
        int nDeleted = 0;
        int nKept = 0;
        for (File file : files) {
            file = file.getCanonicalFile();
            // Entries that are neither files nor directories are left in place.
            if (file.isDirectory()) {
                WebResourceCompressor.cleanDirectory(file, kept);
            } else if (file.isFile()) {
                if (kept.contains(file)) {
                    ++nKept;
                } else {
                    ++nDeleted;
                    Files.delete(file.toPath());
                }
            }
        }
        // The directory is listed again after the deletions and recursion. It is removed only when
        // it is left empty, subdirectories included. nDeleted counts only the direct files.
        final File[] remaining = dir.listFiles();
        if (remaining == null)
            throw new IOException("Failed reading directory " + dir);
        if (remaining.length == 0) {
            Files.delete(dir.toPath());
            if (WebResourceCompressor.verbose)
                System.out.println(" - deleted directory " + dir + " total " + nDeleted + " files deleted");
        } else if (WebResourceCompressor.verbose) {
            System.out.println(" - directory " + dir + " total " + nDeleted + " files deleted" + ", " + nKept + " files kept, remains " + remaining.length + " files and directories");
        }
    }

    /**
     * Simple structure used to store requested compression targets.
     */
    private static class AppSpec {
        final String appName;
        final boolean minified;
        
        AppSpec(String appName, boolean minified) {
            this.appName = appName;
            this.minified = minified;
        }
    }
}
