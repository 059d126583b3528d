/*
 * Each instance serves one remote session over a web socket, turning incoming frames into
 * transactions that run on a private worker thread and sending outgoing transactions back over the
 * same link. Binary frames are decrypted and, when flagged, decompressed. Text frames are
 * Base64-decoded. Either way the bytes are parsed with a per-session string cache and posted to
 * the worker, which dispatches each contained transaction by its leading code byte. Outgoing
 * transactions are merged into one pending transaction that a single worker task sends. A timeout
 * handler on the worker uses lastActivityTime, refreshed by incoming traffic, to send heart-beats
 * once the interval passes. dispose runs only once and tears down the root container, worker, link
 * and worker thread before telling the server.
 */
package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.WorkerTask;
import com.galvedor.WriteCache;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.nio.DataPacket;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.IWorkerTimeout;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.server.prop.IRootPropTransactionSender;
import com.galvedor.server.prop.RootPropTransactionSender;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;
import java.util.HashMap;

/**
 * Subclasses supply processQueuedTransaction for every transaction code that dispatchTransaction
 * does not handle itself, and may override the heart-beat interval and the session hooks.
 */
public abstract class AbstractEndPoint implements IServerWebSocketCommListener, IEndPoint, IRootPropTransactionSender {
	
	/**
	 * When true, each callback and send step prints a timestamped trace to System.err. It is an
	 * instance field, so it can be switched per end point.
	 */
	protected boolean DEBUG = false;
	
	/**
	 * When this thread ends it calls dispose through the lambda given in the constructor.
	 */
	private final WorkerThread workerThread;
	
	protected final long serverSessionID;
	protected final String name;
	
	protected final Worker worker;
	protected final ServerShell server;
	protected final SessionInfo sessionInfo;
	protected final VirtualThreadGroup threadGroup;
	protected final Type endPointType;
	
	protected final PropMgr endPointPropertyManager;
	protected PropCnr root;
	protected RootPropTransactionSender propTransSender;
	
	private IWebSocketComm comm;
	
	private volatile boolean disposed;
	
	/**
	 * The same map is passed to ReadTransaction.from for every incoming packet, so strings defined
	 * by one packet are still resolvable in later packets of this session.
	 */
	private final HashMap<Integer, String> stringCache = new HashMap<Integer, String>(700);
	private final WriteCache writeCache;
	/**
	 * Shared by decryption in onCommData and encryption in the send task.
	 */
	private final DataPacket dataPacket = new DataPacket();
	
	/**
	 * Zero means heart-beat tracking is off: it is zero before connection and is reset to zero
	 * while the link closes. Otherwise it holds the time of the last traffic in epoch
	 * milliseconds.
	 */
	long lastActivityTime;
	
	/**
	 * Registered with the worker only when getHeartBeatInterval() is positive at construction.
	 */
	private final IWorkerTimeout timeoutHandler = new IWorkerTimeout() {
		
		@Override
		public long getRemainingTimeout(long now) {
			// Example: last activity at 10000, interval 15000, now 20000 gives 5000 remaining. At
			// now 26000 the result is clamped to 0.
			if (lastActivityTime == 0L)
				return 0L;
			
			long timeOutInMillis = getHeartBeatInterval();
			long remaining = Math.max(lastActivityTime + timeOutInMillis - now, 0L);
			if (DEBUG) {
				long lastTime = lastActivityTime;
				System.err.println("getRemainingTimeout @" + Utilities.formatCurrentDate() + " remaining " + remaining + ", last " + Utilities.formatDate(lastTime));
			}
			return remaining;
		}
		
		@Override
		public void checkTimeout(long now) {
			long timeOutInMillis = getHeartBeatInterval();
			// lastActivityTime is reset to now before posting, so later checks do not post another
			// heart-beat until a full interval has passed again. The send itself then runs as a
			// worker task.
			if (lastActivityTime > 0 && now >= lastActivityTime + timeOutInMillis) {
				if (DEBUG) {
					long remaining = Math.max(lastActivityTime + timeOutInMillis - now, 0L);
					long lastTime = lastActivityTime;
					System.err.println("checkTimeout @" + Utilities.formatCurrentDate() + " remaining " + remaining + ", last " + Utilities.formatDate(lastTime));
				}
				lastActivityTime = now;
				worker.post(new WorkerTask<Object, Object, Object>(null, null, null, 0) {
					@Override
					public Object execute(Object currentObject, Object currentResult) throws Exception {
						onSendHeartHeat();
						return null;
					}
				});
			}
		}
	};
	
