package com.galvedor.js.build;

import com.googlecode.htmlcompressor.compressor.HtmlCompressor;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Compresses the web resources: JavaScript with the Closure Compiler, CSS with lightningcss through
 * Node (see {@link CssMinifier}) and HTML with the HtmlCompressor.
 */
public class Compressor {

    /** The JavaScript compression level. */
    public enum Level {
        /** Whitespace and comments removed, local names shortened. */
        SIMPLE(CompilationLevel.SIMPLE_OPTIMIZATIONS);

        final CompilationLevel compilationLevel;

        Level(CompilationLevel compilationLevel) {
            this.compilationLevel = compilationLevel;
        }
    }

    private static Compressor instance;

    /** The root directory of the sources, for the source names in error messages. */
    private final File rootDir;

    private Compressor(File rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * @param rootDir the root directory of the sources to compress
     * @return the compressor, created on first use for that root directory
     */
    public static synchronized Compressor getInstance(File rootDir) {
        if (instance == null || !instance.rootDir.equals(rootDir))
            instance = new Compressor(rootDir);
        return instance;
    }

    /**
     * Makes sure that the CSS can be minified by the pinned lightningcss through Node.
     * @throws IOException when it cannot, with the reason
     */
    public static void requireNodeForCSS() throws IOException {
        CssMinifier.ensureLightningCss();
    }

    /**
     * Compresses an HTML file: comments and extra white space are removed.
     */
    public static void compressHTML(File input, File output, Charset charset) throws IOException {
        final String html = Files.readString(input.toPath(), charset);
        Files.writeString(output.toPath(), new HtmlCompressor().compress(html), charset);
    }

    /**
     * Minifies a CSS file by lightningcss through Node, which is required.
     */
    public void invokeCSSCompressorWithNode(File input, File output) throws IOException {
        CssMinifier.minifyFilesTo(input.getParentFile(), output, List.of(input.getPath()), true);
    }

    /**
     * Compresses a JavaScript file.
     */
    public void invokeJSCompressor(File input, File output, Level level) throws IOException {
        invokeJSCompressor(List.of(input), output, level);
    }

    /**
     * Compresses JavaScript files, in their order, into one output file.
     * @throws IOException when a file cannot be read or written, or the compiler finds errors
     */
    public void invokeJSCompressor(List<File> inputs, File output, Level level) throws IOException {
        final List<SourceFile> sources = new ArrayList<>();
        for (File input : inputs)
            sources.add(SourceFile.fromCode(sourceName(input), Files.readString(input.toPath(), StandardCharsets.UTF_8)));
        final CompilerOptions options = new CompilerOptions();
        level.compilationLevel.setOptionsForCompilationLevel(options);
        // Each output stands alone: no polyfills or "use strict" are added to it.
        options.setLanguageOut(CompilerOptions.LanguageMode.NO_TRANSPILE);
        options.setRewritePolyfills(false);
        options.setEmitUseStrict(false);
        options.setOutputCharset(StandardCharsets.UTF_8);
        final com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler(new PrintStream(OutputStream.nullOutputStream()));
        // SIMPLE keeps the global and property names, so the compiler needs no externs.
        final Result result = compiler.compile(List.of(), sources, options);
        if (!result.success) {
            final StringBuilder sb = new StringBuilder("JavaScript compression failed for " + sourceName(inputs.get(0)));
            for (JSError error : result.errors)
                sb.append("\n  ").append(error);
            throw new IOException(sb.toString());
        }
        Files.writeString(output.toPath(), compiler.toSource(), StandardCharsets.UTF_8);
    }

    /** The path of a file relative to the root directory when it lies under it, else its full path. */
    private String sourceName(File file) {
        final String root = rootDir.getAbsolutePath() + File.separator;
        final String path = file.getAbsolutePath();
        return path.startsWith(root) ? path.substring(root.length()) : path;
    }
}
