package com.galvedor.js.build;

import com.galvedor.js.build.LightningCssMinifier.MinifyException;
import com.galvedor.js.build.LightningCssMinifier.NodeInstall;
import com.galvedor.js.build.compressors.CSSCompressor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Single entry point to minify CSS. When lightningcss can be used through
 * Node, CSS is minified by it. Otherwise (Node or lightningcss not usable, or
 * Node failing while minifying) the CSS is minified with the java
 * {@code CSSCompressor}, unless lightningcss is required, in which case an
 * {@link IOException} is thrown.
 *
 * <p>Each fallback to the java {@code CSSCompressor} is reported once, as a
 * warning, for each reason and distinct caller. When lightningcss works
 * through Node, a single line records it.
 */
final class CssMinifier {
    
    /** Maximum number of distinct fallback reports retained. */
    private static final int MAX_PENDING = 200;

    /**
     * The destination for the two kinds of minifier messages: warnings, and
     * the line emitted when lightningcss works through Node.
     */
    interface MinifierLogger {
        /** Informative message (logged when lightningcss is used). */
        void info(String message);
        /** Warning message (fallback and version mismatch messages). */
        void warning(String message);
    }

    /** The current destination -- the default prints to standard error. */
    private static volatile MinifierLogger logger = new MinifierLogger() {
        @Override
        public void info(String message) { System.err.println("[INFO] " + message); }
        @Override
        public void warning(String message) { System.err.println("[WARNING] " + message); }
    };

    /**
     * Replaces the destination of the minifier messages, and returns the
     * previous one (so as to be restored when done). {@code null} keeps the
     * current destination.
     */
    static MinifierLogger swapLogger(MinifierLogger logger) {
        // Passing null leaves the logger unchanged but still returns it, so the call can serve as
        // a query. The field is volatile, so a swap is seen by all threads.
        final MinifierLogger previous = CssMinifier.logger;
        if (logger != null)
            CssMinifier.logger = logger;
        return previous;
    }

    /**
     * The messages reported so far: each entry is a short single line,
     * prefixed with {@code "W "} for a warning or {@code "I "} for an
     * informative message.
     */
    final static java.util.ArrayList<String> messages = new java.util.ArrayList<>();
    /** The distinct fallback report keys already reported. */
    private static final java.util.HashSet<String> seenReports = new java.util.HashSet<>();
    
    /** The last reported lightningcss key, so that it is not repeated. */
    private static String lastReportKey;

    /**
     * Reports that the CSS falls back to the java {@code CSSCompressor},
     * once per reason and distinct caller.
     */
    private static void reportJavaFallback(NodeInstall status) {
        // The stack is captured here and reduced to at most three caller frames. Those frames,
        // with the status reason, form the deduplication key.
        final String caller = callerTrace(new Throwable().getStackTrace());
        final String report = "CSS is minified by the Java CSSCompressor, not by lightningcss through Node: "
                + status.error + " - called from " + caller;
        synchronized (messages) {
            // After MAX_PENDING distinct keys, further fallbacks are neither stored nor logged.
            // The check comes before the add, so the set never grows beyond 200.
            if (seenReports.size() >= MAX_PENDING)
                return;
            if (!seenReports.add(status.status + "|" + caller))
                return;
            messages.add("W " + report);
        }
        // Logging happens outside the lock, so a slow logger never blocks other reports. Logger
        // order can then differ from the order in messages.
        logger.warning(report);
    }

