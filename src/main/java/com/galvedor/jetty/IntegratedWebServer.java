package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.IWebServerCompression;
import com.galvedor.SystemConfig;
import com.galvedor.comm.IServerConnector;
import com.galvedor.comm.PortConfig;
import com.galvedor.nio.WebSocketAcceptor;

import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import org.eclipse.jetty.quic.quiche.server.QuicheServerConnector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;

/**
 * The integrated Jetty web server.
 */
public class IntegratedWebServer implements IWebServerCompression {

    /** The index files, in order. */
    private static final String[] INDEX_FILES = { "index-devel-IDE.html", "index.html" };

    // The web server started by the last startWebServer call: reset to null by the server thread when it ends
    Server server;

    /** The servlets of the server started by the last startWebServer call, null when none. */
    private volatile ServletRegistryContextHandler servlets;

    /** The server thread: interrupted when the server is started again. */
    private volatile Thread serverThread;

    /** The URL of the external server. */
    private volatile String externalServerUrl;

    /** The ports bound by the instance last started: 0 when none. */
    private int webServerPort, secureWebServerPort, http3Port;

    /** The binding offset served by the instance last started: -1 when none. */
    private int boundOffset = -1;

    /** The reason the last start failed: null after a success. */
    private volatile String startFailure;

    private volatile BooleanSupplier remoteDesignerAllowed;

    /** The file redirections, by path in the server. */
    private final Map<String, File> fileRedirections;

    /** The file redirections, by file on disk. */
    private final Map<File, File> directoryRedirections = new ConcurrentHashMap<>();

    /** The web server root. */
    private final String root;

    private IExternalBrowserPages browserPages;

    private IWSFileProviderServer fileProviderServer;

    private WebSocketAcceptor webSocketAcceptor;

    /** The directory given to the created servers. */
    private final File rootDirectory;

    /**
     * @param directory The directory given to the created servers.
     * @param redirection The file redirections, by path in the server.
     * @param root The web server root.
     */
    public IntegratedWebServer(File directory, Map<String, File> redirection, String root) {
        rootDirectory = directory;
        fileRedirections = redirection;
        this.root = root;
    }

    /**
     * Starts a web server at offset 0, on a single set of port configurations.
     *
     * @param browserPages The application pages.
     * @param fileProviderServer The file provider server.
     * @param webSocketAcceptor The WebSocket acceptor.
     * @param externalServerURL The external server URL.
     * @param portConfigurations The port configurations.
     * @param keyStore The certificates of the secured port configurations.
     * @param keyStorePassword The password of the certificates.
     * @param debug The flag passed to the servlet creation, which also wraps the handlers.
     *
     * @return The HTTP port of the server, or 0 on failure (see getStartFailure) or when no HTTP port is bound.
     */
    public synchronized int startWebServer(IExternalBrowserPages browserPages, IWSFileProviderServer fileProviderServer, WebSocketAcceptor webSocketAcceptor,
            String externalServerURL, PortConfig[] portConfigurations, KeyStore keyStore, String keyStorePassword, boolean debug) {
        // Offset 0 is the only one tried, and every offset maps to the same configurations.
        return startWebServer(browserPages, fileProviderServer, webSocketAcceptor, externalServerURL, new int[] { 0 },
                o -> portConfigurations, keyStore, keyStorePassword, debug);
    }

