package com.galvedor.comm;

/**
 * A connector of the web server serving one port configuration.
 */
public interface IServerConnector {

    /**
     * @return The port configuration the connector serves.
     */
    PortConfig getPortConfig();
}
