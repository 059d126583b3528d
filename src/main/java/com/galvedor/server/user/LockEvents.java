package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.security.SecurityEventKind;
import com.galvedor.security.SecuritySeverity;
import com.galvedor.server.db.BasicUserInfo;

import java.net.InetAddress;

/**
 * Tells when an account becomes locked after failed sign-ins, and when a password reset ends such a lock,
 * as warnings among the security events (kinds {@link SecurityEventKind#ACCOUNT_HELD ACCOUNT_HELD} and
 * {@link SecurityEventKind#ACCOUNT_HOLD_ENDED ACCOUNT_HOLD_ENDED}).
 */
public final class LockEvents {

    private LockEvents() {
    }

    /**
     * Whether the sign-in attempt started a lock of its account, that is, whether it holds the account
     * for a duration above zero (see {@link UserAuthenticationInfo#getHoldMillis()}).
     *
     * @param info
     *        the result of the attempt; {@code null} is not a start
     * @return {@code true} when the attempt started a lock
     */
    public static boolean isStart(UserAuthenticationInfo info) {
        // Only a hold above zero marks the start of a lock. A null result, or an attempt without a
        // hold, never does.
        return info != null && info.getHoldMillis() > 0;
    }

    /**
     * Records that the account of the attempt just became locked, with its fail count and the end of the
     * lock. Failures are logged, not thrown.
     *
     * @param path
     *        what was attempted, for the message
     * @param info
     *        the result of the attempt
     * @param context
     *        the context of the request, for the record; {@code null} for none
     */
    public static void start(String path, UserAuthenticationInfo info, SecurityEventLog.Context context) {
        // Checked again here because start is public and may be called directly.
        if (!isStart(info)) {
            return;
        }
        // Any failure, even an Error, is logged here, so that recording the lock never propagates
        // to the caller.
        try {
            AuthenticatedUser user = info.getAuthenticatedUser();
            BasicUserInfo after = user != null ? user.getBasicUserInfo() : null;
            // Without user info the fail count reads 0, and the message leaves out the end of the
            // lock.
            int failCount = after != null ? after.getFailCount() : 0;
            // NONE stands in for a missing context, so that its accessors can be called
            // unconditionally.
            SecurityEventLog.Context document = context != null ? context : SecurityEventLog.Context.NONE;
            // The user id and name come from the account; the application, device, address and
            // place come from the request context.
            SecurityEventLog.Context notice = new SecurityEventLog.Context(
                    after != null ? Long.valueOf(after.id) : null,
                    after != null ? after.userName : null,
                    document.appID(),
                    document.deviceID(),
                    document.address(),
                    document.place());
            SecurityEventLog.getInstance().log(SecuritySeverity.WARNING, SecurityEventKind.ACCOUNT_HELD,
                    path + ": the account is locked for " + Utilities.formatEnglishDuration(info.getHoldMillis())
                            + " after " + failCount + " failed sign-ins (" + AccountHold.describe(failCount) + ")"
                            + (after != null ? ", it ends " + WaitEnd.at(AccountHold.until(failCount, after.getLastFail())) : "")
                            + "; no attempt on it is evaluated meanwhile, it is not disabled", notice);
        }
        catch (Throwable e) {
            ILog.WARNING(LockEvents.class,
                    "Failed telling that an account is locked (" + path + ")", e);
        }
    }

    /**
     * Records that the account just became locked, in the context of the session, and hands the lock to
     * the recorder of the failed sign-ins.
     *
     * @param path
     *        what was attempted
     * @param info
     *        the result of the attempt
     * @param gyro
     *        the session of the request
     */
    public static void startWithoutAttempt(FailedSignInMails.LockPath path, UserAuthenticationInfo info, IClientSessionGyro gyro) {
        if (!isStart(info)) {
            return;
        }
        // The security event is recorded first, then the recorder is told. Both steps log their
        // own failures, so a failure of the first does not stop the second.
        start(path.label, info, SecurityEventLog.contextOf(gyro));
        notifyRecorder(path, info, gyro, null);
    }