	private SendTransaction pendingTransaction;
	
	/**
	 * The order matters: sessionInfo stores this end point under STORAGE_NAME and gets the worker
	 * before the thread starts. The timeout handler is registered only after the thread is
	 * running.
	 */
	public AbstractEndPoint(Type endPointType, String name, long serverSessionID, IWebSocketComm comm, ServerShell server, HashMap<String, String> nameDict, ClassLoader loadingClassLoader) throws IOException {
		this.serverSessionID = serverSessionID;
		this.endPointType = endPointType;
		this.name = name;
		this.comm = comm;
		this.server = server;
		this.sessionInfo = new SessionInfo(serverSessionID, comm.getSocketAddress(), comm.getRemoteHost());
		this.sessionInfo.setPrivateData(STORAGE_NAME, this);
		this.worker = new Worker(sessionInfo);
		this.sessionInfo.setWorker(worker);
		this.workerThread = new WorkerThread(worker, () -> dispose());
		this.threadGroup = new VirtualThreadGroup(ThreadGroupType.SERVER_END_POINT, name, sessionInfo, loadingClassLoader);
		// The monitor is held from startThread through wait, so a notify the new thread issues on
		// workerThread cannot happen before wait has released the lock.
		synchronized (workerThread) {
			threadGroup.startThread(workerThread, "<worker>", 6);
			try {
				// wait for the worker thread to start
				workerThread.wait();
			} catch (Exception e) {
			}
		}
		if(getHeartBeatInterval() > 0L)
			worker.registerTimeoutHandler(timeoutHandler);
		this.endPointPropertyManager = server.getPropertyFactory().createPropertyManager(1, nameDict);
		// The settings array must hold at least three entries. They are passed to WriteCache in
		// the order 2, 0, 1.
		int[] cacheParam = server.getServerProperties().getServerSettings().getCacheParams();
		this.writeCache = new WriteCache(cacheParam[2],
				cacheParam[0],
				cacheParam[1]);
	}
	
	@Override
	public final IEndPoint getEndPoint() {
		return this;
	}
	
	@Override
	public final long getServerSessionID() {
		return serverSessionID;
	}
	
	@Override
	public final ServerShell getServer() {
		return server;
	}
	
