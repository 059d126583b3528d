package com.galvedor.server.upload;

import com.galvedor.ILog;
import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.UploadState;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A single upload reservation.
 */
public final class UploadReservation implements IUploadReservation {

    /** The persisted envelope of the reservation. */
    final ReservationRecord record;
    /**
     * getFile and getSecret use the list index as the file index, so slots must be added in fid
     * order starting at 0.
     */
    private final List<UploadFileEntry> files;
    /** The computed limits. */
    final UploadLimits limits;
    /** The application-side object that carries the upload. */
    final IFileUploadListener listener;
    private final String refusalReason;
    // The reservation lock; deferred changes run while it is held.
    private final ReentrantLock lock = new ReentrantLock();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

    /** Remote address of the first chunk. */
    volatile String remoteAddress;
    /** A value indicating whether a chunk came from another remote address. */
    volatile boolean addressChanged;
    /** Pending idle timeout callback handle. */
    volatile ITimeouts.IHandle idleTimeoutHandle;
    /** Time since which the reservation is pending. */
    volatile long pendingSince;
    /** Pending pause timeout callback handle. */
    volatile ITimeouts.IHandle pauseTimeoutHandle;
    /** Reservation expiry callback handle. */
    volatile ITimeouts.IHandle expiryHandle;
    private volatile boolean noticeEnabled = true;
    volatile boolean paused;
    // Whether the cancellation has been told to the client.
    volatile boolean cancelToldToClient;
    // Remaining bytes; unlimited by default.
    volatile long remainingBytes = Long.MAX_VALUE;
    FileUploadRegistry registry;

    UploadReservation(ReservationRecord record, UploadLimits limits, IFileUploadListener listener, String refusalReason) {
        this.record = record;
        this.limits = limits;
        this.listener = listener;
        this.refusalReason = refusalReason;
        files = new ArrayList<>();
    }

    void addFile(UploadFileEntry entry) {
        files.add(entry);
    }

    /**
     * Tries to acquire the reservation lock.
     * @return A value indicating whether the lock has been acquired.
     */
    public boolean tryLock() {
        return lock.tryLock();
    }

    /**
     * Acquires the reservation lock.
     */
    public void lock() {
        lock.lock();
    }

    /**
     * @return The app-defined session UUID carried by the reservation.
     */
    public String getSessionUUID() {
        return record.appSession;
    }

    /**
     * @return Computed limits of the reservation.
     */
    public UploadLimits getLimits() {
        return limits;
    }

    /**
     * @return The application-side object that carries the upload.
     */
    public IFileUploadListener getListener() {
        return listener;
    }

    /**
     * Releases the reservation lock.
     */
    public void unlock() {
        // Pending tasks run only after the outermost unlock; a nested unlock of this reentrant
        // lock leaves them queued for the outer level.
        lock.unlock();
        if (!lock.isHeldByCurrentThread()) {
            drainPending();
        }
    }

    /**
     * Enqueues a change dispatched only when the reservation lock has been acquired.
     * @param task The logic to enqueue.
     */
    void defer(Runnable task) {
        pendingTasks.add(task);
        // If the lock is free, or already held by this thread (reentrant tryLock), the task runs
        // at once; otherwise the thread holding the lock runs it when it unlocks.
        drainPending();
    }

