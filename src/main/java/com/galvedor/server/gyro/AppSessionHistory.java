package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.history.IAppHistory;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.gyro.history.IAppHistoryOperationCompleted;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * History of an application session.
 */
class AppSessionHistory implements IAppHistory {

	private final AppSessionGyro appSession;
	private final ArrayList<AppHistoryEntry> entries = new ArrayList<>();
	/**
	 * Position between backward and forward entries: entries before index are backward, the entry
	 * at index is the next forward one. Always within 0 to entries.size().
	 */
	private int index;

	/** Counter for operations in progress. */
	private int progressCount;

	/**
	 * Create the history.
	 *
	 * @param appSession application session.
	 */
	AppSessionHistory(AppSessionGyro appSession) {
		this.appSession = appSession;
	}

	/**
	 * Increment operations counter.<br/>
	 * Method must be followed by {@link #endProgress()}
	 * at the completion of the related operation.
	 */
	void beginProgress() {
		// The counter shares the entries lock, so isInProgress sees it consistently with the
		// position.
		synchronized(entries){
			++this.progressCount;
		}
	}

	/**
	 * Decrement operations counter.
	 */
	void endProgress() {
		synchronized(entries){
			// The counter never goes below zero; an unmatched end is only logged.
			if(this.progressCount > 0) --this.progressCount;
			else ILog.WARNING(getClass(), "History progress exit without enter: the counter is left at zero");
		}
	}

	/**
	 * Notify all entries of the specified client session.
	 *
	 * @param clientSession client session.
	 */
	void notifyEntries(ClientSessionGyro clientSession) {
		synchronized(entries){
			for(AppHistoryEntry entry : entries) entry.clearClientSession(clientSession);
		}
	}

	@Override
	public IAppSessionGyro getAppSessionGyro() {
		return appSession;
	}

	@Override
	public boolean clearBackwardEntries(boolean self) {
		synchronized(entries){
			// With self false the nearest backward entry is kept. Example: index 3 gives count 2,
			// entries 0 and 1 are removed and index becomes 1.
			int count = self ? this.index : this.index - 1;
			if(count <= 0) return false;
			this.index -= count;
			while(--count >= 0) entries.remove(count);
			return true;
		}
	}

	@Override
	public boolean clearForwardEntries() {
		synchronized(entries){
			int entriesSize = entries.size();
			if(this.index >= entriesSize) return false;
			// Only entries after index are removed; the nearest forward entry at index stays.
			// Example: size 5, index 2 removes 4 and 3.
			for(int i = entriesSize; --i > this.index; ) entries.remove(i);
			return true;
		}
	}

	@Override
	public int getEntryCount() {
		synchronized(entries){
			return entries.size();
		}
	}

	@Override
	public IAppHistoryEntry[] getEntries() {
		synchronized(entries){
			return entries.toArray(new IAppHistoryEntry[entries.size()]);
		}
	}

	@Override
	public int getIndex() {
		synchronized(entries){
			return this.index;
		}
	}

	@Override
	public String isBackwardEnabled(IClientSessionGyro clientSession) {
		AppHistoryEntry entry;
		synchronized(entries){
			if(this.index == 0) return "No backward history entries present";
			else entry = entries.get(this.index - 1);
		}
		// The entry is asked outside the lock so its check never runs while the history is locked.
		return entry.isBackwardEnabled(clientSession);
	}

	@Override
	public String isForwardEnabled(IClientSessionGyro clientSession) {
		AppHistoryEntry entry;
		synchronized(entries){
			if(this.index >= entries.size()) return "No forward history entries present";
			else entry = entries.get(this.index);
		}
		return entry.isForwardEnabled(clientSession);
	}

	@Override
	public String performBackward(IClientSessionGyro clientSession, IAppHistoryOperationCompleted completed) {
		String error;
		AppHistoryEntry entry;
		int index;
		synchronized(entries){
			index = this.index;
			if(index == 0) return "No backward history entries present";
			else entry = entries.get(--index);
		}
		// Checked without the lock; the position is verified again below before moving.
		error = entry.isBackwardEnabled(clientSession);
		if(error == null){
			boolean ok;
			synchronized(entries){
				// The history position must not have changed meanwhile
				ok = index + 1 == this.index;
				if(ok){
					// Move to the target history position before performing
					this.index = index;
					// History progress starts
					this.progressCount++;
				}
			}
			if(ok){
				// Ensures endProgress runs exactly once, whichever comes first: the completion
				// callback, a failed result or an exception.
				AtomicBoolean ab = new AtomicBoolean();
				try{
					String result = entry.performBackward(clientSession, clientEntry -> {
						// If the progress was not ended yet
						if(ab.compareAndSet(false, true))
							// History progress stops
							endProgress();
						completed.operationCompleted(clientEntry);
					});
					// If backward has failed
					if(result != null
						// and the progress was not ended yet
						&& ab.compareAndSet(false, true)){
						// History progress stops
						endProgress();
						error = result;
					}
				}
				catch(Throwable e){
					ILog.SEVERE(getClass(), "Failed perform backward", e);
					// If the progress was not ended yet
					if(ab.compareAndSet(false, true)){
						// History progress stops
						endProgress();
						error = "Failed perform backward";
					}
				}
			}
			else error = "Parallel history operations";
		}
		return error;
	}

