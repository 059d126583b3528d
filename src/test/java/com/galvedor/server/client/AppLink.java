package com.galvedor.server.client;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.comm.State;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * For tests: a client of a session end point over a WebSocket link on loopback, speaking as the
 * browser client does: packets of a serial and transactions; its property tree goes through a
 * property manager of its own, and the server's transactions of codes 0, 3 and 6 are applied to it.
 */
public final class AppLink implements IWebSocketComm, WebSocket.Listener, TransactionCommListener, ITransactionCreator {

	public final PropMgr mgr;
	public ClientProps root;
	public volatile String sessionID;
	public volatile String token;
	/** The last serial received, for a reconnection. */
	public volatile int receivedSerial;
	public volatile int closeCode;
	private TransactionComm comm;
	private final StringBuilder text = new StringBuilder();
	private CompletableFuture<Void> closed;
	private WebSocket ws;
	private int sendSerial;
	private final int port;
	private final String path;
	/** Header names and values sent with each connection. */
	private String[] headers = {};

	private AppLink(PropFactory factory, int port, String path) {
		this.mgr = factory.createPropertyManager(1, null);
		this.port = port;
		this.path = path;
	}

	/**
	 * Opens a link and waits for the session's first transaction.
	 *
	 * @param headers names and values of headers sent with each connection
	 */
	public static AppLink open(PropFactory factory, int port, String path, String query, String... headers) throws Exception {
		AppLink link = new AppLink(factory, port, path);
		link.headers = headers;
		link.connect(query);
		link.await(() -> link.sessionID != null || link.closeCode != 0);
		return link;
	}

	/**
	 * Connects a new link to the session with the token and the last serial received, and
	 * acknowledges the server's answer as a client does.
	 *
	 * @param token the reconnect token presented
	 */
	public void reconnect(String token) throws Exception {
		String old = this.token;
		connect("reconnect=" + sessionID + "&serial=" + (receivedSerial + 1) + "&rt=" + token);
		await(() -> !old.equals(this.token) || closeCode != 0);
		sendManagement(127, 11);
	}

	private void connect(String query) throws Exception {
		comm = new TransactionComm(this, 0, 0, 0, false);
		comm.setWebSocket(this, null);
		closed = new CompletableFuture<>();
		closeCode = 0;
		WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("iizi");
		for (int i = 0; i + 1 < headers.length; i += 2) {
			builder.header(headers[i], headers[i + 1]);
		}
		ws = builder.buildAsync(URI.create("ws://127.0.0.1:" + port + path + "?" + query), this).get(10, TimeUnit.SECONDS);
	}

	/** Sends the client's tree the first time, its changes later. */
	public synchronized void sendTree() throws IOException {
		if (root == null) {
			root = mgr.createClientRootContainer(null);
		}
		SendTransaction t = mgr.getSendTransaction(this);
		if (t != null) {
			comm.send(t, ++sendSerial, false);
		}
	}

	/** Sends a management transaction (serial 0). */
	public void sendManagement(int... bytes) throws IOException {
		SendTransaction t = new SendTransaction();
		for (int b : bytes) {
			t.appendByte(b);
		}
		comm.send(t, 0, false);
	}

	/** Waits up to 10 s for the condition. */
	public void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}

	/** Closes the link with the code, e.g. 4000 to pause the session. */
	public void closeLink(int code) throws Exception {
		ws.sendClose(code, "").get(10, TimeUnit.SECONDS);
		closed.get(10, TimeUnit.SECONDS);
	}

	@Override
	public SendTransaction createTransaction() {
		return new SendTransaction();
	}

	// --- transactions of the server

	@Override
	public void onCommData(TransactionComm c, ReadTransaction packet, int compressedSize) {
		int serial = packet.readTransaction().readUShort();
		if (serial != 0) {
			receivedSerial = serial;
		}
		for (ReadTransaction r; (r = packet.readTransaction()) != null;) {
			int code = r.readByte();
			synchronized (this) {
				switch (code) {
				case 0 -> mgr.readPropMgrData(r);
				case 3 -> mgr.processUpdateTrans(root, r);
				case 6 -> mgr.processRemoveEvent(r);
				case 127 -> {
					int op = r.readByte();
					if (op == 10) {
						String id = r.readString();
						r.readUnsigned();
						token = r.readString();
						sessionID = id;
					} else if (op == 11) {
						r.readUShort();
						r.readUnsigned();
						token = r.readString();
					}
				}
				default -> {
					// messages, busy state: not needed
				}
				}
			}
		}
	}

	@Override
	public void onCommConnected(TransactionComm c) {
	}

	@Override
	public void onCommHeartBeat(TransactionComm c, long duration) {
	}

	@Override
	public void onCommTimeout(TransactionComm c, boolean isReadTimeout) {
	}

	@Override
	public void onCommError(TransactionComm c, Throwable e) {
	}

	@Override
	public void onCommClosing(TransactionComm c) {
	}

	@Override
	public void onCommClosed(TransactionComm c, int code, String reason) {
	}

	// --- java.net.http listener

	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		text.append(data);
		if (last) {
			String s = text.toString();
			text.setLength(0);
			comm.onCommData(this, s);
		}
		webSocket.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
		byte[] b = new byte[data.remaining()];
		data.get(b);
		comm.onCommData(this, b, 0, b.length);
		webSocket.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
		closeCode = statusCode;
		closed.complete(null);
		return null;
	}

	@Override
	public void onError(WebSocket webSocket, Throwable error) {
		closeCode = -1;
		closed.complete(null);
	}

	// --- the link as the transaction comm sees it
	// @formatter:off
	public boolean isCompressionSupported() { return false; }
	public void open() {}
	public State getState() { return closeCode == 0 ? State.CONNECTED : State.CLOSED; }
	public boolean isConnecting() { return false; }
	public boolean isConnected() { return closeCode == 0; }
	public boolean isClosing() { return false; }
	public boolean isClosed() { return closeCode != 0; }
	public void close() { close(1000, null); }
	public void close(int code, String reason) { ws.sendClose(code, reason != null ? reason : ""); }
	public boolean close(boolean waitForComplete) { close(); return true; }
	public void setSubProtocol(String subProtocol) {}
	public String getSubProtocol() { return null; }
	public boolean areBinaryDataFramesSupported() { return false; }
	public void send(byte[] data) { throw new UnsupportedOperationException(); }
	public void send(String str) { ws.sendText(str, true).join(); }
	public boolean sendHeartBeat() { return true; }
	public String getDomain() { return "localhost"; }
	public int getPort() { return 0; }
	public boolean isSecure() { return false; }
	public String getRemoteAddr() { return "127.0.0.1"; }
	public String getRemoteHost() { return "localhost"; }
	public SocketAddress getSocketAddress() { return new InetSocketAddress("127.0.0.1", 1); }
	public Object getAttachment() { return null; }
	public void setAttachment(Object attachment) {}
	// @formatter:on
}
