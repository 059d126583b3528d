package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.PortConfig;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.util.Locale;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.ee11.servlet.DefaultServlet;
import org.eclipse.jetty.ee11.servlet.ServletContextRequest;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Creates, binds, starts and stops the Jetty servers of the integrated web server, and reads what the handlers need from the
 * requests.
 */
public final class WSHelper {

    /** Logs every request the handlers see. */
    static boolean DEBUG;

    /** Whether the WebSocket extensions (per-message compression) are negotiated: the links compress their data themselves. */
    static boolean extensionsEnabled;

    /**
     * The result of binding the connectors of a server.
     *
     * @param failure The reason of the failure, null when bound.
     * @param isUdpPortHeld Whether the failure is the UDP port of HTTP/3 held by another program.
     */
    record BindResult(String failure, boolean isUdpPortHeld) {

        boolean isBound() {
            return failure == null;
        }
    }

    /**
     * A connector serving one port configuration.
     */
    private static final class PortConnector extends ServerConnector implements IServerConnector {

        private final PortConfig portConfig;

        PortConnector(Server server, PortConfig portConfig, SslContextFactory.Server ssl, HttpConfiguration httpConfig) {
            super(server, ssl, factories(portConfig.config.useHTTP2(), ssl != null, new HttpConnectionFactory(httpConfig)));
            this.portConfig = portConfig;
        }

        /**
         * @return HTTP/1.1, with HTTP/2 when the port uses it: negotiated by ALPN over TLS, else in clear text (h2c).
         */
        private static ConnectionFactory[] factories(boolean http2, boolean tls, HttpConnectionFactory http) {
            if (!http2) {
                return new ConnectionFactory[] { http };
            } else if (!tls) {
                return new ConnectionFactory[] { http, new HTTP2CServerConnectionFactory(http.getHttpConfiguration()) };
            }
            var alpn = new ALPNServerConnectionFactory();
            alpn.setDefaultProtocol(http.getProtocol());
            return new ConnectionFactory[] { alpn, new HTTP2ServerConnectionFactory(http.getHttpConfiguration()), http };
        }

        @Override
        public PortConfig getPortConfig() {
            return portConfig;
        }
    }

    private WSHelper() {
    }

    /**
     * Creates a server with a connector and its controller per port configuration, and a request log in the directory. HTTP/3 is
     * not available here, so its connectors are never created.
     *
     * @param ports The port configurations.
     * @param directory The directory of the request log.
     * @param keyStore The certificates of the HTTPS ports.
     * @param keyStorePassword The password of the certificates.
     * @param http3 Whether the HTTP/3 connectors are wanted.
     * @return The server, or null when it cannot be created.
     */
    static Server createServer(PortConfig[] ports, File directory, KeyStore keyStore, String keyStorePassword, boolean http3) {
        var server = new Server(new QueuedThreadPool(200, 8, 60000));
        for (var c : ports) {
            var httpConfig = new HttpConfiguration();
            httpConfig.setSendServerVersion(false);
            SslContextFactory.Server ssl = null;
            if (c.isHTTPS) {
                if (keyStore == null) {
                    ILog.SEVERE(WSHelper.class, "No certificate for the HTTPS port " + c.port);
                    return null;
                }
                ssl = new SslContextFactory.Server();
                ssl.setKeyStore(keyStore);
                ssl.setKeyStorePassword(keyStorePassword);
                ssl.setExcludeProtocols(c.config.getExcludedSecureProtocols());
                // The certificates need not name the host the request was sent to.
                httpConfig.addCustomizer(new SecureRequestCustomizer(false));
            }
            var connector = new PortConnector(server, c, ssl, httpConfig);
            connector.setPort(c.port);
            connector.setHost(c.bind);
            var controller = new JettyPortController(server, c.config);
            controller.connector = connector;
            controller.portConfig = c;
            controller.restartAction = () -> {
                if (controller.stop(true) == null) {
                    controller.start(true);
                }
            };
            c.controller = controller;
            c.config.setConfig(c);
            server.addConnector(connector);
        }
        server.setRequestLog(new MaskingRequestLog(new CustomRequestLog(new File(directory, "yyyy_mm_dd.request.log").getPath())));
        return server;
    }

