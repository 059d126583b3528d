/*
 * Adapts a Jetty WebSocket session to IWebSocketComm. Jetty calls the onWebSocket methods, which
 * pass each event to the listener given by setListener, while callers send data, send heartbeats
 * and close through the IWebSocketComm methods. The volatile session is set when Jetty opens the
 * link. The closing and closed flags, guarded by the instance monitor, make sure onCommClosing and
 * onCommClosed each reach the listener at most once, whether the close starts locally or from the
 * peer. getState derives the link state from those flags and the session.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.State;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import org.eclipse.jetty.util.NanoTime;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.exceptions.WebSocketTimeoutException;

/**
 * The server end of a WebSocket link accepted by the web server. Its events go to the listener the acceptor returned.
 */
public class InternalWebSocket implements IWebSocketComm, Session.Listener.AutoDemanding {

    /**
     * Not final and not volatile, since setSubProtocol can replace it after construction.
     */
    private String subProtocol;
    private final SocketAddress socketAddress;
    private final String remoteAddr;
    private final String remoteHost;
    private final String domain;
    private final int port;
    private final boolean secure;
    private final PortConfig portConfig;

    /**
     * Volatile because Jetty threads and caller threads both read these fields without holding the
     * monitor.
     */
    private volatile WebSocketCommListener listener;
    private volatile Session session;
    private Object attachment;
    private volatile boolean sourceDenied;
    /** Set once the close has started. */
    private boolean closing;
    /** Set once the close was notified. */
    private boolean closed;

    /**
     * @param subProtocol The subprotocol, or null when none is negotiated yet.
     * @param socketAddress The socket address of the peer.
     * @param remoteAddr The address of the peer.
     * @param remoteHost The host of the peer.
     * @param domain The domain of the request.
     * @param port The port.
     * @param isSecure Whether the link is secure.
     * @param portConfig The port configuration that received the request, or null.
     */
    InternalWebSocket(String subProtocol, SocketAddress socketAddress, String remoteAddr, String remoteHost, String domain, int port,
            boolean isSecure, PortConfig portConfig) {
        this.subProtocol = subProtocol;
        this.socketAddress = socketAddress;
        this.remoteAddr = remoteAddr;
        this.remoteHost = remoteHost;
        this.domain = domain;
        this.port = port;
        this.secure = isSecure;
        this.portConfig = portConfig;
    }

    /**
     * @return The socket address, or null when the address is not a literal.
     */
    static SocketAddress toSocketAddress(String addr, int port) {
        try {
            return new InetSocketAddress(InetAddress.ofLiteral(addr), port);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Must be called before Jetty opens the session, because every event handler calls the
     * listener without a null check.
     */
    void setListener(WebSocketCommListener listener) {
        this.listener = listener;
    }

    boolean isSourceDenied() {
        return sourceDenied;
    }

    /**
     * @return The port configuration that received the link, or null.
     */
    public PortConfig getPortConfig() {
        return portConfig;
    }

    // --------------------------- WebSocket

    @Override
    public void onWebSocketOpen(Session session) {
        // The session is stored before the listener is notified, so onCommConnected can already
        // send through openSession.
        this.session = session;
        listener.onCommConnected(this);
    }

    @Override
    public void onWebSocketText(String message) {
        listener.onCommData(this, message);
    }

    @Override
    public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
        // The payload is valid only until the callback completes.
        var bytes = new byte[payload.remaining()];
        // The bytes are copied because Jetty may reuse the buffer once the callback completes.
        payload.get(bytes);
        try {
            // If the listener throws, the callback is failed instead of succeeded and the
            // exception is not rethrown.
            listener.onCommData(this, bytes, 0, bytes.length);
        } catch (Throwable e) {
            callback.fail(e);
            return;
        }
        callback.succeed();
    }

    @Override
    public void onWebSocketPong(ByteBuffer payload) {
        // Only an 8-byte payload is a heartbeat sent by sendHeartBeat.
        if (payload.remaining() == Long.BYTES) {
            // The echoed long is the NanoTime stamp written by sendHeartBeat, so a pong that
            // arrives 30 ms after its ping reports 30.
            listener.onCommHeartBeat(this, NanoTime.millisSince(payload.getLong()));
        }
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        if (cause instanceof WebSocketTimeoutException) {
            // A timeout reaches the listener twice: first as a timeout, then as an ordinary error.
            listener.onCommTimeout(this, true);
        }
        listener.onCommError(this, cause);
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason, Callback callback) {
        boolean notifyClosing;
        boolean notifyClosed;
        // Both flags are read and set under the lock, so a close that races with close() or
        // close(boolean) does not notify onCommClosing a second time.
        synchronized (this) {
            notifyClosing = !closing;
            notifyClosed = !closed;
            closing = true;
            closed = true;
        }
        try {
            if (notifyClosing) {
                listener.onCommClosing(this);
            }
            if (notifyClosed) {
                listener.onCommClosed(this, statusCode, reason);
            }
        } finally {
            // The callback always succeeds, even when a listener call throws, so Jetty can finish
            // its close.
            callback.succeed();
        }
    }

    // --------------------------- IWebSocketComm

    @Override
    public boolean isCompressionSupported() {
        return true;
    }

    /**
     * The link is open once accepted: nothing to do.
     */
    @Override
    public void open() {
    }

    @Override
    public synchronized State getState() {
        // The flags take precedence over the session. A session that is no longer open while
        // neither flag is set yet still reports CLOSING.
        if (closed) {
            return State.CLOSED;
        } else if (closing) {
            return State.CLOSING;
        }
        var s = session;
        return s == null ? State.CONNECTING : s.isOpen() ? State.CONNECTED : State.CLOSING;
    }

    @Override
    public boolean isConnecting() {
        return getState() == State.CONNECTING;
    }

    @Override
    public boolean isConnected() {
        return getState() == State.CONNECTED;
    }

    @Override
    public synchronized boolean isClosing() {
        return closing;
    }

    @Override
    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        close(1000, null);
    }

