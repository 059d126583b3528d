package com.galvedor.comm;

import com.galvedor.prop.IWebServerPortConfig;

/**
 * One port of the web server: the settings of a port configuration at the port tried for it, the port actually bound and the
 * controller of its connector.
 */
public class PortConfig {

    /** The name of the port configuration. */
    public final String name;

    /** The port tried: 0 binds any free port. */
    public final int port;

    /** The bind address, or null for all interfaces. */
    public final String bind;

    /** Whether the port serves HTTPS. */
    public final boolean isHTTPS;

    /** Whether the port is plain HTTP behind a front-end proxy that secures it. */
    public final boolean isFrontEndSecured;

    /** The host name clients reach the port at through a front end, or null. */
    public final String externalHostName;

    /** The port clients reach the port at through a front end, 0 when none is set. */
    public final int externalPort;

    /** Whether clients reach the port secured: it serves HTTPS, or a front-end proxy secures it. */
    public final boolean isSecured;

    /** The settings of the port configuration. */
    public final IWebServerPortConfig config;

    /** The controller of the connector, null until the web server creates it. */
    public volatile IPortController controller;

    /** The port bound, 0 until bound. */
    private volatile int boundPort;

    /**
     * @param config The settings of the port configuration.
     * @param port The port to try, which differs from the configured one at a binding offset; 0 binds any free port.
     */
    public PortConfig(IWebServerPortConfig config, int port) {
        this.config = config;
        this.port = port;
        name = config.getName();
        bind = config.getBindAddress();
        isHTTPS = !config.isLocalHTTP();
        isFrontEndSecured = config.isFrontEndSecured();
        String host = config.getExternalHostName();
        externalHostName = host != null && !host.isBlank() ? host.trim() : null;
        externalPort = config.getExternalPort();
        isSecured = isHTTPS || isFrontEndSecured;
    }

    /**
     * @param port The port bound by the connector.
     */
    public void setBoundPort(int port) {
        boundPort = port;
    }

    /**
     * @return The port bound, or the port tried when not bound yet.
     */
    public int getLocalPort() {
        int p = boundPort;
        return p > 0 ? p : port;
    }

    /**
     * @return The port clients reach the port at: the external port when set, else the local one.
     */
    public int getClientPort() {
        return externalPort > 0 ? externalPort : getLocalPort();
    }

    /**
     * Restarts the connector, if there is one.
     */
    public void restartConnector() {
        IPortController c = controller;
        if (c != null) {
            c.restart();
        }
    }
}
