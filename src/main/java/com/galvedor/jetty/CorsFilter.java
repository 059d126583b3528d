package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.ServerConstants;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * Writes the CORS response headers for cross-origin requests whose {@code Origin}
 * is allowed: the origins of the zalteNex WebViews, an {@code http(s)} origin on the
 * host the request was sent to, or an origin accepted by the allow-predicate.
 *
 * <p>A request of another origin receives no CORS header, so the browser refuses
 * its response by itself; the refusal is logged.</p>
 *
 * <p>The {@code /iizi-upload/} requests are handled apart: only the WebView origins
 * are granted there, with the {@code POST} and {@code OPTIONS} methods alone.</p>
 */
class CorsFilter implements Filter {

    /** The origins of the zalteNex WebViews. */
    static final String[] webViewOrigins = ServerConstants.IIZIRUN_WEBVIEW_ORIGINS;

    /** The refused origins already logged as a warning. <em>Bounded</em> because the
     * {@code Origin} header is sent by the client and may take any value: without a
     * ceiling it could flood the log file. */
    private static final Set<String> warnedOrigins = ConcurrentHashMap.newKeySet();

    /** Past this number of remembered origins, a refusal is only logged in debug. */
    private static final int WARNED_FOR_LIMIT = 64;

    /**
     * Allow-predicate from the external-browser page declarations
     * ({@code null} when there are none).
     */
    static BiPredicate<String, String> pagePredicate(IExternalBrowserPages extBrowserPages) {
        // A method reference to isOriginAllowed; null when there are no page declarations, so
        // isAllowedOrigin never consults a predicate.
        return extBrowserPages == null ? null : extBrowserPages::isOriginAllowed;
    }

    /**
     * Allow-predicate accepting the loopback origins, and the origins accepted by
     * {@link #pagePredicate}.
     */
    static BiPredicate<String, String> loopbackOrPagePredicate(IExternalBrowserPages extBrowserPages) {
        // Built once, outside the lambda: each test reuses the same captured predicate, and its
        // null check costs nothing when there are no pages.
        final BiPredicate<String, String> pagePredicate = pagePredicate(extBrowserPages);
        return (origin, targetName) ->
            WSHelper.isLoopbackOrigin(origin)
            || (pagePredicate != null && pagePredicate.test(origin, targetName));
    }

    /**
     * Builds the filter and installs it on the context of the servlets, for all the
     * paths and on the {@code REQUEST} dispatch alone.
     *
     * @param allowPredicate the allow-predicate
     *        ({@link #pagePredicate}, {@link #loopbackOrPagePredicate})
     */
    static void install(ServletContextHandler context, BiPredicate<String, String> allowPredicate) {
        // REQUEST only: a forward, include or error dispatch of the same request does not run the
        // filter a second time.
        context.addFilter(new FilterHolder(new CorsFilter(allowPredicate)), "/*",
                EnumSet.of(DispatcherType.REQUEST));
    }

    // -----------------------------------------------------------------
    // The RULE: should the cross-origin request be granted the header?
    // -----------------------------------------------------------------

    /**
     * {@code true} for an origin of the zalteNex WebViews, for an {@code http(s)}
     * origin whose host is {@code targetName}, or for an origin that
     * {@code allowPredicate} accepts for {@code targetName}.
     */
    static boolean isAllowedOrigin(String origin, String targetName,
            BiPredicate<String, String> allowPredicate) {
        // Refused before any parsing; authorityOf is never called with null.
        if (origin == null || origin.isEmpty()) {
            return false;
        }
        // An exact, case-sensitive match, tested before authorityOf, so a WebView origin is
        // granted whatever its scheme.
        for (String sent : ServerConstants.IIZIRUN_WEBVIEW_ORIGINS) {
            if (sent.equals(origin)) {
                return true;
            }
        }
        // Origin of the other pages: {scheme}://{host}:{port}, and nothing else. A
        // real Origin carries no path, no query, no user information.
        String host = authorityOf(origin);
        // Null for a non-http(s) scheme or an origin with a path, user, query or fragment; the
        // allow-predicate is then never asked.
        if (host == null) {
            return false;
        }
        // Same host as the one the request was sent to.
        if (targetName != null && !targetName.isEmpty() && host.equals(targetName.toLowerCase(java.util.Locale.ENGLISH))) {
            // Granted on the host alone: the scheme and the port of the origin play no part here.
            return true;
        }
        // The predicate receives the origin as sent, not the lower-cased host.
        return allowPredicate != null && allowPredicate.test(origin, targetName);
    }

