package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.web.ClientAddressResolver;
import com.galvedor.user.FailedSignInInfo;
import com.galvedor.user.FailedSignInStep;
import com.galvedor.user.UserInfoBase;
import com.galvedor.virtual.VirtualThreads;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Records the failed sign-ins: it keeps each failure in the {@link FailedSignInStore} on a background
 * thread, hands it to the {@link FailedSignInNotifier} for the mails, clears the failures at a sign-in when
 * the account wants that, and lists, clears and purges them. Errors never reach the sign-in and are logged
 * at most once a minute.
 */
public final class FailedSignInRecorder {

    /** The value of an account detail that is on. */
    public static final String ON = "on";

    /** The value of an account detail that is off. */
    public static final String OFF = "off";

    /** How many of the failures the listing takes. */
    public static final int LIST_LIMIT = 200;

    /**
     * Read once without the lock and again under it; volatile makes the built instance visible to
     * other threads.
     */
    private static volatile FailedSignInRecorder instance;

    private final FailedSignInStore store;
    private final Executor executor;
    private final FailedSignInNotifier notifier;
    private volatile long _LastErrorNanos;

    /** The wired-up instance. */
    public static FailedSignInRecorder getInstance() {
        FailedSignInRecorder i = instance;
        if (i == null) {
            synchronized (FailedSignInRecorder.class) {
                i = instance;
                if (i == null) {
                    // The notifier is taken first, so the recorder and the notifier share one
                    // store.
                    FailedSignInNotifier notifier = FailedSignInNotifier.getInstance();
                    i = instance = new FailedSignInRecorder(notifier.getStore(),
                            command -> VirtualThreads.getVirtualThreads().startThread(command, "FailedSignInRecorder"),
                            notifier);
                }
            }
        }
        return i;
    }

    public FailedSignInRecorder(FailedSignInStore store, Executor executor, FailedSignInNotifier notifier) {
        this.store = Objects.requireNonNull(store, "store");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
    }

    public FailedSignInStore getStore() {
        return store;
    }

    /**
     * Starts the mail worker of the notifier once the server database is ready and the server has started.
     * The worker is started only once.
     */
    public void onServerRound() {
        // Called on every server round. start() does nothing after the first call, so repeated
        // calls are harmless.
        if (DBUtilities.getServerDatabaseReady() == 1 && ServerShell._getState() == IServer.State.STARTED) {
            notifier.start();
        }
    }

    /* ================================================= the account details */

    /**
     * Sets the account's wish for the mails about failed sign-ins to {@code "on"} or {@code "off"}.
     * @param oConnection the server database
     * @param oUser the account
     * @param oWantedMail whether the mails are wanted
     */
    public static void setMailWanted(Connection oConnection, BasicUserInfo oUser, boolean oWantedMail)
            throws SQLException {
        // "off" is stored explicitly rather than removed, so an account that said no is told apart
        // from one that never chose. A missing detail falls back to the default.
        oUser.setUserDetail(oConnection, "IZS-FailedSignInMail", oWantedMail ? ON : OFF);
    }

    /** Turns the clearing at sign-in of the account on ({@code "on"}), or off by removing the detail. */
    public static void setAutoClear(Connection oConnection, BasicUserInfo oUser, boolean oAutoClear)
            throws SQLException {
        // A missing detail reads as off in isAutoClear, so removing it and storing "off" have the
        // same effect.
        oUser.setUserDetail(oConnection, "IZS-FailedSignInClear", oAutoClear ? ON : null);
    }

    // ---------------------------------------------- the decisions on the fly

    /**
     * Whether the account wants the mails about failed sign-ins: its detail decides, and when it is
     * missing the given default.
     */
    public static boolean isMailWanted(UserInfoBase oUser, boolean oDefault) {
        String wish = _Detail(oUser, "IZS-FailedSignInMail");
        // Compared trimmed and case-insensitively. Any present value other than "on", such as
        // "yes", counts as off, not as the default.
        return wish != null ? ON.equalsIgnoreCase(wish.trim()) : oDefault;
    }

    /** Whether the account wants its successful sign-ins to clear the failed sign-ins away. */
    public static boolean isAutoClear(UserInfoBase oUser) {
        String wish = _Detail(oUser, "IZS-FailedSignInClear");
        return wish != null && ON.equalsIgnoreCase(wish.trim());
    }

    private static String _Detail(UserInfoBase oUser, String oKey) {
        // A null user or null details gives null, so the default applies.
        Map<String, String> details = oUser != null ? oUser.getDetails() : null;
        return details != null ? details.get(oKey) : null;
    }

    /* ==================================================== the registration */

