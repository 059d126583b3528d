package com.galvedor.app.builder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

// Resolves the <java.home>/jmods placeholder used in ProGuard settings files. On JDKs without the
// 'jmods' directory, the placeholder is replaced with a cached folder under
// ${user.home}/.iizi/jdk-lib-cache that contains one Jar per Java module, named as the module.
// The cache folder is keyed on the JDK identity found in its 'release' file.
public class JdkLibraryResolver
{
    private JdkLibraryResolver()
    {
    }

    public static void main(String[] args)
    {
        try
        {
            if (args.length != 1)
                throw new IOException("Usage: JdkLibraryResolver <proguard-settings-file>");

            File settingsFile = new File(args[0]).getCanonicalFile();

            if (!settingsFile.isFile())
                throw new IOException("File '" + settingsFile.getPath() + "' does not exist");

            // The output is written next to the settings file with "-jmods" appended to its name.
            // It is written even when nothing is replaced.
            File outputFile = new File(settingsFile.getParentFile(), settingsFile.getName() + "-jmods");
            File javaHome = new File(System.getProperty("java.home")).getCanonicalFile();

            String content = Files.readString(settingsFile.toPath(), StandardCharsets.UTF_8);
            String jmodPath = null;

            // Replacement happens only on a Java 25 or later runtime whose own home lacks
            // jmods/java.base.jmod, and only if the placeholder is present.
            if (Runtime.version().feature() >= 25 && !new File(javaHome, "jmods/java.base.jmod").isFile() && content.contains("<java.home>/jmods"))
            {
                jmodPath = resolveLibraryPath(javaHome, null).getPath();

                // The path is quoted when it contains a space, so it is read as a single path.
                if (jmodPath.indexOf(' ') >= 0)
                    jmodPath = "\"" + jmodPath + "\"";

                // Every occurrence of the placeholder is replaced.
                content = content.replace("<java.home>/jmods", jmodPath);
            }

            Files.writeString(outputFile.toPath(), content, StandardCharsets.UTF_8);

            System.out.println(jmodPath == null
                ? "No change required, copied '" + settingsFile.getName() + "' to '" + outputFile.getName() + "'"
                : "Replaced '<java.home>/jmods' with '" + jmodPath + "' in '" + outputFile.getName() + "'");
        }
        catch (Exception xt)
        {
            System.err.println("JdkLibraryResolver: " + xt.getMessage());
            // Every failure, including a wrong argument count, ends with exit code 1.
            System.exit(1);
        }
    }