    /**
     * Hands the lock of the account to the recorder of the failed sign-ins, for a request that has only
     * an address.
     *
     * @param path
     *        what was attempted
     * @param info
     *        the result of the attempt
     * @param address
     *        the address of the request
     */
    public static void startWithoutAttempt(FailedSignInMails.LockPath path, UserAuthenticationInfo info, InetAddress address) {
        if (!isStart(info)) {
            return;
        }
        // With only an address, no security event is recorded here; only the recorder is told.
        notifyRecorder(path, info, null, address);
    }

    /**
     * Either gyro or address is null; the recorder gets whichever one the caller had.
     */
    private static void notifyRecorder(FailedSignInMails.LockPath path, UserAuthenticationInfo info, IClientSessionGyro gyro, InetAddress address) {
        try {
            FailedSignInRecorder.getInstance().onLockStarted(path, info, gyro, address);
        }
        catch (Throwable e) {
            ILog.WARNING(LockEvents.class,
                    "Failed handing the lock of an account to the recorder of the failed sign-ins (" + path.label + ")", e);
        }
    }

    /**
     * Tells that a completed password reset cleared the failed sign-ins of an account, and records the
     * end of its lock when it was locked.
     *
     * @param info
     *        the account
     * @param wasLocked
     *        whether the account was locked before the reset
     * @param failCountBefore
     *        the account's fail count just before the reset cleared it
     * @param context
     *        the context of the request, for the record; {@code null} for none
     */
    public static void endByReset(BasicUserInfo info, boolean wasLocked, int failCountBefore,
                                  SecurityEventLog.Context context) {
        // path opens the log line, and the finder completes the event text "unlocked by ...".
        logEnd("The completed password reset", "a completed password reset", info, wasLocked, failCountBefore, context);
    }

    /**
     * Tells that an administrator's password reset cleared the failed sign-ins of an account, and records
     * the end of its lock when it was locked. Recorded without a request context.
     *
     * @param info
     *        the account
     * @param wasLocked
     *        whether the account was locked before the reset
     * @param failCountBefore
     *        the account's fail count just before the reset cleared it
     */
    public static void endByAdministratorReset(BasicUserInfo info, boolean wasLocked, int failCountBefore) {
        logEnd("An administrator's password reset", "an administrator's password reset", info, wasLocked,
                failCountBefore, null);
    }

    /**
     * Tells that an administrator ended the hold of an account, clearing its failed sign-ins, and records
     * the end of its lock when it was locked. Recorded without a request context.
     *
     * @param info
     *        the account
     * @param wasLocked
     *        whether the account was locked before
     * @param failCountBefore
     *        the account's fail count just before it was cleared
     */
    public static void endByAdministrator(BasicUserInfo info, boolean wasLocked, int failCountBefore) {
        logEnd("An administrator's end of the hold", "an administrator", info, wasLocked, failCountBefore, null);
    }

    private static void logEnd(String path, String finder, BasicUserInfo info, boolean wasLocked, int failCountBefore,
            SecurityEventLog.Context context) {
        // Nothing is told, not even the INFO line, when no failed sign-in was cleared.
        if (info == null || failCountBefore <= 0) {
            return;
        }
        try {
            ILog.INFO(LockEvents.class, path + " of user \"" + info.userName + "\""
                    + " cleared " + failCountBefore + " failed sign-ins"
                    + (wasLocked ? " (the account was locked: the lock is ended)"
                            : " (the account was not locked)"));
            // An account that was not locked is only logged; the security event is kept for locks
            // that ended.
            if (!wasLocked) {
                return;
            }
            SecurityEventLog.Context document = context != null ? context : SecurityEventLog.Context.NONE;
            SecurityEventLog.Context notice = new SecurityEventLog.Context(
                    info.id,
                    info.userName,
                    document.appID(),
                    document.deviceID(),
                    document.address(),
                    document.place());
            SecurityEventLog.getInstance().log(SecuritySeverity.WARNING, SecurityEventKind.ACCOUNT_HOLD_ENDED,
                    "The account was unlocked by " + finder + ": " + failCountBefore
                            + " failed sign-ins cleared",
                    notice);
        }
        catch (Throwable e) {
            ILog.WARNING(LockEvents.class,
                    "Failed telling that a password reset unlocked the account of user \"" + info.userName + "\"", e);
        }
    }

}
