package com.galvedor.js.build;

import com.galvedor.IWebServerCompression;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * The dependencies of one HTML source, for a local or remote instance and for development or production
 * (see {@link TransformHTMLSource}), and their compressed form.
 * <p>
 * Compressing a configuration writes, beside the HTML source {@code name.html}, the files
 * {@code name-local-build-min.css} and {@code name-local-build-min.js} (with {@code remote} for a remote
 * instance) that hold its stylesheets and scripts, minified one after the other, and the directory
 * {@code name-local-build-amd} with each AMD script compressed on its own; the web server is told to serve
 * them. Files under {@code common/} are left out of the compression and stay named as they are. Post-processing
 * records the compressed configuration in {@code name-local-build-config.properties}, where it is found at
 * the next start.
 */
public class HTMLSourceInfo {

    private final HTMLSourcesManager manager;
    private final File htmlFile;
    private final String baseName;

    /** The configurations read from the HTML source, by {@link #index(boolean, boolean)}. */
    private final Config[] sourceConfigs = new Config[4];
    /** The compressed configurations, local at 1 and remote at 0. */
    private final Config[] compressedConfigs = new Config[2];

    HTMLSourceInfo(HTMLSourcesManager manager, File htmlFile) {
        this.manager = manager;
        this.htmlFile = htmlFile;
        final String name = htmlFile.getName();
        baseName = name.endsWith(".html") ? name.substring(0, name.length() - 5) : name;
    }

    /**
     * The configuration to use: the compressed one for production when there is one, else the one read from
     * the HTML source.
     * @param local for a local instance, else for a remote one
     * @param devel for development, else for production
     */
    public synchronized Config getConfig(boolean local, boolean devel) throws IOException {
        if (!devel && isCompressedConfigPresent(local))
            return lookupConfig(local, false, true);
        return lookupConfig(local, devel, false);
    }

    /**
     * @param local for a local instance, else for a remote one
     * @param devel for development, else for production; not used for the compressed configuration
     * @param compressed the compressed configuration, else the one read from the HTML source
     * @return the configuration, null for a compressed one that does not exist
     */
    public synchronized Config lookupConfig(boolean local, boolean devel, boolean compressed) throws IOException {
        if (compressed) {
            final int i = local ? 1 : 0;
            if (compressedConfigs[i] == null && outputFile(local, "config.properties").isFile())
                compressedConfigs[i] = readCompressedConfig(local);
            return compressedConfigs[i];
        }
        final int i = index(local, devel);
        if (sourceConfigs[i] == null) {
            final String html;
            try {
                html = TransformHTMLSource.getInstance().transform(htmlFile, local, devel, false);
            } catch (ParseException e) {
                throw new IOException("Invalid HTML source " + htmlFile + ": " + e.getMessage(), e);
            }
            final InfoFromSources info = new InfoFromSources(html, htmlFile.getPath());
            sourceConfigs[i] = new Config(local, devel, info.cssList, info.jsList, info.amdList, info.settings);
        }
        return sourceConfigs[i];
    }

    /**
     * @param local for a local instance, else for a remote one
     * @return whether the production configuration has been compressed
     */
    public synchronized boolean isCompressedConfigPresent(boolean local) {
        return compressedConfigs[local ? 1 : 0] != null || outputFile(local, "config.properties").isFile();
    }

    private static int index(boolean local, boolean devel) {
        return (local ? 2 : 0) + (devel ? 1 : 0);
    }

    /** The output file of a compressed configuration, e.g. "app-remote-build-min.js". */
    private File outputFile(boolean local, String suffix) {
        return new File(htmlFile.getParentFile(), baseName + (local ? "-local" : "-remote") + "-build-" + suffix);
    }

