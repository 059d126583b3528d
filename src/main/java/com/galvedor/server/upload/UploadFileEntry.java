package com.galvedor.server.upload;

import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.UploadState;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single file slot of a reservation, backed by its persisted {@link FileRecord}.
 */
public final class UploadFileEntry implements IUploadFile {

    /** The persisted record of the slot. */
    final FileRecord record;
    private final UploadReservation reservation;
    private final String secret;

    // Number of app-level interrupts in progress.
    private final AtomicInteger interruptCount = new AtomicInteger();
    // Claim of the slot by a transporter.
    private final AtomicBoolean claimed = new AtomicBoolean();

    // Time of the last observed progress.
    volatile long lastProgressAt;

    UploadFileEntry(UploadReservation reservation, FileRecord record, String secret) {
        this.reservation = reservation;
        this.record = record;
        this.secret = secret;
    }

    String secret() {
        return secret;
    }

    /**
     * @return The persisted record of the slot.
     */
    public FileRecord getRecord() {
        return record;
    }

    /**
     * @return The time of the last observed progress.
     * @see #setLastProgressAt
     */
    public long getLastProgressAt() {
        return lastProgressAt;
    }

    /**
     * Sets the time of the last observed progress.
     * @param lastProgressAt The time.
     */
    public void setLastProgressAt(long lastProgressAt) {
        this.lastProgressAt = lastProgressAt;
    }

    /**
     * @return A value indicating whether an app-level interrupt is in progress.
     */
    public boolean isInterruptPending() {
        // This is a counter rather than a flag, so overlapping interrupts nest; it stays pending
        // until every beginInterrupt has its matching endInterrupt.
        return interruptCount.get() > 0;
    }

    void beginInterrupt() {
        interruptCount.incrementAndGet();
    }

    void endInterrupt() {
        interruptCount.decrementAndGet();
    }

    /**
     * Tries to claim the slot for a transporter.
     * @return A value indicating whether the claim was successful.
     */
    boolean claim() {
        // compareAndSet lets only one transporter hold the claim at a time; a second claim fails
        // until release.
        return claimed.compareAndSet(false, true);
    }

    /**
     * Releases the claim.
     * @return The previous claim status.
     */
    boolean release() {
        // getAndSet tells the caller whether a claim was actually held; releasing an unclaimed
        // slot returns false and changes nothing.
        return claimed.getAndSet(false);
    }

    @Override
    public int getFileIndex() {
        return record.fid;
    }

    @Override
    public IUploadReservation getReservation() {
        return reservation;
    }

    @Override
    public String getOriginalName() {
        return record.name;
    }

    @Override
    public String getDeclaredType() {
        return record.type;
    }

    @Override
    public long getDeclaredSize() {
        return record.size;
    }

    @Override
    public long getLastModified() {
        return record.mod;
    }

    @Override
    public String getGroup() {
        return record.group;
    }

    @Override
    public String getCompression() {
        return record.comp;
    }

    @Override
    public UploadState getState() {
        return record.state;
    }

    @Override
    public String getReason() {
        // An empty stored reason means none and is exposed as null; the record's reason must not
        // be null.
        return record.reason.isEmpty() ? null : record.reason;
    }

    public boolean isPausedByApp() {
        return record.pausedByApp;
    }

    public boolean isPausedByClient() {
        return record.pausedByClient;
    }

    @Override
    public long getPlainBytesReceived() {
        return record.plainHwm;
    }

    @Override
    public long getBytesReceived() {
        return record.hwm;
    }

    public boolean isFinal() {
        // VERIFIED counts as final as well as every terminal state.
        final UploadState state = record.state;
        // record.state must not be null, or isTerminal throws.
        return state == UploadState.VERIFIED || state.isTerminal();
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[fid=" + record.fid + ",state=" + record.state + ",hwm=" + record.hwm + "/" + record.size + "]";
    }

}