    /**
     * Reports that lightningcss is used, with its version, the Node version
     * and where lightningcss is found -- only once for a given lightningcss.
     * When the installed lightningcss is not the pinned version, the line is
     * emitted as a warning instead.
     */
    private static void reportLightningCss(NodeInstall status) {
        // Only a repeat of the last key is suppressed. Reporting A, then B, then A again emits A
        // twice.
        final String key = status.lightningDir + "|" + status.lightningVersion;
        final boolean pinned = status.hasPinnedVersion();
        String report = "CSS is minified by lightningcss " + status.lightningVersion
                        + " through Node " + status.nodeVersion + " (" +status.lightningDir + ")";
        if (!pinned)
            report += ": IIZI pins lightningcss 1.33.0 (BuildEnvironment.VER_LIGHTNINGCSS),"
                      + " the installed " + status.lightningVersion + " is used all the same, and its minified text can differ"
                      + " from that of the pinned version";
        synchronized (messages) {
            if (key.equals(lastReportKey))
                return;
            lastReportKey = key;
            messages.add((pinned ? "I " : "W ") + report);
        }
        if (pinned)
            logger.info(report);
        else
            logger.warning(report);
    }

    /**
     * Reduces a stack trace to a caller trace: the first three non minifier frames,
     * as {@code Class.method:line} joined by {@code " < "}.
     */
    static String callerTrace(StackTraceElement[] stack) {
        final StringBuilder sb = new StringBuilder();
        int frames = 0;
        for (StackTraceElement element : stack) {
            final String klass = element.getClassName();
            if (isClassOrInner(klass, "com.galvedor.js.build.Compressor")
                    || isClassOrInner(klass, "com.galvedor.js.build.CssMinifier")
                    || isClassOrInner(klass, "com.galvedor.js.build.LightningCssMinifier"))
                continue;
            if (frames > 0)
                sb.append(" < ");
            // Frame com.galvedor.x.Foo.bar at line 12 becomes "Foo.bar:12". Inner classes keep their
            // "Outer$Inner" form.
            sb.append(klass.substring(klass.lastIndexOf('.') + 1)).append('.').append(element.getMethodName());
            // A negative line number means it is unknown, and the ":line" suffix is left out.
            if (element.getLineNumber() >= 0)
                sb.append(':').append(element.getLineNumber());
            if (++frames >= 3)
                break;
        }
        return frames == 0 ? "(no caller)" : sb.toString();
    }
    
    /** {@code true} when {@code klass} is {@code prefix} itself or one of its inner classes. */
    private static boolean isClassOrInner(String klass, String prefix) {
        return klass.equals(prefix) || klass.startsWith(prefix + "$");
    }

    /**
     * Returns the error of the current lightningcss status.
     */
    static String describeLightningCssError() {
        return LightningCssMinifier.currentNode().error;
    }

    /**
     * Makes sure that the pinned lightningcss is available and usable, an IOException
     * being thrown otherwise.
     */
    static void ensureLightningCss() throws IOException {
        resolveLightningCss(true);
    }

    /**
     * Discovers the lightningcss minifier to be used, either required (throwing an
     * IOException when it cannot be used) or not (yielding {@code null} when it is not
     * usable -- the java compressor fallback then triggers).
     */
    private static NodeInstall resolveLightningCss(boolean required) throws IOException {
        final NodeInstall status = LightningCssMinifier.currentNode();
        if (status.isUsable()) {
            // When required, a usable but unpinned lightningcss is refused. When not required, it
            // is used with a warning.
            if (required && !status.hasPinnedVersion())
                throw new IOException("the pinned lightningcss is required to minify this CSS and another version is installed: IIZI pins lightningcss "
                        + "1.33.0 (BuildEnvironment.VER_LIGHTNINGCSS), the installed one is "
                        + status.lightningVersion + " (" + status.lightningDir
                        + "); install the pinned version globally for that Node (update-npm-modules)");
            reportLightningCss(status);
            return status;
        }
        if (required)
            throw new IOException("lightningcss through Node is required to minify this CSS and cannot be used: " + status.error);
        reportJavaFallback(status);
        return null;
    }

