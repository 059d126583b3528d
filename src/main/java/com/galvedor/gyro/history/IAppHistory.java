package com.galvedor.gyro.history;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;

/**
 * The history of an application session: entries that the user moves backward and forward on.
 * Methods returning a String return null on success, else why nothing was done.
 */
public interface IAppHistory {

	IAppSessionGyro getAppSessionGyro();

	/**
	 * Removes the backward entries.
	 *
	 * @param self whether the nearest backward entry is removed too
	 * @return whether any entry was removed
	 */
	boolean clearBackwardEntries(boolean self);

	/**
	 * Removes the forward entries but the nearest one.
	 *
	 * @return whether any entry was removed
	 */
	boolean clearForwardEntries();

	int getEntryCount();

	IAppHistoryEntry[] getEntries();

	/**
	 * @return the position between the backward and the forward entries
	 */
	int getIndex();

	String isBackwardEnabled(IClientSessionGyro clientSession);

	String isForwardEnabled(IClientSessionGyro clientSession);

	String performBackward(IClientSessionGyro clientSession, IAppHistoryOperationCompleted completed);

	String performForward(IClientSessionGyro clientSession, IAppHistoryOperationCompleted completed);
}
