package com.galvedor.jetty;

import com.galvedor.ILog;

import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Guardian of the zalteNex Designer page ({@code /zalteNexDesigner.html}), of its
 * WebSocket ({@code /iizi/zalteNex.ws}) and of the tooltip preview
 * ({@code /$tooltip-preview$}).
 *
 * <p>A request from another computer is refused with a {@code 403} page unless the
 * remote Designer is allowed, and the WebSocket is refused with a {@code 403} page
 * when its {@code Origin} is not this server itself. Any other request is left to
 * the following handlers.</p>
 */
class DesignerHandler extends Handler.Abstract {

    /**
     * Read on every request, so a change of the preference takes effect at once.
     */
    private final BooleanSupplier allowRemoteDesigner;
    private final RequestTarget target;

    /** @param root the application root */
    DesignerHandler(BooleanSupplier allowRemoteDesigner, String root) {
        this.allowRemoteDesigner = allowRemoteDesigner;
        this.target = RequestTarget.forRoot(root);
    }

    @Override
    public boolean handle(Request request, Response response
            , Callback callback) throws Exception {

        final HttpFields fields = request.getHeaders();
        // A single-segment path is compared under its on-disk name.
        final String rawPath = RequestTarget.normalize(request.getHttpURI().getPath());
        // "/zalteNexDesigner.html" is a single segment and is compared under its on-disk name;
        // "/iizi/zalteNex.ws" has two and is compared as is.
        final String path = rawPath.indexOf('/', 1) < 0 ? target.onDisk(rawPath) : rawPath;
        if (!isDesignerPath(path)) {
            // false lets the following handlers serve the request.
            return false;
        }

        // The address of the connecting peer; no forwarding header is consulted.
        final String remote = Request.getRemoteAddr(request);
        final String origin = fields.get(HttpHeader.ORIGIN);
        // The scheme comes from the URI (ws/wss on the WebSocket), the host from the Host header.
        final int refusal = checkDesignerAccess(path, remote, origin
                , request.getHttpURI().getScheme(), fields.get(HttpHeader.HOST)
                , allowRemoteDesigner.getAsBoolean());
        if (refusal == 0) {
            return false;
        }

        // Code 1 selects the remote-computer page; any other nonzero code (2) the WebSocket page.
        final String message = refusal == 1
                ? "<!doctype html><html lang=en><head><meta charset=utf-8><title>403 Forbidden</title></head>"
                    + "<body><h1>403 Forbidden</h1>"
                    + "<p>The zalteNex Designer answers only on the computer that runs zalteNex.</p>"
                    + "<p>To use it from another computer, check <b>Allow the Designer from other computers</b>"
                    + " in Preferences &gt; IIZI &gt; Web Server on that computer.</p>"
                    + "</body></html>"
                : "<!doctype html><html lang=en><head><meta charset=utf-8><title>403 Forbidden</title></head>"
                    + "<body><h1>403 Forbidden</h1>"
                    + "<p>The zalteNex Designer accepts its WebSocket only from a page it served itself.</p>"
                    + "</body></html>";
        if (refusal == 1) {
            ILog.WARNING(getClass(), "Designer request from another computer refused ("
                    + remote + ", " + path + "): the preference \""
                    + "Allow the Designer from other computers"
                    + "\" is off");
        } else {
            ILog.WARNING(getClass(), "Designer WebSocket refused: Origin \""
                    + fields.get(HttpHeader.ORIGIN) + "\" is not this server ("
                    + fields.get(HttpHeader.HOST) + "), from " + remote);
        }
        // Content-Length counts UTF-8 bytes, not characters.
        final byte[] body = message.getBytes(StandardCharsets.UTF_8);
        response.setStatus(HttpStatus.FORBIDDEN_403);
        final HttpFields.Mutable responseFields = response.getHeaders();
        responseFields.put(HttpHeader.CONTENT_TYPE, "text/html;charset=utf-8");
        responseFields.put(HttpHeader.CACHE_CONTROL, "no-cache");
        responseFields.put(HttpHeader.CONTENT_LENGTH, body.length);
        // last = true completes the exchange; returning true stops the following handlers.
        response.write(true, ByteBuffer.wrap(body), callback);
        return true;
    }

    /** {@code path} normalized, then lower-cased for a case-insensitive comparison. */
    static String canonicalLowerPath(String path) {
        // Locale.ROOT keeps case mapping independent of the default locale, as in a Turkish
        // locale, where 'I' would not lower to 'i'.
        return RequestTarget.normalize(path).toLowerCase(java.util.Locale.ROOT);
    }