	@Override
	public String performForward(IClientSessionGyro clientSession, IAppHistoryOperationCompleted completed) {
		String error;
		AppHistoryEntry entry;
		int index;
		synchronized(entries){
			if(this.index >= entries.size()){
				return "No forward history entries present";
			}
			else {
				index = this.index;
				// The local index becomes the target position, one past the entry moved over.
				entry = entries.get(index++);
			}
		}
		error = entry.isForwardEnabled(clientSession);
		if(error == null){
			boolean ok;
			synchronized(entries){
				// The history position must not have changed meanwhile
				ok = index == this.index + 1;
				if(ok){
					// Move to the target history position before performing
					this.index = index;
					// History progress starts
					this.progressCount++;
				}
			}
			if(ok){
				AtomicBoolean ab = new AtomicBoolean();
				try {
					String result = entry.performForward(clientSession, clientEntry -> {
						// If the progress was not ended yet
						if(ab.compareAndSet(false, true))
							// History progress stops
							endProgress();
						completed.operationCompleted(clientEntry);
					});
					// If forward has failed
					if(result != null
						// and the progress was not ended yet
						&& ab.compareAndSet(false, true)){
						// History progress stops
						endProgress();
						error = result;
					}
				}
				catch(Throwable e){
					ILog.SEVERE(getClass(), "Failed perform forward", e);
					// If the progress was not ended yet
					if(ab.compareAndSet(false, true)){
						// History progress stops
						endProgress();
						error = "Failed perform forward";
					}
				}
			}
			else error = "Parallel history operations";
		}
		return error;
	}

	/**
	 * Indicate whether the history is processing a moving phase.
	 *
	 * @return the indication result.
	 */
	boolean isInProgress() {
		synchronized(entries){
			return this.progressCount != 0;
		}
	}

	/**
	 * Add a history entry.
	 *
	 * @param entry entry to add.
	 * @return whether a new entry was added.
	 */
	boolean addEntry(AppHistoryEntry entry) {
		synchronized(entries){
			// An entry equal to the one just behind the current position is not added twice.
			if(this.index > 0) {
				AppHistoryEntry backwardEntry = entries.get(this.index - 1);
				if(entry.equals(backwardEntry)) return false;
			}

			int entriesSize = entries.size();
			if(this.index != entriesSize){
				// Assign entry at this.index position
				// and clear all forward history entries
				entries.set(this.index, entry);
				for(int i = entriesSize; --i > this.index; ) entries.remove(i);
			}
			else{
				// At the limit the oldest entry goes; index is lowered first so the increment
				// below keeps it at the end. Example: size 100, index 100 stays size 100, index
				// 100.
				if(entriesSize >= 100) {
					// Limit the history size to 100
					this.index--;
					entries.remove(0);
				}
				entries.add(entry);
			}
			this.index++;

			return true;
		}
	}

	void clearEntries() {
		synchronized(entries){
			entries.clear();
			this.index = 0;
		}
	}

	/**
	 * Remove history entries matching a specified client session ID.
	 *
	 * @param clientID client session ID to match.
	 * @return first matching entry or null if not found.
	 */
	AppHistoryEntry removeEntriesMatching(String clientID) {
		AppHistoryEntry first = null;
		synchronized(entries){
			// i advances only when nothing is removed, because removal shifts the next entry into
			// position i.
			for(int i = 0; i < entries.size(); ){
				AppHistoryEntry entry = entries.get(i);
				if(entry.matchesBackwardFocus(clientID)
					|| entry.matchesForwardFocus(clientID)){
					entries.remove(i);
					// Removing an entry before the position moves the position back so it keeps
					// the same boundary.
					if(i < this.index) this.index--;
					if(first == null) first = entry;
				}
				else ++i;
			}
		}
		return first;
	}

	/**
	 * Remove a specific history entry.
	 *
	 * @param entry the entry to remove.
	 * @return was the entry removed.
	 */
	boolean removeEntry(AppHistoryEntry entry) {
		synchronized(entries){
			for(int i = 0; i < entries.size(); i++){
				// Matches by identity, unlike addEntry which uses equals.
				if(entries.get(i) == entry){
					entries.remove(i);
					if(i < this.index) this.index--;
					return true;
				}
			}
			return false;
		}
	}
}
