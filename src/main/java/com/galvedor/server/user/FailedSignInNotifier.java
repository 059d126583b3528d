package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.virtual.VirtualThreads;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntSupplier;
import java.util.function.LongFunction;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The mails about the failed sign-ins to an account. An urgent attempt is mailed as a warning at once, up to
 * the warnings allowed in an hour; the other attempts are collected in the {@link FailedSignInStore} and mailed
 * as a notice or a batch at most once per mail interval, by a worker thread that also mails the warnings over
 * the cap as a summary. Attempts of accounts without a verified e-mail address, and attempts that are not
 * urgent of accounts that are not held and want no mail, are marked mailed with {@code NONE}.
 */
public final class FailedSignInNotifier {

    /**
     * Read once without the lock and again under it, so only the first calls pay for the
     * synchronisation; volatile makes the built instance visible to other threads.
     */
    private static volatile FailedSignInNotifier instance;

    private final FailedSignInStore store;
    private final LongSupplier _Clock;
    private final LongFunction<BasicUserInfo> _UserLookup;
    private final Supplier<MailSender> _MailSenderSupplier;
    private final AccountEmailChange.IMailStep _Deliverer;
    private final IntSupplier _IntervalMinutes;
    private final IntSupplier _WarningsPerHour;
    private final Supplier<String> _SignInUrl;
    private final Object _Lock = new Object();
    /**
     * Held while the pending attempts of an account are read, mailed and marked, so the worker and
     * a collected attempt do not mail the same notice or batch twice.
     */
    private final Object _RoundLock = new Object();
    /**
     * Guarded by _Lock. A wake that comes while runDue is running stays set, so the worker skips
     * its next wait and runs again at once.
     */
    private boolean _WakeRequested;
    private Thread _Worker;
    /**
     * 0 means no error has been reported yet; _ReportError never stores 0.
     */
    private volatile long _LastErrorNanos;

    /** The wired-up instance, started by {@code FailedSignInRecorder.onServerRound}. */
    public static FailedSignInNotifier getInstance() {
        FailedSignInNotifier i = instance;
        if (i == null) {
            synchronized (FailedSignInNotifier.class) {
                i = instance;
                if (i == null) {
                    i = instance = new FailedSignInNotifier(
                            new FailedSignInStore(DBUtilities::getPooledConnection),
                            System::currentTimeMillis,
                            FailedSignInNotifier::loadUser,
                            FailedSignInNotifier::defaultSender,
                            Mail::queue,
                            () -> serverSettings().getFailedSignInMailMinutes(),
                            () -> serverSettings().getFailedSignInWarningsPerHour(),
                            MailLinkBase::configuredBaseUrl);
                }
            }
        }
        return i;
    }

    /**
     * The configurable notifier; time, users and mail all come through suppliers of their own.
     *
     * @param store               the store the attempts are collected on and marked mailed in
     * @param _Clock              the time, in milliseconds since the epoch
     * @param _UserLookup         the account of a user id, {@code null} when it cannot be read
     * @param _MailSenderSupplier the mail sender, {@code null} when none is configured
     * @param _Deliverer          delivers a composed mail, {@code false} when it was not accepted
     * @param _IntervalMinutes    the minutes between two notices to an account, read live
     * @param _WarningsPerHour    the cap of the warning mails to an account in an hour, read live
     * @param _SignInUrl          the sign-in URL the mails point to, read live
     */
    public FailedSignInNotifier(FailedSignInStore store, LongSupplier _Clock,
            LongFunction<BasicUserInfo> _UserLookup, Supplier<MailSender> _MailSenderSupplier,
            AccountEmailChange.IMailStep _Deliverer, IntSupplier _IntervalMinutes, IntSupplier _WarningsPerHour,
            Supplier<String> _SignInUrl) {
        this.store = Objects.requireNonNull(store, "store");
        this._Clock = Objects.requireNonNull(_Clock, "clock");
        this._UserLookup = Objects.requireNonNull(_UserLookup, "users");
        this._MailSenderSupplier = Objects.requireNonNull(_MailSenderSupplier, "sender");
        this._Deliverer = Objects.requireNonNull(_Deliverer, "deliver");
        this._IntervalMinutes = Objects.requireNonNull(_IntervalMinutes, "intervalMinutes");
        this._WarningsPerHour = Objects.requireNonNull(_WarningsPerHour, "warningsPerHour");
        this._SignInUrl = Objects.requireNonNull(_SignInUrl, "signInURL");
    }

