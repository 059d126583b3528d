package com.galvedor.js.build.compressors;

import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * The java CSS minifier, used when lightningcss through Node cannot be used: the YUI Compressor's
 * {@link CssCompressor}.
 */
public final class CSSCompressor {

    private CSSCompressor() {
    }

    /**
     * @param css the CSS to minify
     * @param name the name of the CSS source, for the error message
     * @return the minified CSS
     */
    public static String compress(String css, String name) throws IOException {
        try {
            final StringWriter out = new StringWriter(css.length());
            // -1: no line breaks are inserted.
            new CssCompressor(new StringReader(css)).compress(out, -1);
            return out.toString();
        } catch (IOException | RuntimeException e) {
            throw new IOException("Failed minifying the CSS of " + name + ": " + e.getMessage(), e);
        }
    }
}
