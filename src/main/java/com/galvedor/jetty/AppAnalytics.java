package com.galvedor.jetty;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The Google Analytics tag of the application pages.
 */
public final class AppAnalytics {

    /**
     * The analytics settings of an application.
     *
     * @param measurementId The measurement ID ("G-...").
     * @param consent Whether the visitor's consent is required: analytics storage is then denied until granted.
     * @param appName The name of the application, or null.
     */
    public record Settings(String measurementId, boolean consent, String appName) {
    }

    private AppAnalytics() {
    }

    /**
     * @param settings The settings, or null.
     * @param isDevelopmentMode Whether the server runs in development mode, where nothing is measured.
     * @return The tag markup, or null when there is none.
     */
    static String script(Settings settings, boolean isDevelopmentMode) {
        if (settings == null || settings.measurementId() == null || isDevelopmentMode) {
            return null;
        }
        var id = jsString(settings.measurementId());
        var sb = new StringBuilder();
        sb.append("<script async src=\"https://www.googletagmanager.com/gtag/js?id=")
          .append(URLEncoder.encode(settings.measurementId(), StandardCharsets.UTF_8))
          .append("\"></script>\n<script>window.dataLayer=window.dataLayer||[];function gtag(){dataLayer.push(arguments);}");
        if (settings.consent()) {
            sb.append("gtag('consent','default',{analytics_storage:'denied',ad_storage:'denied'});");
        }
        sb.append("gtag('js',new Date());gtag('config',").append(id);
        if (settings.appName() != null) {
            sb.append(",{app_name:").append(jsString(settings.appName())).append('}');
        }
        return sb.append(");</script>\n").toString();
    }

    /**
     * Inserts the tag right after the opening of the head of a page, else where {@link PageTemplates#injectScript} puts scripts.
     *
     * @param page The page.
     * @param script The tag, or null for none.
     * @return The page with the tag.
     */
    static String inject(String page, String script) {
        if (script == null || script.isEmpty()) {
            return page;
        }
        var lower = page.toLowerCase(Locale.ROOT);
        var i = lower.indexOf("<head");
        var end = i < 0 ? -1 : lower.indexOf('>', i);
        return end < 0 ? PageTemplates.injectScript(page, script) : page.substring(0, end + 1) + '\n' + script + page.substring(end + 1);
    }

    /**
     * @return The text as a JavaScript string literal that is safe inside an HTML script element.
     */
    static String jsString(String s) {
        var sb = new StringBuilder(s.length() + 2).append('\'');
        for (var c : s.toCharArray()) {
            if (c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }
}
