// Stand-in for Jetty's HTTP/3 (QUIC, quiche) server connector, which Maven Central does not serve
// for Jetty 12.1. It has only what IntegratedWebServer uses; nothing creates it, so HTTP/3 stays off.
package org.eclipse.jetty.quic.quiche.server;

public class QuicheServerConnector {

    /** The UDP port the connector is bound to; -1 as it never is. */
    public int getLocalPort() {
        return -1;
    }
}
