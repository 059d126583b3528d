package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;
import com.galvedor.WriteCache;
import com.galvedor.nio.DataPacket;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;

import java.io.IOException;
import java.util.HashMap;

/**
 * Carries transactions over a WebSocket link: it sends them compressed when asked, and hands the received ones to its listener.
 */
public class TransactionComm implements ITransactionCreator, WebSocketCommListener {

    private final TransactionCommListener listener;
    private final WriteCache writeCache;
    private final boolean verbose;
    /** The strings the peer sent with an ID. */
    private final HashMap<Integer, String> readCache = new HashMap<>(700);
    private final DataPacket dataPacket = new DataPacket();
    private volatile IWebSocketComm webSocket;

    /**
     * @param listener Receives the events.
     * @param writeCacheSize The number of strings sent once with an ID, 0 for none.
     * @param writeCacheMin The shortest string sent with an ID.
     * @param writeCacheMax The longest string sent with an ID.
     * @param verbose Whether the traffic is logged.
     */
    public TransactionComm(TransactionCommListener listener, int writeCacheSize, int writeCacheMin, int writeCacheMax, boolean verbose) {
        this.listener = listener;
        this.writeCache = new WriteCache(writeCacheSize, writeCacheMin, writeCacheMax);
        this.verbose = verbose;
    }

    /**
     * @param webSocket The link that carries the transactions.
     * @param attachment The attachment of the link.
     * @return The listener of the link's events.
     */
    public WebSocketCommListener setWebSocket(IWebSocketComm webSocket, Object attachment) {
        this.webSocket = webSocket;
        return this;
    }

    @Override
    public SendTransaction createTransaction() {
        return new SendTransaction(writeCache);
    }

    public boolean isConnected() {
        var ws = webSocket;
        return ws != null && ws.isConnected();
    }

    /**
     * @return Whether the peer understands compressed data.
     */
    public boolean isCompressionSupported() {
        var ws = webSocket;
        return ws != null && ws.isCompressionSupported();
    }

    public void close() {
        close(1000, null);
    }

    public void close(int code, String reason) {
        var ws = webSocket;
        if (ws != null) {
            ws.close(code, reason);
        }
    }

    /**
     * Sends a transaction.
     *
     * @param transaction The transaction.
     * @param compress Whether to compress it, when that makes it smaller.
     * @return The number of bytes sent.
     * @throws IOException When the link is not connected.
     */
    public int send(SendTransaction transaction, boolean compress) throws IOException {
        var ws = webSocket;
        if (ws == null) {
            throw new IOException("Not connected");
        }
        var b = transaction.getData();
        if (ws.areBinaryDataFramesSupported()) {
            if (compress) {
                var compressed = DataPacket.compress(b, b.length);
                if (compressed != null) {
                    b = compressed;
                }
            }
            b = dataPacket.encrypt(b, b.length);
            ws.send(b);
            return b.length;
        }
        var s = Utilities.encodeBase64(b);
        ws.send(s);
        return s.length();
    }

    /**
     * Sends a transaction of a session, preceded by its serial: 0 for a management transaction.
     *
     * @param transaction The transaction.
     * @param serial The serial of the transaction.
     * @param compress Whether to compress it, when that makes it smaller.
     * @return The number of bytes sent.
     * @throws IOException When the link is not connected.
     */
    public int send(SendTransaction transaction, int serial, boolean compress) throws IOException {
        SendTransaction packet = new SendTransaction();
        packet.appendUShort(serial);
        packet.append(transaction);
        return send(packet, compress);
    }

    /**
     * Sends a heart-beat, whose answer comes to {@link TransactionCommListener#onCommHeartBeat}.
     *
     * @return Whether it was sent.
     * @throws IOException When the link failed.
     */
    public boolean sendHeartBeat() throws IOException {
        var ws = webSocket;
        return ws != null && ws.sendHeartBeat();
    }

    public boolean isClosed() {
        var ws = webSocket;
        return ws == null || ws.isClosed();
    }

    /**
     * @return The remote address of the link, null before it is set.
     */
    public String getRemoteAddr() {
        var ws = webSocket;
        return ws != null ? ws.getRemoteAddr() : null;
    }

    /**
     * @return The strings the peer sent with an ID.
     */
    public HashMap<Integer, String> getReadCache() {
        return readCache;
    }

    // --------------------------- WebSocketCommListener

    @Override
    public void onCommOpen(IWebSocketComm comm) {
    }

    @Override
    public void onCommConnected(IWebSocketComm comm) {
        listener.onCommConnected(this);
    }

    @Override
    public void onCommData(IWebSocketComm comm, byte[] b, int off, int len) {
        byte[] data;
        try {
            data = dataPacket.decrypt(b, off, len);
            if ((data[0] & 0x80) != 0) {
                data = DataPacket.decompress(data);
            }
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            listener.onCommError(this, new IOException("Invalid data received", e));
            return;
        }
        received(data, len);
    }

    @Override
    public void onCommData(IWebSocketComm comm, String str) {
        received(Utilities.decodeBase64(str), str.length());
    }

    private void received(byte[] data, int size) {
        if (verbose) {
            ILog.INFO(getClass(), "Received " + data.length + " bytes in a packet of " + size);
        }
        listener.onCommData(this, ReadTransaction.from(data, readCache), size);
    }

    @Override
    public void onCommHeartBeat(IWebSocketComm comm, long heartBeatMillis) {
        listener.onCommHeartBeat(this, heartBeatMillis);
    }

    @Override
    public void onCommTimeout(IWebSocketComm comm, boolean isReadTimeout) {
        listener.onCommTimeout(this, isReadTimeout);
    }

    @Override
    public void onCommError(IWebSocketComm comm, Throwable throwable) {
        listener.onCommError(this, throwable);
    }

    @Override
    public void onCommClosing(IWebSocketComm comm) {
        listener.onCommClosing(this);
    }

    @Override
    public void onCommClosed(IWebSocketComm comm, int statusCode, String reason) {
        listener.onCommClosed(this, statusCode, reason);
    }
}