    private Config readCompressedConfig(boolean local) throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(outputFile(local, "config.properties").toPath())) {
            properties.load(in);
        }
        final Properties settings = new Properties();
        for (String key : properties.stringPropertyNames())
            if (key.startsWith("setting."))
                settings.put(key.substring(8), properties.getProperty(key));
        return new Config(local, false, split(properties.getProperty("css")), split(properties.getProperty("js")),
                          split(properties.getProperty("amd")), settings);
    }

    private static List<String> split(String list) {
        return list == null || list.isEmpty() ? List.of() : Arrays.asList(list.split("\n"));
    }

    /**
     * Compresses a configuration read from the HTML source.
     */
    private synchronized void compress(Config source, boolean verbose) throws IOException {
        final File dir = htmlFile.getParentFile();
        final IWebServerCompression webServer = manager.webServer;
        final List<String> css = new ArrayList<>();
        final List<String> js = new ArrayList<>();
        final List<String> cssPaths = new ArrayList<>();
        final List<File> jsFiles = new ArrayList<>();
        for (String path : source.cssList)
            if (path.startsWith("common/"))
                css.add(path);
            else
                cssPaths.add(manager.resolve(path, dir).getPath());
        for (String path : source.jsList)
            if (path.startsWith("common/"))
                js.add(path);
            else
                jsFiles.add(manager.resolve(path, dir));
        if (!cssPaths.isEmpty()) {
            final File output = outputFile(source.local, "min.css");
            if (verbose)
                System.out.println(" - minifying " + cssPaths.size() + " CSS files to " + output);
            CssMinifier.minifyFilesTo(dir, output, cssPaths, false);
            css.add(output.getName());
            if (webServer != null)
                webServer.addFileRedirection(output.getName(), output);
        }
        final Compressor compressor = Compressor.getInstance(dir);
        if (!jsFiles.isEmpty()) {
            final File output = outputFile(source.local, "min.js");
            if (verbose)
                System.out.println(" - compressing " + jsFiles.size() + " JS files to " + output);
            compressor.invokeJSCompressor(jsFiles, output, Compressor.Level.SIMPLE);
            js.add(output.getName());
            if (webServer != null)
                webServer.addFileRedirection(output.getName(), output);
        }
        final File amdDir = outputFile(source.local, "amd");
        int n = 0;
        for (String path : source.amdList) {
            final File input = manager.resolve(path, dir).getCanonicalFile();
            final File output = new File(amdDir, (n++) + "-" + input.getName());
            Files.createDirectories(amdDir.toPath());
            if (verbose)
                System.out.println(" - compressing AMD " + input + " to " + output);
            compressor.invokeJSCompressor(input, output, Compressor.Level.SIMPLE);
            if (webServer != null)
                webServer.addFileRedirection(input, output);
        }
        compressedConfigs[source.local ? 1 : 0] = new Config(source.local, false, css, js, source.amdList, source.settings);
    }

    /**
     * Records the compressed configuration, so that it is found at the next start.
     */
    private synchronized void writeCompressedConfig(boolean local, boolean verbose) throws IOException {
        final Config config = compressedConfigs[local ? 1 : 0];
        if (config == null)
            throw new IOException("The " + (local ? "local" : "remote") + " configuration of " + htmlFile + " is not compressed");
        final Properties properties = new Properties();
        properties.setProperty("css", String.join("\n", config.cssList));
        properties.setProperty("js", String.join("\n", config.jsList));
        properties.setProperty("amd", String.join("\n", config.amdList));
        for (String key : config.settings.stringPropertyNames())
            properties.setProperty("setting." + key, config.settings.getProperty(key));
        final File file = outputFile(local, "config.properties");
        if (verbose)
            System.out.println(" - writing compressed configuration " + file);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            properties.store(out, "Compressed configuration of " + htmlFile.getName());
        }
    }

    /**
     * Deletes the files of the compressed configuration.
     */
    private synchronized void cleanUp(boolean local, boolean verbose) throws IOException {
        compressedConfigs[local ? 1 : 0] = null;
        for (String suffix : new String[] { "min.css", "min.js", "config.properties", "amd" }) {
            final Path path = outputFile(local, suffix).toPath();
            if (!Files.exists(path))
                continue;
            if (verbose)
                System.out.println(" - deleting " + path);
            try (Stream<Path> paths = Files.walk(path)) {
                for (Path p : paths.sorted(Comparator.reverseOrder()).toList())
                    Files.delete(p);
            }
        }
    }

    /**
     * The dependencies and settings of a configuration: paths as the HTML source names them, or the names of
     * the compressed files.
     */
    public class Config {
        public final List<String> cssList;
        public final List<String> jsList;
        public final List<String> amdList;
        public final Properties settings;

        private final boolean local;
        private final boolean devel;

        Config(boolean local, boolean devel, List<String> cssList, List<String> jsList, List<String> amdList, Properties settings) {
            this.local = local;
            this.devel = devel;
            this.cssList = List.copyOf(cssList);
            this.jsList = List.copyOf(jsList);
            this.amdList = List.copyOf(amdList);
            this.settings = settings;
        }

        /**
         * Compresses the dependencies of this configuration, as read from the HTML source.
         */
        public void compress(boolean verbose) throws IOException {
            HTMLSourceInfo.this.compress(lookupConfig(local, devel, false), verbose);
        }

        /**
         * Records the compressed configuration, once all the configurations are compressed.
         */
        public void postProcess(boolean verbose) throws IOException {
            writeCompressedConfig(local, verbose);
        }

        /**
         * Deletes the files of the compressed configuration.
         */
        public void cleanUp(boolean verbose) throws IOException {
            HTMLSourceInfo.this.cleanUp(local, verbose);
        }
    }
}
