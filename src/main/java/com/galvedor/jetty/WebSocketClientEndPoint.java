package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.comm.State;
import com.galvedor.comm.TransactionComm;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketCommListener;
import com.galvedor.virtual.VirtualThreads;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.util.NanoTime;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Frame;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Endpoint for a single client connection. The state only moves forward: closing is set first,
 * then closed, and neither is ever reset.
 */
@WebSocket(autoDemand = true)
public class WebSocketClientEndPoint implements IWebSocketComm, Session.Listener.AutoDemanding {

	/** Idle timeout of the WebSocket client */
	private static final Duration IDLE_TIMEOUT = Duration.ofSeconds(60);

	private final String domain;
	private final int port;
	private final String path;
	private final boolean secure;
	private final boolean debug;
	private final String logPrefix;
	/** TransactionComm that provides the listener */
	private final TransactionComm transactionComm;
	/** Listener, set when the connection is opened */
	private WebSocketCommListener commListener;
	/** HttpClient - close only via stop-in-background */
	private HttpClient httpClient;
	/** WebSocketClient - close only via stop-in-background */
	private WebSocketClient webSocketClient;
	/** Not null after connect() */
	private CompletableFuture<Session> connectFuture;
	/** Not null, after handshake, the session */
	private Session session;
	/** Arbitrary object attached to the comm */
	private Object attachment;
	/** True after user called close(), or the connection was closed by the peer */
	private boolean closing;
	/** True after the connection termination was notified */
	private boolean closed;
	/** Heartbeat timer, runs only on an open connection, to be handled synchronously */
	private Timer heartBeatTimer;
	/** Empty buffer, created on the first heartbeat */
	private static ByteBuffer emptyBuffer;

	/** Set when the peer sends a close */
	private volatile boolean peerClosed;

	WebSocketClientEndPoint(String domain, int port, String path, boolean secure, boolean debug, TransactionComm transactionComm) {
		this.domain = domain;
		this.port = port;
		this.path = path;
		this.secure = secure;
		this.debug = debug;
		this.transactionComm = transactionComm;

		String s = "WebSocket " + (secure ? "wss" : "ws") + "://" + domain;
		if (secure && port != 443) {
			s += ":" + port;
		} else if (!secure && port != 80) {
			s += ":" + port;
		}
		logPrefix = s + path + ": ";

		if (debug) {
			ILog.INFO(getClass(), logPrefix + "CREATED");
		}
	}

	// --------------------------- IWebSocketComm

	@Override
	public boolean isCompressionSupported() {
		return true;
	}

	public void dispose() {
		if (!closing) {
			close();
		} else if (!closed) {
			close();
		} else {
			// Already closed: just stop the clients
			stopInBackground();
		}
	}

	@Override
	public void open() throws IOException {
		openConnection(false);
	}