    /**
     * Starts a web server on the port configurations of the first offset that can be bound, trying the offsets in order. When none can be
     * bound, the first offset that failed only on its HTTP/3 UDP port is tried again without HTTP/3.
     *
     * @param browserPages The application pages.
     * @param fileProviderServer The file provider server.
     * @param webSocketAcceptor The WebSocket acceptor.
     * @param externalServerURL The external server URL.
     * @param offsets The offsets to try, in priority order: when empty, nothing is started.
     * @param portConfigurations The port configurations per binding offset.
     * @param keyStore The certificates of the secured port configurations.
     * @param keyStorePassword The password of the certificates.
     * @param debug The flag passed to the servlet creation, which also wraps the handlers.
     *
     * @return The HTTP port of the server, or 0 on failure (see getStartFailure) or when no HTTP port is bound.
     */
    public synchronized int startWebServer(IExternalBrowserPages browserPages, IWSFileProviderServer fileProviderServer, WebSocketAcceptor webSocketAcceptor,
            String externalServerURL, int[] offsets, IntFunction<PortConfig[]> portConfigurations, KeyStore keyStore, String keyStorePassword, boolean debug) {
        this.browserPages = browserPages;
        this.fileProviderServer = fileProviderServer;
        this.webSocketAcceptor = webSocketAcceptor;
        externalServerUrl = externalServerURL;
        // The results are reset first, so every early return below leaves the ports at 0 and the
        // offset at -1.
        http3Port = 0;
        secureWebServerPort = 0;
        webServerPort = 0;
        boundOffset = -1;
        startFailure = null;
        servlets = null;
        // The previous server thread is interrupted before the new bind attempt.
        if (serverThread != null) {
            serverThread.interrupt();
        }
        if (offsets.length == 0) {
            ILog.WARNING(getClass(),"Missing port configurations for web server using root \"" + root + "\"");
            startFailure = "no port configuration";
            return 0;
        } else {
            var message = new StringBuilder();
            var server = (Server) null;
            var configurations = (PortConfig[]) null;
            // Only the first offset that failed on a held UDP port is retried.
            var foundFree = -1; // The first offset that failed on its held UDP port: tried again without HTTP/3
            var withoutHttp3 = false;
            for (var k : offsets) { // The binding offsets, in priority order
                var c = portConfigurations.apply(k);
                if (c == null || c.length == 0) { // No port configuration on this binding offset
                    continue;
                }
                // The last argument is true here and false in the retry below, which is the run
                // without HTTP/3.
                var toTry = WSHelper.createServer(c, rootDirectory, keyStore, keyStorePassword, true);
                if (toTry == null) {
                    appendFailure(message, c, "the server could not be created");
                    continue;
                }
                var t = WSHelper.bindServer(toTry);
                if (t.isBound()) {
                    server = toTry;
                    configurations = c;
                    boundOffset = k;
                    break;
                } else {
                    // Each candidate that fails to bind is disposed before the next offset is
                    // tried.
                    WSHelper.disposeServer(toTry);
                    appendFailure(message, c, t.failure());
                    if (t.isUdpPortHeld() && foundFree < 0) {
                        foundFree = k;
                    }
                }
            }
            if (server == null && foundFree >= 0) { // Tries again without the HTTP/3 transport
                // The configurations are asked for again. This relies on the function returning a
                // non-empty array for this offset, as it did in the loop.
                var configurations2 = portConfigurations.apply(foundFree);
                var toTry = WSHelper.createServer(configurations2, rootDirectory, keyStore, keyStorePassword, false);
                var ks = toTry != null ? WSHelper.bindServer(toTry) : new WSHelper.BindResult("the server could not be created", false);
                if (ks.isBound()) {
                    server = toTry;
                    configurations = configurations2;
                    boundOffset = foundFree;
                    withoutHttp3 = true;
                } else {
                    if (toTry != null) {
                        WSHelper.disposeServer(toTry);
                    }
                    appendFailure(message, configurations2, ks.failure());
                }
            }
            if (server == null) { // No port configuration could be bound
                // The message lists each failed offset, separated by " | ". For example: "HTTP
                // 8080, HTTPS 8443: <problem> | HTTP 8081: <problem>".
                var serverFailure = startFailure = message.toString();
                ILog.SEVERE(getClass(), "Failed starting web server using root \"" + root + "\": no port could be bound: " + serverFailure);
            } else { // Records the bound ports
                // Only the first HTTP port and the first HTTPS port are recorded. The port
                // actually bound is stored on its configuration first, then read back from it.
                for (var connector : server.getConnectors()) {
                    if (connector instanceof IServerConnector c && connector instanceof NetworkConnector connector2) {
                        var portConfig = c.getPortConfig();
                        portConfig.setBoundPort(connector2.getLocalPort());
                        if (portConfig.isHTTPS) {
                            if (secureWebServerPort == 0) {
                                secureWebServerPort = portConfig.getLocalPort();
                            }
                        } else if (webServerPort == 0) {
                            webServerPort = portConfig.getLocalPort();
                        }
                    } // The HTTP/3 (QUIC over UDP) listener
                    else if (connector instanceof QuicheServerConnector quicConnector) {
                        if (http3Port == 0) {
                            http3Port = quicConnector.getLocalPort();
                        }
                    }
                }
                // This must follow the loop above, because the summary includes http3Port.
                var serverPorts = describePorts(configurations);
                // The same origin filter is shared by the resource handler and the servlets.
                var filter = CorsFilter.loopbackOrPagePredicate(browserPages);
                var servlets = new ServletRegistryContextHandler(INDEX_FILES, new File(root), filter);
                var wrh = (WebResourceHandler) null;
                try {
                    wrh = new WebResourceHandler(root, true, null, fileRedirections, directoryRedirections, fileProviderServer, browserPages,
                            SystemConfig.isDevelopmentMode, filter);
                } catch (FileNotFoundException e) {
                    ILog.SEVERE(getClass(),"Index file not found for web server", e);
                    // The connectors are already bound at this point, so abortStart closes them
                    // before disposing the server.
                    return abortStart(server, "index file not found");
                }
                try {
                    servlets.addServlet(WSHelper.createServlet(root, true, debug, browserPages, wrh), "/");
                } catch (FileNotFoundException e) {
                    ILog.SEVERE(getClass(), "Index file not found for web server", e);
                    return abortStart(server, "index file not found");
                }
                WebSocketUpgradeServlet.register(servlets, webSocketAcceptor);
                // The handlers are tried in sequence until one handles the request. DefaultHandler
                // comes last as the fallback.
                var handlers = new Handler.Sequence(false, List.of());
                // The volatile field is read once, so the check and the use see the same supplier.
                // A change takes effect at the next start.
                var remoteDesignerAllowed = this.remoteDesignerAllowed;
                if (remoteDesignerAllowed != null) {
                    handlers.addHandler(new DesignerHandler(remoteDesignerAllowed, root)); // First, before the other handlers
                }
                handlers.addHandler(wrh);
                handlers.addHandler(servlets);
                handlers.addHandler(new DefaultHandler());
                // The application directories are served in front of the sequence.
                var chain = new AppDirectoryHandler(root, browserPages, handlers);
                server.setHandler(debug ? WSHelper.wrapHandler(chain) : chain);
                // When the thread ends, it resets the server field to null if the field still holds its server.
                var started = server;
                serverThread = WSHelper.startServerThread(server, () -> {
                    if (this.server == started) {
                        this.server = null;
                    }
                });
                // A null thread means the server did not start. The recorded ports are reset and
                // the server is disposed.
                if (serverThread == null) {
                    http3Port = 0;
                    secureWebServerPort = 0;
                    webServerPort = 0;
                    boundOffset = -1;
                    startFailure = serverPorts + ": the server failed starting, see the Console";
                    WSHelper.disposeServer(server);
                    ILog.SEVERE(getClass(), "Failed starting web server using root \"" + root + "\"");
                    return 0;
                }
                if (withoutHttp3) {
                    ILog.WARNING(getClass(), "HTTP/3 is off: its UDP port was held at every offset tried (" + message + ")");
                }
                ILog.INFO(getClass(),"Web server started: " + serverPorts + ", for root \"" + root + "\"");
                this.server = server;
                this.servlets = servlets;
                // Returns 0 when only HTTPS ports are bound, although the start succeeded.
                return webServerPort;
            }
        }
        // This is reached only when no offset could be bound.
        return 0;
    }

