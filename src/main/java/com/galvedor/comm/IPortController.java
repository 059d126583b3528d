package com.galvedor.comm;

/**
 * Controls the connector of one port of the web server: the administration starts, opens, closes, stops and restarts it.
 */
public interface IPortController {

    /**
     * The state of the connector.
     */
    enum State {
        UNINITIALIZED, STARTING, STARTED, OPEN, CLOSED, STOPPING, STOPPED, FAILED
    }

    /**
     * @return The port configuration of the connector, with the port in use.
     */
    PortConfig getConfiguration();

    /**
     * @return The state of the connector.
     */
    State getState();

    /**
     * @param start false to only check whether the connector can be started.
     * @return null on success, else the reason of the failure.
     */
    String start(boolean start);

    /**
     * @param start false to only check whether the connector can be opened.
     * @return null on success, else the reason of the failure.
     */
    String open(boolean start);

    /**
     * @param open false to only check whether the connector can be closed.
     * @return null on success, else the reason of the failure.
     */
    String close(boolean open);

    /**
     * @param stop false to only check whether the connector can be stopped.
     * @return null on success, else the reason of the failure.
     */
    String stop(boolean stop);

    /**
     * Restarts the connector.
     */
    void restart();

    /**
     * Stops the connector and removes it from its server.
     */
    void dispose();
}