    /**
     * Handles a Node failure while minifying: throws an IOException when lightningcss is
     * required, otherwise reports the fallback to the java compressor.
     */
    private static void handleNodeFailure(MinifyException e, boolean required) throws IOException {
        final NodeInstall status = LightningCssMinifier.failNode("Node failed while minifying CSS: " + e.getMessage());
        if (required)
            throw new IOException("lightningcss through Node is required to minify this CSS and cannot be used: " + status.error, e);
        reportJavaFallback(status);
    }

    /**
     * Minifies CSS files into one output file, by lightningcss through Node when
     * possible, the java {@code CSSCompressor} otherwise, or throws when
     * {@code required} is set and lightningcss cannot be used.
     * @param baseDir the directory of the CSS paths, when they are not absolute
     * @param outputCss the minified CSS destination file
     * @param inputCssPaths the CSS (paths, absolute or relative to {@code baseDir}) to minify
     * @param required mandatory lightningcss minification when {@code true}
     */
    static void minifyFilesTo(java.io.File baseDir, java.io.File outputCss,
                         List<String> inputCssPaths, boolean required) throws IOException {
        // Declared outside the try so that an InvalidPathException can name the file being
        // processed.
        java.io.File css = null;
        try {
            final ArrayList<java.io.File> cssFiles = new ArrayList<>();
            for (String path : inputCssPaths) {
                css = new java.io.File(path);
                if (!css.isAbsolute())
                    css = new java.io.File(baseDir, path);
                css = css.getCanonicalFile();
                // All inputs are validated before a minifier is chosen, so a missing file fails
                // whichever minifier would run.
                if (!css.isFile())
                    throw new java.io.FileNotFoundException("CSS file " + css.getPath() + " is not found");
                cssFiles.add(css);
            }
            final NodeInstall status = resolveLightningCss(required);
            if (status != null) {
                try {
                    css = outputCss;
                    LightningCssMinifier.minifyFiles(status, cssFiles, outputCss);
                    // Success returns here. After a Node failure that is not required, every file
                    // falls through to the java compressor.
                    return;
                } catch (MinifyException e) {
                    handleNodeFailure(e, required);
                }
            }
            final StringBuilder allCss = new StringBuilder();
            for (java.io.File input : cssFiles) {
                css = input;
                String cssText = new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8);
                // A leading UTF-8 BOM is stripped so it does not end up in the middle of the
                // concatenated output.
                if (!cssText.isEmpty() && cssText.charAt(0) == '\uFEFF')
                    cssText = cssText.substring(1);
                // Each file is compressed on its own and followed by a newline.
                allCss.append(CSSCompressor.compress(cssText, input.getPath()));
                allCss.append('\n');
            }
            // CREATE with TRUNCATE_EXISTING replaces any previous output entirely.
            css = outputCss;
            Files.writeString(outputCss.toPath(), allCss, StandardCharsets.UTF_8,
                              StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (InvalidPathException e) {
            if (css != null)
                throw new IOException("Invalid path \"" + css.getPath() + '\"', e);
            throw new IOException("Invalid path", e);
        }
    }

    /**
     * Minifies one CSS source already in memory -- by lightningcss through
     * Node when possible, the java {@code CSSCompressor} otherwise.
     * @param css the input css
     * @param sourceName the source name reported by the minifiers (reports and errors)
     * @param lightningCSS {@code true} when lightningcss through Node is required
     * @return css minified CSS
     */
    static String minifyCssText(String css, String sourceName, boolean lightningCSS) throws IOException {
        // A null input fails even when the fallback would be used. The source name is appended
        // only when given.
        if (css == null)
            throw new IOException("input CSS source is null" + (sourceName != null ? ": " + sourceName : ""));
        final NodeInstall status = resolveLightningCss(lightningCSS);
        if (status != null) {
            try {
                return LightningCssMinifier.minifyText(status, css, sourceName);
            } catch (MinifyException e) {
                handleNodeFailure(e, lightningCSS);
            }
        }
        // This is reached when lightningcss is not usable, or after a Node failure that was not
        // required.
        return CSSCompressor.compress(css, sourceName);
    }
}