	@Override
	public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm comm) {
		return this;
	}
	
	@Override
	public final Type getEndPointType() {
		return endPointType;
	}
	
	@Override
	public String getEndPointName() {
		return name;
	}
	
	/**
	 * Heart beat interval
	 * @return time out in milli sec
	 */
	protected long getHeartBeatInterval() {
		return 15000L;
	}
	
	// This is called by a worker
	protected void onSendHeartHeat() {
		try {
			IWebSocketComm localComm = comm;
			if (localComm != null) {
				if (DEBUG)
					System.err.println("onSendHeartHeat @" + Utilities.formatCurrentDate());
				localComm.sendHeartBeat();
				lastActivityTime = System.currentTimeMillis();
			}
		} catch (IOException e) {
			if (!comm.isClosed()) // no problem if closed
				ILog.WARNING(getClass(), "Failed sending heart-beat: " + e.getMessage());
		}
	}
	
	protected void onSessionConnected() {
	}
	
	public final PropMgr getPropertyManager() {
		return endPointPropertyManager;
	}
	
	public final PropCnr getProperties() {
		return root;
	}
	
	@Override
	public final SessionInfo getSessionInfo() {
		return sessionInfo;
	}
	
	/**
	 * Disposes this end point.
	 * @return true if this call disposed it, false if it was already disposed.
	 */
	@Override
	public boolean dispose() {
		// The check-and-set is done under the lock so only the first caller goes on. The teardown
		// itself runs outside the lock.
		synchronized (this) {
			if (disposed)
				return false; // prevent multiple calls;
			disposed = true;
		}
		if (DEBUG)
			System.err.println("dispose @" + Utilities.formatCurrentDate());
		final PropCnr localRoot = root;
		if (localRoot != null) {
			localRoot.dispose();
		}
		Worker localWorker = worker;
		if (localWorker != null) {
			localWorker.dispose();
		}
		final IWebSocketComm localComm = comm;
		if (localComm != null)
			localComm.close(true);
		// Waiting is skipped on the worker thread itself, since that thread would otherwise wait
		// for its own exit.
		if (workerThread != null && !worker.isWorkerThread()) {
			workerThread.awaitExit();
		}
		server.onEndPointDisposed(this);
		return true;
	}
	
	@Override
	public void onCommOpen(IWebSocketComm comm2) {
		// Only a link different from the current one is adopted. It replaces comm, and its address
		// data is copied into sessionInfo.
		if (comm != comm2) { // !=: sanity check
			if (DEBUG)
				System.err.println("onCommOpen @" + Utilities.formatCurrentDate());
			boolean isSecure = comm2.isSecure();
			String secureSuffix = (isSecure ? " (secured)" : "");
			ILog.INFO(getClass(), "Communication link open with " + comm2.getRemoteHost() + " / " + comm2.getRemoteAddr() + secureSuffix);
			comm = comm2;
			sessionInfo.assignRemoteAddress(comm2.getSocketAddress(), comm2.getRemoteHost(), comm2.getDomain(), comm2.getPort(), isSecure);
		}
	}
	
	@Override
	public void onCommConnected(IWebSocketComm comm2) {
		if (DEBUG)
			System.err.println("onCommConnected @" + Utilities.formatCurrentDate());
		boolean isSecure = comm2.isSecure();
		String secureSuffix = (isSecure ? " (secured)" : "");
		ILog.INFO(getClass(), "Communication link established with " + comm2.getRemoteHost() + " / " + comm2.getRemoteAddr() + secureSuffix);
		sessionInfo.assignRemoteAddress(comm2.getSocketAddress(), comm2.getRemoteHost(), comm2.getDomain(), comm2.getPort(), isSecure);
		
		onSessionConnected();
		
		if (getHeartBeatInterval() > 0L)
			lastActivityTime = System.currentTimeMillis();
	}
	
	@Override
	public void onCommData(IWebSocketComm comm2, byte[] b, int off, int len) {
		if (DEBUG)
			System.err.println("onCommData @" + Utilities.formatCurrentDate());
		if (getHeartBeatInterval() > 0L)
			lastActivityTime = System.currentTimeMillis();
		
		try {
			byte[] bb = dataPacket.decrypt(b, off, len);
			if ((bb[0] & 0x80) != 0) {
				try {
					bb = DataPacket.decompress(bb);
				} catch (IOException e) {
					onCommError(comm2, new IOException("Error decompressing incoming data", e));
					comm2.close(true);
					return;
				}
			}
			forwardData(bb);
		} catch (ArrayIndexOutOfBoundsException e) {
			onCommError(comm2, new IOException("Error processing Transaction", e));
			comm2.close(true);
		}
	}
	
	@Override
	public void onCommData(IWebSocketComm comm2, String str) {
		if (DEBUG)
			System.err.println("onCommData @" + Utilities.formatCurrentDate());
		if (getHeartBeatInterval() > 0L)
			lastActivityTime = System.currentTimeMillis();
		forwardData(Utilities.decodeBase64(str));
	}
	
	@Override
	public void onCommHeartBeat(IWebSocketComm comm2, long heartBeatMillis) {
		if (DEBUG)
			System.err.println("onCommHeartBeat @" + Utilities.formatCurrentDate());
		if (getHeartBeatInterval() > 0L)
			lastActivityTime = System.currentTimeMillis();
		ILog.FINE(getClass(), "Web socket heart-beat @" + heartBeatMillis + "ms");
	}
	
	@Override
	public void onCommTimeout(IWebSocketComm comm2, boolean isReadTimeout) {
		if (DEBUG)
			System.err.println("onCommTimeout @" + Utilities.formatCurrentDate());
		ILog.WARNING(getClass(), "Communication link timeout: isReadTimeout=" + isReadTimeout);
	}
	
	@Override
	public void onCommError(IWebSocketComm comm2, Throwable throwable) {
		if (DEBUG)
			System.err.println("onCommError @" + Utilities.formatCurrentDate());
		logCommError(getClass(), comm2, throwable);
		comm2.close(true);
		if (comm2 == comm)
			dispose();
	}
	
	/**
	 * Closes initiated by the peer get a brief one-line message. Any other error is logged with
	 * its full throwable, and both are logged at INFO level.
	 */
	static void logCommError(Class<?> host, IWebSocketComm comm, Throwable throwable) {
		if (ILog.isRemoteClose(throwable))
			ILog.INFO(host, "Communication link closed by the peer " + comm.getRemoteHost() + " / " + comm.getRemoteAddr() + ": " + ILog.brief(throwable));
		else
			ILog.INFO(host, "Communication link error with " + comm.getRemoteHost() + " / " + comm.getRemoteAddr(), throwable);
	}
	
	@Override
	public void onCommClosing(IWebSocketComm comm2) {
		if (DEBUG)
			System.err.println("onCommClosing @" + Utilities.formatCurrentDate());
		ILog.FINE(getClass(), "Communication link closing");
		lastActivityTime = 0L;
	}
	
	@Override
	public void onCommClosed(IWebSocketComm comm2, int statusCode, String reason) {
		if (DEBUG)
			System.err.println("onCommClosed @" + Utilities.formatCurrentDate());
		lastActivityTime = 0L;
		if (comm2 != comm)
			return;
		ILog.INFO(getClass(), "Communication link closed");
		dispose();
	}
	
	/**
	 * Parsing runs on the calling thread and processing runs on the worker. execute casts
	 * currentResult to the ReadTransaction given as the task's second constructor argument.
	 */
	private void forwardData(byte[] b) {
		if (DEBUG)
			System.err.println("forwardData @" + Utilities.formatCurrentDate());
		ReadTransaction transaction = ReadTransaction.from(b, stringCache);
		WorkerTask task = new WorkerTask(null, transaction, null, 10) {
			
			public Object runTransaction(Object currentObject, ReadTransaction transactionObj) {
				if (DEBUG)
					System.err.println("processQueueTransaction @" + Utilities.formatCurrentDate());
				processTransactions(transactionObj);
				return null;
			}
			
			@Override
			public Object execute(Object currentObject, Object currentResult) throws Exception {
				return runTransaction(currentObject, (ReadTransaction) currentResult);
			}
			
		};
		worker.post(task);
	}
	
	// Runs on the worker
	private void processTransactions(ReadTransaction datain) {
		for (;;) {
			datain = datain.readTransaction();
			if (datain == null)
				break;
			int code = datain.readByte();
			if (DEBUG)
				System.err.println("processQueueTransaction: code=" + code + " -- @" + Utilities.formatCurrentDate());
			boolean failed = false;
			try {
				dispatchTransaction(code, datain);
			} catch (Throwable th) {
				failed = true;
				ILog.SEVERE(getClass(), "Failed transaction processing", th);
			}
			int unReadSize = datain.getRemainingReadSize();
			if (unReadSize > 0) {
				if (failed) {
					ILog.SEVERE(getClass(), "Unread transaction data remaining, size = " + unReadSize + " for code " + code + ", not walked after the failure above: cached strings defined in it are lost");
				} else {
					datain.smartSkip(unReadSize);
					ILog.SEVERE(getClass(), "Unread transaction data remaining, size = " + unReadSize + " for code " + code + ", elements = " + datain.getSmartSkipElements());
				}
			}
		}
	}
	
	// running on worker
	private void dispatchTransaction(int code, ReadTransaction data) {
		switch (code) {
			case 0 : {
				// This is used to keep Property Managers synchronized
				endPointPropertyManager.readPropMgrData(data);
			}
				break;
			case 1 : {
				// client log message
				int level = data.readByte();
				String message = data.readString();
				ILog.log(level, "<endpoint>", message);
			}
				break;
			case 3 : {
				if (root == null) {
					root = endPointPropertyManager.createRootContainer(data, null);
					propTransSender = new RootPropTransactionSender(endPointPropertyManager, root, worker, this);
					onClientPropsCreated(root);
				} else
					endPointPropertyManager.processUpdateTrans(root, data);
			}
				break;
			case 6 : {
				endPointPropertyManager.processRemoveEvent(data);
			}
				break;
			default:
				if (!processQueuedTransaction(code, data)) {
					ILog.SEVERE(getClass(), "Invalid transaction code received. Code = " + code + ".");
				}
				break;
		}
	}
	
	/**
	 * Runs on the worker once, when the root container is first created. An override that skips
	 * super also skips adding the server system properties. A failure here is logged, not thrown.
	 */
	protected void onClientPropsCreated(PropCnr properties) {
		try {
			properties.getEnvironment().getServerEnv().addSystemProperties();
		} catch (PropException e) {
			ILog.SEVERE(getClass(), "Failed to update environment", e);
		}
	}
	
	/**
	 * Runs on the worker. It returns false for an unknown code and should read all of its data,
	 * since leftover bytes are skipped and logged as severe.
	 */
	protected abstract boolean processQueuedTransaction(int code, ReadTransaction stream);
	
	//========== message sending ===============================//
	
	@Override
	public final boolean isConnected() {
		return comm.isConnected();
	}
	
	@Override
	public final SendTransaction createTransaction() {
		return new SendTransaction(writeCache);
	}
	
	@Override
	public final void sendTransaction(final SendTransaction transaction2) {
		if (!comm.isConnected()) {
			onCommError(comm, new IOException("Send failure: communication link is not connected"));
			return;
		}
		if (DEBUG)
			System.err.println("sendTransaction @" + Utilities.formatCurrentDate());
		/*
		 * If a transaction is already pending, append to it: only one send task is posted
		 * until the pending transaction has been taken.
		 */
		synchronized (worker) {
			if (pendingTransaction != null) {
				pendingTransaction.append(transaction2);
				return;
			}
			pendingTransaction = transaction2;
		}
		
		worker.post(new WorkerTask<Object, Object, Object>(null, null, null, 0) {
			
			@Override
			public Object execute(Object currentObject, Object currentResult) throws Exception {
				if (DEBUG)
					System.err.println("sending @" + Utilities.formatCurrentDate());
				SendTransaction transaction;
				synchronized (worker) {
					transaction = pendingTransaction;
					pendingTransaction = null;
				}
				
				// The prefix is a code 0 transaction, so the peer's property manager is updated
				// before it reads the rest. This mirrors case 0 in dispatchTransaction.
				if (endPointPropertyManager.areNewAtomsPresent()) {
					// make new SendTransaction to prepend PropMgr data
					SendTransaction temp = new SendTransaction();
					temp.appendByte(0);
					endPointPropertyManager.appendPropMgrData(temp);
					temp.append(transaction);
					transaction = temp;
				}
				
				byte[] b = transaction.getData();
				try {
					// In binary mode the data is compressed only when the property manager asks
					// for it, and the uncompressed bytes are kept when compress returns null.
					// Encryption always follows. Text mode sends plain Base64.
					if (comm.areBinaryDataFramesSupported()) {
						if (endPointPropertyManager.useWebSocketBinaryFrameCompression()) {
							byte[] cmpData = DataPacket.compress(b, b.length);
							if (cmpData != null)
								b = cmpData;
						}
						b = dataPacket.encrypt(b, b.length);
						comm.send(b);
					} else {
						String str = Utilities.encodeBase64(b);
						comm.send(str);
					}
				} catch (IOException e) {
					onCommError(comm, e);
				}
				if (DEBUG)
					System.err.println("sent @" + Utilities.formatCurrentDate());
				return null;
			}
		});
	}
	
	// ----------------------------------------
	// client context menu
	// ----------------------------------------
	
	@Override
	public String getClientContextMenuReference(UIContextMenu cmc) {
		// Returns an empty string unless a subclass overrides it.
		return "";
	}
	
	// ----------------------------------------
	// debug
	// ----------------------------------------
	
	protected String paramString() {
		// toString uses this, and it adds a DISPOSED marker once dispose has run.
		String s = sessionInfo.toString() + ",name=" + name;
		if (disposed) {
			s += ",DISPOSED";
		}
		return s;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + '@' + Integer.toHexString(hashCode()) + '[' + paramString() + ']';
	}
	
}