    // Returns the folder to use as replacement of the <java.home>/jmods folder: the JDK's own jmods
    // folder if it contains java.base.jmod, else the cached folder of module Jars, created if needed.
    // The monitor, if not null, is notified of each module done and checked for cancellation.
    public static File resolveLibraryPath(File javaHome, IAppBuildMonitor monitor) throws IOException
    {
        File canonicalHome = javaHome.getCanonicalFile();

        File jmodsFolder = new File(canonicalHome, "jmods");

        if (new File(jmodsFolder, "java.base.jmod").isFile())
            return jmodsFolder; // Regular JMod folder, nothing to do here

        // Both 'release' and 'lib/modules' are required. 'release' gives the cache name and the
        // module image provides the classes.
        if (!new File(canonicalHome, "release").isFile() || !new File(canonicalHome, "lib/modules").isFile())
            throw new IOException("File '" + canonicalHome.getPath() + "' is not a JDK home directory");

        File cacheFolder = new File(new File(System.getProperty("user.home"), ".iizi/jdk-lib-cache"), buildCacheName(canonicalHome));

        // A java.base.jar is taken to mean a complete cache, since the folder only appears through
        // the rename below.
        if (hasBaseJar(cacheFolder))
            return cacheFolder;

        // Extract module Jars to a temporary location and then rename it atomically, so that the
        // cache folder is only visible once complete. Concurrent processes each use their own
        // temporary folder.
        File tempFolder = new File(cacheFolder.getPath() + ".tmp-" + ProcessHandle.current().pid() + '-' + System.nanoTime());

        try
        {
            copyModulesToJars(canonicalHome, tempFolder, monitor);

            try
            {
                Files.move(tempFolder.toPath(), cacheFolder.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            catch (IOException xt)
            {
                // A failed move is accepted when the cache already holds java.base.jar.
                if (!hasBaseJar(cacheFolder)) // Fine if another process created the cache meanwhile
                    throw xt;
            }
        }
        finally
        {
            // After a successful move the temporary folder no longer exists, so this only clears
            // partial output.
            deleteRecursively(tempFolder);
        }

        return cacheFolder;
    }

    private static boolean hasBaseJar(File folder)
    {
        return new File(folder, "java.base.jar").isFile();
    }

    // Builds the name of the cache folder from the implementor, version and architecture found in
    // the JDK 'release' file.
    private static String buildCacheName(File javaHome) throws IOException
    {
        String implementor = null;
        String version = null;
        String osArch = null;

        for (String line : Files.readAllLines(new File(javaHome, "release").toPath(), StandardCharsets.UTF_8))
        {
            int pos = line.indexOf('=');

            // Lines without '=', or starting with '=', are ignored.
            if (pos <= 0)
                continue;

            String property = line.substring(0, pos).trim();
            String value = line.substring(pos + 1).trim();

            // Remove the enclosing double-quotes of the value
            if (value.length() >= 2 && value.charAt(0) == '"' && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);

            switch (property)
            {
                case "IMPLEMENTOR":
                    implementor = value;
                    break;

                // JAVA_RUNTIME_VERSION always wins over JAVA_VERSION, whichever line comes first.
                case "JAVA_RUNTIME_VERSION":
                    version = value;
                    break;

                case "JAVA_VERSION":
                    if (version == null)
                        version = value;
                    break;

                case "OS_ARCH":
                    osArch = value;
                    break;
            }
        }

        if (version == null)
            throw new IOException("No Java version found in '" + javaHome.getPath() + "/release'");

        // Example: IMPLEMENTOR="Some Vendor", JAVA_RUNTIME_VERSION="25+36", OS_ARCH="x86_64" gives
        // "some-vendor-25+36-x86_64". Letters are lowercased and characters outside a-z, 0-9, '.',
        // '+', '_' and '-' become '-'.
        String id = (implementor == null ? "unknown" : implementor) + '-' + version + '-' + (osArch == null ? "unknown" : osArch);
        StringBuilder name = new StringBuilder(id.length());

        for (int i = 0; i < id.length(); i++)
        {
            char c = Character.toLowerCase(id.charAt(i));
            boolean legal = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '+' || c == '_' || c == '-';
            name.append(legal ? c : '-');
        }

        return name.toString();
    }

    private static void copyModulesToJars(File javaHome, File outputFolder, IAppBuildMonitor monitor) throws IOException
    {
        Files.createDirectories(outputFolder.toPath());

        // Passing java.home opens the module image of the given JDK rather than the running one.
        Map<String, String> env = Collections.singletonMap("java.home", javaHome.getPath());

        try (FileSystem jimage = FileSystems.newFileSystem(URI.create("jrt:/"), env))
        {
            List<Path> modules = new ArrayList<>();

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(jimage.getPath("/modules")))
            {
                for (Path module: stream)
                {
                    modules.add(module);
                }
            }

            // Modules are sorted so they are processed in a stable order.
            Collections.sort(modules);

            for (Path module: modules)
            {
                if (monitor != null && monitor.isCanceled())
                    throw new IOException("Operation canceled");

                List<Path> classFiles = new ArrayList<>();
                collectClassFiles(module, classFiles);
                Collections.sort(classFiles); // So that the content of the final Jar is deterministic

                File jar = new File(outputFolder, module.getFileName().toString() + ".jar");

                try (JarOutputStream output = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jar))))
                {
                    for (Path classFile: classFiles)
                    {
                        // Entry names are relative to the module root, e.g.
                        // "java/lang/Object.class".
                        output.putNextEntry(new JarEntry(module.relativize(classFile).toString()));
                        Files.copy(classFile, output); // Streams the file content directly to the Jar output stream
                        output.closeEntry();
                    }
                }

                if (monitor != null)
                    monitor.worked(1); // One module done
            }
        }
    }

    private static void collectClassFiles(Path folder, List<Path> output) throws IOException
    {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder))
        {
            for (Path entry: stream)
            {
                if (Files.isDirectory(entry))
                {
                    collectClassFiles(entry, output); // Nested package folder
                }
                else
                {
                    String name = entry.getFileName().toString();

                    // Only class files are kept. Other resources are not copied.
                    if (name.endsWith(".class") && !name.equals("module-info.class"))
                        output.add(entry); // module-info.class files are skipped
                }
            }
        }
    }

    private static void deleteRecursively(File file)
    {
        // listFiles returns null for a missing path or a plain file, so recursion stops there.
        // Delete failures are ignored.
        File[] children = file.listFiles();

        if (children != null)
        {
            for (File child: children)
            {
                deleteRecursively(child);
            }
        }

        file.delete();
    }
}
