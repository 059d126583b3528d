package com.galvedor.gyro;

import com.galvedor.text.KString;

/**
 * A lock of the UI of an application session: the clients accept no user input while a lock is
 * held. The UI is unlocked when every lock is released.
 */
public interface ILockState {

	IAppSessionGyro getAppSessionGyro();

	/**
	 * @return the client session the lock was taken for, or null for the application session
	 */
	IClientSessionGyro getClientSessionGyro();

	/**
	 * Sets the message of the progress indicator.
	 *
	 * @return false if nothing changed
	 */
	boolean setMessage(KString message);

	/**
	 * Sets the message and the progress of the progress indicator.
	 *
	 * @param progress 0 to 100 percent, -1 for none
	 * @return false if nothing changed
	 */
	boolean setMessage(KString message, int progress);

	/**
	 * Sets the message, the delay and the progress of the progress indicator.
	 *
	 * @param delay milliseconds before the indicator shows, 0 to 20000, -2 to hide it
	 * @param progress 0 to 100 percent, -1 for none
	 * @return false if nothing changed
	 */
	boolean setMessage(KString message, int delay, int progress);

	/**
	 * @param progress 0 to 100 percent, -1 for none
	 * @return false if nothing changed
	 */
	boolean setProgress(int progress);

	boolean isReleased();

	/**
	 * Releases the lock.
	 *
	 * @return false if it was released already
	 */
	boolean release();

	/**
	 * @return another lock of the same session, or null if this lock is released or the session ended
	 */
	ILockState createNewLock();
}
