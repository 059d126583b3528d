package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.http.EtagUtils;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.URIUtil;

/**
 * Serves the per-application directories under /app/<appID>/ on the integrated
 * web server.
 *
 * A GET or HEAD request under /app/ is resolved to its application directory:
 * an unknown application, or one refused on the request's port configuration,
 * gets "404 Not Found"; an alias or a path without a trailing part is redirected
 * to /app/<appID>/. The root document (or iiziApp.html) is the generated
 * single-page container, iiziAppSorry.html is the browser gate's sorry page, and
 * the generated files (the service worker sw.js, offline.html, the manifests,
 * the icons and the screenshots) come from the application directory. Any other
 * path is delegated to the wrapped handler with the /app/<appID> prefix removed.
 */
public class AppDirectoryHandler extends Handler.Wrapper {

    /**
     * The URL prefix of the application directories.
     */
    public static final String PREFIX = "/app/";

    /** Files generated on demand by the application directory. */
    static final Set<String> GENERATED_FILES = Set.of("sw.js", "offline.html",
            "manifest.webmanifest", "icon-192.png", "icon-512.png", "icon-192-maskable.png",
            "icon-512-maskable.png", "icon-192-monochrome.png",
            "icon-512-monochrome.png", "apple-touch-icon.png");

    private final String root;

    private final RequestTarget requestTarget;

    private final IExternalBrowserPages browserPages;

    /**
     *
     * @param root The web server root.
     * @param browserPages The application directories, or null when none is available (every /app/ request is then answered with 404).
     * @param wrapped The wrapped handler.
     */
    public AppDirectoryHandler(String root, IExternalBrowserPages browserPages, Handler wrapped) {
        super(wrapped);
        this.root = root;
        requestTarget = RequestTarget.forRoot(root);
        this.browserPages = browserPages;
    }