    /** Whether {@code path} denotes one of the three protected paths (page,
     * WebSocket, tooltip preview), compared case-insensitively after
     * normalization. */
    static boolean isDesignerPath(String path) {
        final String canonical=canonicalLowerPath(path);
        // The constants are lowered the same way, so any case of a protected path matches.
        return canonical.equals("/zalteNexDesigner.html".toLowerCase(java.util.Locale.ROOT))
                || canonical.equals("/iizi/zalteNex.ws".toLowerCase(java.util.Locale.ROOT))
                || canonical.equals("/$tooltip-preview$".toLowerCase(java.util.Locale.ROOT));
    }

    static boolean isWebSocketPath(String path) {
        return canonicalLowerPath(path).equals("/iizi/zalteNex.ws".toLowerCase(java.util.Locale.ROOT));
    }

    /** Whether {@code host} is a loopback address literal, possibly in brackets for
     * IPv6. No name resolution is done. */
    static boolean isLoopbackHost(String host) {
        // A null or empty remote is not loopback: it is refused with 1 unless remote use is
        // allowed.
        if (host == null || host.isEmpty()) {
            return false;
        }
        String name = host;
        // A bracketed IPv6 literal loses its brackets.
        if (name.startsWith("[") && name.endsWith("]")) {
            // "[::1]" becomes "::1".
            name = name.substring(1, name.length() - 1);
        }
        try {
            // ofLiteral, unlike getByName, never touches a resolver.
            return InetAddress.ofLiteral(name).isLoopbackAddress();
        } catch (IllegalArgumentException notALiteral) {
            return false;
        }
    }

    /**
     * Whether {@code origin} has the scheme, host and port of the request: the
     * scheme {@code ws}/{@code wss} of the request stands for {@code http}/{@code https},
     * and a missing port is the default one of the scheme.
     */
    static boolean isSameOrigin(String origin, String scheme, String host) {
        if (origin == null || host == null || scheme == null) {
            return false;
        }
        try {
            final URI source = new URI(origin.trim());
            final String sourceScheme = source.getScheme();
            final String sourceHost = source.getHost();
            // An opaque origin "null" parses as a relative URI with no scheme: false.
            if (sourceScheme == null || sourceHost == null) {
                return false;
            }
            final String sourceProtocol = sourceScheme.toLowerCase(java.util.Locale.ROOT);
            String targetProtocol = scheme.toLowerCase(java.util.Locale.ROOT);
            if (targetProtocol.equals("ws")) {
                targetProtocol = "http";
            } else if (targetProtocol.equals("wss")) {
                targetProtocol = "https";
            }
            if (!sourceProtocol.equals(targetProtocol)) {
                return false;
            }
            int sourcePort = source.getPort();
            if (sourcePort < 0) {
                sourcePort = sourceProtocol.equals("https") ? 443 : 80;
            }
            // The Host header is parsed as the authority of a URI.
            final URI target = new URI(targetProtocol + "://" + host.trim());
            final String targetHost = target.getHost();
            int targetPort = target.getPort();
            if (targetPort < 0) {
                targetPort = targetProtocol.equals("https") ? 443 : 80;
            }
            return targetHost != null
                    && targetHost.equalsIgnoreCase(sourceHost)
                    && targetPort == sourcePort;
        } catch (Exception malformed) {
            return false;
        }
    }

    /**
     * Confines the Designer paths to this machine, unless remote use is allowed,
     * and its WebSocket to pages of this server.
     *
     * @param remote address of the connecting computer
     * @param scheme the scheme of the request
     *        ({@code http}/{@code https} on the HTML, {@code ws}/{@code wss} on the WebSocket)
     * @param host the {@code Host} of the request
     * @return {@code 0} to pass, {@code 1} for a remote computer not allowed, {@code 2}
     *         for a WebSocket from another origin
     */
    static int checkDesignerAccess(String path, String remote, String origin
            , String scheme, String host, boolean allowRemote) {

        if (!isDesignerPath(path)) {
            return 0;
        }
        // Tested before the origin: a refused remote computer gets 1 even on the WebSocket.
        if (!allowRemote && !isLoopbackHost(remote)) {
            return 1;
        }
        // A WebSocket without Origin passes; only the WebSocket path can give 2.
        return origin != null && isWebSocketPath(path)
                && !isSameOrigin(origin, scheme, host) ? 2 : 0;
    }

}