    /**
     * @param ports The port configurations.
     * @return The summary of the bound ports, in order, and of the bind address.
     */
    private String describePorts(PortConfig[] ports) {
        var s = new StringBuilder();
        var host = (String) null;
        // The last non-empty bind address wins. Example: "HTTP 8080, HTTPS 8443 (HTTP/3 on UDP
        // 8443), bound to all interfaces".
        for (var port : ports) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(port.isHTTPS ? "HTTPS " : "HTTP ").append(port.getLocalPort());
            if (port.isHTTPS && http3Port > 0) {
                s.append(" (HTTP/3 on UDP ").append(http3Port).append(')');
            }
            if (port.bind != null && !port.bind.isEmpty()) {
                host = port.bind;
            }
        }
        s.append(", bound to ").append(host != null ? host : "all interfaces");
        return s.toString();
    }

    /**
     * Closes every network connector, logging rather than stopping on a failure. It then disposes
     * the server and records the failure with the ports reset.
     */
    private int abortStart(Server server, String failure) {
        for (var connector : server.getConnectors()) {
            if (connector instanceof NetworkConnector networkConnector) {
                try {
                    networkConnector.close();
                } catch (Throwable th) {
                    ILog.WARNING(getClass(),"Failed closing a connector: " + th);
                }
            }
        }
        WSHelper.disposeServer(server);
        http3Port = 0;
        secureWebServerPort = 0;
        webServerPort = 0;
        boundOffset = -1;
        startFailure = failure;
        return 0;
    }

    /**
     * Appends the failure of a binding offset.
     *
     * @param message The message being composed.
     * @param c The port configurations of the offset.
     * @param problem The problem.
     */
    private static void appendFailure(StringBuilder message, PortConfig[] c, String problem) {
        if (message.length() > 0) {
            message.append(" | ");
        }
        // Set after the first port, so a separator is written only between ports.
        var i = false;
        for (var k : c) {
            message.append(i ? ", " : "").append(k.isHTTPS ? "HTTPS " : "HTTP ").append(k.port);
            i = true;
        }
        message.append(": ").append(problem);
    }

    public void setRemoteDesignerAllowed(BooleanSupplier remoteDesignerAllowed) {
        this.remoteDesignerAllowed = remoteDesignerAllowed;
    }

    /**
     * @return The reason why the last start failed, null after a success.
     */
    public String getStartFailure() {
        return startFailure;
    }

    /**
     * @return The binding offset of the running server, or -1 when none.
     */
    public synchronized int getBoundOffset() {
        return boundOffset;
    }


    /**
     * @return The HTTP/3 UDP port, 0 when none.
     */
    public synchronized int getHttp3Port() {
        return http3Port;
    }

    public String getExternalServerURL() {
        return externalServerUrl;
    }

    public synchronized int getWebServerPort() {
        return webServerPort;
    }

    /**
     * @return The first HTTPS port, 0 when none.
     */
    public synchronized int getSecureWebServerPort() {
        return secureWebServerPort;
    }

    /**
     * Stops the web server.
     *
     * @param timeout The maximum waiting time for the stop.
     * @return Whether the stop succeeded.
     */
    public boolean stopWebServer(long timeout) {
        // This is not synchronized. It stops whatever server and thread the fields hold now, which
        // may be null.
        return WSHelper.stopServer(server, serverThread, timeout);
    }

    /**
     * Registers a servlet in the running web server.
     *
     * @return false when the path is taken or no web server runs.
     */
    public boolean registerServlet(String pathSpec, HttpServlet servlet) {
        var s = servlets;
        return s != null && s.registerServlet(pathSpec, servlet);
    }

    /**
     * Removes a servlet registered by registerServlet.
     *
     * @return false when the servlet is not registered at the path.
     */
    public boolean unregisterServlet(String pathSpec, HttpServlet servlet) {
        var s = servlets;
        return s != null && s.unregisterServlet(pathSpec, servlet);
    }

    @Override
    public void addFileRedirection(String pathInServer, File pathOnDisk) {
        fileRedirections.put(pathInServer, pathOnDisk);

    }

    @Override
    public void addFileRedirection(File pathOnDiskFrom, File pathOnDiskTo) {
        directoryRedirections.put(pathOnDiskFrom, pathOnDiskTo);
    }

    /**
     * Starts the web server again with the application pages, the file provider server and the WebSocket acceptor of the previous start.
     *
     * @param externalServerURL The external server URL.
     * @param portConfigurations The port configurations.
     * @param keyStore The certificates of the secured port configurations.
     * @param keyStorePassword The password of the certificates.
     * @param debug The flag passed to the servlet creation, which also wraps the handlers.
     *
     * @return The HTTP port of the new instance, or 0 on failure (see getStartFailure) or when no HTTP port is bound.
     */
    public synchronized int startAgainWebServer(String externalServerURL, PortConfig[] portConfigurations, KeyStore keyStore, String keyStorePassword,
            boolean debug) {
        // Reuses the application pages, file provider server and WebSocket acceptor of the
        // previous start. They are null if there was none.
        return startWebServer(browserPages, fileProviderServer, webSocketAcceptor, externalServerURL, portConfigurations, keyStore, keyStorePassword, debug);
    }

}
