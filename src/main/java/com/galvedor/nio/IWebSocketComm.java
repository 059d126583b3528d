package com.galvedor.nio;

import com.galvedor.comm.State;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * A WebSocket link, on the server or the client side. Its events go to a {@link WebSocketCommListener}.
 */
public interface IWebSocketComm {

    /**
     * @return Whether the peer understands compressed binary data.
     */
    boolean isCompressionSupported();

    /**
     * Opens the link (client side).
     *
     * @throws IOException When the link cannot be opened.
     */
    void open() throws IOException;

    /**
     * @return The state of the link.
     */
    State getState();

    boolean isConnecting();

    boolean isConnected();

    boolean isClosing();

    boolean isClosed();

    /**
     * Closes the link normally.
     */
    void close();

    /**
     * Closes the link.
     *
     * @param code The WebSocket close code.
     * @param reason The reason, or null.
     */
    void close(int code, String reason);

    /**
     * Closes the link.
     *
     * @param waitForComplete true to disconnect at once, false to start a normal close.
     * @return Whether the link was closed by this call.
     */
    boolean close(boolean waitForComplete);

    /**
     * @param subProtocol The subprotocol of the link.
     * @throws IllegalStateException When the subprotocol cannot be set.
     */
    void setSubProtocol(String subProtocol) throws IllegalStateException;

    /**
     * @return The subprotocol of the link, or null.
     */
    String getSubProtocol();

    /**
     * @return Whether binary frames can be sent, else data goes in base64 text frames.
     */
    boolean areBinaryDataFramesSupported();

    void send(byte[] data) throws IOException;

    void send(String str) throws IOException;

    /**
     * Sends a ping, whose pong the listener gets as a heartbeat.
     *
     * @return Whether the ping was sent.
     * @throws IOException When the link is not connected.
     */
    boolean sendHeartBeat() throws IOException;

    /**
     * @return The domain the link was opened to or received on.
     */
    String getDomain();

    /**
     * @return The port the link was opened to or received on.
     */
    int getPort();

    boolean isSecure();

    String getRemoteAddr();

    String getRemoteHost();

    /**
     * @return The socket address of the peer, or null when not known.
     */
    SocketAddress getSocketAddress();

    Object getAttachment();

    void setAttachment(Object attachment);
}
