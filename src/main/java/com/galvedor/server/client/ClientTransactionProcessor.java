/*
 * Runs one client connection: startSession creates the worker and its thread, shares or builds the
 * app thread group and session info, and shows a startup message. processTransaction dispatches
 * each incoming transaction on its first byte. The first code-3 transaction opens the application,
 * which builds the root property container, resolver, sender, client session gyro and runtime app;
 * later code-3 transactions are property updates. Outgoing commands are single SendTransactions
 * sent through the SessionTransMgr. attach must run before onConnection because startSession reads
 * endPoint, and onDisposed tears everything down and waits for the worker thread before disposing
 * the end point.
 */
package com.galvedor.server.client;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.RuntimeResolver;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.server.Messages;
import com.galvedor.server.ServerShell;
import com.galvedor.server.WorkerThread;
import com.galvedor.server.app.RuntimeApp;
import com.galvedor.server.geo.ip2location.SessionGeoLogger;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.prop.IRootPropTransactionSender;
import com.galvedor.server.prop.RootPropTransactionSender;
import com.galvedor.server.web.ClientAddressResolver;
import com.galvedor.server.webengine.WebEngineAdvisor;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;

public class ClientTransactionProcessor implements ITransactionProcessor, IRootPropTransactionSender {

    private         ClientEndPoint                              endPoint;
    private final   ClientParams                                clientParams;
    private         SessionTransMgr                             transMgr;

    private         WorkerThread                                workerThread;
    private         Worker                                      worker;
    /**
     * Never null: the setter replaces null with EMPTY, so readers need no null check. Volatile, so
     * a value set on one thread is seen by the others.
     */
    private volatile ClientAddressResolver.ForwardedHeaders     forwardedHeaders = ClientAddressResolver.ForwardedHeaders.EMPTY;

    private         PropMgr                                     propMgr;

    private         AppSessionGyro                              appSessionGyro;
    private         RuntimeApp                                  runtimeApp;

    private         ClientSessionGyro                           clientSessionGyro;
    private         ClientProps                                 clientProps;
    private         RootPropTransactionSender                   rootPropSender;
    private         RuntimeResolver                             runtimeResolver;

    /**
     * Both fields are either taken from an existing AppSessionGyro or created in startSession.
     * appSessionInfo is later passed to addUser in openApplication.
     */
    private         VirtualThreadGroup                          appThreadGroup;
    private         SessionInfo                                 appSessionInfo;

    /**
     * Busy-lock counter, advanced under this object's monitor by setBusy and kept within 0..65535.
     */
    private         int                                         lockSerial;

    ClientTransactionProcessor(ClientParams clientParams) {
        this.clientParams = clientParams;
    }

    public ClientParams getClientParams() {
        return clientParams;
    }

    public void setForwardedHeaders(ClientAddressResolver.ForwardedHeaders forwardedHeaders) {
        this.forwardedHeaders = (forwardedHeaders != null) ? forwardedHeaders : ClientAddressResolver.ForwardedHeaders.EMPTY;
    }

    public ClientAddressResolver.ForwardedHeaders getForwardedHeaders() {
        return forwardedHeaders;
    }

    public PortConfig getPortConfig() {
        ClientEndPoint endPoint = this.endPoint;
        // The field is read once, so the null check and the call use the same reference.
        return (endPoint != null) ? endPoint.getPortConfig() : (PortConfig)null;
    }

    /**
     * The PropMgr is created only on the first attach, so a later attach keeps the existing
     * property state and replaces only the end point and transaction manager.
     */
    void attach(ClientEndPoint endPoint, SessionTransMgr transMgr) {
        this.endPoint = endPoint;
        this.transMgr = transMgr;
        if (propMgr == null)
            propMgr = clientParams.app.createPropMgr(endPoint.getServer());
    }

    private void startSession() throws IOException {
        // startSession must run once per processor, because a second call would replace the worker
        // and start another worker thread.
        assert worker == null : "Worker is already defined!";

        SessionInfo sessionInfo = endPoint.getSessionInfo();

        worker = new Worker(sessionInfo);
        sessionInfo.setWorker(worker);

        // The callback handed to the worker thread disposes the transaction manager with true.
        workerThread = new WorkerThread(worker, () -> transMgr.dispose(true));

        ServerShell server = endPoint.getServer();
        // When an app session already exists for these client parameters, its thread group and
        // session info are shared. Otherwise a new session info carries the user from
        // clientParams, and a new group is capped at thread priority 7.
        AppSessionGyro appSessionGyro = server.getActiveUserSessions().getAppSessionGyro(server, clientParams);
        if (appSessionGyro != null) {
            appThreadGroup = appSessionGyro.getAppThreadGroup();
            appSessionInfo = appSessionGyro.getAppSessionInfo();
        } else {
            appSessionInfo = new SessionInfo(null);
            appSessionInfo.user = clientParams.user;
            appThreadGroup = new VirtualThreadGroup(ThreadGroupType.APP_SESSION, "iiziApp-Session-" + clientParams.appID, appSessionInfo);
            appThreadGroup.setMaximumThreadPriority(7);
        }

        // The client group loads through the app's common class loader. The worker thread starts
        // in it at priority 6, one below the app group's cap.
        VirtualThreadGroup clientThreadGroup = new VirtualThreadGroup(ThreadGroupType.CLIENT_SESSION, "iiziApp-JS-" + endPoint.getServerSessionID(),
                sessionInfo, clientParams.app.getCommonClassLoader());
        clientThreadGroup.startThread(workerThread, "<worker>", 6);

        // Message id -1 is sent to the client as 0, because showMessageInClient sends the id
        // shifted by one, as setBusy does.
        showMessageInClient(-1, "Starting App", "Configuring your device...");
    }

