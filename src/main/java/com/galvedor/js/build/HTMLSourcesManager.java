package com.galvedor.js.build;

import com.galvedor.IWebServerCompression;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Keeps the {@link HTMLSourceInfo} of each HTML source, and the web server and source resolver they work with.
 */
public class HTMLSourcesManager {

    private static HTMLSourcesManager instance;

    private final HashMap<File, HTMLSourceInfo> infos = new HashMap<>();

    /** Told of the compressed files to serve; null when none is (cleaning up). */
    IWebServerCompression webServer;

    /** Resolves the dependency paths; null resolves them against the directory of their HTML source. */
    ISourceResolver sourceResolver;

    private HTMLSourcesManager() {
    }

    /**
     * @param webServer the web server told of the compressed files, or null
     * @param sourceResolver the resolver of the dependency paths, or null
     * @return the manager, now working with the given web server and resolver
     */
    public static synchronized HTMLSourcesManager getInstance(IWebServerCompression webServer, ISourceResolver sourceResolver) {
        if (instance == null)
            instance = new HTMLSourcesManager();
        instance.webServer = webServer;
        instance.sourceResolver = sourceResolver;
        return instance;
    }

    /**
     * @param htmlSource an HTML source file
     * @return its source info, the same for each call on the same file
     * @throws FileNotFoundException when the file does not exist
     */
    public synchronized HTMLSourceInfo getHTMLSourceInfo(File htmlSource) throws IOException {
        final File file = htmlSource.getCanonicalFile();
        if (!file.isFile())
            throw new FileNotFoundException("HTML source " + file + " is not found");
        return infos.computeIfAbsent(file, f -> new HTMLSourceInfo(this, f));
    }

    /** The file of a dependency path. */
    File resolve(String path, File htmlDir) {
        final ISourceResolver resolver = sourceResolver;
        return resolver != null ? resolver.resolveSourcePath(path) : new File(htmlDir, path);
    }
}
