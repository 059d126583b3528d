package com.galvedor.nio;

/**
 * Receives the events of a {@link IWebSocketComm}.
 */
public interface WebSocketCommListener {

    /**
     * The link is accepted, before the handshake ends (server side).
     */
    void onCommOpen(IWebSocketComm comm);

    /**
     * The handshake is done.
     */
    void onCommConnected(IWebSocketComm comm);

    /**
     * Binary data arrived.
     */
    void onCommData(IWebSocketComm comm, byte[] b, int off, int len);

    /**
     * Text data arrived.
     */
    void onCommData(IWebSocketComm comm, String str);

    /**
     * A heartbeat came back.
     *
     * @param heartBeatMillis The round trip time in ms.
     */
    void onCommHeartBeat(IWebSocketComm comm, long heartBeatMillis);

    /**
     * The link timed out.
     */
    void onCommTimeout(IWebSocketComm comm, boolean isReadTimeout);

    void onCommError(IWebSocketComm comm, Throwable throwable);

    void onCommClosing(IWebSocketComm comm);

    void onCommClosed(IWebSocketComm comm, int statusCode, String reason);
}
