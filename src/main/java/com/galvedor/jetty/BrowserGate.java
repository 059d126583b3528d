package com.galvedor.jetty;

import com.galvedor.ILog;

/**
 * Keeps the web browsers that cannot run the applications away from the application pages: they get the sorry page of the web root
 * instead.
 */
public final class BrowserGate {

    /**
     * What the sorry page tells about the application.
     *
     * @param name The name of the application, or null.
     * @param description The description, or null.
     * @param appStoreURL The URL of the application in the App Store, or null.
     * @param googlePlayURL The URL of the application in Google Play, or null.
     */
    public record AppInfo(String name, String description, String appStoreURL, String googlePlayURL) {
    }

    /** The log of the rejections. */
    static final RejectionLog REJECTIONS = new RejectionLog();

    private BrowserGate() {
    }

    /**
     * @param userAgent The "User-Agent" header, or null.
     * @return The reason why the web browser is rejected, or null when it is not.
     */
    static String rejects(String userAgent) {
        if (userAgent != null && (userAgent.contains("MSIE ") || userAgent.contains("Trident/"))) {
            return "Internet Explorer cannot run the application";
        }
        return null;
    }

    /**
     * @return The application ID, safe in the HTML and the scripts of a page.
     */
    static String encodeAppID(String appID) {
        var sb = new StringBuilder(appID.length());
        for (var c : appID.toCharArray()) {
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", c & 0xFF));
            }
        }
        return sb.toString();
    }

    /**
     * Fills the placeholders %%APPNAME%%, %%APPDESCRIPTION%%, %%APPSTOREURL%% and %%GOOGLEPLAYURL%% of the sorry page template.
     *
     * @param markup The template.
     * @param appInfo The application, or null when not known: the placeholders are then emptied.
     * @return The sorry page.
     */
    static String buildSorryPage(String markup, AppInfo appInfo) {
        return markup.replace("%%APPNAME%%", escape(appInfo != null ? appInfo.name() : null))
                .replace("%%APPDESCRIPTION%%", escape(appInfo != null ? appInfo.description() : null))
                .replace("%%APPSTOREURL%%", escape(appInfo != null ? appInfo.appStoreURL() : null))
                .replace("%%GOOGLEPLAYURL%%", escape(appInfo != null ? appInfo.googlePlayURL() : null));
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Logs the rejections.
     */
    static final class RejectionLog {

        /**
         * @param reason The reason of the rejection.
         * @param userAgent The "User-Agent" header.
         * @param appID The application ID.
         */
        void log(String reason, String userAgent, String appID) {
            ILog.INFO(BrowserGate.class, "Browser gate: " + reason + ", the sorry page is served for /app/" + truncate(appID, 64)
                    + "/ to \"" + truncate(userAgent, 256) + "\"");
        }

        /**
         * @return The text cut to at most max characters, "..." marking a cut; null stays null.
         */
        static String truncate(String s, int max) {
            return s == null || s.length() <= max ? s : s.substring(0, max) + "...";
        }
    }
}
