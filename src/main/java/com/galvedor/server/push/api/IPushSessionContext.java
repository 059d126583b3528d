package com.galvedor.server.push.api;

import com.galvedor.WorkerTask;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.push.PushChannelProps;
import com.galvedor.server.push.engine.PushEngine;

/**
 * The scope and access channel of one push session — the application session
 * or a client session.
 */
public interface IPushSessionContext {

    /** The application ID of the session. */
    String getAppID();

    /** The authenticated user of the session — {@code -1} when anonymous. */
    long getUserID();

    /** The authenticated user's name, or {@code null} when anonymous. */
    String getUserName();

    /** Whether the session is disposed. */
    boolean isDisposed();

    /**
     * Posts a task to the session's worker.
     *
     * @return {@code false} when the task was not posted
     */
    boolean post(WorkerTask<?, ?, ?> task);

    /**
     * The push engine of the server, or {@code null} when no Push
     * Notification engine is running.
     */
    PushEngine getEngine();

    /**
     * The push channel properties of the session — {@code null} by default,
     * as for an application session.
     */
    default com.galvedor.prop.push.PushChannelProps getChannel() {
        // Application-session contexts keep this default, so callers must handle a null channel.
        return null;
    }

    /**
     * The remote host name of the channel, or {@code null} when the session
     * has none.
     */
    default String getHostName() {
        // A null result means the session has no host name, as for an application session by
        // default.
        return null;
    }

    /**
     * The remote IP address of the channel, or {@code null} when the session
     * has none.
     */
    default String getRemoteAddress() {
        // A null result means the session has no remote address, as for an application session by
        // default.
        return null;
    }

    /**
     * Whether {@code client} is one of this session's client-session gyros.
     */
    boolean ownsClient(IClientSessionGyro client);

    /** A short scope description for log lines. */
    String describe();
}
