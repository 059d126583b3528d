package com.galvedor.server.push.engine;

import com.galvedor.ILog;
import com.galvedor.prop.PropException;
import com.galvedor.prop.push.PNSpoolEntry;
import com.galvedor.prop.push.PNSpoolerRoot;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Disk-persistent queue of notifications awaiting another delivery attempt, stored in
 * {@code pnspool.xml}. Reading and writing the file is handed in as a {@link Storage} callback.
 *
 * <p>The spool never inspects the message of an entry. Changes only set a dirty flag;
 * {@link #persistIfDirty()} then rewrites the whole file, so a burst of changes costs one write.
 * An empty spool removes the file instead of writing an empty one.</p>
 *
 * <p>All state changes are synchronized on the instance; the file I/O in {@link #persist()} works
 * on a snapshot outside the monitor.</p>
 */
public final class PushSpool {

	/**
	 * File name of the spool file.
	 */
	public static final String FILE_NAME = "pnspool.xml";

	/**
	 * Initial retry back-off: 30 seconds after the first failed delivery.
	 */
	public static final long BACKOFF_BASE_MILLIS = 30000L;

	/**
	 * Maximum retry back-off: once the delay reaches this, it stays here.
	 */
	public static final long BACKOFF_MAX_MILLIS = 3600000L;

	/**
	 * The spool file.
	 */
	private final File file;

	/**
	 * Disk round trip of the spool content: load and save are handed in by the caller.
	 */
	public interface Storage {
		/**
		 * Any exception thrown here is caught by load(ZonedDateTime), which then keeps the spool
		 * empty and leaves the file in place.
		 */
		PNSpoolerRoot load(File file) throws java.io.IOException, PropException;

		/**
		 * Receives a clone taken under the lock and runs outside the monitor. Any exception raises
		 * the dirty flag again.
		 */
		void save(File file, PNSpoolerRoot root) throws java.io.IOException, PropException;
	}
	private final Storage storage;
	/**
	 * The spool starts empty, so every method works before load() and when no file exists. It is
	 * replaced only by a successful load.
	 */
	private PNSpoolerRoot root = new PNSpoolerRoot(PNSpoolerRoot.ATOM);
	/**
	 * Set under the instance lock whenever the spool changes, cleared under the lock by
	 * {@link #persist()}; read unsynchronized by {@link #persistIfDirty()}.
	 */
	private volatile boolean dirty;

	/**
	 * The constructor only stores its arguments and never touches the file; nothing is read until
	 * load(ZonedDateTime) is called.
	 */
	public PushSpool(File file, Storage storage) {
		this.file= file;
		this.storage= storage;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Loads the spool from disk (if present) and immediately drops entries that have already outlived
	 * their TTL deadline at {@code now}. An unreadable file is not deleted (it can be inspected), the
	 * spool then simply starts empty with a SEVERE log entry.
	 *
	 * @return the number of entries after purging; {@code 0} also when the file is missing or reading
	 *     it failed
	 */
	public synchronized int load(ZonedDateTime now) {
		// A missing path, or a directory at that path, leaves the current root untouched and
		// reports 0.
		if (!this.file.isFile())
			return 0;

		PNSpoolerRoot loadedRoot;
		try {
			loadedRoot= this.storage.load(this.file);
		}
		catch (Exception e) {
			// an unreadable spool file must not abort; the spool starts empty and the file stays for inspection
			ILog.SEVERE(getClass(), "Push spool file " + this.file.getAbsolutePath()
					+ " could not be loaded; starting with an empty spool and leaving the file in place", e);
			return 0;
		}

		// The root is only swapped after a successful load, so a failed load keeps the previous
		// in-memory state.
		this.root= loadedRoot;
		int expired= purgeExpired(now);
		int pending= this.root.getEntries().length;
		ILog.INFO(getClass(), "Push spool loaded from " + this.file.getAbsolutePath() + ": "
				+ pending + " pending, " + expired + " expired and dropped");
		if (expired> 0) {
			this.dirty= true;
		}
		return pending;
	}

	/**
	 * Adds a new entry for a delivery that just failed its first attempt, scheduling the first retry
	 * after the initial back-off.
	 *
	 * @param message the notification to spool
	 * @param subscriptionId the delivery target stored with the entry
	 * @param now the current time
	 * @param ttlDeadline the TTL deadline of the notification
	 * @param retryFloor minimum gap until the first retry; raises the default back-off
	 * @return the new entry, or {@code null} when even the first retry would already lie beyond the TTL
	 */
	public synchronized PNSpoolEntry add(PushMessage message, String subscriptionId, ZonedDateTime now, ZonedDateTime ttlDeadline,
			long retryFloor) throws PropException {
		// the first retry gap is backoff(0) raised to retryFloor; beyond the TTL deadline
		// the entry is not spooled at all
		ZonedDateTime firstRetryTime= now.plusNanos(Math.max(backoff(0), retryFloor) * 1_000_000L);
		// isAfter is strict, so a first retry exactly at the deadline is still spooled. Example:
		// at 12:00:00 with retryFloor 0 the retry is at 12:00:30; a deadline of 12:00:20 returns
		// null.
		if (firstRetryTime.isAfter(ttlDeadline))
			return null;

		// The "pn" prefix gives each entry a property name that is unique within the root.
		PNSpoolEntry entry= new PNSpoolEntry(this.root.createUniqueAtom("pn"), message.asProperty(PNSpoolEntry.MESSAGE_ATOM),
				subscriptionId, now, firstRetryTime, ttlDeadline, 0);
		this.root.addProp(entry);
		this.dirty= true;
		return entry;
	}

	/**
	 * Records another failed attempt for an entry: increments the retry count, schedules the next retry
	 * with the further escalated back-off. When the entry has no TTL deadline or the next retry would
	 * already lie beyond it, the entry is dropped and {@code null} is returned.
	 */
	public synchronized PNSpoolEntry retry(PNSpoolEntry entry, ZonedDateTime now, long retryFloor) throws PropException {
		// Deadline, creation time and count are read first because the entry is removed and
		// replaced by a new one below.
		ZonedDateTime ttlDeadline= entry.getTTLDeadline();
		ZonedDateTime createdAt= entry.getCreatedAt();
		int retryCount= entry.getRetryCount() + 1;
		// The removal happens before the TTL check, so a dropped retry still marks the spool
		// dirty. Callers must continue with the returned entry; the passed one is gone.
		this.root.removeProp(entry);
		this.dirty= true;

		// the retry gap is the escalated back-off raised to retryFloor
		ZonedDateTime nextRetryTime= now.plusNanos(Math.max(backoff(retryCount), retryFloor) * 1_000_000L);
		// Example: the second failure gives retryCount 1, so backoff(1) = 60000 ms and the next
		// retry is now + 60 s unless retryFloor is larger.
		if (ttlDeadline == null || nextRetryTime.isAfter(ttlDeadline)) {
			// the removed entry is not re-added
			return null;
		}

		// The creation time is carried over across retries; a missing one falls back to now.
		PNSpoolEntry retried= new PNSpoolEntry(this.root.createUniqueAtom("pn"), entry.getMessage().clone(),
				entry.getTarget(), createdAt != null ? createdAt : now, nextRetryTime, ttlDeadline, retryCount);
		this.root.addProp(retried);
		return retried;
	}

	/**
	 * Removes a successfully delivered entry from the spool.
	 */
	public synchronized void remove(PNSpoolEntry entry) throws PropException {
		// Only a removal that actually happened marks the spool dirty, so removing an unknown
		// entry costs no write.
		if (this.root.removeProp(entry))
			this.dirty= true;
	}

	/**
	 * @return the entries whose next retry is due at {@code now}, after purging those that already
	 *     outlived their TTL deadline
	 */
	public synchronized List<PNSpoolEntry> due(ZonedDateTime now) {
		// Purging first means an expired entry is never handed out as due.
		purgeExpired(now);
		List<PNSpoolEntry> dueEntries= new ArrayList<>();
		for (PNSpoolEntry entry : this.root.getEntries()) {
			ZonedDateTime nextRetryTime= entry.getNextRetryTime();
			// An entry without a next retry time counts as due, as does one due exactly at now.
			if (nextRetryTime == null || !nextRetryTime.isAfter(now))
				dueEntries.add(entry);
		}
		return dueEntries;
	}

	/**
	 * @return the earliest {@code nextRetryTime} among the pending entries, or {@code null} when there
	 *     is none
	 */
	public synchronized ZonedDateTime nextDue() {
		ZonedDateTime earliest= null;
		for (PNSpoolEntry entry : this.root.getEntries()) {
			ZonedDateTime dueAt= entry.getNextRetryTime();
			if (dueAt != null && (earliest == null || dueAt.isBefore(earliest)))
				earliest= dueAt;
		}
		return earliest;
	}

	/**
	 * @return the number of entries currently in the spool
	 */
	public synchronized int size() {
		return this.root.getEntries().length;
	}

	/**
	 * Drops the entries whose TTL deadline lies before {@code now}.
	 *
	 * @return the number of dropped entries
	 */
	private int purgeExpired(ZonedDateTime now) {
		int removed= 0;
		for (PNSpoolEntry entry : this.root.getEntries()) {
			ZonedDateTime ttlDeadline= entry.getTTLDeadline();
			// isBefore is strict, so a deadline equal to now survives. Entries without a deadline
			// are never purged here; retry() drops them instead.
			if (ttlDeadline != null && ttlDeadline.isBefore(now)) {
				try {
					this.root.removeProp(entry);
					removed++;
				}
				catch (PropException e) {
					// best effort; the entry stays in the spool
					ILog.WARNING(getClass(), "Expired push spool entry " + entry.getPropName()+ " could not be removed", e);
				}
			}
		}
		if (removed> 0)
			this.dirty= true;

		return removed;
	}

	/**
	 * Exponential (doubling) retry back-off: {@code attempts} = completed failed attempts
	 * (0 = about to make the first one). {@link #BACKOFF_BASE_MILLIS} for the first failure,
	 * doubling per further attempt, capped at {@link #BACKOFF_MAX_MILLIS}.
	 */
	public static long backoff(int attempts) {
		// Examples: 0 → 30000, 1 → 60000, 2 → 120000, 6 → 1920000, 7 → 3840000, capped to 3600000.
		// The loop stops at the cap, so a huge attempts value cannot overflow.
		long millis= BACKOFF_BASE_MILLIS;
		for (int i= 0; i< attempts && millis< BACKOFF_MAX_MILLIS; i++)
			millis*= 2;

		return Math.min(millis, BACKOFF_MAX_MILLIS);
	}

	/**
	 * Flushes pending changes to {@link #file}, but only when there is something to write. The dirty
	 * flag is cleared by {@link #persist()}; a failed write raises it again so the changes are flushed
	 * on the next call.
	 *
	 * @return {@code true} when a write was attempted
	 */
	public boolean persistIfDirty() {
		// This is an unsynchronized read. A change racing this check is still written, either by
		// this persist() or by the next call.
		if (!this.dirty)
			return false;

		persist();
		return true;
	}

	/**
	 * Writes the current state to {@link #file} unconditionally (creating the parent directory).
	 * An empty spool removes the file instead of writing an empty one. I/O failures are logged, not
	 * propagated.
	 */
	public void persist() {
		PNSpoolerRoot snapshot;
		synchronized (this) {
			// clear the flag and take a snapshot that is written outside the lock
			this.dirty= false;
			// The flag is cleared under the same lock as the snapshot, so any change made after
			// the snapshot sets it again and is flushed later.
			snapshot= this.root.clone();
		}
		try {
			File parent= this.file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs())
				throw new java.io.IOException("cannot create spool directory " + parent);

			// an empty spool needs no write; the file is removed instead
			if (snapshot.getEntries().length== 0) {
				// An empty spool is only deleted when the file exists. A missing file is already
				// the empty state.
				if (this.file.isFile() && !this.file.delete())
					throw new java.io.IOException("cannot delete empty spool file " + this.file);

				return;
			}

			this.storage.save(this.file, snapshot);
		}
		catch (Exception e) {
			// flag the dirty state to prevent the loss of the change
			this.dirty= true;
			ILog.SEVERE(getClass(), "Push spool could not be written to " + this.file.getAbsolutePath(), e);
		}
	}
}