    /**
     * Binds the ports of the server, without starting it.
     *
     * @return The result.
     */
    static BindResult bindServer(Server server) {
        for (var connector : server.getConnectors()) {
            if (connector instanceof NetworkConnector c) {
                try {
                    c.open();
                } catch (Exception e) {
                    var cause = e.getCause() != null ? e.getCause() : e;
                    return new BindResult(e.getMessage() + (cause != e ? ": " + cause.getMessage() : ""), false);
                }
            }
        }
        return new BindResult(null, false);
    }

    /**
     * Closes the ports of a server that may be bound, and disposes it and the controllers of its connectors.
     */
    static void disposeServer(Server server) {
        for (var connector : server.getConnectors()) {
            if (connector instanceof NetworkConnector c) {
                c.close();
            }
            if (connector instanceof IServerConnector c && c.getPortConfig().controller != null) {
                c.getPortConfig().controller.dispose();
            }
        }
        try {
            server.stop();
        } catch (Exception e) {
            ILog.WARNING(WSHelper.class, "Failed stopping the web server", e);
        }
        server.destroy();
    }

    /**
     * Starts the server and a thread that waits for its end. When the thread is interrupted, it stops the server.
     *
     * @param onExit Runs when the thread ends.
     * @return The thread, or null when the server failed starting.
     */
    static Thread startServerThread(Server server, Runnable onExit) {
        try {
            server.start();
        } catch (Exception e) {
            ILog.SEVERE(WSHelper.class, "Failed starting the web server", e);
            return null;
        }
        var thread = new Thread(() -> {
            try {
                server.join();
            } catch (InterruptedException e) {
                try {
                    server.stop();
                } catch (Exception e2) {
                    ILog.WARNING(WSHelper.class, "Failed stopping the web server", e2);
                }
            } finally {
                onExit.run();
            }
        }, "WebServer");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Stops the server and waits for its thread.
     *
     * @param server The server, or null.
     * @param thread Its thread, or null.
     * @param timeout The maximum waiting time in ms.
     * @return Whether the server and the thread ended.
     */
    static boolean stopServer(Server server, Thread thread, long timeout) {
        if (server != null) {
            server.setStopTimeout(timeout);
            try {
                server.stop();
            } catch (Exception e) {
                ILog.WARNING(WSHelper.class, "Failed stopping the web server", e);
                return false;
            }
        }
        if (thread != null) {
            try {
                thread.join(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return !thread.isAlive();
        }
        return true;
    }

    /**
     * Creates the servlet at "/": it prints the pages of the external browsers, and serves the files of the web root with the
     * welcome files of its context otherwise.
     *
     * @param root The web root.
     * @param dirAllowed Whether directories are listed.
     * @param debug Whether the requests are logged.
     * @param browserPages The pages of the external browsers, or null.
     * @param resourceHandler The handler of the web root, whose stylesheet the listings use.
     * @return The servlet.
     * @throws FileNotFoundException When the web root does not exist.
     */
    static HttpServlet createServlet(String root, boolean dirAllowed, boolean debug, IExternalBrowserPages browserPages,
            WebResourceHandler resourceHandler) throws FileNotFoundException {
        if (!new File(root).isDirectory()) {
            throw new FileNotFoundException("The web root \"" + root + "\" is not found");
        }
        var styleSheet = resourceHandler.getStyleSheet();
        return new RootServlet(root, dirAllowed, debug, browserPages, styleSheet != null ? styleSheet.getURI().toString() : null);
    }

    /**
     * The servlet at "/".
     */
    private static final class RootServlet extends DefaultServlet {

        private static final long serialVersionUID = 1L;

        private final String root;
        private final boolean dirAllowed;
        private final boolean debug;
        private final transient IExternalBrowserPages browserPages;
        private final String styleSheet;

        RootServlet(String root, boolean dirAllowed, boolean debug, IExternalBrowserPages browserPages, String styleSheet) {
            this.root = root;
            this.dirAllowed = dirAllowed;
            this.debug = debug;
            this.browserPages = browserPages;
            this.styleSheet = styleSheet;
        }

        @Override
        public String getInitParameter(String name) {
            return switch (name) {
                case "dirAllowed" -> String.valueOf(dirAllowed);
                case "stylesheet" -> styleSheet;
                default -> super.getInitParameter(name);
            };
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            var target = RequestTarget.normalize(req.getRequestURI());
            if (debug) {
                ILog.INFO(WSHelper.class, "Servlet request " + req.getMethod() + " " + target);
            }
            var config = getPortConfig(req);
            if (browserPages == null || !browserPages.isTargetValid(config, target)) {
                super.service(req, resp);
                return;
            }
            // The page is printed into a buffer, so a failure can still answer with its status.
            var buffer = new StringWriter();
            try (var writer = new PrintWriter(buffer)) {
                browserPages.print(config, writer, root, target, req, resp);
            } catch (RefusedTargetException e) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
                return;
            } catch (FileNotFoundException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return;
            } catch (IOException e) {
                ILog.WARNING(WSHelper.class, "Failed printing " + target + ": " + e.getMessage());
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                return;
            }
            if (buffer.getBuffer().length() > 0) {
                if (resp.getContentType() == null) {
                    resp.setContentType("text/html;charset=utf-8");
                }
                resp.getWriter().write(buffer.toString());
            }
        }
    }

    /**
     * @return The handler, wrapped so that every request is logged.
     */
    static Handler wrapHandler(Handler handler) {
        return new Handler.Wrapper(handler) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                ILog.INFO(WSHelper.class, "Request " + request.getMethod() + " " + request.getHttpURI() + " from "
                        + Request.getRemoteAddr(request));
                return super.handle(request, response, callback);
            }
        };
    }

