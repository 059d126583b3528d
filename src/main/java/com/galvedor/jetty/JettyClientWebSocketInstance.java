/*
 * Maintains one client WebSocket session that keeps a property tree in step with a remote server.
 * The constructor resolves the host, builds the session info and starts a Worker on a virtual
 * thread. Each connect() then creates a fresh PropMgr, TransactionComm and endpoint.
 * TransactionComm callbacks drive the life cycle: on connect a client root container is created
 * and watched, inbound data and outgoing send passes are both posted to the worker, and closing or
 * errors release the container. The comm field is the shared connection state; onCommClosed clears
 * it, after which connect() may be called again, and dispose() closes the connection and disposes
 * the worker.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.event.EventListener;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.virtual.VirtualThreads;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class JettyClientWebSocketInstance {
	private final IClientInstanceListener listener;
	private final PropFactory			propFactory;
	private final String				host;
	private final int					port;
	private final boolean				secure;
	private final String				path;
	private final URI					uri;
	private final SessionInfo			sessionInfo;
	private final Worker				worker;

	private boolean						verbose;
	/**
	 * Defaults for the TransactionComm write cache; they only take effect at the next connect(),
	 * which passes them to the new TransactionComm.
	 */
	private int							writeCacheMin	= 8;
	private int							writeCacheMax	= 80;
	private int							writeCacheLimit	= 700;
	/**
	 * Non-null from connect() until onCommClosed runs for that same comm; connect(),
	 * isDisconnected and getState all key off it.
	 */
	private TransactionComm				comm;
	private PropMgr						propMgr;
	private ClientProps					clientProps;
	/**
	 * Set by onCommClosing and reset when onCommClosed clears comm; only getState reads it.
	 */
	private boolean						disconnecting;
	/**
	 * Checked and set under the instance lock so that only the first dispose() does the teardown;
	 * sendBinaryData also refuses to send once it is set.
	 */
	private boolean						disposed;
	private WebSocketClientEndPoint		endPoint;

	public JettyClientWebSocketInstance(PropFactory propFact, String host, int port, boolean secure,
			String path, boolean verbose, IClientInstanceListener listener) throws IOException,
			UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException,
			CertificateException, KeyStoreException, NoSuchProviderException,
			IllegalArgumentException {
		if (propFact == null) throw new NullPointerException("propFactory is null");
		this.verbose = verbose;
		this.propFactory = propFact;
		this.host = host;
		this.port = port;
		this.secure = secure;
		this.path = path;
		this.listener = listener;

		uri = URI.create((secure ? "wss://" : "ws://") + host + ":" + port + path);

		// Resolves the name here, so an unknown host fails the constructor with an IOException
		// before any worker is started.
		InetAddress ipa = InetAddress.getByName(host);
		InetSocketAddress isa = new InetSocketAddress(ipa, port);
		sessionInfo = new SessionInfo(isa);
		sessionInfo.assignServerSessionID(SessionInfo.getNextID());

		// Splits at the last dot, so host a.b.c passes c and a.b as the two name parts; a host
		// without a dot passes itself for both.
		int n = host.lastIndexOf('.');
		if (n >= 0) {
			sessionInfo.assignRemoteAddress(isa, host.substring(n + 1), host.substring(0, n), port,
					secure);
		} else {
			sessionInfo.assignRemoteAddress(isa, host, host, port, secure);
		}

		worker = new Worker(sessionInfo);
		worker.setVerbose(verbose);
		// The worker runs on its own virtual thread for the life of the instance; inbound
		// processing and send passes are posted to it, and dispose() calls its dispose.
		VirtualThreads

				.getVirtualThreads().startThread(() -> worker.process(), "Worker-" + uri);
	}

	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Also updates the worker, but an existing TransactionComm keeps the verbose flag it was
	 * created with.
	 */
	public void setVerbose(boolean flag) {
		verbose = flag;
		worker.setVerbose(verbose);
	}

	/**
	 * A size of 0 sets both transaction bounds to 0 and skips validation. Otherwise min must be at
	 * least 7, max greater than min and at most 1024, and size from 10 to 2048, so the defaults 8,
	 * 80, 700 pass while 7, 7, 700 is rejected.
	 */
	public void setWriteCacheParams(int transactionMin, int transactionMax, int size) {
		if (size == 0) {
			transactionMin = 0;
			transactionMax = 0;
		} else {
			if ((transactionMax <= transactionMin) || (transactionMin < 7)
					|| (transactionMax > 1024) || (size < 10) || (size > 2048))
				throw new IllegalArgumentException("Arguments not valid");
		}
		writeCacheMin = transactionMin;
		writeCacheMax = transactionMax;
		writeCacheLimit = size;
	}

	public boolean isConnected() {
		// Reads comm once into a local, so an onCommClosed clearing it concurrently cannot cause a
		// null dereference between the check and the call.
		TransactionComm tc = comm;
		return (tc != null) && tc.isConnected();
	}

	/**
	 * Depends only on whether a TransactionComm exists, not on its connection state. The comm is
	 * dropped when its connection is closed.
	 */
	public boolean isDisconnected() {
		return (comm == null);
	}

	public String getState() {
		TransactionComm tc = comm;
		if (tc == null) {
			return "Disconnected";
		} else if (tc.isConnected()) {
			return "Connected";
		} else if (disconnecting) {
			return "Disconnecting";
		} else {
			return "Connecting";
		}
	}

	public void connect() throws IOException {
		connect(false);
	}

	/**
	 * Throws IllegalStateException while a TransactionComm already exists, that is until its
	 * connection is closed. Program type 1 gets no class name map, 0 the client map, and any other
	 * value the editor server map.
	 */
	public void connect(boolean delay) throws IOException {
		if (comm != null) throw new IllegalStateException("Already connected");
		if (verbose) {
			System.err.println("Connect " + this + " " + path + " @"
					+ Utilities.formatCurrentDate());
		}
		// Set up a new PropMgr and TransactionComm for this connection.
		int appType = propFactory.getProgramType();
		// A new PropMgr per connection, so no property state carries over from a previous
		// connection.
		propMgr = propFactory.createPropertyManager(appType,
				appType == 1 ? null
						: appType == 0 ? propFactory.createClientClassNameMap(false)
								: propFactory.createEditorServerClassNameMap());
		// The owner hook turns every remotely queued event into a send request.
		propMgr.setOwner(new IPropMgrOwner() {
			@Override
			public String getClientContextMenuReference(UIContextMenu contextMenu) {
				return "";
			}

			@Override
			public void onRemoteEventQueued() {
				if (verbose) {
					System.err.println("onRemoteEventQueued " + getInfoString() + " @"
							+ Utilities.formatCurrentDate());
				}
				requestSend();
			}
		});
		if (verbose) {
			System.err.println("Opened " + this + " " + path + " @"
					+ Utilities.formatCurrentDate());
		}
		comm = new TransactionComm(commListener, writeCacheLimit, writeCacheMin, writeCacheMax,
				verbose);
		// The endpoint feeds the comm, whose callbacks go to commListener below.
		endPoint = new WebSocketClientEndPoint(host, port, path, secure, verbose, comm);
		try {
			endPoint.openConnection(delay);
		} catch (IOException e) {
			comm = null; // Not opened: a new connect() may follow
			throw e;
		}
	}

	/**
	 * Returns true only for the first call. comm is not cleared here; that happens in onCommClosed
	 * once the close completes.
	 */
	public boolean dispose() {
		synchronized (this) {
			if (disposed) return false;
			disposed = true;
		}

		TransactionComm tc = comm;
		// 1000 is the WebSocket normal closure code, which onCommClosed logs at info level rather
		// than as a warning.
		if (tc != null) tc.close(1000, "Normal close");
		releaseRootContainer();
		worker.dispose();
		return true;
	}

	/**
	 * Detaches propListener before disposing, so the released container requests no further sends;
	 * clientProps itself stays set, and senderTask skips it through isDisposed().
	 */
	private void releaseRootContainer() {
		PropCnr pc = clientProps;
		if (pc != null) {
			pc.removePropListener(propListener);
			pc.dispose();
		}
	}

	// ---------------------- Private Methods ----------------------------------------------

	private final TransactionCommListener commListener = new TransactionCommListener() {
		// Timeouts and heartbeats are only logged and forwarded, while the callbacks below also
		// manage the root container and the comm field.
		@Override
		public void onCommTimeout(TransactionComm tc, boolean isReadTimeout) {
			if (verbose) {
				System.err.println("onCommTimeout " + getInfoString() + " @"
						+ Utilities.formatCurrentDate() + ", isReadTimeout = " + isReadTimeout);
			}
			listener.onCommTimeout(tc, isReadTimeout);
		}

		@Override
		public void onCommHeartBeat(TransactionComm tc, long duration) {
			if (verbose) {
				System.err.println("onCommHeartBeat " + getInfoString() + " @"
						+ Utilities.formatCurrentDate() + " - duration = "
						+ duration + " ms");
			}
			listener.onCommHeartBeat(tc, duration);
		}

		@Override
		public void onCommError(TransactionComm tc, Throwable e) {
			if (verbose) {
				System.err.println("onCommError " + getInfoString() + " @"
						+ Utilities.formatCurrentDate());
			}
			// shouldLog(2) guards warnings here and in onCommClosed, 3 guards info and 1 severe
			// messages.
			if (listener.shouldLog(2)) {
				ILog.WARNING(JettyClientWebSocketInstance.class,
						"Connection error " + getInfoString() + ": " + e.getMessage());
			}
			listener.onCommError(tc, e);
			// Closes the comm after the listener has seen the error, then releases the container
			// so senderTask stops sending on it.
			tc.close();
			releaseRootContainer();
			listener.updateStates(tc);
		}

		@Override
		public void onCommConnected(TransactionComm tc) {
			if (verbose) {
				System.err.println("onCommConnected " + getInfoString() + " @"
						+ Utilities.formatCurrentDate());
			}

			// Compression is enabled before the first send pass for this connection is queued.
			if (tc.isCompressionSupported()) propMgr.enableWebSocketBinaryFrameCompression();

			if (listener.shouldLog(3)) {
				ILog.INFO(JettyClientWebSocketInstance.class,
						"Connection established to " + getInfoString());
			}
			// Each connection gets a new root container from this connection's PropMgr; a failure
			// adding system properties is only logged and the connection proceeds.
			clientProps = propMgr.createClientRootContainer(null);
			// Add the system properties to the client environment
			try {
				clientProps.getClientEnv().addSystemProperties();
			} catch (PropException e) {
				if (listener.shouldLog(1))
					ILog.SEVERE(getClass(), "Failed to update environment", e);
			}
			// The listener sees the container before propListener is attached, so its own changes
			// here do not each request a send; the requestSend at the end then queues a single
			// send pass.
			listener.onCommConnected(tc, clientProps);
			listener.updateStates(tc);
			clientProps.addPropListener(propListener);
			requestSend();
		}

		@Override
		public void onCommData(TransactionComm tc, ReadTransaction rta, int compressedSize) {
			if (verbose) {
				System.err.println("onCommData " + getInfoString() + " @"
						+ Utilities.formatCurrentDate() + ", size = " + rta.getTotalReadSize()
						+ ", compressedSize = " + compressedSize);
			}
			// Inbound data is handled on the worker, where send passes also run, rather than
			// inside this callback.
			worker.post(() -> processInbound(rta));
		}

		@Override
		public void onCommClosing(TransactionComm tc) {
			if (verbose) {
				System.err.println("onCommClosing " + getInfoString() + " @"
						+ Utilities.formatCurrentDate());
			}
			// Lets getState report Disconnecting until onCommClosed.
			disconnecting = true;
			listener.onCommClosing(tc);
			releaseRootContainer();
			listener.updateStates(tc);
		}

		@Override
		public void onCommClosed(TransactionComm tc, int closeCode, String reason) {
			if (verbose) {
				System.err.println("onCommClosed " + getInfoString() + " @"
						+ Utilities.formatCurrentDate());
			}
			listener.onCommClosed(tc, closeCode, reason);
			// 1000 and non-positive codes count as normal ends and are logged as info; any other
			// code is a warning, for example code 1006 with no reason logs closed: close code =
			// 1006.
			if ((closeCode == 1000) || (closeCode <= 0)) {
				if (listener.shouldLog(3)) {
					ILog.INFO(JettyClientWebSocketInstance.class,
							"Connection " + getInfoString() + " closed");
				}
			} else {
				if (reason == null) reason = "close code = " + closeCode;
				if (listener.shouldLog(2)) {
					ILog.WARNING(JettyClientWebSocketInstance.class,
							"Connection " + getInfoString() + " closed: " + reason);
				}
			}
			releaseRootContainer();
			// The connection has ended: a new connect() may follow.
			synchronized (JettyClientWebSocketInstance.this) {
				// Only clears comm if it still belongs to this connection, so a late close of an
				// earlier comm cannot wipe a newer one set up by connect().
				if (comm == tc) {
					comm = null;
					disconnecting = false;
				}
			}
			listener.updateStates(tc);
		}
	};

	private final EventListener propListener = (event) -> {
		// Changes marked remote-induced are not sent back; only local changes request a send.
		if (!event.isRemoteInduced()) requestSend();
	};

	/**
	 * Coalesces requests: while a senderTask is pending, further calls return at once, so a burst
	 * of property changes yields one send pass.
	 */
	private void requestSend() {
		synchronized (this) {
			if (queued) return;
			queued = true;
		}
		worker.post(senderTask);
	}

	private final Runnable senderTask = () -> {
		synchronized (this) {
			// The flag is cleared before sending, so a change that arrives while this pass runs
			// queues another pass instead of being missed.
			queued = false;
		}
		TransactionComm tc = comm;
		PropCnr pcr = clientProps;
		// Returns without sending when the connection is gone or not yet up, or when the container
		// was never created or has been released.
		if ((tc == null) || (!tc.isConnected()) || (pcr == null) || pcr.isDisposed()) {
			return;
		}
		try {
			if (verbose) {
				System.err.println("sender " + getInfoString() + " @"
						+ Utilities.formatCurrentDate());
			}
			// A null result means there is nothing to send in this pass.
			SendTransaction sta = propMgr.getSendTransaction(tc);
			if (sta != null) {
				try {
					tc.send(sta, propMgr.useWebSocketBinaryFrameCompression());
				} catch (IOException e) {
					// Send failures are logged without closing the connection; any other error
					// falls to the outer catch.
					ILog.SEVERE(getClass(), "Failed sending transaction: " + e.getMessage());
				}
				if (verbose) {
					System.err.println(
							"sent " + getInfoString() + " @" + Utilities.formatCurrentDate());
				}
			}
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "rootUpdater error: " + getInfoString(), t);
		}
	};

	private boolean queued;

	/**
	 * Writes code 11, the content length, flags, command and content, the layout the case 11
	 * branch of processInbound reads back. Throws EOFException once disposed or while no comm
	 * exists, and returns whatever TransactionComm.send reports.
	 */
	public int sendBinaryData(int selectFlags, String command, byte[] content) throws IOException {
		TransactionComm tc;
		synchronized (this) {
			if (disposed) { throw new EOFException("Communication with License System is disposed of"); }
			tc = comm;
			if (tc == null) { throw new EOFException("Connection is closed"); }
		}
		SendTransaction sta = new SendTransaction();
		sta.appendByte(11);
		sta.appendLong(content.length);
		sta.appendUnsigned(selectFlags);
		sta.appendString(command);
		sta.append(content);
		return tc.send(sta, propMgr.useWebSocketBinaryFrameCompression());
	}

	/**
	 * We have received an ReadTransaction and process the data that is in it
	 */
	private void processInbound(ReadTransaction rt) {
		ReadTransaction trans;
		// One ReadTransaction can hold several transactions; each is read out in turn until
		// readTransaction returns null.
		while ((trans = rt.readTransaction()) != null) {
			// Each transaction starts with its code byte
			int code = trans.readByte();
			if (verbose) {
				System.err.println("processTransaction: transaction code = " + code + " - "
						+ getInfoString() + " @" + Utilities.formatCurrentDate());
			}
			switch (code) {
			case 0:
				propMgr.readPropMgrData(trans);
				break;
			case 3:
				propMgr.processUpdateTrans(clientProps, trans);
				break;
			case 11:
				// Reads the fields in the order sendBinaryData writes them; the size read first
				// decides how many content bytes follow.
				int blobSize = trans.readLong();
				int selectFlags = trans.readUnsigned();
				String destination = trans.readString();
				byte[] content = trans.readBytes(blobSize);
				listener.onBinaryData(selectFlags, destination, content);
				break;

			case 6:
				propMgr.processRemoveEvent(trans);
				break;
			// Codes not handled here go to the listener, which returns false when it does not
			// recognise the code either.
			default:
				if (!listener.processTransaction(code, trans)) {
					ILog.SEVERE(getClass(),
							"Unknown transaction code " + code + " - " + getInfoString());
				}
				break;
			}
			// Leftover bytes mean a handler read less than the transaction held; this is logged
			// and the loop goes on with the next transaction.
			int unread = trans.getRemainingReadSize();
			if (unread > 0) {
				ILog.SEVERE(getClass(), "Unread data size " + unread + " in inbound transaction");
			}
		}
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public String getInfoString() {
		return SessionInfo.getConnectionIDString(sessionInfo);
	}

	/**
	 * Returns the same connection ID string as getInfoString, which all verbose messages use.
	 */
	@Override
	public String toString() {
		return SessionInfo.getConnectionIDString(sessionInfo);
	}
}
