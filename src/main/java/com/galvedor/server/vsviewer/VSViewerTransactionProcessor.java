/*
 * Runs one VS Viewer session. attach binds the end point and transaction manager and creates the
 * PropMgr once. onConnection then starts the worker on its own thread. processTransaction
 * dispatches on the first byte of each transaction. The first code 3 opens the viewer on a shown
 * application session, and later ones update its properties. onDisposed tears down whatever was
 * created, and the sender methods pass straight through to the SessionTransMgr.
 */
package com.galvedor.server.vsviewer;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.server.ServerShell;
import com.galvedor.server.WorkerThread;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.prop.IRootPropTransactionSender;
import com.galvedor.server.prop.RootPropTransactionSender;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;

/**
 * Handles the transactions of a VS Viewer session: it starts the worker, attaches the viewer to the
 * application session its query names on the first code 3 transaction ({@link VSViewerSession}),
 * and tears everything down when the session is disposed of.
 */
class VSViewerTransactionProcessor implements ITransactionProcessor, IRootPropTransactionSender {

	private final ClientParams clientParams;
	private final VSViewerParams viewerParams;
	/**
	 * Null until attach runs; onConnection, openViewer and onDisposed dereference it, so attach
	 * must come first.
	 */
	private VSViewerEndPoint endPoint;
	private SessionTransMgr transMgr;
	private PropMgr propMgr;
	private Worker worker;
	private WorkerThread workerThread;
	/**
	 * Null until openViewer succeeds; processTransaction uses this to tell the opening code 3 from
	 * later updates.
	 */
	private ClientProps clientProps;
	private RootPropTransactionSender rootPropSender;
	private VSViewerSession session;

	VSViewerTransactionProcessor(ClientParams clientParams) {
		this.clientParams = clientParams;
		this.viewerParams = new VSViewerParams(clientParams);
	}

	void attach(VSViewerEndPoint endPoint, SessionTransMgr transMgr) {
		this.endPoint = endPoint;
		this.transMgr = transMgr;
		// A later attach keeps the existing PropMgr, so its state outlives a rebinding.
		if (propMgr == null) {
			propMgr = clientParams.app.createPropMgr(endPoint.getServer());
		}
	}

	@Override
	public void onConnection(SessionTransMgr transMgr) {
		this.transMgr = transMgr;
		SessionInfo sessionInfo = endPoint.getSessionInfo();
		try {
			// If the worker cannot be created, the session is disposed and no thread is started.
			worker = new Worker(sessionInfo);
		} catch (IOException e) {
			ILog.SEVERE(getClass(), "Failed creation of the VS Viewer session", e);
			transMgr.dispose(true);
			return;
		}
		sessionInfo.setWorker(worker);
		// The callback passed to the worker thread disposes the whole session when it runs.
		workerThread = new WorkerThread(worker, () -> transMgr.dispose(true));
		// For server session ID 42, the thread group is named "VSViewer-42" and uses the
		// application's common class loader.
		new VirtualThreadGroup(ThreadGroupType.VSVIEWER_SESSION, "VSViewer-" + endPoint.getServerSessionID(), sessionInfo,
				clientParams.app.getCommonClassLoader()).startThread(workerThread, "<worker>", 6);
	}

	@Override
	public void onPause(SessionTransMgr transMgr) {
		// Nothing to do
	}

	@Override
	public void onReconnected(SessionTransMgr transMgr) {
		// A properties update event is posted only when openViewer has already created the sender.
		if (rootPropSender != null) {
			rootPropSender.postPropertiesUpdateEvent();
		}
	}

	@Override
	public void onDisposed(SessionTransMgr transMgr) {
		// Teardown order is detach, dispose the worker and client properties, wait for the worker
		// thread, then dispose the end point. Each step is skipped for a part never created, for
		// example after the worker creation failed.
		if (session != null) {
			session.detach();
		}
		if (worker != null) {
			worker.dispose();
		}
		if (clientProps != null) {
			clientProps.dispose();
		}
		if (workerThread != null) {
			workerThread.awaitExit();
		}
		endPoint.dispose();
	}

	@Override
	public void processTransaction(SessionTransMgr transMgr, ReadTransaction trans) {
		// The first byte picks the handler; codes 2, 4, 5 and any other value are only logged as
		// invalid.
		int code = trans.readByte();
		switch (code) {
			case 0:
				propMgr.readPropMgrData(trans);
				break;
			case 1:
				// Code 1 carries a JavaScript log level byte and then the message text.
				int level = trans.readByte();
				ILog.log(ILog.mapJSLogLevelToJava(level), "<VSViewer-JS>", trans.readString());
				break;
			case 3:
				// If openViewer refused the session, clientProps stays null.
				if (clientProps == null) {
					openViewer(trans);
				} else {
					// The update is applied by the PropMgr on the viewer's thread through the
					// session.
					session.runInViewerThread(() -> propMgr.processUpdateTrans(clientProps, trans));
				}
				break;
			case 6:
				propMgr.processRemoveEvent(trans);
				break;
			default:
				ILog.SEVERE(getClass(), "Invalid transaction code received. Code = " + code + ".");
		}
	}

	/**
	 * Attaches the viewer to the application session of its query.
	 */
	private void openViewer(ReadTransaction trans) {
		ServerShell server = endPoint.getServer();
		// The application, user and session ID of the query drive the lookup. A missing or hidden
		// session closes the client, and nothing is created.
		AppSessionGyro appSessionGyro = server.getActiveUserSessions().getUserAppSession(viewerParams);
		if (appSessionGyro == null || VSViewerAccess.isHidden(appSessionGyro)) {
			ILog.WARNING(getClass(), "VS Viewer refused: no application session of user \"" + viewerParams.user + "\" in application \"" + viewerParams.appID + "\" is shown");
			closeClient("No such application session");
			return;
		}
		// The root container is built from the opening transaction. The sender needs it and the
		// worker, and the session needs the container, so flushUpdates runs only once all three
		// exist.
		clientProps = propMgr.createRootContainer(trans, clientParams.app.getAppRoot().getModuleProjectPropProvider());
		rootPropSender = new RootPropTransactionSender(propMgr, clientProps, worker, this);
		session = new VSViewerSession(this, appSessionGyro, clientProps, viewerParams.readOnly);
		rootPropSender.flushUpdates();
	}

	/**
	 * Closes the client of the viewer.
	 */
	void closeClient(String reason) {
		// Needs transMgr, which attach or onConnection sets.
		transMgr.closeClient(reason);
	}

	@Override
	public SendTransaction createTransaction() {
		return transMgr.createTransaction();
	}

	@Override
	public void sendTransaction(SendTransaction transaction) {
		transMgr.sendTransaction(transaction);
	}

	@Override
	public boolean isConnected() {
		return transMgr.isConnected();
	}

	@Override
	public String getClientContextMenuReference(UIContextMenu menu) {
		// Every menu gets an empty reference.
		return "";
	}
}