    @Override
    public void onConnection(SessionTransMgr transMgr) {
        // transMgr is set before startSession, because the startup message and the worker thread's
        // callback both use it.
        this.transMgr = transMgr;
        try {
            startSession();
        } catch (IOException e) {
            ILog.SEVERE(getClass(), "Failed creation of client end point", e);
            transMgr.dispose(true);
        }
    }

    @Override
    public void onPause(SessionTransMgr transMgr) {
        // Nothing to do
    }

    @Override
    public void onReconnected(SessionTransMgr transMgr) {
        // After a reconnect, a property update event is posted again so the client resynchronises.
        // The geo logger and web engine advisor are told only once openApplication has created the
        // client session gyro.
        if(rootPropSender != null)
            rootPropSender.postPropertiesUpdateEvent();
        if (clientSessionGyro != null)
            SessionGeoLogger.onReconnected(clientSessionGyro);
        if (clientSessionGyro != null)
            WebEngineAdvisor.onReconnected(clientSessionGyro);
    }

    @Override
    public void onDisposed(SessionTransMgr transMgr) {
        // Every step is null-checked because disposal can follow a session whose application never
        // opened. The worker thread is awaited before the end point is disposed.
        if (clientSessionGyro != null)
            clientSessionGyro.dispose();

        if (worker != null)
            worker.dispose();

        {
            RuntimeResolver runtimeResolver = this.runtimeResolver;

            // The field is cleared before dispose, so later readers get null rather than a
            // disposed resolver.
            this.runtimeResolver = null;

            if (runtimeResolver != null)
                runtimeResolver.dispose();
        }

        {
            PropCnr propCnr = clientProps;

            if (propCnr != null)
                propCnr.dispose();
        }

        if (runtimeApp != null)
            runtimeApp.dispose();

        if (workerThread != null)
            workerThread.awaitExit();

        endPoint.dispose();
    }

    @Override
    public void processTransaction(SessionTransMgr transMgr, ReadTransaction trans) {
        // Codes: 0 is prop manager data, 1 is a JS log line (level byte, then text), 3 opens the
        // application or applies an update, 6 removes, and 9 enters or exits the client lock. Any
        // other code is logged, and the rest of the transaction is left unread.
        int code = trans.readByte();

        switch (code) {
        case 0:
            propMgr.readPropMgrData(trans);
            break;

        case 1:
            int level = trans.readByte();
            ILog.log(ILog.mapJSLogLevelToJava(level), "<iiziApp-JS>", trans.readString());
            break;

        case 3:
            // clientProps stays null until openApplication succeeds, so the first code-3
            // transaction opens the application and later ones are updates.
            if (clientProps == null)
                openApplication(trans);
            else
                propMgr.processUpdateTrans(clientProps, trans);
            break;

        case 6:
            propMgr.processRemoveEvent(trans);
            break;

        case 9:
            // Relies on clientSessionGyro, which is set only by openApplication.
            boolean enter = trans.readBoolean();
            if (enter)
                clientSessionGyro.enterClientLock(true);
            else
                clientSessionGyro.exitClientLock();
            break;

        default:
            ILog.SEVERE(getClass(), "Invalid transaction code received. Code = " + code + ".");
        }
    }

    static void logAccessDenied(Class<?> cls, UserException e, Object clientParams, SessionInfo session) {
        // The exception is passed to the log, with its stack, only when it has a cause.
        if (e.getCause() == null)
            ILog.WARNING(
                    cls,
                    "User was denied access to application, cause: " + e.getMessage(),
                    "Client parameters = " + clientParams,
                    "Session = " + session);
        else
            ILog.WARNING(
                    cls,
                    "User was denied access to application, cause: " + e.getMessage(),
                    "Client parameters = " + clientParams,
                    "Session = " + session,
                    e);
    }