    /**
     * Records a refused credential on a background thread.
     * @param oSession the session gyro, carries the app ID, the device and the address; may be {@code null}
     * @param oUser the account; nothing is recorded when {@code null}
     * @param oStep the step that failed; nothing is recorded when {@code null}
     * @param oPasswordOk whether the password itself was right - makes the attempt urgent
     * @param oSensitive whether the account is a sensitive one - makes the attempt urgent
     * @param oDetail a free detail for the log, {@code null} for none
     */
    public void onFailure(IClientSessionGyro oSession, UserInfoBase oUser, FailedSignInStep oStep,
            boolean oPasswordOk, boolean oSensitive, String oDetail) {
        if (oUser == null || oStep == null) {
            return;
        }
        try {
            // The store and the mail decision run off the sign-in thread. If the task cannot be
            // handed over, that is reported and not thrown.
            executor.execute(() -> _RecordAttempt(oSession, oUser, oStep, oPasswordOk, oSensitive, oDetail));
        } catch (Throwable t) {
            _ReportError(t);
        }
    }

    /**
     * Clears the failed sign-ins of the account on a background thread when the account wants that.
     */
    public void onSignedIn(UserInfoBase oUser) {
        // The wish is checked on the calling thread, so an account that does not want clearing
        // starts no task.
        if (oUser == null || !isAutoClear(oUser)) {
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    int cleared = store.clear(oUser.id);
                    // Only a clear that removed something is logged.
                    if (cleared > 0) {
                        ILog.INFO(getClass(), "Cleared " + cleared + " failed sign-in(s) of user \"" + oUser.userName
                                + "\" at the sign-in, as the user chose");
                    }
                } catch (Throwable t) {
                    _ReportError(t);
                }
            });
        } catch (Throwable t) {
            _ReportError(t);
        }
    }

    // --------------------------------------------------------- internals

    private void _RecordAttempt(IClientSessionGyro oSession, UserInfoBase oUser, FailedSignInStep oStep,
            boolean oPasswordOk, boolean oSensitive, String oDetail) {
        try {
            // The time is taken when the task runs, not when onFailure was called.
            long now = System.currentTimeMillis();
            IAppSessionGyro app = oSession != null ? oSession.getAppSessionGyro() : null;
            String appId = app != null ? app.getAppID() : null;
            String device = oSession != null ? ClientDeviceName.of(oSession) : null;
            InetAddress address = ClientPlace.resolve(oSession).address();
            String ip = address != null ? ClientAddressResolver.toText(address) : null;
            String place = ClientPlace.placeOf(ClientPlace.lookup(address));
            // Urgent when the password was right or the account is sensitive.
            boolean urgent = oPasswordOk || oSensitive;
            // An id of 0 marks a new attempt. A null result means the store did not keep it.
            FailedSignInStore.Attempt attempt = store.write(new FailedSignInStore.Attempt(0, oUser.id, now, oStep,
                    oPasswordOk, urgent, appId, device, ip, place, null, null, AttemptDetails.current()));

            String line = "Failed sign-in of user \"" + oUser.userName + "\" at " + oStep
                    + (oPasswordOk ? " AFTER A CORRECT PASSWORD" : "")
                    + (oSensitive ? " (sensitive account)" : "")
                    + ": app=" + (appId != null ? appId : "-") + " ip=" + (ip != null ? ip : "-")
                    + " place=" + (place != null ? place : "-")
                    + " device=" + (device != null && !device.isBlank() ? device : "-")
                    + (oDetail != null && !oDetail.isBlank() ? " - " + oDetail : "")
                    + (attempt == null ? "; the attempt could not be kept" : "");
            if (urgent) {
                ILog.WARNING(getClass(), line);
            } else {
                ILog.INFO(getClass(), line);
            }
            // Only a kept attempt goes on to the mail decision; another base than BasicUserInfo counts as unread.
            if (attempt != null) {
                // The default for the mail wish is oSensitive, so a sensitive account gets the
                // mails unless its detail turns them off.
                notifier.onAttempt(attempt, oUser instanceof BasicUserInfo ui ? ui : null,
                        isMailWanted(oUser, oSensitive));
            }
        } catch (Throwable t) {
            _ReportError(t);
        }
    }

    /**
     * The failed sign-ins of the account, at most {@link #LIST_LIMIT}; empty on a store failure.
     */
    public List<FailedSignInStore.Attempt> list(long oUID) {
        try {
            return store.list(oUID, LIST_LIMIT);
        } catch (Throwable t) {
            _ReportError(t);
            return List.of();
        }
    }

    /**
     * The listing as {@link FailedSignInInfo}s.
     */
    public FailedSignInInfo[] infos(long oUID) {
        List<FailedSignInStore.Attempt> attempts = list(oUID);
        // In the order of the listing.
        FailedSignInInfo[] infos = new FailedSignInInfo[attempts.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = attempts.get(i).toInfo();
        }
        return infos;
    }

    /**
     * Deletes the failed sign-ins of the account.
     * @return the deleted failed sign-ins, {@code -1} on a store failure
     */
    public int clear(long oUID) {
        try {
            return store.clear(oUID);
        } catch (Throwable t) {
            _ReportError(t);
            // -1 tells a failure apart from 0 attempts cleared.
            return -1;
        }
    }

    /** The retention purge - {@link FailedSignInStore#purge}. A store failure is logged and gives {@code 0}. */
    public int purge(int oRetentionDays) {
        try {
            return store.purge(oRetentionDays);
        } catch (Throwable t) {
            // Not limited to once a minute like _ReportError; each purge failure is logged.
            ILog.WARNING(getClass(), "Failed deleting the old failed sign-ins; it is tried again in a day", t);
            return 0;
        }
    }

    private void _ReportError(Throwable oError) {
        long now = System.nanoTime();
        // 60_000_000_000 ns is a minute. nanoTime is used because it does not jump with changes to
        // the wall clock.
        if (_LastErrorNanos == 0 || now - _LastErrorNanos >= 60_000_000_000L) {
            // 0 is kept to mean never reported, so a nanoTime of exactly 0 is stored as 1.
            _LastErrorNanos = now != 0 ? now : 1;
            ILog.WARNING(getClass(), "A failed sign-in could not be recorded in IZS.FAILED_SIGNINS; "
                    + "the sign-in itself is not affected. Not repeated for a minute", oError);
        }
    }

    /* =====================================================================
     * The lock mail - a wrong password that locks the account on a path that keeps no failed sign-in.
     * ---------------------------------------------------------------- */

    /**
     * Tells of a lock on a path that keeps no failed sign-in, on a background thread: it is logged and
     * handed to the {@link FailedSignInNotifier} as a {@code PASSWORD} attempt for the lock mail.
     * @param oPath the path that locked the account
     * @param oUserAuthInfo the authentication of the locked account
     * @param oSession the session gyro, carries the app ID, the device and the address; may be {@code null}
     * @param oAddress the address used when there is no session
     */
    public void onLockStarted(FailedSignInMails.LockPath oPath, UserAuthenticationInfo oUserAuthInfo,
            IClientSessionGyro oSession, InetAddress oAddress) {
        AuthenticatedUser au = oUserAuthInfo != null ? oUserAuthInfo.getAuthenticatedUser() : null;
        // An undefined authenticated user counts as no user, and nothing is told.
        BasicUserInfo user = au != null && !au.isUndefined() ? au.getBasicUserInfo() : null;
        if (oPath == null || user == null) {
            return;
        }
        try {
            // A failure to hand over the task is logged each time, not limited to once a minute.
            executor.execute(() -> _RecordLock(oPath, oUserAuthInfo, user, oSession, oAddress));
        } catch (Throwable t) {
            ILog.WARNING(getClass(), "The lock of user \"" + user.userName
                    + "\" could not be told (" + oPath.label + ")", t);
        }
    }

    private void _RecordLock(FailedSignInMails.LockPath oPath, UserAuthenticationInfo oUserAuthInfo,
            BasicUserInfo oUser, IClientSessionGyro oSession, InetAddress oFallback) {
        try {
            IAppSessionGyro app = oSession != null ? oSession.getAppSessionGyro() : null;
            String appId = app != null ? app.getAppID() : null;
            String device = oSession != null ? ClientDeviceName.of(oSession) : null;
            // Without a session, the given address is used.
            InetAddress address = oSession != null ? ClientPlace.resolve(oSession).address() : oFallback;
            String ip = address != null ? ClientAddressResolver.toText(address) : null;
            String place = ClientPlace.placeOf(ClientPlace.lookup(address));
            // The time of the last failure of the account, now when it has none.
            long failedAt = oUser.getLastFail() != 0 ? oUser.getLastFail() : System.currentTimeMillis();
            // Without a session the lock event is started here, with the address given.
            if (oSession == null) {
                LockEvents.start(oPath.label, oUserAuthInfo, new SecurityEventLog.Context(null, null, null, null, address, place));
            }
            ILog.WARNING(getClass(), "A wrong password locked the account of user \"" + oUser.userName
                    + "\" on a path that keeps no failed sign-in (" + oPath.label + "): app="
                    + (appId != null ? appId : "-") + " ip=" + (ip != null ? ip : "-")
                    + " place=" + (place != null ? place : "-")
                    + " device=" + (device != null && !device.isBlank() ? device : "-"));
            // The attempt is never written to the store; its id stays 0. It is a PASSWORD attempt
            // with no correct password and no urgency.
            notifier.onLock(oPath, new FailedSignInStore.Attempt(0, oUser.id, failedAt,
                    FailedSignInStep.PASSWORD, false, false, appId, device, ip, place, null, null,
                    AttemptDetails.current()), oUser);
        } catch (Throwable t) {
            ILog.WARNING(getClass(), "The lock of user \"" + oUser.userName
                    + "\" could not be told (" + oPath.label + ")", t);
        }
    }
}