	/**
	 * Can run only once per instance. If start() fails, httpClient stays set, so a second call
	 * also throws.
	 */
	void openConnection(boolean noTimeout) throws IOException {
		if (debug) {
			ILog.INFO(getClass(), logPrefix + "OPEN");
		}

		// Allow opening only once
		if (httpClient != null) {
			if (debug) {
				ILog.INFO(getClass(), logPrefix + "OPEN error: WebSocket client connection has already been opened once before");
			}
			throw new IOException("WebSocket client connection has already been opened once before");
		}

		// Create destination (base) URL
		String protocol;
		String hproto;
		int defport;

		if (secure) {
			protocol = "wss://";
			hproto = "https://";
			defport = 443;
		} else {
			protocol = "ws://";
			hproto = "http://";
			defport = 80;
		}
		String sport = port != defport ? ":" + port : "";
		String baseUrl = domain + sport + path;
		String destUri = protocol + baseUrl;
		String httpsUri = hproto + baseUrl;

		URI destinationUri;
		URL httpsUrl;
		try {
			destinationUri = URI.create(destUri);
			// The http(s) form of the same address is used only to look up the proxy.
			httpsUrl = URI.create(httpsUri).toURL();
		} catch (Throwable e) {
			ILog.WARNING(getClass(), logPrefix + "OPEN error: Invalid destination URI: " + destUri, e);
			throw new IOException("Invalid destination URI: " + destUri, e);
		}

		// Create the client
		httpClient = new HttpClient();

		// Check proxy
		Proxy proxy = RunMode.getWebServiceConfigurator().getProxy(httpsUrl);
		// Only proxies with an InetSocketAddress are applied; any other address type connects
		// directly.
		if (proxy != null && !proxy.equals(Proxy.NO_PROXY)) {
			SocketAddress socketAddress = proxy.address();
			if (socketAddress instanceof InetSocketAddress a) {
				if (debug) {
					ILog.INFO(getClass(), "Active proxy " + proxy);
				}
				HttpProxy httpProxy = new HttpProxy(a.getHostString(), a.getPort());
				ProxyConfiguration proxyConfig = httpClient.getProxyConfiguration();
				if (!proxyConfig.getProxies().contains(httpProxy)) {
					proxyConfig.addProxy(httpProxy);
				}
			}
		}

		if (secure) {
			SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
			httpClient.setSslContextFactory(sslContextFactory);
		}

		webSocketClient = new WebSocketClient(httpClient);
		webSocketClient.setAutoFragment(true);
		// With noTimeout, every timeout is set to Long.MAX_VALUE ms, which in effect never
		// expires.
		if (noTimeout) {
			// Prevent close due to timeout
			ILog.WARNING(getClass(), logPrefix + "Using NO TIMEOUT's");
			httpClient.setAddressResolutionTimeout(Long.MAX_VALUE);
			httpClient.setConnectTimeout(Long.MAX_VALUE);
			httpClient.setIdleTimeout(Long.MAX_VALUE);
			httpClient.setDestinationIdleTimeout(Long.MAX_VALUE);
			webSocketClient.setStopTimeout(Long.MAX_VALUE);
		} else {
			// Set real idle timeout
			webSocketClient.setIdleTimeout(IDLE_TIMEOUT);
		}

		// Start webSocketClient
		try {
			webSocketClient.start();
		} catch (Exception e) {
			ILog.WARNING(getClass(), logPrefix + "OPEN error: Failed webSocketClient.start()", e);
			throw new IOException("Failed webSocketClient.start(" + destUri + ")", e);
		}

		ClientUpgradeRequest request = new ClientUpgradeRequest(destinationUri);
		// The subprotocol is always "iizi", which setSubProtocol and getSubProtocol rely on.
		request.setSubProtocols(new String[] { "iizi" });

		// Create now the listener, used once the connection is opened
		commListener = transactionComm.setWebSocket(this, attachment);

		// Connect, non-blocking...
		connectFuture = webSocketClient.connect(this, request);
	}

	@Override
	public State getState() {
		// closed is tested before closing because closed always comes with closing.
		synchronized (this) {
			if (closed) {
				return State.CLOSED;
			} else if (closing) {
				return State.CLOSING;
			}
		}

		if (isConnecting()) {
			return State.CONNECTING;
		}
		if (isConnected()) {
			return State.CONNECTED;
		}

		if (connectFuture == null) {
			return State.UNINITIALIZED;
		}

		return State.CONNECTING;
	}

	@Override
	public boolean isConnecting() {
		// The session is read once into a local because the open callback sets it on another
		// thread.
		Session s = session;
		return connectFuture != null && !closing && !closed && (s == null || !s.isOpen());
	}

	@Override
	public boolean isConnected() {
		Session s = session;
		return s != null && !closing && !closed && s.isOpen();
	}

