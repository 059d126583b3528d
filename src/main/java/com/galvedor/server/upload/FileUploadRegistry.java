package com.galvedor.server.upload;

import com.galvedor.ILog;
import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.gyro.UploadState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * The in-memory registry of all live reservations, mirrored in the
 * {@link UploadStagingStore}. Owns the byte accounting (quotas), the identifiers,
 * the per-file secrets, and all upload timers. Changes to the {@link UploadFileEntry} /
 * {@link FileRecord} objects are reported here ({@link #bytesReceived} /
 * {@link #acceptChunk} / {@link #markVerified} / {@link #markFailed} /
 * {@link #markConsumed}), which persists the records and keeps the timers running.
 * Control operations (pause, resume, cancel) only {@link UploadReservation#tryLock()};
 * when the lock is held elsewhere, they interrupt the affected files without it and
 * finish their work through {@link UploadReservation#defer}.
 */
public final class FileUploadRegistry {

    /**
     * These reason strings are stored in the file records and reported to listeners, so changing a
     * value changes what is persisted and reported.
     */
    public static final String REASON_DISABLED = "disabled";
    public static final String REASON_QUOTA = "quota";
    /** The number of files in one submission exceeds {@code maxFiles}. */
    public static final String REASON_TOO_MANY = "tooManyFiles";
    public static final String REASON_EMPTY = "empty";
    public static final String REASON_TOO_LARGE = "tooLarge";
    public static final String REASON_TYPE = "typeNotPermitted";
    public static final String REASON_START = "start";
    public static final String REASON_IDLE = "idle";
    public static final String REASON_MAX_PAUSE = "maxPause";

    private final SecureRandom random;
    private final UploadStagingStore staging;
    private final ITimeouts timeouts;
    private final LongSupplier clock;
    private final IEvents events;

    private final Map<String, UploadReservation> reservations = new ConcurrentHashMap<>();

    public FileUploadRegistry(final UploadStagingStore staging, final ITimeouts timeouts,
                              final LongSupplier clock, final IEvents events,
                              final SecureRandom random) {
        this.staging = staging;
        this.timeouts = timeouts;
        this.clock = clock;
        this.events = events;
        // A null random falls back to a new SecureRandom.
        this.random = random != null ? random : new SecureRandom();
    }


    // -- identifiers and accounting --

    /** Lowercase 32-hex-char reservation identifier. */
    public String newReservationID() {
        // 16 random bytes give 32 hex characters.
        final byte [] b = new byte[16];
        random.nextBytes(b);
        final StringBuilder sb = new StringBuilder(32);
        for (final byte v : b) {
            // >> binds before &, so the mask drops the sign extension. A byte of -1 gives 15 for
            // both nibbles, i.e. "ff".
            sb.append(Character.forDigit(v >> 4 & 0xf, 16)).append(Character.forDigit(v & 0xf, 16));
        }
        return sb.toString();
    }

    /** Unpadded base64url file secret (32 bytes of entropy). */
    public String newSecret() {
        final byte [] b = new byte[32];
        random.nextBytes(b);
        // 32 bytes encode to 43 characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Lowercase hex SHA-256 of the given text. */
    public static String sha256Hex(final String text) {
        try {
            final byte [] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(64);
            for (final byte v : bytes) {
                sb.append(Character.forDigit(v >> 4 & 0xf, 16)).append(Character.forDigit(v & 0xf, 16));
            }
            return sb.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the presented secret matches the entry's secret (constant-time). */
    public static boolean checkSecret(final UploadFileEntry entry, final String presented) {
        final String expected = entry.secret();
        // An entry without a secret, such as a refused file, never matches.
        if (expected == null || presented == null) {
            return false;
        }
        // MessageDigest.isEqual takes time independent of where the first difference lies.
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                presented.getBytes(StandardCharsets.UTF_8));
    }

    /** All bytes currently held by the registered reservations. */
    public long usedServerBytes() {
        long used = 0;
        for (final UploadReservation r : reservations.values()) {
            used += r.heldBytes();
        }
        return used;
    }

    /** All bytes currently held by the registered reservations of one session. */
    public long usedSessionBytes(final String appSession) {
        long used = 0;
        for (final UploadReservation r : reservations.values()) {
            if (r.record.appSession.equals(appSession)) {
                used += r.heldBytes();
            }
        }
        return used;
    }


    // -- reservation / refusal creation --

    /**
     * Creates a reservation: issues identifiers and secrets, applies the per-file
     * validation and the quota checks per request, persists the reservation and starts
     * the start timeout. Refused files carry their reason, accepted files start in
     * {@code RESERVED} with their secret. A reservation without any accepted file is
     * returned closed and is neither registered nor persisted.
     */
    public UploadReservation reserve(
            final String appSession, final String sessionHex, final List<UploadFileRequest> requests,
            final UploadLimits limits, final IFileUploadListener notice, final boolean upload_enabled) throws IOException {
        return reserve(appSession, sessionHex, requests, limits, notice, upload_enabled, true);
    }

    /** As above; {@code createIfAny} is passed on to {@link UploadReservation#setNoticeEnabled}. */
    public UploadReservation reserve(
            final String appSession, final String sessionHex, final List<UploadFileRequest> requests,
            final UploadLimits limits, final IFileUploadListener notice,
            final boolean upload_enabled, final boolean createIfAny) throws IOException {
        // Rejected before any identifier is drawn or anything is counted.
        if (requests == null) throw new NullPointerException("requests");
        if (requests.isEmpty()) throw new IllegalArgumentException("No files");
        final long now = clock.getAsLong();
        final String rid = newReservationID();

        final ReservationRecord record = new ReservationRecord(rid, staging.getServerBoot(),
                appSession, sessionHex != null ? sessionHex : "", now,
                limits.idleSeconds, limits.startSeconds, limits.maxPauseSeconds, limits.chunkBytes, requests.size());

        // Whole-reservation refusals: uploads disabled or more files than maxFiles
        // (nothing is registered or persisted).
        String whole_refusal = null;
        if (!upload_enabled ) {
            whole_refusal = REASON_DISABLED;
        } else if (requests.size() > limits.maxFiles) {
            whole_refusal = REASON_TOO_MANY;
        }
        final UploadReservation r = new UploadReservation(record, limits, notice, whole_refusal);
        r.registry = this;
        r.setNoticeEnabled( createIfAny );
        // Every file is refused with the same reason and has no secret. Nothing is counted,
        // registered, persisted or timed, and remainingBytes is 0.
        if (whole_refusal != null) {
            int ordinal0 = 0;
            for (final UploadFileRequest req : requests) {
                final FileRecord f = new FileRecord(rid, ordinal0++, req.name, req.type, req.size, req.lastModified,
                        req.compression, req.group, "", UploadState.REFUSED, whole_refusal, now);
                r.addFile(new UploadFileEntry(r, f, null));
            }
            r.remainingBytes = 0;
            return r;
        }

        final List<FileRecord> records = new ArrayList<>();
        boolean any_accepted_file = false;
        // The quota totals are read and the new reservation is put in the map inside the same
        // block, so a concurrent reserve either sees all of these bytes or none of them and two
        // requests cannot both fit under the same remaining quota.
        synchronized (this) { // quota accounting is global, races across reservations
            long session_used = usedSessionBytes(appSession);
            long server_used = usedServerBytes();
            int ordinal = 0;
            for (final UploadFileRequest req : requests) {
                String reason = null;
                // Only the first matching reason is recorded: empty, then too large, then type,
                // then quota. Refused files are never counted against the quotas.
                if (req.size == 0) {
                    reason = REASON_EMPTY;
                } else if (req.size > limits.maxFileBytes) {
                    reason = REASON_TOO_LARGE;
                } else if (!limits.isPermitted(req.name, req.type, null)) {
                    reason = REASON_TYPE;
                } else if ((limits.sessionQuotaBytes > 0 && session_used + req.size > limits.sessionQuotaBytes)
                        || (limits.serverQuotaBytes > 0 && server_used + req.size > limits.serverQuotaBytes)) {
                    reason = REASON_QUOTA;
                }
                String secret = null;
                String secret_hash = "";
                UploadState state = UploadState.REFUSED;
                if (reason == null) {
                    // Only the hash of the secret goes into the persisted record. The plain secret
                    // stays on the in-memory entry alone.
                    secret = newSecret();
                    secret_hash = sha256Hex(secret);
                    state = UploadState.RESERVED;
                    // The running totals let later files of the same request see the earlier
                    // accepted ones. With a session quota of 100, 40 used, and files of 50 and 20,
                    // the first is accepted (90) and the second refused (110 > 100).
                    session_used += req.size;
                    server_used += req.size;
                    any_accepted_file = true;
                }
                final FileRecord f = new FileRecord(rid, ordinal++, req.name, req.type, req.size, req.lastModified,
                        req.compression, req.group, secret_hash, state, reason, now);
                records.add(f);
                r.addFile(new UploadFileEntry(r, f, secret));
            }

            // The room left after this request, or Long.MAX_VALUE when neither quota applies (0
            // disables a quota). With a session quota of 100, 90 used and no server quota, it is
            // 10. The max(0, ...) keeps it from going negative when usage is already over the
            // quota.
            r.remainingBytes = Math.min(
                    limits.sessionQuotaBytes > 0 ? Math.max(0, limits.sessionQuotaBytes - session_used) : Long.MAX_VALUE,
                    limits.serverQuotaBytes > 0 ? Math.max(0, limits.serverQuotaBytes - server_used) : Long.MAX_VALUE);
            if (any_accepted_file) {
                reservations.put(rid, r);
            }
        }

        // paused doubles as the "close already handled" flag in closeIfFinal. Setting it here
        // means no close event is ever fired for this unregistered reservation.
        if (!any_accepted_file) {
            // All files refused: a closed, unregistered reservation without start timeout
            record.state = "CLOSED";
            r.paused = true;
            return r;
        }
        // The reservation is already in the map, so a failed write must take it out again, or its
        // bytes would stay counted against the quotas. No timer has been started yet.
        try {
            staging.createReservation(record, records);
        } catch (final IOException e) {
            reservations.remove(rid);
            throw e;
        }
        // The start timer is kept in idleTimeoutHandle; the idle timer lives in pauseTimeoutHandle
        // and the maxPause timer in expiryHandle.
        r.idleTimeoutHandle = timeouts.schedule(limits.startSeconds * 1000L,
                "upload start " + rid, () -> onStartTimeout(r));
        return r;
    }

    /**
     * Creates a cancelled, unregistered and unpersisted reservation whose files are all
     * refused for the given reason.
     */
    public UploadReservation refused(final String appSession, final List<UploadFileRequest> requests,
                                     final UploadLimits limits, final IFileUploadListener notice, final String reason) {
        final long now = clock.getAsLong();
        final String rid = newReservationID();
        final ReservationRecord record = new ReservationRecord(rid, staging.getServerBoot(),
                appSession, "", now, limits.idleSeconds, limits.startSeconds, limits.maxPauseSeconds,
                limits.chunkBytes, requests.size());
        record.state = "CANCELLED";
        final UploadReservation r = new UploadReservation(record, limits, notice, reason);
        r.registry = this;
        int ordinal = 0;
        for (final UploadFileRequest req : requests) {
            final FileRecord f = new FileRecord(rid, ordinal++, req.name, req.type, req.size, req.lastModified,
                    req.compression, req.group, "", UploadState.REFUSED, reason, now);
            r.addFile(new UploadFileEntry(r, f, null));
        }
        r.remainingBytes = 0;
        return r;
    }

    public UploadReservation get(final String rid) {
        return rid == null ? null : reservations.get(rid);
    }

    /**
     * Registered reservations of a session.
     */
    public List<UploadReservation> reservationsOf(final String appSession) {
        final List<UploadReservation> result = new ArrayList<>();
        for (final UploadReservation r : reservations.values()) {
            if (r.record.appSession.equals(appSession)) {
                result.add(r);
            }
        }
        return result;
    }

    public int size() {
        return reservations.size();
    }


    // -- persistence and timeout housekeeping --

    /** Records the time bytes last arrived; the start timeout counts from it. */
    public void bytesReceived(final UploadReservation r) {
        r.pendingSince = clock.getAsLong();
    }

    /**
     * A chunk landed: advances the file's transfer state, persists the file and the
     * reservation records, and restarts the idle timer.
     * <p>
     * The reservation lock MUST be held. Returns whether the chunk is the first one to come
     * from another remote address than the first chunk of the reservation.
     */
    public boolean acceptChunk(
            final UploadReservation r, final UploadFileEntry entry,
            final long stored, final long measured, final boolean complete, final String remoteAddress) throws IOException {
        // Checked before any state is touched, so a wrong caller fails without a partial update.
        if (!r.isLockedByCurrentThread()) {
            throw new IllegalStateException("Reservation lock not held");
        }
        if (!UploadReservation.isReceiving(entry)) {
            throw new IllegalStateException("File not receiving: " + entry);
        }
        final long now = clock.getAsLong();
        final FileRecord f = entry.record;
        // Both counters advance once per chunk, and chunks counts it. resumeFiles uses chunks > 0
        // to choose UPLOADING over RESERVED.
        f.hwm += stored;
        f.plainHwm += measured;
        f.chunks++;
        f.state = complete ? UploadState.COMPLETE : UploadState.UPLOADING;
        f.lastWrite = now;
        staging.writeFile(f);
        r.record.lastActivity = now;
        staging.writeReservation(r.record);
        // The first chunk ends the start timer for good. The idle timer is re-armed on every chunk
        // so it counts from the last one.
        if (r.idleTimeoutHandle != null) {
            r.idleTimeoutHandle.cancel();
            r.idleTimeoutHandle = null;
        }
        if (r.pauseTimeoutHandle != null) r.pauseTimeoutHandle.cancel();
        // The cast to long before multiplying keeps large second values from overflowing int.
        r.pauseTimeoutHandle = timeouts.schedule(((long) r.limits.idleSeconds) * 1000L,
                "upload idle " + r.record.rid, () -> onIdleTimeout(r));
        boolean otherAddress = false;
        // The first address is kept. A later, different address sets addressChanged, so true is
        // returned at most once per reservation.
        if (remoteAddress != null) {
            if (r.remoteAddress == null) {
                r.remoteAddress = remoteAddress;
            } else if (!r.addressChanged && !r.remoteAddress.equals(remoteAddress)) {
                r.addressChanged = true;
                otherAddress = true;
            }
        }
        return otherAddress;
    }

    /**
     * The file is verified and ready for the application. The lock MUST be held.
     */
    public void markVerified(final UploadFileEntry entry, final String verificationType, final long measured) throws IOException {
        markVerified(entry, verificationType, measured, true);
    }

    /**
     * As above, optionally leaving the close evaluation to a later {@link #closeWhenFinal}.
     */
    public void markVerified(final UploadFileEntry entry, final String verificationType, final long measured, final boolean closeEvaluation) throws IOException {
        final UploadReservation r = (UploadReservation) entry.getReservation();
        requireLock(r);
        entry.record.state = UploadState.VERIFIED;
        entry.record.vtype = verificationType != null ? verificationType : "";
        entry.record.measuredSize = measured;
        entry.record.lastWrite = clock.getAsLong();
        staging.writeFile(entry.record);
        // Passing false lets a caller mark several files and then run closeWhenFinal once.
        if (closeEvaluation) closeIfFinal(r);
    }

    /** Close check after marks made without close evaluation (see {@link #markVerified}). */
    public void closeWhenFinal(final UploadReservation r) {
        requireLock(r);
        closeIfFinal(r);
    }

    /**
     * The file failed: its staged data is deleted immediately.
     * The lock MUST be held.
     */
    public void markFailed(final UploadFileEntry entry, final String reason) throws IOException {
        final UploadReservation r = (UploadReservation) entry.getReservation();
        requireLock(r);
        entry.record.state = UploadState.FAILED;
        entry.record.reason = reason;
        entry.record.lastWrite = clock.getAsLong();
        staging.deleteFile(r.record.rid, entry.record.fid);
        events.onFileFailed(r, entry, reason);
        closeIfFinal(r);
    }

    /**
     * The application finished with a verified file: the file is consumed and, if
     * {@code deleteStaged}, its staged data deleted. Deferred while the lock is held elsewhere.
     */
    public void markConsumed(final UploadFileEntry entry, final boolean deleteStaged) throws IOException {
        final UploadReservation r = (UploadReservation) entry.getReservation();
        if (r.tryLock()) {
          try {
            // Deferred actions queued by other threads run first, so they apply in order before
            // this one.
            r.runPending();
            applyConsumed(r, entry, deleteStaged);
          } finally {
            r.unlock();
          }
        }
        else {
            // Do not wait for the lock: record the consumption once the lock is free
            if (entry.record.state != UploadState.VERIFIED) {
                throw new IllegalStateException("Not verified: " + entry);
            }
            r.defer(() -> {
                try {
                    if (entry.record.state == UploadState.VERIFIED) { // unchanged otherwise
                        applyConsumed(r, entry, deleteStaged);
                    }
                } catch (IOException e) {
                    ILog.WARNING(FileUploadRegistry.class,"Failed recording the consumption of upload " + r.record.rid + "/" + entry.record.fid,ILog.developmentStack(e));
                }
            });
        }
    }

    private void applyConsumed(final UploadReservation r, final UploadFileEntry entry, final boolean deleteStaged) throws IOException {
        if (entry.record.state != UploadState.VERIFIED) {
            throw new IllegalStateException("Not verified: " + entry);
        }
        entry.record.state = UploadState.CONSUMED;
        entry.record.lastWrite = clock.getAsLong();
        // When the staged data is deleted, the consumed state is not written separately.
        if (deleteStaged) {
            staging.deleteFile(r.record.rid, entry.record.fid);
        } else {
            staging.writeFile(entry.record);
        }
        closeIfFinal(r);
    }


    // -- pause / resume control --

    /**
     * Pauses files for the application ({@code pausedByApp}) or the client ({@code pausedByClient}).
     * {@code index} < 0 targets all files, otherwise the one given ordinal.
     */
    public void pause(final UploadReservation r, final int index, final String reason, final boolean applicationOriginated) {
        if (r.tryLock()) {
          try {
            r.runPending();
            pauseFiles(r, filesFor(r, index), reason, applicationOriginated, false);
          } finally {
            r.unlock();
          }
        }
        else {
            // The lock is held elsewhere: an application pause interrupts the targets
            // without it first, the rest is done once the lock is free
            final List<UploadFileEntry> targets = filesFor(r, index);
            // Without the lock, an application pause interrupts each target at once. For a
            // receiving file it has not yet paused, a successful claim() reports the pause
            // immediately. A client pause waits entirely for the lock.
            if (applicationOriginated) {
                for (final UploadFileEntry entry : targets) {
                    entry.beginInterrupt();
                    if (UploadReservation.isReceiving(entry) && !entry.record.pausedByApp
                            && entry.claim()) {
                        events.onFilePaused(r, entry, reason, true);
                    }
                }
            }
            // cutTransfer is true only when the targets were interrupted above, so endInterrupt is
            // called only for those.
            r.defer(() -> pauseFiles(r, targets, reason, applicationOriginated, applicationOriginated));
        }
    }

    /**
     * When {@code cutTransfer}, the targets were interrupted by {@link #pause} without
     * the lock; that interruption is ended first.
     */
    private void pauseFiles(final UploadReservation r, final List<UploadFileEntry> targets, final String reason, final boolean applicationOriginated, final boolean cutTransfer) {
        for (final UploadFileEntry entry : targets) {
            if (cutTransfer) {
                entry.endInterrupt();
            }
            // cut is true when a claim from pause() is released. The paused event was then already
            // sent, so it is not sent a second time below. release() is only called for
            // application pauses.
            final boolean cut = applicationOriginated && entry.release();
            final FileRecord f = entry.record;
            final boolean transferring = UploadReservation.isReceiving(entry);
            // A file already PAUSED by the other party still gets this party's flag. It counts as
            // needing both parties to resume.
            if (!transferring && f.state != UploadState.PAUSED) {
                continue; // nothing to pause
            }
            if (applicationOriginated ? f.pausedByApp : f.pausedByClient) {
                continue; // already paused by this party
            }
            if (applicationOriginated) {
                f.pausedByApp = true;
            } else {
                f.pausedByClient = true;
            }
            // State and reason change only on the actual transition. A second party adding its
            // pause keeps the first reason and fires no event.
            if (transferring) {
                f.state = UploadState.PAUSED;
                f.reason = reason;
            }
            f.lastWrite = clock.getAsLong();
            writeFileRecord(f);
            if (transferring && !cut) {
                events.onFilePaused(r, entry, reason, applicationOriginated);
            }
        }
        // Timers are re-derived once after all targets, even when nothing changed;
        // updatePauseTimers then does nothing.
        updatePauseTimers(r);
    }

    /**
     * Clears the pause of one party ({@code pausedByApp} or {@code pausedByClient});
     * the other party's pause stays. A file paused by neither party resumes; a file
     * released by the application but still paused by the client is reported as
     * released.
     */
    public void resume(final UploadReservation r, final int index, final boolean applicationOriginated) {
        if (r.tryLock()) {
          try {
            r.runPending();
            resumeFiles(r, index, applicationOriginated);
          } finally {
            r.unlock();
          }
        }
        else {
            r.defer(() -> resumeFiles(r, index, applicationOriginated));
        }
    }

    private void resumeFiles(final UploadReservation r, final int index, final boolean applicationOriginated) {
        for (final UploadFileEntry entry : filesFor(r, index)) {
            final FileRecord f = entry.record;
            if (f.state != UploadState.PAUSED) {
                continue;
            }
            if (applicationOriginated ? !f.pausedByApp : !f.pausedByClient) {
                continue; // this party's pause state is not engaged
            }
            if (applicationOriginated) {
                f.pausedByApp = false;
            } else {
                f.pausedByClient = false;
            }
            // A file paused by both stays PAUSED when the application resumes, and onAppReleased
            // is fired. It resumes only when the client resumes too.
            final boolean resumed = !f.pausedByApp && !f.pausedByClient; // neither party pauses it any longer
            if (resumed) {
                // Back to UPLOADING if any chunk arrived, otherwise to RESERVED.
                f.state = (f.chunks > 0) ? UploadState.UPLOADING : UploadState.RESERVED;
                f.reason = "";
            }
            f.lastWrite = clock.getAsLong();
            writeFileRecord(f);
            if (resumed) {
                events.onFileResumed(r, entry, applicationOriginated);
            } else if (applicationOriginated) {
                // The application lifted its pause, but the client still pauses the file
                events.onAppReleased(r, entry);
            }
        }
        updatePauseTimers(r);
    }

    private static List<UploadFileEntry> filesFor(final UploadReservation r, final int index) {
        final List<UploadFileEntry> targets = new ArrayList<>();
        if (index < 0) {
            targets.addAll(r.getFiles());
        } else {
            final UploadFileEntry f1;
            // An ordinal with no file gives an empty list, so the operation does nothing.
            if ((f1 = r.getFile(index)) != null) {
                targets.add(f1);
            }
        }
        return targets;
    }

    /**
     * Pause and resume only log a failed write. The in-memory state has already changed and is
     * kept.
     */
    private void writeFileRecord(final FileRecord f) {
        try {
            staging.writeFile(f);
        } catch (final IOException e) {
            ILog.WARNING(FileUploadRegistry.class, "Failed writing upload file record " + f.rid + "/" + f.fid, ILog.developmentStack(e));
        }
    }

    /**
     * Re-derives the timers after a pause state change of a registered, open reservation:
     * entering the paused state records the pause start and starts the maxPause timer;
     * leaving it records the activity and restarts the idle timer (or the start timer
     * if no chunk has arrived yet). Any change is persisted.
     */
    private void updatePauseTimers(final UploadReservation r) {
        // Refused or unregistered reservations and closed ones have no timers to manage.
        if (!reservations.containsKey(r.record.rid) || r.isClosed()) {
            return;
        }
        final boolean paused = r.isPaused();
        final long now = clock.getAsLong();
        // pausedSince == 0 means "not paused". Only the two transitions act; any other call
        // returns without writing.
        if (paused && r.record.pausedSince == 0) {
            r.record.pausedSince = now;
            // While paused, the start and idle timers are stopped and only maxPause runs.
            cancelTimers(r);
            r.expiryHandle = timeouts.schedule(((long) r.limits.maxPauseSeconds) * 1000L,
                    "upload maxPause " + r.record.rid, () -> onMaxPauseExpired(r));
        } else if (!paused && r.record.pausedSince != 0) {
            r.record.pausedSince = 0;
            r.record.lastActivity = now;
            cancelTimers(r);
            // After a pause, the idle timer is used once a chunk has arrived, otherwise the start
            // timer.
            if (r.hasChunks()) {
                r.pauseTimeoutHandle = timeouts.schedule(((long) r.limits.idleSeconds) * 1000L,
                        "upload idle " + r.record.rid, () -> onIdleTimeout(r));
            } else {
                r.idleTimeoutHandle = timeouts.schedule(((long) r.limits.startSeconds) * 1000L,
                        "upload start " + r.record.rid, () -> onStartTimeout(r));
            }
        } else {
            return;
        }
        try {
            staging.writeReservation(r.record);
        } catch (final IOException e) {
            ILog.WARNING(FileUploadRegistry.class, "Failed writing upload reservation " + r.record.rid, ILog.developmentStack(e));
        }
    }

    private void onMaxPauseExpired(final UploadReservation r) {
        // Ignores a timer that fires after a resume cleared pausedSince or after the reservation
        // was removed.
        if (!reservations.containsKey(r.record.rid) || r.record.pausedSince == 0) {
            return;
        }
        cancel(r, -1, REASON_MAX_PAUSE);
    }


    // -- cancellation, expiry, and shutdown --

    /**
     * Cancels one or all (index < 0) files of a reservation and deletes their staged data.
     * Cancelling all files also cancels the reservation itself.
     */
    public void cancel(final UploadReservation r, final int index, final String reason) {
        if (r.tryLock()) {
          try {
            r.runPending();
            cancelFiles(r, index, filesFor(r, index), reason, false);
          } finally {
            r.unlock();
          }
        }
        else {
            // The lock is held elsewhere: interrupt the targets without waiting for it
            final List<UploadFileEntry> targets = filesFor(r, index);
            // Targets are interrupted before deferring so the transfer stops without waiting for
            // the lock holder.
            for (final UploadFileEntry entry : targets) {
                entry.beginInterrupt();
            }
            r.defer(() -> cancelFiles(r, index, targets, reason, true));
        }
    }

    private void cancelFiles(final UploadReservation r, final int index, final List<UploadFileEntry> targets, final String reason, final boolean cutTransfer) {
        final long now = clock.getAsLong();
        for (final UploadFileEntry entry : targets) {
            if (cutTransfer) {
                entry.endInterrupt();
            }
            // Terminal files are skipped, so each file is deleted and reported as cancelled at
            // most once. The close check still runs.
            if (entry.record.state.isTerminal()) {
                continue;
            }
            entry.record.state = UploadState.CANCELLED;
            entry.record.reason = reason;
            entry.record.lastWrite = now;
            try {
                // A failed delete is only logged; the cancellation goes on.
                staging.deleteFile(r.record.rid, entry.record.fid);
            } catch (final IOException e) {
                ILog.WARNING(FileUploadRegistry.class,"Failed deleting cancelled upload " + r.record.rid + "/" + entry.record.fid,ILog.developmentStack(e));
            }
            events.onFileCancelled(r, entry, reason);
        }
        // Only cancelling all files cancels the reservation record. A single-file cancel closes it
        // only if closeIfFinal finds it closed.
        if (index < 0) {
            r.record.state = "CANCELLED";
            r.record.lastActivity = now;
            cancelTimers(r);
        }
        closeIfFinal(r);
    }

    /**
     * Cancels all registered reservations.
     */
    public void cancelAll(final String reason) {
        // Iterates a snapshot, since each cancel can remove entries from the map.
        for (final UploadReservation r : new ArrayList<>(reservations.values())) {
            cancel(r, -1, reason);
        }
    }

    /**
     * Cancels all registered reservations of one session.
     */
    public void cancelSession(final String appSession, final String reason) {
        for (final UploadReservation r : reservationsOf(appSession)) {
            cancel(r, -1, reason);
        }
    }


    // -- timer callbacks --

    private void onStartTimeout(final UploadReservation r) {
        // A null handle means the first chunk already ended the start timer.
        if (!reservations.containsKey(r.record.rid) || r.idleTimeoutHandle == null) {
            return;
        }
        // The check runs again under the lock, because a chunk may arrive between the timer firing
        // and the deferred run.
        r.defer(() -> {
            if (!reservations.containsKey(r.record.rid) || r.idleTimeoutHandle == null || r.hasChunks()) {
                return;
            }
            // bytes arrived within the start window: the timer rearms for the rest of it
            final long receivingSince = r.pendingSince;
            // With startSeconds 30 and bytes first pending 20 s ago, 10000 ms remain and the timer
            // is re-armed for them. With no bytes at all (pendingSince 0) the reservation is
            // cancelled.
            final long left = (receivingSince == 0) ? 0L :
                    ((long) r.limits.startSeconds) * 1000L - (clock.getAsLong() - receivingSince);
            if (left > 0) {
                r.idleTimeoutHandle = timeouts.schedule(left,
                        "upload start " + r.record.rid, () -> onStartTimeout(r));
                return;
            }
            cancel(r, -1, REASON_START);
        });
    }

    private void onIdleTimeout(final UploadReservation r) {
        if (!reservations.containsKey(r.record.rid)) {
            return;
        }
        cancel(r, -1, REASON_IDLE);
    }


    // -- sweep --

    /**
     * Cancels open reservations whose maxPause or idle time has been exceeded at
     * {@code nowMillis}. Returns the number of cancelled reservations.
     */
    public int sweepIdle(final long nowMillis) {
        int swept = 0;
        for (final UploadReservation r : new ArrayList<>(reservations.values())) {
            // Only open reservations count; closed and cancelled ones are left to closeIfFinal.
            if (!"OPEN".equals(r.record.state) || r.isClosed()) {
                continue;
            }
            final long pausing = r.record.pausedSince;
            if (pausing != 0) {
                // Strictly greater: with maxPause 600 s, a pause is cancelled only after more than
                // 600000 ms. The caller's nowMillis is used, not the clock.
                if (nowMillis - pausing > ((long) r.limits.maxPauseSeconds) * 1000L) {
                    cancel(r, -1, REASON_MAX_PAUSE);
                    swept++;
                }
            } else if (nowMillis - r.record.lastActivity > ((long) r.limits.idleSeconds) * 1000L) {
                cancel(r, -1, REASON_IDLE);
                swept++;
            }
        }
        return swept;
    }


    // -- close / removal --

    private static void requireLock(final UploadReservation r) {
        if (!r.isLockedByCurrentThread()) {
            throw new IllegalStateException("Reservation lock not held");
        }
    }

    private static void cancelTimers(UploadReservation r) {
        ITimeouts.IHandle h;
        if ((h = r.idleTimeoutHandle) != null) {
            h.cancel();
            r.idleTimeoutHandle = null;
        }
        if ((h = r.pauseTimeoutHandle) != null) {
            h.cancel();
            r.pauseTimeoutHandle = null;
        }
        if ((h = r.expiryHandle) != null) {
            h.cancel();
            r.expiryHandle = null;
        }
    }

    private void closeIfFinal(final UploadReservation r) {
        if (!r.isClosed()) return;
        // paused marks that the first close was handled. The record write, timer cancel and close
        // event happen only once.
        final boolean firstClose = !r.paused;
        if (firstClose) {
            r.paused = true;
            // A CANCELLED record keeps its state; only OPEN becomes CLOSED.
            if ("OPEN".equals(r.record.state)) {
                r.record.state = "CLOSED";
            }
            cancelTimers(r);
            try { staging.writeReservation(r.record); }
            catch (IOException e) { ILog.WARNING(FileUploadRegistry.class, "Failed writing upload reservation " + r.record.rid, ILog.developmentStack(e)); }
            events.onReservationClosed(r);
        }
        // Removal from the map happens only once the reservation is terminal. The remove() result
        // makes deleteReservation run exactly once.
        if (r.isTerminal() && reservations.remove(r.record.rid) != null) {
            try {
                staging.deleteReservation(r.record.rid);
            } catch (final IOException e) {
                ILog.WARNING(FileUploadRegistry.class,"Failed deleting upload reservation " + r.record.rid,ILog.developmentStack(e));
            }
        }
    }


    // -- events --

    /**
     * Notifications of file and reservation state changes.
     */
    public interface IEvents {

        /**
         * File paused. {@code applicationInitiated}: true if the application paused the file.
         */
        default void onFilePaused(UploadReservation r, UploadFileEntry entry, String reason, boolean applicationInitiated) {
        }

        /**
         * File resumed. {@code applicationInitiated}: true if the application lifted the last pause.
         */
        default void onFileResumed(UploadReservation r, UploadFileEntry entry, boolean applicationInitiated) {
        }

        /**
         * The application lifted its pause of a file that the client still pauses.
         */
        default void onAppReleased(UploadReservation r, UploadFileEntry entry) {
        }

        void onFileCancelled(UploadReservation r, UploadFileEntry entry, String reason);

        void onFileFailed(UploadReservation r, UploadFileEntry entry, String reason);

        void onReservationClosed(UploadReservation r);
    }
}