    @Override
    public void close(int code, String reason) {
        // The session is read before the lock. If it is null (not yet opened), or a close is
        // already under way, the call returns without any effect.
        var s = session;
        synchronized (this) {
            if (s == null || closing) {
                return;
            }
            closing = true;
        }
        // The listener is called outside the lock and before the close frame is sent.
        listener.onCommClosing(this);
        s.close(code, reason, Callback.NOOP);
    }

    @Override
    public boolean close(boolean waitForComplete) {
        var s = session;
        boolean notifyClosing;
        synchronized (this) {
            // Returns false when the link is not open yet, is already closed, or is closing and
            // waitForComplete is false. With waitForComplete true on a link that is already
            // closing, it goes on to disconnect without notifying onCommClosing again.
            if (s == null || closed || closing && !waitForComplete) {
                return false;
            }
            notifyClosing = !closing;
            closing = true;
        }
        if (notifyClosing) {
            listener.onCommClosing(this);
        }
        if (waitForComplete) {
            // disconnect ends the connection at once, whereas close sends a normal close frame.
            s.disconnect();
        } else {
            s.close();
        }
        return true;
    }

    @Override
    public void setSubProtocol(String subProtocol) {
        this.subProtocol = subProtocol;
    }

    @Override
    public String getSubProtocol() {
        return subProtocol;
    }

    @Override
    public boolean areBinaryDataFramesSupported() {
        return true;
    }

    private Session openSession() throws IOException {
        var s = session;
        if (s == null) {
            // A null session means onWebSocketOpen has not run yet. A local close or a session
            // that is no longer open counts as closed.
            throw new IOException("Not connected");
        } else if (isClosing() || !s.isOpen()) {
            throw new IOException("Connection closed");
        }
        return s;
    }

    @Override
    public void send(byte[] data) throws IOException {
        // The send is asynchronous, so this returns before the data is written. Only failures are
        // reported, through onSendFailed.
        openSession().sendBinary(ByteBuffer.wrap(data), Callback.from(() -> {
        }, this::onSendFailed));
    }

    @Override
    public void send(String str) throws IOException {
        openSession().sendText(str, Callback.from(() -> {
        }, this::onSendFailed));
    }

    @Override
    public boolean sendHeartBeat() throws IOException {
        // The pong echoes the time stamp, from which the round trip is measured.
        openSession().sendPing(ByteBuffer.allocate(Long.BYTES).putLong(NanoTime.now()).flip(), Callback.from(() -> {
        }, this::onSendFailed));
        return true;
    }

    /**
     * Closes made by the peer are not logged, but every failure is still passed to
     * onWebSocketError, which notifies the listener.
     */
    private void onSendFailed(Throwable e) {
        if (!ILog.isRemoteClose(e)) {
            ILog.WARNING(getClass(), "WebSocket send to " + remoteAddr + " failed: " + ILog.brief(e));
        }
        onWebSocketError(e);
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public String getRemoteAddr() {
        return remoteAddr;
    }

    @Override
    public String getRemoteHost() {
        return remoteHost;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return socketAddress;
    }

    @Override
    public Object getAttachment() {
        return attachment;
    }

    @Override
    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }
}