	@Override
	public boolean isClosing() {
		return closing;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	/**
	 * The first ping goes out after 15 s and then every 15 s. The daemon timer does not keep the
	 * JVM alive, and it never starts once closing has begun.
	 */
	private void startHeartBeat() {
		synchronized (this) {
			if (heartBeatTimer == null && !closing && !closed) {
				if (debug) {
					ILog.INFO(getClass(), "Heartbeat timer started, interval @15000 ms");
				}
				heartBeatTimer = new Timer(true);
				heartBeatTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						heartBeatTick();
					}
				}, 15000L, 15000L);
			}
		}
	}

	/**
	 * Every throwable is caught here because an exception escaping a TimerTask ends the Timer
	 * thread and stops all later ticks.
	 */
	private void heartBeatTick() {
		try {
			if (isConnected()) {
				sendHeartBeat();
			}
		} catch (Throwable e) {
			if (e instanceof IOException) {
				ILog.WARNING(getClass(), logPrefix + "Failed sending heartbeat: " + ILog.brief(e));
			} else {
				ILog.WARNING(getClass(), logPrefix + "Failed sending heartbeat", e);
			}
		}
	}

	private void stopInBackground() {
		stopHeartBeat();
		WebSocketClient wsc;
		HttpClient hc;
		// The fields are swapped to null under the lock, so only one caller gets the clients and
		// each is stopped at most once.
		synchronized (this) {
			wsc = webSocketClient;
			hc = httpClient;
			webSocketClient = null;
			httpClient = null;
		}
		if (wsc != null || hc != null) {
			VirtualThreads t = VirtualThreads.getVirtualThreads();
			// Stopping runs on its own thread, so callers such as client callbacks never block on
			// the shutdown.
			t.startThread(() -> stopClients(wsc, hc), "WebSocket-stop-" + domain);
		}
	}

	private void stopClients(WebSocketClient wsc, HttpClient hc) {
		// After a close by the peer, wait for the open sessions to end before stopping the clients
		awaitSessionsEnd(wsc);
		// The WebSocket client is stopped before the HttpClient it was built on.
		if (wsc != null) {
			if (debug) {
				ILog.INFO(getClass(), "Cleanup webSocketClient");
			}
			try {
				wsc.stop();
			} catch (Exception e) {
				ILog.SEVERE(getClass(), logPrefix + "Failed WebSocketClient stop()", e);
			}
		}
		if (hc != null) {
			if (debug) {
				ILog.INFO(getClass(), "Cleanup httpClient");
			}
			try {
				hc.stop();
			} catch (Exception e) {
				ILog.SEVERE(getClass(), logPrefix + "Failed HTTPClient stop()", e);
			}
		}
	}

	private void stopHeartBeat() {
		Timer t;
		synchronized (this) {
			t = heartBeatTimer;
			if (t == null) {
				return;
			}
			heartBeatTimer = null;
		}
		if (debug) {
			ILog.INFO(getClass(), "Heartbeat timer stopped");
		}
		// cancel() runs outside the lock so a running tick never holds up other synchronized
		// calls.
		t.cancel();
		t.purge();
	}

	@Override
	public void close() {
		// 1000 is the normal-closure status code.
		close(1000, null);
	}

	@Override
	public void close(int code, String reason) {
		if (debug) {
			ILog.INFO(getClass(), "close(" + code + "," + reason + ")");
		}

		stopHeartBeat();
		Session s = session;
		// Without a session nothing is sent and no flag changes.
		if (s != null) {
			synchronized (this) {
				// The test and set under the lock let only the first caller send the close frame.
				if (closing) {
					// Already closing or closed: ignore this call
					return;
				}
				// Call from application - close the connection from here
				closing = true;
			}
			s.close(code, reason, Callback.from(() -> {
				// Success
				if (debug) {
					ILog.INFO(getClass(), logPrefix + "Connection closed successfully");
				}
				// closed is set under the lock before the listener is called, so the close is
				// reported only once.
				if (markClosed()) {
					commListener.onCommClosed(this, code, reason);
				}
				// Stop clients in background
				stopInBackground();
			}, (Throwable e) -> {
				// Failure - with e being the reason
				if (debug) {
					if (ILog.isRemoteClose(e)) {
						ILog.INFO(getClass(), logPrefix + "Connection closed with error: " + e);
					} else {
						ILog.WARNING(getClass(), logPrefix + "Connection closed with error", e);
					}
				}
				if (!closed) {
					commListener.onCommError(this, e);
				}
				if (markClosed()) {
					commListener.onCommClosed(this, code, reason);
				}
				// Stop clients in background
				stopInBackground();
			}));
		} else {
			CompletableFuture<Session> f = connectFuture;
			if (f != null) {
				f.cancel(true);
			}
			// Stop clients in background
			stopInBackground();
		}
	}

	/**
	 * Sets closing under the lock.
	 * @return whether neither closing nor closed was set, so the caller reports the closing
	 */
	private synchronized boolean markClosing() {
		boolean first = !closing && !closed;
		closing = true;
		return first;
	}

	/**
	 * Sets closing and closed under the lock.
	 * @return whether closed was not yet set, so the caller reports the close
	 */
	private synchronized boolean markClosed() {
		boolean first = !closed;
		closing = true;
		closed = true;
		return first;
	}

	/**
	 * Close this connection (fast).
	 * <p style="margin-left:2em">When <code>waitForComplete</code> is true the session is disconnected at once,
	 * otherwise a normal close of the session is started.</p>
	 * @return always false
	 */
	@Override
	public boolean close(boolean waitForComplete) {
		if (debug) {
			ILog.INFO(getClass(), "close(" + waitForComplete + ")");
		}

		Session s = session;
		if (s != null) {
			synchronized (this) {
				if (closed) {
					// Already closed: trying to close more have no sense
					return false;
				} else if (waitForComplete) {
					closing = true;
					closed = true;
				} else if (closing) {
					// Already closing: ignore this call
					return false;
				} else {
					// Call from application - close the connection from here and don't wait for completion
					closing = true;
				}
			}
			if (waitForComplete) {
				s.disconnect();
			} else {
				s.close();
			}
		}
		return false;
	}

	@Override
	public void setSubProtocol(String subProtocol) throws IllegalStateException {
		// A null subProtocol throws NullPointerException.
		if (!subProtocol.equals("iizi")) {
			throw new IllegalStateException("Cannot set subprotocol: it is fixed to 'iizi'");
		}
	}

	@Override
	public String getSubProtocol() {
		return session != null ? "iizi" : null;
	}

	@Override
	public boolean areBinaryDataFramesSupported() {
		return true;
	}

	@Override
	public void send(byte[] data) throws IOException {
		Session s = session;
		if (s == null) {
			throw new IOException("Not connected");
		} else if (closed) {
			throw new IOException("Connection closed");
		} else if (closing) {
			throw new IOException("Connection closing");
		} else if (!s.isOpen()) {
			throw new IOException("Connection is not open");
		}

		if (debug) {
			ILog.INFO(getClass(), logPrefix + "send binary data, size = " + data.length);
		}
		// ByteBuffer.wrap shares the array, so data must not be changed until the send completes.
		// A failed send goes through onWebSocketError, which closes the connection.
		s.sendBinary(ByteBuffer.wrap(data), Callback.from(() -> {
			if (debug) {
				ILog.INFO(getClass(), logPrefix + "binary data sent successfully, size = " + data.length);
			}
		}, e -> {
			if (ILog.isRemoteClose(e)) {
				ILog.WARNING(getClass(), logPrefix + "SEND BINARY DATA ERROR, size = " + data.length + ": " + e);
			} else {
				ILog.SEVERE(getClass(), logPrefix + "SEND BINARY DATA ERROR, size = " + data.length, e);
			}
			onWebSocketError(e);
		}));
	}

	@Override
	public void send(String str) throws IOException {
		Session s = session;
		if (s == null) {
			throw new IOException("Not connected");
		} else if (closed) {
			throw new IOException("Connection closed");
		} else if (closing) {
			throw new IOException("Connection closing");
		} else if (!s.isOpen()) {
			throw new IOException("Connection is not open");
		}

		if (debug) {
			ILog.INFO(getClass(), logPrefix + "send String data, size = " + str.length());
		}
		s.sendText(str, Callback.from(() -> {
			if (debug) {
				ILog.INFO(getClass(), logPrefix + "String data sent successfully, size = " + str.length());
			}
		}, e -> {
			if (ILog.isRemoteClose(e)) {
				ILog.WARNING(getClass(), logPrefix + "SEND STRING ERROR, size = " + str.length() + ": " + e);
			} else {
				ILog.SEVERE(getClass(), logPrefix + "SEND STRING ERROR, size = " + str.length(), e);
			}
			onWebSocketError(e);
		}));
	}

	@Override
	public boolean sendHeartBeat() throws IOException {
		Session s = session;
		if (s == null) {
			throw new IOException("Not connected");
		} else if (closed) {
			throw new IOException("Connection closed");
		} else if (closing) {
			throw new IOException("Connection closing");
		} else if (!s.isOpen()) {
			throw new IOException("Connection is not open");
		}

		if (emptyBuffer == null) {
			emptyBuffer = ByteBuffer.wrap(new byte[0]);
		}
		if (debug) {
			ILog.INFO(getClass(), logPrefix + "Send heartbeat");
		}
		// The ping payload is an 8-byte NanoTime stamp. The peer echoes it in the pong, and the
		// round trip is measured from it.
		s.sendPing(ByteBuffer.allocate(Long.BYTES).putLong(NanoTime.now()).flip(), Callback.from(() -> {
			if (debug) {
				ILog.INFO(getClass(), logPrefix + "PING sent successfully");
			}
		}, e -> {
			if (ILog.isRemoteClose(e)) {
				ILog.WARNING(getClass(), logPrefix + "PING send error: " + e);
			} else {
				ILog.SEVERE(getClass(), logPrefix + "PING send error", e);
			}
			onWebSocketError(e);
		}));
		return true;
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
		Session s = session;
		if (s != null) {
			SocketAddress sa = s.getRemoteSocketAddress();
			if (sa instanceof InetSocketAddress ia) {
				return ia.getAddress().getHostAddress();
			}
		}
		// Before the handshake, the configured domain is returned instead.
		return domain;
	}

	@Override
	public String getRemoteHost() {
		Session s = session;
		if (s != null) {
			SocketAddress sa = s.getRemoteSocketAddress();
			if (sa instanceof InetSocketAddress ia) {
				return ia.getAddress().getHostName();
			}
		}
		return domain;
	}

	@Override
	public SocketAddress getSocketAddress() {
		Session s = session;
		return s != null ? s.getRemoteSocketAddress() : null;
	}

	@Override
	public Object getAttachment() {
		return attachment;
	}

	@Override
	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	// --------------------------- WebSocket

	/**
	 * Called after the websocket upgrade handshake.
	 * <p style="margin-left:2em">Stores the session, notifies the listener and starts the heartbeat.</p>
	 */
	@OnWebSocketOpen
	public void onWebSocketOpen(Session session) {
		if (debug) {
			ILog.SEVERE(getClass(), logPrefix + "onOpen, session = " + session);
		}
		// A session may be opened only once per endpoint.
		assert this.session == null : "Session is already set";
		this.session = session;
		this.commListener.onCommConnected(this);
		startHeartBeat();
	}

	/**
	 * Called when a websocket error occurs.
	 * <p style="margin-left:2em">Notifies the error, then the closing and the close if not yet done,
	 * and stops the clients.</p>
	 */
	@OnWebSocketError
	public void onWebSocketError(Throwable e) {
		if (ILog.isRemoteClose(e)) {
			if (debug) {
				ILog.WARNING(getClass(), logPrefix + "connection closed - " + e);
			}
		} else if (ILog.isNetworkFailure(e)) {
			ILog.WARNING(getClass(), logPrefix + "onError: " + ILog.brief(e));
		} else {
			ILog.WARNING(getClass(), logPrefix + "onError", e);
		}
		// The error is always reported. After that, closing and closed are each reported at most
		// once, with 1006 (abnormal closure) as the code.
		this.commListener.onCommError(this, e);
		boolean notifyClosing = markClosing();
		boolean notifyClosed = markClosed();
		if (notifyClosing) {
			commListener.onCommClosing(this);
		}
		if (notifyClosed) {
			// Notify the close in any case
			commListener.onCommClosed(this, 1006, "Error: " + e.getMessage());
			Session s = session;
			if (s != null && s.isOpen()) {
				// Close forcing the irregular closure
				s.close(1006, null, Callback.NOOP);
			}
		}
		stopHeartBeat();
		// Stop clients in background
		stopInBackground();
	}

	private void handleClose(int statusCode, String reason) {
		if (debug) {
			ILog.INFO(getClass(), logPrefix + "onClose, code = " + statusCode + ", reason = " + reason);
		}
		// onCommClosing is skipped when a CLOSE frame or an earlier error has already reported it.
		boolean notifyClosing = markClosing();
		boolean notifyClosed = markClosed();
		if (notifyClosing) {
			commListener.onCommClosing(this);
		}
		if (notifyClosed) {
			commListener.onCommClosed(this, statusCode, reason);
		}
		// Stop clients in background
		stopInBackground();
	}

	/**
	 * Called when a websocket pong message is received.
	 * <p style="margin-left:2em">Containing the result from a ping send.</p>
	 * @param payload the heart beat sent
	 */
	public void onWebSocketPong(ByteBuffer payload) {
		// Only an 8-byte payload can be a heartbeat sent by sendHeartBeat.
		if (payload.remaining() != Long.BYTES) {
			if (debug) {
				ILog.INFO(getClass(), logPrefix + "onPong, payload of " + payload.remaining() + " bytes is not a heartbeat");
			}
			return;
		}
		// NanoTime.since gives nanoseconds and the division turns them into ms, so 2_500_000 ns
		// becomes 2 ms.
		long duration = NanoTime.since(payload.getLong()) / 1000000;
		if (debug) {
			ILog.INFO(getClass(), logPrefix + "onPong, heartbeat duration = " + duration + " ms");
		}
		commListener.onCommHeartBeat(this, duration);
	}

	/**
	 * Called when a websocket frame is received
	 */
	@OnWebSocketFrame
	public void onWebSocketFrame(Frame frame) {
		if (debug) {
			ILog.INFO(getClass(), "onWebSocketFrame @" + Utilities.formatCurrentDate() + " --> " + frame);
		}
		switch (frame.getType()) {
			case PONG -> {
				if (frame.hasPayload() && frame.getPayloadLength() == Long.BYTES) {
					// slice() lets the read advance its own position and leaves the frame buffer
					// untouched.
					onWebSocketPong(frame.getPayload().slice());
				} else {
					if (debug) {
						ILog.INFO(getClass(), logPrefix + "onWebSocketFrame: PONG payload of " + frame.getPayloadLength() + " bytes is not a heartbeat");
					}
				}
			}
			// On the first CLOSE frame from the peer, closing is set and reported. closed follows
			// later in onWebSocketClose.
			case CLOSE -> {
				synchronized (this) {
					if (closing) {
						// This returns from the whole method, not just the switch case.
						return;
					}
					closing = true;
				}
				commListener.onCommClosing(this);
			}
			default -> {
			}
		}
	}

	@OnWebSocketMessage
	public void onWebSocketText(String message) {
		if (debug) {
			ILog.INFO(getClass(), logPrefix + "onWebSocketMessage: length = " + message.length() + ", string = " + message);
		}
		this.commListener.onCommData(this, message);
	}

	@OnWebSocketMessage
	public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
		// The payload is only valid until the callback completes, so the bytes are copied out
		// first.
		int size = payload.remaining();
		try {
			byte[] bytes = new byte[size];
			payload.get(bytes, 0, size);
			if (debug) {
				ILog.INFO(getClass(), logPrefix + "onWebSocketMessage: binary message length = " + size);
			}
			// After processing the data, notify the callback to advance the WebSocket connection.
			this.commListener.onCommData(this, bytes, 0, size);
		} catch (Throwable e) {
			if (ILog.isRemoteClose(e)) {
				ILog.WARNING(getClass(), logPrefix + "onWebSocketMessage: binary message failed: " + e);
			} else {
				ILog.SEVERE(getClass(), logPrefix + "onWebSocketMessage: binary message failed", e);
			}
			// The callback fails when copying or the listener throws. It succeeds only after the
			// listener has returned.
			callback.fail(e);
			return;
		}
		callback.succeed();
	}

	/**
	 * Runs only after a close from the peer. It polls every 1 ms for up to 5000 ms and ends early
	 * if the thread is interrupted.
	 */
	private void awaitSessionsEnd(WebSocketClient clients) {
		if (peerClosed && clients != null) {
			long t0 = System.nanoTime();
			try {
				while (!clients.getOpenSessions().isEmpty()) {
					long elapsed = (System.nanoTime() - t0) / 1000000;
					if (elapsed >= 5_000) {
						ILog.WARNING(getClass(), logPrefix
								+ "The session did not end 5000 ms after the peer's close: its clients are stopped now");
						break;
					} else {
						Thread.sleep(1);
					}
				}
			} catch (InterruptedException ignored) {
			}
		}
	}

	/**
	 * Called when a websocket closed.<br>
	 * If the handshake was successful, this will always be called, regardless of where the close comes from.<br>
	 * If the handshake failed (upgrade failure), then this will not be called as a websocket was never created in the first place.
	 * @param statusCode the close status code
	 * @param reason UTF8 decoded reason (if present)
	 * @param cb the callback to complete when the close is handled
	 */
	@OnWebSocketClose
	public void onWebSocketClose(int statusCode, String reason, Callback cb) {
		// This is set before the clients are stopped, so the stop thread sees it and waits for the
		// sessions to end.
		this.peerClosed = true;

		try {
			handleClose(statusCode, reason);
		} catch (Throwable e) {
			// Even when handling fails, or cb.fail itself throws, the connection is marked closed
			// and the clients are stopped.
			try {
				cb.fail(e);
			} finally {
				closing = true;
				closed = true;
				// Stop clients in background
				stopInBackground();
			}
			return;
		}
		cb.succeed();
	}

}