    private void openApplication(ReadTransaction trans) {
        SessionInfo sessionInfo = endPoint.getSessionInfo();

        try {
            // addUser either returns the app session gyro or throws UserException when access is
            // denied.
            appSessionGyro = endPoint.getServer().getActiveUserSessions().addUser(endPoint.getServer(), appSessionInfo, clientParams);

        } catch (UserException e) {
            logAccessDenied(getClass(), e, clientParams, sessionInfo);

            String errorMessage;
            SigninResult authenticationResult = e.getAuthenticationResult();
            // INVALID_USER and INVALID_PASSWORD both map to the single combined message. A success
            // result cannot come with a denial, so it raises InternalError. Other results use
            // their English message. With no result at all, the escaped exception text closes the
            // client instead.
            if (authenticationResult != null) switch (authenticationResult) {
            case INVALID_USER:
            case INVALID_PASSWORD:
                errorMessage = SigninResult.INVALID_USER_OR_PASSWORD.asString(clientSessionGyro);
                break;
            case SUCCESS:
            case SUCCESS_CHANGE_PASSWORD:
                throw new InternalError("Shouldn't be", e);
            default:
                errorMessage = authenticationResult.englishMessage;
                break;
            } else {
                closeClient(HTMLUtilities.escapeTagValueString(e.getMessage()));
                return;
            }
            transMgr.closeClientAuthenticationInfo(errorMessage);
            PropCnr propCnr = clientProps;
            if (propCnr != null)
                propCnr.dispose();
            return;
        }

        // The root container is built from this transaction's data. The resolver and the sender
        // wrap it, and the sender posts through the worker.
        clientProps = propMgr.createRootContainer(trans, clientParams.app.getAppRoot().getModuleProjectPropProvider());
        runtimeResolver = new RuntimeResolver(clientProps, clientProps);
        rootPropSender = new RootPropTransactionSender(propMgr, clientProps, worker, this, runtimeResolver);

        EnvProps env = clientProps.getEnvironment();

        try {
            env.getServerEnv().addSystemProperties();

        } catch (PropException e) {
            ILog.SEVERE(getClass(), "Failed to update environment", e);
        }

        // A null gyro closes the client with the disposed-session message.
        clientSessionGyro = appSessionGyro.createClientSessionGyro(endPoint, worker, env);

        if (clientSessionGyro == null) {
            closeClient(Messages.ClientAppSessionDisposed.asString(clientSessionGyro));
            return;
        }

        // The runtime app is attached to the gyro, and pending property updates are flushed before
        // initialize. When initialize returns false, the client is closed as an unsupported
        // device.
        runtimeApp = new RuntimeApp(sessionInfo, clientParams.app, propMgr, clientProps, clientSessionGyro, appSessionGyro.getVirtualSpaceVirtualsContainer());
        clientSessionGyro.setApplication(runtimeApp);
        rootPropSender.flushUpdates();
        if (!appSessionGyro.initialize(env, clientSessionGyro)) {
            closeClient(Messages.ClientUnsupportedDevice.asString(clientSessionGyro));
        }
    }

    public ClientProps getClientProps() {
        return clientProps;
    }

    @Override
    public SendTransaction createTransaction() {
        return transMgr.createTransaction();
    }

    @Override
    public void sendTransaction(SendTransaction trans) {
        transMgr.sendTransaction(trans);
    }

    public void postClientUpdate() {
        if(rootPropSender != null)
            rootPropSender.postPropertiesUpdateEvent();
    }

    @Override
    public boolean isConnected() {
        return transMgr.isConnected();
    }

    public void restartRemoteClient() {
        SendTransaction trans = new SendTransaction();
        // Code 12 asks the client to restart; the transaction has no payload.
        trans.appendByte(12);
        sendTransaction(trans);
    }

    public void showMessageInClient(int messageId, String hr, String message) {
        SendTransaction trans = new SendTransaction();
        trans.appendByte(126);
        trans.appendByte(messageId + 1);
        trans.appendString(hr);
        trans.appendString(message);
        transMgr.sendTransaction(trans);
    }

    public void closeClient(String javaScriptText) {
        // The client is closed first, then the root container is disposed if the application had
        // opened.
        transMgr.closeClient(javaScriptText);

        PropCnr propCnr = clientProps;

        if (propCnr != null)
            propCnr.dispose();
    }

    public void setBusy(boolean value) {
        // Defaults send an empty md5, status -2 and message byte 0 (-1 shifted by one) when busy
        // is set.
        setBusy(value, null, -2, -1);
    }

    public void setBusy(boolean value, String md5, int status, int messageId) {
        int serial;
        synchronized (this) {
            // The serial is taken under the lock, so concurrent calls get distinct values, while
            // sending happens outside it. It wraps at 16 bits: 65535 + 1 gives 0, which fits the
            // UShort written below.
            serial = (lockSerial + 1) & 0xFFFF;
            lockSerial = serial;
        }

        SendTransaction trans = new SendTransaction();

        trans.appendByte(10);
        trans.appendUShort(serial);
        trans.appendBoolean(value);

        // Clearing busy sends only the serial and the flag; md5, status and message id follow only
        // when value is true.
        if (value) {
            trans.appendString((md5 != null) ? md5 : "");
            trans.appendSigned(status);
            trans.appendByte(messageId + 1);
        }

        transMgr.sendTransaction(trans);
    }

    /**
     * Synchronized, like the update in setBusy, so the latest serial is seen.
     */
    public synchronized int getLockSerial() {
        return lockSerial;
    }

    @Override
    public String getClientContextMenuReference(UIContextMenu prop) {
        // Requires openApplication to have set clientSessionGyro.
        return clientSessionGyro.getClientContextMenuReference(prop);
    }
}