    /**
     * @return The resource of the file.
     */
    static Resource toResource(File file) {
        return ResourceFactory.root().newResource(file.toPath());
    }

    /**
     * @return The port configuration of the connector that received the request, or null.
     */
    static PortConfig getPortConfig(Request request) {
        return request.getConnectionMetaData().getConnector() instanceof IServerConnector c ? c.getPortConfig() : null;
    }

    /**
     * @return The port configuration of the connector that received the request, or null.
     */
    static PortConfig getPortConfig(HttpServletRequest request) {
        var r = ServletContextRequest.getServletContextRequest(request);
        return r != null ? getPortConfig((Request) r) : null;
    }

    /**
     * @return Whether the request came over TLS, or through the front-end proxy of a front-end secured port.
     */
    public static boolean isSecure(HttpServletRequest request) {
        if (request.isSecure()) {
            return true;
        }
        var c = getPortConfig(request);
        return c != null && c.isFrontEndSecured;
    }

    /**
     * @return The host of the request URL, in lower case.
     */
    static String getDomainFromURL(HttpServletRequest request) {
        var url = request.getRequestURL().toString();
        var i = url.indexOf("://");
        var authority = url.substring(i + 3);
        var slash = authority.indexOf('/');
        return hostOf(slash < 0 ? authority : authority.substring(0, slash));
    }

    /**
     * @return The host of the "Host" header, in lower case, or null when there is none.
     */
    static String getDomainFromHostHeader(HttpServletRequest request) {
        var host = request.getHeader("Host");
        return host == null ? null : hostOf(host.trim());
    }

    /**
     * @param authority A host, with a port or not; an IPv6 address is in brackets.
     * @return The host, in lower case.
     */
    private static String hostOf(String authority) {
        var end = authority.startsWith("[") ? authority.indexOf(']') + 1 : authority.indexOf(':');
        return (end <= 0 ? authority : authority.substring(0, end)).toLowerCase(Locale.ROOT);
    }

    /**
     * @return The port the client connected to: the one of the "Host" header, else the default one of the scheme.
     */
    static int getClientPort(HttpServletRequest request) {
        var host = request.getHeader("Host");
        if (host != null) {
            var bracket = host.lastIndexOf(']');
            var colon = host.lastIndexOf(':');
            if (colon > bracket) {
                try {
                    return Integer.parseInt(host.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    // the default port
                }
            }
        }
        return isSecure(request) ? 443 : 80;
    }

    /**
     * @return Whether the origin is an HTTP origin of this computer.
     */
    static boolean isLoopbackOrigin(String origin) {
        var host = origin != null ? CorsFilter.authorityOf(origin) : null;
        return host != null && (host.equals("localhost") || DesignerHandler.isLoopbackHost(host));
    }
}
