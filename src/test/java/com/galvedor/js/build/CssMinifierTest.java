/*
 * Checks both CSS minifier paths: the Node-based one when a suitable installation is present, and
 * the Java fallback when Node is switched off through a system property. The second test swaps in
 * a silent logger and restores the logger and property afterwards, since both are global state.
 */
package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CssMinifierTest {

    @TempDir
    Path dir;

    @Test
    void minifiesByLightningCssThroughNode() throws IOException {
        final LightningCssMinifier.NodeInstall node = LightningCssMinifier.currentNode();
        // The test is skipped, not failed, when no usable Node with the required lightningcss
        // version is found.
        assumeTrue(node.isUsable() && node.hasPinnedVersion(), "needs NODE_HOME and lightningcss 1.33.0 installed globally: " + node.error);
        // Whitespace is removed and "#ff0000" shortens to "red".
        assertEquals("a{color:red}", CssMinifier.minifyCssText("a { color: #ff0000 }", "a.css", true));
    }

    @Test
    void fallsBackToTheJavaCompressorWhenNodeIsOff() throws IOException {
        // The name of the system property that switches Node off, as the minifier reports it.
        final String error = LightningCssMinifier.resolveNode("off", null).error;
        // The property name is cut from the error text between "-D" and the first "=". The test
        // depends on the message keeping that form.
        final String property = error.substring(error.indexOf("-D") + 2, error.indexOf('='));
        final String previous = System.getProperty(property);
        // swapLogger returns the previous logger, which the finally block puts back.
        final CssMinifier.MinifierLogger logger = CssMinifier.swapLogger(new CssMinifier.MinifierLogger() {
            @Override public void info(String message) {}
            @Override public void warning(String message) {}
        });
        System.setProperty(property, "off");
        try {
            final File a = dir.resolve("a.css").toFile();
            // a.css starts with a byte order mark, and the expected output starts with "a{", so
            // the mark must be dropped.
            Files.writeString(a.toPath(), "\uFEFFa { color: #ff0000 }", StandardCharsets.UTF_8);
            Files.writeString(dir.resolve("b.css"), "b { margin: 0px; }");
            final File out = dir.resolve("out.css").toFile();
            // One file is named by its absolute path and one by a path relative to the directory
            // given first. Each minified file ends with a newline in the output.
            CssMinifier.minifyFilesTo(dir.toFile(), out, List.of(a.getPath(), "b.css"), false);
            assertEquals("a{color:red}\nb{margin:0}\n", Files.readString(out.toPath()));
            // The fallback is reported once for each distinct caller.
            final int reports = CssMinifier.messages.size();
            assertEquals("a{color:red}", CssMinifier.minifyCssText("a { color: #ff0000 }", "a.css", false));
            assertEquals("b{margin:0}", CssMinifier.minifyCssText("b { margin: 0px }", "b.css", false));
            // Each of the two calls adds exactly one message to the minifier's message list.
            assertEquals(reports + 2, CssMinifier.messages.size());
            // With true, the Node minifier is required, so it fails with IOException while Node is
            // off.
            assertThrows(IOException.class, () -> CssMinifier.minifyCssText("a{}", "a.css", true));
        } finally {
            if (previous == null)
                System.clearProperty(property);
            else
                System.setProperty(property, previous);
            // Runs after the property is restored, so the original logger returns even when an
            // assertion fails.
            CssMinifier.swapLogger(logger);
        }
    }
}
