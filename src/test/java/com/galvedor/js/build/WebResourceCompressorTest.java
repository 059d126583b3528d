/*
 * Drives the web resource compressor through its argument parser inside this JVM, calling it by
 * reflection so no System.exit occurs. Between runs its static root directory and resolved-file
 * cache are reset. writeRoot puts the same HTML page under each server-only application name, with
 * CSS, local, remote and AMD scripts around it. -create must produce minified CSS, JS and AMD
 * output beside the sources and -clean must remove it. -build must also record a compressed
 * configuration, delete development sources and fill the runtime builder's resources.
 */
package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebResourceCompressorTest {

    /**
     * The link inside an ordinary comment must be ignored. The TRANSFORM blocks mark scripts for
     * local or remote builds and AMD modules under "$mods$".
     */
    private static final String HTML = """
            <!DOCTYPE html>
            <html><head>
            <meta name="theme" content="light">
            <link rel="stylesheet" href="iz/a.css">
            <link rel="stylesheet" href="common/c.css">
            <!-- <link rel="stylesheet" href="iz/old.css"> -->
            <!-- [TRANSFORM-LOCAL] -->
            <script src="iz/local.js"></script>
            <!-- [TRANSFORM-LOCAL] -->
            <!-- [TRANSFORM-REMOTE] -->
            <script src="iz/remote.js"></script>
            <!-- [TRANSFORM-REMOTE] -->
            <script src="iz/b.js"></script>
            <!-- [TRANSFORM-AMD] -->
            <script src="$mods$/mod.js"></script>
            <!-- [TRANSFORM-AMD] -->
            </head><body></body></html>
            """;

    @TempDir
    Path dir;

    /** The names of the HTML sources compressed with -serverOnly. */
    private static List<String> serverOnlyApps() throws ReflectiveOperationException {
        // The application names come from the tool's private target table, so the test follows any
        // change to it.
        final Field targets = WebResourceCompressor.class.getDeclaredField("SERVER_ONLY_TARGETS");
        targets.setAccessible(true);
        final List<String> names = new ArrayList<>();
        for (Object target : (Object[]) targets.get(null)) {
            final Field appName = target.getClass().getDeclaredField("appName");
            appName.setAccessible(true);
            // Several targets may share an application name, so duplicates are skipped while the
            // first order is kept.
            if (!names.contains(appName.get(target)))
                names.add((String) appName.get(target));
        }
        return names;
    }

    /** Runs the tool as its main does, without its System.exit, and returns the exit code. */
    private static int run(String... args) throws ReflectiveOperationException {
        final Field rootDir = WebResourceCompressor.class.getDeclaredField("rootDir");
        rootDir.setAccessible(true);
        // rootDir and the resolvedFiles cache keep values from the previous run, so both are reset
        // before each one.
        rootDir.set(null, null);
        final Field resolvedFiles = WebResourceCompressor.class.getDeclaredField("resolvedFiles");
        resolvedFiles.setAccessible(true);
        ((Map<?, ?>) resolvedFiles.get(null)).clear();
        final Method parse = WebResourceCompressor.class.getDeclaredMethod("parseArguments", String[].class);
        parse.setAccessible(true);
        // The array is cast to Object so reflection passes it as the single String[] parameter
        // instead of spreading it.
        return (int) parse.invoke(null, (Object) args);
    }

    private static void write(File root, String path, String text) throws IOException {
        final Path file = new File(root, path).toPath();
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private static String read(File root, String path) throws IOException {
        return Files.readString(new File(root, path).toPath());
    }

    private static void writeRoot(File root) throws Exception {
        for (String app : serverOnlyApps())
            write(root, app + ".html", HTML);
        write(root, "iz/a.css", "a { color: #ff0000; }\n");
        write(root, "common/c.css", "c { margin: 0px; }\n");
        write(root, "iz/local.js", "function localGreeting(name) { return 'hello ' + name; }\n");
        write(root, "iz/remote.js", "function remoteGreeting(name) { return 'hi ' + name; }\n");
        write(root, "iz/b.js", "var counter = 0;\n");
        write(root, "iz/m/mod.js", "define([], function () { var message = 'm'; return { message: message }; });\n");
        // The place holder "$mods$" names the AMD module directory.
        write(root, "mods", "; AMD modules\niz/m\n");
        write(root, "dojo/dev.js", "var dev = 1;\n");
    }

    @Test
    void createCompressesEachSourceAndCleanRemovesIt() throws Exception {
        final File root = dir.resolve("root").toFile();
        writeRoot(root);

        assertEquals(0, run("-create", "-serverOnly", root.getPath()));

        for (String app : serverOnlyApps()) {
            // Only files outside "common/" are merged into the remote CSS, and their colour is
            // minified.
            final String css = read(root, app + "-remote-build-min.css");
            assertTrue(css.startsWith("a{color:"), css);
            assertFalse(css.contains("margin"), "common/ files stay out: " + css);
            final String remote = read(root, app + "-remote-build-min.js");
            // The remote bundle carries the REMOTE block and the shared script but not the LOCAL
            // block.
            assertTrue(remote.contains("remoteGreeting") && remote.contains("counter") && !remote.contains("localGreeting"), remote);
            // Parameter names are shortened, so the word "name" must disappear from the bundle.
            assertFalse(remote.contains("name"), "compressed: " + remote);
            assertFalse(read(root, app + "-remote-build-amd/0-mod.js").contains("var message"));
            // -create writes no compressed configuration; only -build does.
            assertFalse(new File(root, app + "-remote-build-config.properties").exists());
        }
        // The first application is also compressed for a local instance.
        assertTrue(read(root, serverOnlyApps().get(0) + "-local-build-min.js").contains("localGreeting"));
        // -create leaves the sources alone.
        assertTrue(read(root, "iz/m/mod.js").contains("var message"));
        assertTrue(new File(root, "dojo/dev.js").isFile());

        assertEquals(0, run("-clean", "-serverOnly", root.getPath()));
        for (String app : serverOnlyApps())
            for (String suffix : new String[] { "min.css", "min.js", "amd" })
                assertFalse(new File(root, app + "-remote-build-" + suffix).exists(), suffix);

        // A second root directory is a usage error.
        assertEquals(9, run("-create", root.getPath(), root.getPath()));
    }

    @Test
    void buildCopiesCompressedAMDCleansAndRunsTheRuntimeBuilder() throws Exception {
        final LightningCssMinifier.NodeInstall node = LightningCssMinifier.currentNode();
        // -build minifies the template CSS through Node, so without a suitable Node the test is
        // skipped.
        assumeTrue(node.isUsable() && node.hasPinnedVersion(), "needs NODE_HOME and lightningcss 1.33.0 installed globally: " + node.error);
        // The runtime builder's sources lie beside the web root, as the tool expects them.
        final File ws = dir.toFile();
        // The root sits at "com.galvedor.js/js/root", where the tool looks for the runtime
        // builder's projects beside it.
        final File root = new File(ws, "com.galvedor.js/js/root");
        writeRoot(root);
        final String app = serverOnlyApps().get(0);
        // The product name is the application name without its "App" ending; "demoApp" would give
        // "demo".
        final String product = app.substring(0, app.length() - "App".length());
        final File template = new File(ws, product + "Run_CustomizedTemplate");
        write(template, "www/index.html", "<html>\n  <!-- template -->\n  <body>customized</body>\n</html>\n");
        write(template, "www/js/main.js", "function start(options) { return options; }\n");
        write(template, "www/js/msg.js", "var msg = { hello: 'Hello' };\n");
        write(template, "www/css/t.css", "t { color: #ff0000 }\n");
        write(template, "scripts/compress.sh", "echo compress\n");
        final File custom = new File(ws, product + "Run_Custom");
        write(custom, "www/index.html", "<html>\n  <!-- custom -->\n  <body>custom</body>\n</html>\n");
        write(custom, "www/js/main.js", "function start(options) { return options; }\n");
        final File devel = new File(ws, product + "RunDevel");
        write(devel, "www/jsc/d.js", "function develTool(value) { return value; }\n");
        write(devel, "www/D/dojo.js", "var dojo = {};\n");
        for (String d : new String[] { "www/js", "www/css", "www/images", "www/jquery", "www/jsr" })
            new File(devel, d).mkdirs();
        for (File project : new File[] { template, custom, devel })
            new File(project, "icons").mkdirs();
        final File resources = new File(ws, "com.galvedor.run/runtime-builder/resources");
        // A stale dojo.zip that the build must replace with a real archive.
        write(resources, "dojo.zip", "old");

        assertEquals(0, run("-build", "-serverOnly", root.getPath()));

        // The compressed configuration is recorded, the compressed AMD module replaces its source,
        // and the development files are gone.
        assertTrue(HTMLSourcesManager.getInstance(null, null).getHTMLSourceInfo(new File(root, app + ".html")).isCompressedConfigPresent(false));
        final String config = read(root, app + "-remote-build-config.properties");
        // The configuration names the remote bundle and keeps the page's theme meta value as a
        // setting.
        assertTrue(config.contains("js=" + app + "-remote-build-min.js") && config.contains("setting.theme=light"), config);
        assertFalse(read(root, "iz/m/mod.js").contains("var message"));
        // Development sources such as the dojo directory and the uncompressed CSS are deleted.
        assertFalse(new File(root, "dojo").exists());
        assertFalse(new File(root, "iz/a.css").exists());

        // The runtime builder's resources.
        assertEquals("<html> <body>custom</body> </html>", read(resources, "custom-index.html").trim());
        assertTrue(read(resources, "www-js/msg-customized.js").contains("Hello"));
        try (ZipFile www = new ZipFile(new File(resources, "www.zip"));
             ZipFile dojo = new ZipFile(new File(resources, "dojo.zip"));
             ZipFile scripts = new ZipFile(new File(resources, "scripts.zip"))) {
            // The zipped template CSS and common CSS are minified, each followed by a newline.
            assertEquals("t{color:red}\n", new String(www.getInputStream(www.getEntry("www/css/t.css")).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("c{margin:0}\n", new String(www.getInputStream(www.getEntry("www/common/c.css")).readAllBytes(), StandardCharsets.UTF_8));
            // The development script is compressed, so its parameter name "value" is gone.
            assertFalse(new String(www.getInputStream(www.getEntry("www/jsc/d.js")).readAllBytes(), StandardCharsets.UTF_8).contains("value"));
            assertTrue(dojo.getEntry("D/dojo.js") != null);
            assertTrue(scripts.getEntry("scripts/compress.sh") != null);
        }
    }
}