    /**
     * Executes the enqueued changes.
     */
    public void runPending() {
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Reservation lock not held");
        }
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            // A failing task is logged and the loop goes on, so one failure does not strand the
            // tasks queued behind it.
            try {
                task.run();
            } catch (Throwable cause) {
                ILog.SEVERE(this.getClass(), "A deferred change of upload reservation " + record.rid + " failed", cause);
            }
        }
    }

    private void drainPending() {
        // Another thread may enqueue a task after the final unlock, therefore after every
        // release another attempt to acquire the lock must be allowed as long as a task
        // remains enqueued.
        while (!pendingTasks.isEmpty() && lock.tryLock()) {
            try {
                runPending();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * @return A value indicating whether the reservation lock has been acquired by the current
     *         thread.
     */
    public boolean isLockedByCurrentThread() {
        return lock.isHeldByCurrentThread();
    }

    @Override
    public String getID() {
        return record.rid;
    }

    /**
     * @return The server path of the upload endpoints.
     */
    @Override
    public String getPath() {
        return "/iizi-upload/";
    }

    @Override
    public boolean isAccepted() {
        return refusalReason == null;
    }

    @Override
    public String getRefusalReason() {
        return refusalReason;
    }

    @Override
    public List<UploadFileEntry> getFiles() {
        // A copy is returned, so callers cannot change the slot list.
        return List.copyOf(files);
    }

    /**
     * @param fid Index of the file.
     * @return {@link UploadFileEntry} with index fid or {@code null}.
     */
    public UploadFileEntry getFile(int fid) {
        // An out-of-range index yields null here, whereas getSecret throws
        // IndexOutOfBoundsException.
        return fid >= 0 && fid < files.size() ? files.get(fid) : null;
    }

    @Override
    public String getSecret(int fid) {
        return files.get(fid).secret();
    }

    @Override
    public int getChunkSize() {
        return limits.chunkBytes;
    }

    @Override
    public long getRemainingBytes() {
        return remainingBytes;
    }

    @Override
    public int getMaxFiles() {
        return limits.maxFiles;
    }

    @Override
    public String getPermittedTypes() {
        return limits.permittedTypes;
    }

    @Override
    public int getIdleTimeout() {
        return limits.idleSeconds;
    }

    @Override
    public int getMaxPause() {
        return limits.maxPauseSeconds;
    }

    @Override
    public boolean isNoticeEnabled() {
        return noticeEnabled;
    }

    public boolean isCancelToldToClient() {
        return cancelToldToClient;
    }

    void setNoticeEnabled(boolean noticeEnabled) {
        this.noticeEnabled = noticeEnabled;
    }

    @Override
    public boolean isPaused() {
        // The reservation is paused only when no slot is reserved or uploading and at least one is
        // PAUSED; with no slots it is false.
        return countReceiving() == 0 && countPaused() > 0;
    }

    int countReceiving() {
        int receiving = 0;
        for (UploadFileEntry file : files) {
            if (isReceiving(file)) {
                receiving++;
            }
        }
        return receiving;
    }

    int countPaused() {
        int paused = 0;
        for (UploadFileEntry file : files) {
            if (file.record.state == UploadState.PAUSED) {
                paused++;
            }
        }
        return paused;
    }

    boolean hasChunks() {
        for (UploadFileEntry file : files) {
            if (file.record.chunks > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return A value indicating whether every file slot of the reservation is final.
     */
    @Override
    public boolean isClosed() {
        // With no slots this is true, as is isTerminal.
        for (UploadFileEntry file : files) {
            if (!file.isFinal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return A value indicating whether the reservation is cancelled.
     */
    @Override
    public boolean isCancelled() {
        return ReservationRecord.STATE_CANCELLED.equals(record.state);
    }

    /**
     * @return A value indicating whether every file slot of the reservation is terminal.
     */
    public boolean isTerminal() {
        for (UploadFileEntry file : files) {
            if (!file.record.state.isTerminal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return Total declared size of the non-terminal slots of the reservation.
     */
    public long heldBytes() {
        long bytes = 0L;
        for (UploadFileEntry file : files) {
            if (!file.record.state.isTerminal()) {
                // Terminal slots no longer hold their declared size. Example: sizes 100 and 250
                // with the second terminal give 100.
                bytes += file.record.size;
            }
        }
        return bytes;
    }

    @Override
    public void cancel(int fid, String reason) {
        // A null or empty reason becomes "cancelled" (pause uses "paused"); registry must be
        // assigned before any of these calls.
        registry.cancel(this, fid, reason == null || reason.isEmpty() ? "cancelled" : reason);
    }

    @Override
    public void pause(int fid, String reason) {
        registry.pause(this, fid, reason == null || reason.isEmpty() ? "paused" : reason, true);
    }

    @Override
    public void resume(int fid) {
        registry.resume(this, fid, true);
    }

    /**
     * @param file A file slot.
     * @return A value indicating whether the slot is reserved or uploading.
     */
    public static boolean isReceiving(IUploadFile file) {
        final UploadState state = file.getState();
        return state == UploadState.RESERVED || state == UploadState.UPLOADING;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[rid=" + record.rid + ",state=" + record.state + ",files=" + files.size() + "]";
    }

}