    public FailedSignInStore getStore() {
        return this.store;
    }

    private static ServerSettings serverSettings() {
        return ServerShell.getInstance().getServerSettings();
    }

    /**
     * Any failure, including a missing user, gives null. The round then finds no verified address
     * and marks the user's attempts NONE.
     */
    private static BasicUserInfo loadUser(long uid) {
        try {
            return UserAuthentication.getInstance().getUser(uid).getBasicUserInfo();
        } catch (Throwable t) {
            return null;
        }
    }

    private static MailSender defaultSender() {
        try {
            ServerShell ss = ServerShell.getInstance();
            return ss != null ? ss.getDefaultMailSender() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------ the round

    /** Starts the worker thread; once started, further calls do nothing. */
    public void start() {
        // Checked and set under the lock, so two callers cannot start two workers.
        synchronized (_Lock) {
            if (_Worker == null) {
                _Worker = VirtualThreads.getVirtualThreads().startThread(this::_RunLoop, "FailedSignInNotifier");
            }
        }
    }

    private void _RunLoop() {
        while (true) {
            long dueAt;
            try {
                dueAt = runDue();
            } catch (Throwable t) {
                _ReportError(t);
                // A failed round is tried again in a minute.
                dueAt = _Clock.getAsLong() + 60_000;
            }
            synchronized (_Lock) {
                try {
                    if (!_WakeRequested) {
                        // Nothing due: wait until woken.
                        long wait = dueAt == Long.MAX_VALUE ? 0 : Math.max(100, dueAt - _Clock.getAsLong());
                        _Lock.wait(wait);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the worker. _Worker stays set, so start() does not start
                    // another.
                    return;
                }
                // Cleared after the wait, so a wake that came before it is used up by this round
                // only.
                _WakeRequested = false;
            }
        }
    }

    /** Wakes the worker - a collected attempt may have changed the due time of its account. */
    private void _Wake() {
        synchronized (_Lock) {
            _WakeRequested = true;
            _Lock.notifyAll();
        }
    }

    // ------------------------------------------------------- the decision

    /**
     * The decision for an attempt the recorder has written to the store. An urgent attempt is mailed as a
     * warning unless the warnings of the hour are at their cap (then it waits for the summary); another is
     * mailed with the pending ones once the interval since the last notice is over, or at once when the
     * account is held. Without a verified e-mail address, or when the attempt is not urgent, the account is
     * not held and no mail is wanted, the attempt is marked mailed with {@code NONE}. Errors are logged.
     *
     * @param attempt the written attempt
     * @param info    the account, {@code null} when it could not be read
     * @param urgent  whether the account wants the mail about failed sign-ins
     */
    public void onAttempt(FailedSignInStore.Attempt attempt, BasicUserInfo info, boolean urgent) {
        if (attempt == null) {
            return;
        }
        try {
            long now = _Clock.getAsLong();
            String email = info != null ? _VerifiedEmail(info) : null;
            boolean held = info != null && AccountHold.isHeld(info, now);

            // info is non-null past this check, because a null info gives a null email. The urgent
            // parameter is the account's wish for mail, and attempt.urgent() is the attempt's own
            // flag.
            if (email == null || !(attempt.urgent() || urgent || held)) {
                store.markMailed(List.of(attempt.id()), "NONE", now);
                // The recorder has logged the failure already, why it is not mailed is worth knowing.
                ILog.INFO(getClass(), "Failed sign-in of user \"" + (info != null ? info.userName : Long.toString(attempt.uid()))
                        + "\" at " + attempt.step() + ": not mailed, " + (info == null ? "the user cannot be read"
                        : email == null ? "the account has no verified e-mail address"
                        : "the user has the mail about failed sign-ins off"));
                return;
            }
            if (attempt.urgent()) {
                // Warnings mailed to the account in the last hour (3_600_000 ms).
                List<Long> warnings = store.mailedSince(attempt.uid(), now - 3_600_000L, "WARNING");
                // A held account bypasses the cap. The cap is at least 1 even when the setting is
                // 0 or negative.
                if (held || warnings.size() < Math.max(1, _WarningsPerHour.getAsInt())) {
                    _SendMail(FailedSignInMails.Kind.WARNING, info, email, List.of(attempt), "WARNING", now);
                    return;
                }
                // The attempt stays pending as urgent; the worker mails it as part of a summary.
                ILog.INFO(getClass(), "Failed sign-in of user \"" + info.userName + "\" at " + attempt.step()
                        + ": the warning mails of the hour are at their cap (" + warnings.size() + "); held for the summary");
            } else {
                synchronized (_RoundLock) {
                    // Mailed with the pending ones once the interval since the last notice is over.
                    long lastRoundAt = store.lastMailedAt(attempt.uid(), "NOTICE", "BATCH");
                    // Long.MIN_VALUE means no notice or batch was ever mailed, so the first one goes
                    // out at once.
                    if (held || lastRoundAt == Long.MIN_VALUE || now - lastRoundAt >= _MailInterval()) {
                        List<FailedSignInStore.Attempt> round = store.pending(attempt.uid(), false);
                        if (round.isEmpty()) {
                            // If the store lists nothing pending, the attempt itself is mailed.
                            round = List.of(attempt); // nothing pending: the attempt itself is mailed
                        }
                        _SendMail(round.size() == 1 ? FailedSignInMails.Kind.NOTICE : FailedSignInMails.Kind.BATCH, info, email, round,
                                round.size() == 1 ? "NOTICE" : "BATCH", now);
                        // A mail that was sent, or an attempt marked NONE, does not wake the worker.
                        // Only a collected attempt, an attempt over the cap, or an error reaches
                        // _Wake.
                        return;
                    }
                    // The worker mails it when the interval is over.
                    ILog.INFO(getClass(), "Failed sign-in of user \"" + info.userName + "\" at " + attempt.step()
                            + ": collected for the next mail, due in "
                            + Math.max(0, lastRoundAt + _MailInterval() - now) / 1000 + " s");
                }
            }
        } catch (Throwable t) {
            _ReportError(t);
        }
        // The worker is woken even after an error, so its due time is worked out again.
        _Wake();
    }

    // --------------------------------------------------------- the round

    /**
     * One round over the collected attempts: the notices or batches whose interval is over go out, and the
     * summaries of the warnings over the cap while the cap of the hour has room.
     *
     * @return the {@code currentTimeMillis} the next mail falls due, {@code Long.MAX_VALUE} when nothing is
     *         due (the worker then sleeps until it is woken)
     */
    public long runDue() {
        long nextDue = Long.MAX_VALUE;
        List<Long> uids;
        try {
            uids = store.pendingUsers();
        } catch (Throwable t) {
            _ReportError(t);
            // If the pending users cannot be listed, the round is tried again in a minute.
            return _Clock.getAsLong() + 60_000;
        }
        for (long uid : uids) {
            try {
                // A failure for one user is reported, and the other users are still processed.
                synchronized (_RoundLock) {
                    nextDue = Math.min(nextDue, _ProcessUserDue(uid));
                }
            } catch (Throwable t) {
                _ReportError(t);
            }
        }
        return nextDue;
    }

    private long _ProcessUserDue(long uid) throws Exception {
        long now = _Clock.getAsLong();
        long nextDue = Long.MAX_VALUE;
        BasicUserInfo info = _UserLookup.apply(uid);
        String email = info != null ? _VerifiedEmail(info) : null;

        // The attempts that are not urgent, mailed as a notice or a batch.
        List<FailedSignInStore.Attempt> round = store.pending(uid, false);
        if (!round.isEmpty()) {
            if (email == null) {
                store.markMailed(_Ids(round), "NONE", now);
            } else {
                long lastRoundAt = store.lastMailedAt(uid, "NOTICE", "BATCH");
                // If no notice was ever mailed, the round is due now.
                long dueAt = lastRoundAt == Long.MIN_VALUE ? now : lastRoundAt + _MailInterval();
                if (dueAt <= now) {
                    _SendMail(round.size() == 1 ? FailedSignInMails.Kind.NOTICE : FailedSignInMails.Kind.BATCH, info, email,
                            round, round.size() == 1 ? "NOTICE" : "BATCH", now);
                } else {
                    nextDue = Math.min(nextDue, dueAt);
                }
            }
        }

        // The urgent attempts that were held over the warning cap.
        List<FailedSignInStore.Attempt> wait = store.pending(uid, true);
        if (!wait.isEmpty()) {
            if (email == null) {
                store.markMailed(_Ids(wait), "NONE", now);
            } else {
                // Only WARNING mails count against the cap; a SUMMARY does not.
                List<Long> warnings = store.mailedSince(uid, now - 3_600_000L, "WARNING");
                // Over the cap, the summary is due an hour after the first warning listed.
                if (warnings.size() < Math.max(1, _WarningsPerHour.getAsInt())) {
                    _SendMail(FailedSignInMails.Kind.SUMMARY, info, email, wait, "SUMMARY", now);
                } else {
                    // For example, if the first warning was 20 minutes ago, the summary falls due
                    // in 40 minutes.
                    nextDue = Math.min(nextDue, warnings.get(0) + 3_600_000L);
                }
            }
        }
        return nextDue;
    }

    private long _MailInterval() {
        // The cast comes before the multiply, so a large minute setting cannot overflow int. The
        // floor is 1 minute; for example, 15 gives 900_000 ms.
        return (long) Math.max(1, _IntervalMinutes.getAsInt()) * 60_000;
    }

    private static List<Long> _Ids(List<FailedSignInStore.Attempt> attempts) {
        List<Long> ids = new ArrayList<>(attempts.size());
        for (FailedSignInStore.Attempt a : attempts) {
            ids.add(a.id());
        }
        return ids;
    }

    // ----------------------------------------------------------- the mails

    /**
     * The e-mail address of the account when it is well formed, not a seeded one and verified;
     * {@code null} otherwise.
     */
    static String _VerifiedEmail(BasicUserInfo info) {
        String email = info.email;
        if (email == null || email.isBlank() || AdministratorAccess.isSeededEmail(email)
                || !EmailAddressForm.isWellFormed(email)) {
            return null;
        }
        return AccountEmailChange.isVerified(info) ? email : null;
    }

    private void _SendMail(FailedSignInMails.Kind kind, BasicUserInfo info, String recipient,
            List<FailedSignInStore.Attempt> attempts, String status, long now) {
        String tag = "Failed sign-in mail " + kind + " for user \"" + info.userName + "\" (" + attempts.size() + " attempt(s))";
        MailSender sender = _MailSenderSupplier.get();
        // Without a sender, the attempts are marked NONE so later rounds do not pick them up
        // again.
        if (sender == null) {
            _MarkMailed(attempts, "NONE", now);
            ILog.WARNING(getClass(), tag + ": not mailed, no mail sender is configured");
            return;
        }
        String locale = AccountNotices.languageOf(info);
        long until = AccountHold.heldUntil(info, now);
        try {
            Mail mail = AccountMails.accountNotice(sender, recipient,
                    FailedSignInMails.subject(kind, attempts, locale, until),
                    FailedSignInMails.body(kind, info, attempts, _SignInUrl.get(), locale, until));
            // Every outcome marks the attempts, either with the status or with NONE. A mail that
            // failed is therefore not tried again.
            if (_Deliverer.deliver(mail)) {
                _MarkMailed(attempts, status, now);
                ILog.INFO(getClass(), tag + ": queued to " + EmailAddressForm.masked(recipient)
                        + (until > 0 ? "; it says that the account is locked" : ""));
            } else {
                _MarkMailed(attempts, "NONE", now);
                ILog.WARNING(getClass(), tag + ": not mailed, the mail was not accepted for delivery");
            }
        } catch (MessagingException | IOException | RuntimeException e) {
            _MarkMailed(attempts, "NONE", now);
            ILog.WARNING(getClass(), tag + ": not mailed, the mail could not be composed or delivered: " + e.getMessage());
        }
    }

    private void _MarkMailed(List<FailedSignInStore.Attempt> attempts, String status, long now) {
        try {
            store.markMailed(_Ids(attempts), status, now);
        } catch (Throwable t) {
            _ReportError(t);
        }
    }

    private void _ReportError(Throwable t) {
        long now = System.nanoTime();
        // 60_000_000_000 ns is a minute. nanoTime is used because it does not jump with changes to
        // the wall clock.
        if (_LastErrorNanos == 0 || now - _LastErrorNanos >= 60_000_000_000L) {
            // 0 is kept to mean never reported, so a nanoTime of exactly 0 is stored as 1.
            _LastErrorNanos = now != 0 ? now : 1;
            ILog.WARNING(getClass(), "The mails about failed sign-ins failed; the sign-ins themselves are not affected. "
                            + "Not repeated for a minute",
                    t);
        }
    }

    /* =====================================================================
     * The lock mail - tells the owner that the account is locked.
     * ---------------------------------------------------------------- */

    /**
     * Mails the owner that the account is locked, unless the account cannot be read, has no verified
     * e-mail address or is no longer locked. Errors are logged.
     *
     * @param path    the path that locked the account
     * @param attempt the attempt the mail tells of
     * @param info    the account, {@code null} when it could not be read
     */
    public void onLock(FailedSignInMails.LockPath path, FailedSignInStore.Attempt attempt, BasicUserInfo info) {
        if (path == null || attempt == null) {
            return;
        }
        String tag = "Lock mail (" + path.label + ") for user \""
                + (info != null ? info.userName : Long.toString(attempt.uid())) + "\"";
        try {
            long now = _Clock.getAsLong();
            String email = info != null ? _VerifiedEmail(info) : null;
            // 0 means not held, and also covers an unread account.
            long until = info != null ? AccountHold.heldUntil(info, now) : 0;
            if (email == null || until <= 0) {
                ILog.INFO(getClass(), tag + ": not mailed, " + (info == null ? "the user cannot be read"
                        : email == null ? "the account has no verified e-mail address"
                        : "the account is not locked any more"));
                return;
            }
            MailSender sender = _MailSenderSupplier.get();
            // Nothing is marked here: the lock attempt is handed over directly rather than read
            // from the store.
            if (sender == null) {
                ILog.WARNING(getClass(), tag + ": not mailed, no mail sender is configured");
                return;
            }
            String locale = AccountNotices.languageOf(info);
            Mail mail = AccountMails.accountNotice(sender, email,
                    FailedSignInMails.subject(FailedSignInMails.Kind.NOTICE, List.of(attempt), locale, until),
                    FailedSignInMails.lockBody(path, info, attempt, _SignInUrl.get(), locale, until));
            if (_Deliverer.deliver(mail)) {
                ILog.INFO(getClass(), tag + ": queued to " + EmailAddressForm.masked(email));
            } else {
                ILog.WARNING(getClass(), tag + ": not mailed, the mail was not accepted for delivery");
            }
        } catch (MessagingException | IOException | RuntimeException e) {
            ILog.WARNING(getClass(), tag + ": not mailed, the mail could not be composed or delivered: " + e.getMessage());
        } catch (Throwable t) {
            _ReportError(t);
        }
    }
}
