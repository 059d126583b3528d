package com.galvedor.jetty;

import com.galvedor.ILog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The page templates of the web root and the injection of scripts into pages.
 */
final class PageTemplates {

    /** The sorry page of the browser gate, in the web root. */
    static final String SORRY_PAGE = "iiziAppSorry.html";

    private PageTemplates() {
    }

    /**
     * @param root The web root.
     * @return The sorry page template, or null when the web root has none.
     */
    static String sorryPageTemplate(String root) {
        var file = new File(root, SORRY_PAGE);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            ILog.WARNING(PageTemplates.class, "Failed reading the sorry page \"" + file + "\": " + e);
            return null;
        }
    }

    /**
     * Inserts a script before the end of the head of a page, else before the end of its body, else at its end.
     *
     * @param page The page.
     * @param script The script markup, or null for none.
     * @return The page with the script.
     */
    static String injectScript(String page, String script) {
        if (script == null || script.isEmpty()) {
            return page;
        }
        var lower = page.toLowerCase(Locale.ROOT);
        var i = lower.indexOf("</head>");
        if (i < 0) {
            i = lower.indexOf("</body>");
        }
        return i < 0 ? page + script : page.substring(0, i) + script + page.substring(i);
    }
}