    /**
     * Distributes the incoming request.
     */
    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        var uri = request.getHttpURI();
        var path = uri.getCanonicalPath();
        var method = request.getMethod();
        // Paths outside the prefix, or requests other than GET and HEAD, follow the regular routing
        if (path == null || !path.startsWith(PREFIX) || !HttpMethod.GET.is(method) && !HttpMethod.HEAD.is(method)) {
            return super.handle(request, response, callback);
        }
        // Finds the application directory: the first segment after the prefix, which might contain encoded reserved characters
        var slashIndex = path.indexOf('/', PREFIX.length());
        // The segment is decoded before the lookup. For example, "/app/my%20app/x" gives the alias
        // "my app". When no slash follows, the alias runs to the end of the path and appPath stays
        // null.
        var aliasPart = URIUtil.decodePath(slashIndex < 0 ? path.substring(PREFIX.length()) : path.substring(PREFIX.length(), slashIndex));
        // An empty segment, as in "/app/" or "/app//x", is not an application directory and
        // follows the regular routing.
        if (aliasPart.isEmpty()) {
            return super.handle(request, response, callback);
        }
        // Is it an existing application directory, served on this request's port configuration?
        var appDirectory = findAppDirectory(aliasPart);
        // An unknown application and a refused one get the same 404, so the answer does not tell
        // them apart.
        if (appDirectory == null || isAppRefused(appDirectory.getAppID(), request)) {
            Response.writeError(request, response, callback, 404);
            return true;
        }
        var appID = appDirectory.getAppID();
        // The path in the application directory, from the slash following the directory, or null when there is none
        var appPath = slashIndex < 0 ? null : path.substring(slashIndex);
        // A decoded alias equal to the appID with a trailing part is served in place. Any other
        // alias, or "/app/<appID>" with no slash after it, is redirected.
        if (appPath == null || !aliasPart.equals(appID)) {
            // The application directories, as well as their aliases, are reached at /app/<appID>/: a redirection repairs the URL (preserving the query)
            var target = PREFIX + appID + (appPath == null ? "/" : appPath);
            var queryPart = uri.getQuery();
            if (queryPart != null && !queryPart.isEmpty()) {
                target += "?" + queryPart;
            }
            Response.sendRedirect(request, response, callback, 302, target, false);
            return true;
        }
        // The decoded requested path: a path directly under the directory is mapped by the request target
        var requestedPath = URIUtil.decodePath(appPath);
        // Only a single segment such as "/" or "/sw.js" goes through the request target. Deeper
        // paths keep their decoded form.
        if (requestedPath.indexOf('/', 1) < 0) {
            requestedPath = requestTarget.onDisk(requestedPath);
        }
        // appPath always starts with the slash found at slashIndex, so the first character is that
        // slash.
        var resourcePath = requestedPath.substring(1); // without the leading "/"
        // The root document: the single-page container
        if (resourcePath.isEmpty() || resourcePath.equals("iiziApp.html")) {
            serveAppPage(request, response, callback, appDirectory);
            return true;
        }
        if (resourcePath.equals("iiziAppSorry.html")) {
            // An explicit request for the sorry page gets 404 when no sorry page template exists.
            if (!sendSorryPage(response, callback, appID)) {
                Response.writeError(request, response, callback, 404);
            }
            return true;
        }
        // The files generated on demand by the application directory
        if (isGeneratedFile(resourcePath)) {
            var generated = appDirectory.getFile(resourcePath, queryLanguage(request));
            if (generated != null) {
                // A maxAge of 0 or less disables caching. For example, 3600 gives "max-age=3600".
                var cacheControl = generated.maxAge() > 0 ? "max-age=" + generated.maxAge() : "no-cache";
                writeResponse(request, response, callback, appDirectory, generated.mediaType(),
                        cacheControl, resourcePath.equals("offline.html"), generated.data());
                return true;
            }
            Response.writeError(request, response, callback, 404);
            return true;
        }
        // The other content is delegated to the wrapped handler, unless it leaves the directory
        if (requestedPath.startsWith(PREFIX) || requestedPath.indexOf(':') >= 0 || requestedPath.contains("..")) {
            Response.writeError(request, response, callback, 404);
            return true;
        }
        // Only the path changes, from "/app/<appID>/x" to "/x". The query is kept, and the appID
        // travels with the wrapper.
        var rewrittenUri = HttpURI.build(uri).path(appPath).asImmutable();
        return super.handle(new RequestUriWrapper(request, rewrittenUri, appID), response, callback);
    }

    /**
     * @param path A path relative to the application directory, without the leading slash.
     * @return Whether path refers to one of the generated files (sw.js, offline.html, the manifests, the icons, the screenshots).
     */
    static boolean isGeneratedFile(String path) {
        // Examples: "manifest-fr.webmanifest" matches, and so does "screenshots/a.png". Index 12
        // is the length of "screenshots/", so "screenshots/a/b.png" does not match.
        return GENERATED_FILES.contains(path) ||
                path.startsWith("manifest-") && path.endsWith(".webmanifest") && path.indexOf('/') < 0 ||
                path.startsWith("screenshots/") && path.indexOf('/', 12) < 0 && !path.contains("..");
    }

    /**
     * Returns null when there are no application pages or when the lookup throws. The caller then
     * answers 404. Only the first 64 characters of the alias are logged.
     */
    private IAppDirectory findAppDirectory(String appAlias) {
        if (browserPages == null) {
            return null;
        }
        try {
            return browserPages.getAppDirectory(appAlias);
        } catch (RuntimeException e) {
            ILog.WARNING(getClass(), "Failed getting the application directory for " + PREFIX +
                    "" + BrowserGate.RejectionLog.truncate(appAlias, 64) + "/: " + e);
            return null;
        }
    }

    /**
     * @param appID The application ID.
     * @param request The request.
     * @return Whether the application is refused on this request's port configuration; true when asking fails.
     */
    private boolean isAppRefused(String appID, Request request) {
        try {
            // browserPages is not null here, because findAppDirectory returns a directory only
            // when it is set.
            return browserPages.isAppRefusedOn(appID, WSHelper.getPortConfig(request));
        } catch (RuntimeException e) {
            ILog.WARNING(getClass(), "Failed asking whether application \"" + appID + "\" is served on the request's port configuration, refused: " + e);
            // A failed check refuses the application, which leads to 404.
            return true;
        }
    }

    /**
     * Generates and serves the single-page container of the application directory, in the language of the "lang" query param, with the
     * application ID, the analytics script and the service worker script injected.
     *
     * When the web browser is rejected by the {@link BrowserGate} and a sorry page is available, the sorry page is served instead, with
     * status 200, and the rejection is logged.
     *
     * @param request The request.
     * @param response The response.
     * @param callback The callback.
     * @param appDirectory The application directory.
     * @throws IOException When sending the response fails.
     */
    private void serveAppPage(Request request, Response response, Callback callback, IAppDirectory appDirectory) throws IOException {
        var appID = appDirectory.getAppID();
        var userAgent = request.getHeaders().get(HttpHeader.USER_AGENT);
        var abort = BrowserGate.rejects(userAgent);
        // A rejected browser still gets the regular page when no sorry page template exists. The
        // rejection is logged only after the sorry page was sent.
        if (abort != null && sendSorryPage(response, callback, appID)) {
            BrowserGate.REJECTIONS.log(abort, userAgent, appID);
            return;
        }
        var language = queryLanguage(request);
        var page = appDirectory.getPage(language);
        // Service worker script, scoped to the application directory
        var serviceWorkerScript = serviceWorkerScript(appID);
        // The placeholder is replaced before the scripts are injected.
        page = page.replace("%%APPID%%", BrowserGate.encodeAppID(appID));
        // The analytics script, according to the application's settings, and the service worker script
        page = PageTemplates.injectScript(AppAnalytics.inject(page, AppAnalytics.script(analyticsSettings(appID, language), SystemConfig.isDevelopmentMode)), serviceWorkerScript);
        writeResponse(request, response, callback, appDirectory, "text/html;charset=utf-8", "no-cache",
                true, page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Responds with the given content, with an ETag and "304 Not Modified" when the browser's cached version matches.
     *
     * @param request The request.
     * @param response The response.
     * @param callback The callback.
     * @param directory The application directory, for the ETag and the "Last-Modified" header.
     * @param mediaType The value of the "Content-Type" header.
     * @param cacheControl The value of the "Cache-Control" header.
     * @param noReferrer Whether to send the "Referrer-Policy: same-origin" header.
     * @param data The bytes of the response.
     */
    private static void writeResponse(Request request, Response response, Callback callback, IAppDirectory directory, String mediaType,
            String cacheControl, boolean noReferrer, byte[] data) {
        // The ETag depends on both the directory stamp and the bytes. Two languages under the same
        // stamp therefore get different ETags.
        var etag = etagFor(directory.getStamp(), data);
        var headers = response.getHeaders();
        headers.put(HttpHeader.CONTENT_TYPE, mediaType);
        headers.put(HttpHeader.CACHE_CONTROL, cacheControl);
        headers.putDate(HttpHeader.LAST_MODIFIED, directory.getVersionTime());
        headers.put(HttpHeader.ETAG, etag);
        if (noReferrer) {
            // Keeps the page URL from being sent as Referer to other origins
            headers.put("Referrer-Policy", "same-origin");
        }
        // The headers above are set before this test, so a 304 also carries the ETag,
        // Cache-Control and Last-Modified. Content-Length is set only on a 200.
        if (ifNoneMatchMatches(request.getHeaders(), etag)) {
            response.setStatus(HttpStatus.NOT_MODIFIED_304);
            response.write(true, null, callback);
            return;
        }
        response.setStatus(HttpStatus.OK_200);
        headers.put(HttpHeader.CONTENT_LENGTH, data.length);
        response.write(true, ByteBuffer.wrap(data), callback);
    }

    /**
     * @param request The request.
     * @return The lang query param, or null when it is absent or the query is invalid.
     */
    private static String queryLanguage(Request request) {
        try {
            // A malformed query throws, and it is treated like an absent "lang".
            return Request.extractQueryParameters(request).getValue("lang");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private AppAnalytics.Settings analyticsSettings(String appID, String language) {
        if (browserPages == null) {
            return null;
        }
        try {
            return browserPages.getAppAnalytics(appID, language);
        } catch (RuntimeException e) {
            ILog.WARNING(getClass(), "Failed getting the Analytics settings for appID=" + appID + ": " + e);
            return null;
        }
    }

    /**
     * @param appID The application ID.
     * @return The HTML snippet which registers the application's service worker (scope /app/<appID>/) and exposes it as window.swPushReady,
     * a promise that resolves to the registration, or to null on failure.
     */
    static String serviceWorkerScript(String appID) {
        // The appID is inserted into the script as it is. For example, "demo" registers
        // "/app/demo/sw.js" with the scope "/app/demo/". When the browser has no service worker
        // support, window.swPushReady is never defined.
        var scope = PREFIX + appID + "/";
        return "<script>if('serviceWorker' in navigator)window.swPushReady=new Promise(function(ok){addEventListener('load',function(){navigator.serviceWorker.register('" +
                scope + "sw.js',{scope:'" + scope + "'}).then(function(r){window.swPush=r;ok(r);},function(e){" +
                "console.error('Service Worker registration failed',e);ok(null);});});});</script>\n";
    }

    /**
     * The strong ETag made of the version stamp and the first six bytes of the SHA-256 digest of the response.
     */
    static String etagFor(String stamp, byte[] data) {
        try {
            var digest = MessageDigest.getInstance("SHA-256").digest(data);
            // Six bytes give 12 hex digits. For example, the stamp "42" yields an ETag of the form
            // "42-" followed by those 12 digits, inside double quotes.
            return '"' + stamp + '-' + HexFormat.of().formatHex(digest, 0, 6) + '"';
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256, so this branch is not expected to run.
            throw new InternalError(e);
        }
    }

    /**
     * @param fields The request headers.
     * @param etag The strong ETag of the response.
     * @return Whether one of the If-None-Match entries, weak ones included, is "*" or matches the ETag.
     */
    static boolean ifNoneMatchMatches(HttpFields fields, String etag) {
        for (String value : fields.getValuesList(HttpHeader.IF_NONE_MATCH)) {
            for (String entry : splitEtagList(value)) {
                // If-None-Match uses weak comparison, so W/"x" matches the strong ETag "x".
                if (entry.startsWith("W/")) {
                    entry = entry.substring(2);
                }
                if ("*".equals(entry) || EtagUtils.matches(etag, entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param s A comma-separated ETag list: the comma is not a separator inside the quoted tags.
     * @return The trimmed entries.
     */
    static List<String> splitEtagList(String s) {
        var list = new ArrayList<String>(4);
        var quoted = false;
        var from = 0;
        var length = s.length();
        // The extra pass at i == length acts as a closing comma, which flushes the last entry. For
        // example, "a,b", W/"c" gives two entries. Empty entries such as the one between ",," are
        // dropped. After an unterminated quote, the rest of the value yields no entry.
        for (var i = 0; i <= length; i++) {
            var c = i < length ? s.charAt(i) : ',';
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                var entry = s.substring(from, i).trim();
                if (!entry.isEmpty()) {
                    list.add(entry);
                }
                from = i + 1;
            }
        }
        return list;
    }

    /**
     * Sends the browser gate's sorry page.
     *
     * @param response The response.
     * @param callback The callback.
     * @param appID The application ID.
     * @return false when no sorry page is available.
     * @throws IOException When sending the response fails.
     */
    private boolean sendSorryPage(Response response, Callback callback, String appID) throws IOException {
        // Nothing has been written when this returns false, so the caller can still answer.
        var markup = PageTemplates.sorryPageTemplate(root);
        if (markup == null) {
            return false;
        }
        // appInfo stays null when there are no application pages or the lookup fails. The page is
        // built anyway.
        BrowserGate.AppInfo appInfo = null;
        if (browserPages != null) {
            try {
                appInfo = browserPages.getAppSorryInfo(appID);
            } catch (RuntimeException e) {
                ILog.WARNING(getClass(), "Browser gate: failed getting the app information for appID=" + appID + ": " + e);
            }
        }
        var page = BrowserGate.buildSorryPage(markup, appInfo);
        var bytes = page.getBytes(StandardCharsets.UTF_8);
        response.setStatus(HttpStatus.OK_200);
        var headers = response.getHeaders();
        headers.put(HttpHeader.CONTENT_TYPE, "text/html;charset=utf-8");
        headers.put(HttpHeader.CACHE_CONTROL, "no-cache");
        headers.put(HttpHeader.CONTENT_LENGTH, bytes.length);
        response.write(true, ByteBuffer.wrap(bytes), callback);
        return true;
    }

}
