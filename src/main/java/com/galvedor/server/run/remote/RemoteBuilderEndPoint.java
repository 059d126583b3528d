/*
 * WebSocket endpoint for remote runtime builds. Once the client's props exist, it looks up the
 * 'build' property and gets the ClientBuilder from it, which queues the build. It handles no
 * queued transactions and accepts no uploads, delegating its acceptor checks to the client's
 * BuildJob.
 */
package com.galvedor.server.run.remote;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.Utilities;
import com.galvedor.comm.WSUploadPart;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.AbstractEndPoint;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;
import com.galvedor.server.run.prop.ServerRuntimeBuilderProps;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RemoteBuilderEndPoint extends AbstractEndPoint implements IWSUploaderAcceptor {

    private ServerRuntimeBuilderProps props;
    private ClientBuilder clientBuilder;


    RemoteBuilderEndPoint(long connectionID, IWebSocketComm comm, ServerShell shell) throws IOException {
        super(IEndPoint.Type.REMOTE, "RemoteRuntimeBuilder", connectionID, comm, shell, null, null);
        // Debug output is forced on, so construction and initialization are logged to standard
        // error.
        DEBUG = true;
        if (DEBUG)
            System.err.println("RemoteBuilderEndPoint CONSTRUCTOR @" + Utilities.formatCurrentDate());
    }

    @Override
    protected boolean processQueuedTransaction(int transactionID, ReadTransaction transaction) {
        // The switch has no cases, so every transaction is left unhandled and false is returned.
        switch (transactionID) {
        }
        return false;
    }

    @Override
    protected void onClientPropsCreated(PropCnr propObject) {
        if (DEBUG)
            System.err.println("onClientPropsCreated --> RemoteBuilderEndPoint: INITIALIZE @" + Utilities.formatCurrentDate());
        // The root must hold ServerRuntimeBuilderProps under 'build'; without it, the connection
        // is disposed.
        this.props = propObject.getProp("build", ServerRuntimeBuilderProps.class);
        if (this.props == null) {
            ILog.SEVERE(getClass(), "Root property expected to contain ServerRuntimeBuilderProps as 'build' property: disposing of connection");
            dispose();
        } else {
            // assign() supplies the ClientBuilder that the acceptor methods below depend on.
            this.clientBuilder = props.assign(this);
        }
    }
    
    @Override
    public boolean isAccepted(HttpServletRequest request) {
        // Refuses when props or the builder are missing or disposed; otherwise BuildJob.isAccepted
        // returns false as well, so no request is accepted.
        if (this.props == null || props.isDisposed() || this.clientBuilder == null)
            return false; // disposed or in disposing state.
        return this.clientBuilder.buildJob.isAccepted(request);
    }

    @Override
    public IWSUploaderAcceptor getAlternateAcceptor(HttpServletRequest request) {
        if (this.props == null || props.isDisposed() || this.clientBuilder == null)
            return null; // disposed or in disposing state.
        // Uses the same guard as isAccepted, then returns the build job's answer.
        return this.clientBuilder.buildJob.getAlternateAcceptor(request);
    }

    @Override
    public File getUploadDirectory(File customDir, List<WSUploadPart> uploadParts) {
        // No upload directory is given, and onUploaded below reports any upload as handled.
        return null;
    }

    @Override
    public boolean onUploaded(List<WSUploadPart> uploadParts) throws IOException {
        return true;
    }


}
