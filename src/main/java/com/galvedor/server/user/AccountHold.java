package com.galvedor.server.user;

import com.galvedor.Utilities;
import com.galvedor.user.UserInfoBase;

/** One number drives the counted lockout: an account is held once it
 *  has failed {@link #LIMIT} times, and the hold doubles with every
 *  failure after that, capped at {@link #MAX_MS}. */
public final class AccountHold {

    /** Failures tolerated before an account is held. */
    public static final int LIMIT = 15;

    /** First hold; doubles with every failure after it. */
    public static final long FIRST_MS = 30 * 60 * 1000L;

    /** Longest hold. */
    public static final long MAX_MS = 24 * 60 * 60 * 1000L;

    private AccountHold() {
    }

    /** Which hold the given failure count means: the N-th hold, 1-origin.
     *  Zero means the account is not held at all. */
    public static int number(int failCount) {
        // With LIMIT 15, counts 0-14 give 0, 15 gives the first hold and 20 gives the sixth.
        return failCount >= LIMIT ? failCount - LIMIT + 1 : 0;
    }

    /** The hold the given failure count means, in millis - zero when the
     *  account is not held. */
    public static long millis(int failCount) {
        int number = number(failCount);
        if (number <= 0) {
            return 0;
        }
        // Capped early so the shift cannot overflow at pathological counts
        if (number >= 7) {
            return MAX_MS;
        }
        return Math.min(FIRST_MS << (number - 1), MAX_MS);
    }

    /** The instant the hold counted from the last failure runs out - zero
     *  when the account is not held. */
    public static long until(int failCount, long lastFail) {
        long millis = millis(failCount);
        // A lastFail of 0 means no failure time is known, so there is no hold.
        return millis > 0 && lastFail != 0 ? lastFail + millis : 0;
    }

    /** Millis the hold has left at {@code now} - zero when there is none. */
    public static long remaining(int failCount, long lastFail, long now) {
        long until = until(failCount, lastFail);
        // Negative once the hold has run out. Callers only compare it with zero.
        return until != 0 ? until - now : 0;
    }

    /** True when the account is held at {@code now}. */
    public static boolean isHeld(UserInfoBase baseInfo, long now) {
        return remaining(baseInfo.getFailCount(), baseInfo.getLastFail(), now) > 0;
    }

    /** The instant the hold of the account runs out. Zero when there is no
     *  hold left at {@code now}. */
    public static long heldUntil(UserInfoBase baseInfo, long now) {
        return heldUntil(baseInfo.getFailCount(), baseInfo.getLastFail(), now);
    }

    /** The instant the hold runs out. Zero when there is no hold left at
     *  {@code now}. */
    public static long heldUntil(int failCount, long lastFail, long now) {
        return remaining(failCount, lastFail, now) > 0 ? until(failCount, lastFail) : 0;
    }

    /** A readable description for the log: the hold number and its English
     *  duration. */
    public static String describe(int failCount) {
        return "lock " + number(failCount) + " of the account, " + Utilities.formatEnglishDuration(millis(failCount));
    }
}