    /**
     * Extracts the host of an HTTP origin ({@code {scheme}://{host}[:{port}]}),
     * lower-cased to compare it to the target name. {@code null} for any origin
     * that is not an {@code http(s)} origin free of path, of user information, of
     * query or of fragment.
     */
    static String authorityOf(String origin) {
        final int schemeEnd = origin.indexOf("://");
        // No "://" at all (-1) or an empty scheme (0, as in "://h").
        if (schemeEnd <= 0) {
            return null;
        }
        final String scheme = origin.substring(0, schemeEnd).toLowerCase(java.util.Locale.ENGLISH);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return null;
        }
        // Skips the three characters of "://".
        String hostPort = origin.substring(schemeEnd + 3);
        if (hostPort.isEmpty()
                || hostPort.indexOf('/') >= 0
                || hostPort.indexOf('@') >= 0
                || hostPort.indexOf('?') >= 0
                || hostPort.indexOf('#') >= 0) {
            return null;
        }
        // A colon after the closing bracket of an IPv6 literal separates the port.
        final int portColon = hostPort.lastIndexOf(':');
        if (portColon >= 0 && hostPort.indexOf(']') < portColon) {
            hostPort = hostPort.substring(0, portColon);
        }
        return hostPort.isEmpty() ? null : hostPort.toLowerCase(java.util.Locale.ENGLISH);
    }

    /**
     * Adds {@code Origin} to the {@code Vary} header of the response, so that a
     * shared cache cannot serve this response to another {@code Origin}.
     */
    static void addVaryOrigin(Function<String, String> headerGetter, BiConsumer<String, String> headerSetter) {
        // Read and written through functions, so the same code serves the servlet and the Jetty
        // core responses.
        final String vary = headerGetter.apply("Vary");
        // A blank value is no Vary.
        if (vary == null || vary.isBlank()) {
            headerSetter.accept("Vary", "Origin");
        } else if (!vary.strip().equals("*")
                && !Arrays.stream(vary.split(","))
                    .anyMatch(component -> component.strip().equalsIgnoreCase("Origin"))) {
            // "Vary: *" covers Origin by nature: it is kept as it is.
            headerSetter.accept("Vary", vary.strip() + ", Origin");
        }
    }

    /** Logs the refusal as a warning once by origin up to the ceiling, then only
     * in debug. */
    private static void logRefusal(String origin, String target) {
        // The size is checked before add, so past 64 origins nothing more is remembered; an origin
        // already in the set goes to debug. The check and the add are separate steps, so
        // concurrent refusals may go a little past 64.
        if (warnedOrigins.size() >= WARNED_FOR_LIMIT || !warnedOrigins.add(origin)) {
            if (WSHelper.DEBUG) {
                ILog.INFO(CorsFilter.class,
                    "Refused the cross-origin request of an origin the allow-list does not grant: Origin = \""
                    + origin + "\", URI = \"" + target + "\"");
            }
        } else {
            ILog.WARNING(CorsFilter.class,
                    "Refused the cross-origin request of an origin the allow-list does not grant "
                    + "(not logged again for this origin): Origin = \"" + origin + "\", URI = \"" + target + "\"");
        }
    }

    // -----------------------------------------------------------------
    // The HEADERS: the application of the RULE
    // -----------------------------------------------------------------

    /**
     * Applies {@link #applyServletCors} when the request and the response are HTTP ones.
     */
    static void applyCors(ServletRequest request, ServletResponse response, boolean isAuthenticationHeader, BiPredicate<String, String> allowPredicate) {
        // Any other pair of request and response passes without a header.
        if (request instanceof HttpServletRequest
                && response instanceof HttpServletResponse) {
            applyServletCors((HttpServletRequest) request, (HttpServletResponse) response, isAuthenticationHeader, allowPredicate);
        }
    }

    /**
     * The application on the servlet backbone. WebSocket upgrades are left alone,
     * the {@code /iizi-upload/} requests receive the upload headers alone, and any
     * other request with an {@code Origin} receives the {@code Vary} header and, when
     * the origin is allowed, the CORS headers. With {@code isAuthenticationHeader},
     * an {@code OPTIONS} request is answered with the status 200.
     */
    static void applyServletCors(HttpServletRequest request, HttpServletResponse response, boolean isAuthenticationHeader, BiPredicate<String, String> allowPredicate) {
        // Tested first: a WebSocket upgrade receives no header, not even on the upload path.
        final String upgrade = request.getHeader("Upgrade");
        if (upgrade != null && upgrade.equalsIgnoreCase("websocket")) {
            return;
        }
        final String pathInfo = request.getRequestURI();
        // getRequestURI may be null: then neither prefix test applies, and the refusal logs a null
        // URI.
        final String reduced = pathInfo != null ? RequestTarget.normalize(pathInfo) : null;
        // Tested before the Origin check, so an upload response receives Vary even without an
        // Origin.
        if (reduced != null && reduced.startsWith("/iizi-upload/")) {
            applyUploadCors(request.getHeader("Origin")
                    , response::getHeader, response::setHeader);
            return;
        }
        final String origin = request.getHeader("Origin");
        // A request without Origin is not a CORS request.
        if (origin == null) {
            return;
        }
        // Shared caches must key the response on the Origin.
        addVaryOrigin(response::getHeader, response::setHeader);

        // doFilter passes false, so this branch runs only for callers of applyCors passing true.
        // The status is forced before the origin check: a refused origin's OPTIONS also gets 200.
        if (isAuthenticationHeader) {
            // Forcing OPTIONS pre-flight to respond with HTTP status code OK = 200
            if ("OPTIONS".equals(request.getMethod())) {
                final int initialHttpCode = response.getStatus();
                if (initialHttpCode != HttpServletResponse.SC_OK) {
                    response.setStatus(HttpServletResponse.SC_OK);
                    if (WSHelper.DEBUG) {
                        ILog.WARNING(CorsFilter.class, "OPTIONS request with isAuthenticationHeader="
                                + isAuthenticationHeader + ", initial HTTP status code = " + initialHttpCode + ", modified to 200 = OK, request: " + request);
                    }
                }

            }
        }

        // The server name comes from the request (Host header or request line), compared to the
        // host of the Origin.
        if (!isAllowedOrigin(origin, request.getServerName(), allowPredicate)) {
            // No CORS header: the browser refuses the response by itself.
            logRefusal(origin, reduced);
            return;
        }
        // The /iizi-push/ requests also send an X-iizi header.
        String allowedHeaders = "X-Requested-With,Content-Type,Authorization,Accept,Origin";
        if (reduced != null && reduced.startsWith("/iizi-push/")) {
            allowedHeaders = allowedHeaders + ",X-iizi";
        }
        // The exact origin, never "*": browsers reject "*" together with Allow-Credentials true.
        response.setHeader("Access-Control-Allow-Origin", origin);
        response.setHeader("Access-Control-Allow-Methods", "GET,POST,HEAD,OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", allowedHeaders);
        response.setHeader("Access-Control-Allow-Credentials", "true");
        if (WSHelper.DEBUG) {
            ILog.INFO(CorsFilter.class, "Adding CORS response headers (isAuthenticationHeader="
                    + isAuthenticationHeader + ") for request: " + request + " --> " + request.getRequestURI());
        }

    }

    /**
     * The application on the Jetty core backbone, writing the CORS headers as
     * {@link #applyServletCors} does on its backbone.
     */
    static void applyJettyCors(Request request, Response response
            , BiPredicate<String, String> allowPredicate) {
        // Unlike the servlet backbone, no OPTIONS status is forced here.
        final String upgrade = request.getHeaders().get(HttpHeader.UPGRADE);
        if (upgrade != null && upgrade.equalsIgnoreCase("websocket")) {
            return;
        }
        final HttpFields.Mutable headers = response.getHeaders();
        // Same normalization as on the servlet backbone.
        final String reduced = RequestTarget.normalize(request.getHttpURI().getPath());
        if (reduced.startsWith("/iizi-upload/")) {
            applyUploadCors(request.getHeaders().get(HttpHeader.ORIGIN)
                    , headers::get, headers::put);
            return;
        }
        final String origin = request.getHeaders().get(HttpHeader.ORIGIN);
        // A request without Origin is not a CORS request.
        if (origin == null) {
            return;
        }
        // Shared caches must key the response on the Origin.
        addVaryOrigin(headers::get, headers::put);
        if (!isAllowedOrigin(origin, Request.getServerName(request), allowPredicate)) {
            // Logs the full URI, not the normalized path as the servlet backbone does.
            logRefusal(origin, request.getHttpURI().asString());
            return;
        }
        // The /iizi-push/ requests also send an X-iizi header.
        String allowedHeaders = "X-Requested-With,Content-Type,Authorization,Accept,Origin";
        if (reduced.startsWith("/iizi-push/")) {
            allowedHeaders = allowedHeaders + ",X-iizi";
        }
        // put replaces any earlier value of these headers.
        headers.put("Access-Control-Allow-Origin", origin);
        headers.put("Access-Control-Allow-Methods", "GET,POST,HEAD,OPTIONS");
        headers.put("Access-Control-Allow-Headers", allowedHeaders);
        headers.put("Access-Control-Allow-Credentials", "true");
        if (WSHelper.DEBUG) {
            ILog.INFO(CorsFilter.class, "Adding CORS response headers for request: " + request
                    + " --> " + request.getHttpURI().asString());
        }
    }

    /**
     * The headers of the {@code /iizi-upload/} requests: {@code Vary: Origin} always,
     * and, for an origin of the zalteNex WebViews only, the exact echo of that origin
     * with the upload methods and headers.
     *
     * @return {@code true} when the response received the grants
     */
    static boolean applyUploadCors(String origin, Function<String, String> headerGetter, BiConsumer<String, String> headerSetter) {
        // Vary is added first, even with no Origin or a refused one.
        addVaryOrigin(headerGetter, headerSetter);
        if (origin == null) {
            return false;
        }
        // Only the WebView origins: no same-host grant and no allow-predicate apply to uploads.
        for (final String sent : webViewOrigins) {
            if (sent.equals(origin)) {
                headerSetter.accept("Access-Control-Allow-Origin", origin);
                headerSetter.accept("Access-Control-Allow-Methods", "POST,OPTIONS");
                // No Allow-Credentials here, unlike the other requests.
                headerSetter.accept("Access-Control-Allow-Headers", "X-iizi-upload,Content-Type");
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------
    // The FILTER: wraps all the requests of the context
    // -----------------------------------------------------------------

    private final BiPredicate<String, String> allowPredicate;

    private CorsFilter(BiPredicate<String, String> allowPredicate) {
        this.allowPredicate = allowPredicate;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // Nothing to initialize.
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Written before the chain runs, so the headers are in place before the servlet commits
        // the response.
        applyCors(request, response, false, allowPredicate);
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        // Nothing to destroy.
    }
}
