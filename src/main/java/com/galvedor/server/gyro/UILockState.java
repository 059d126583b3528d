package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionDisposeListener;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.ILockState;
import com.galvedor.text.KString;

/**
 * UI locking state in the server Gyro engine.
 */
class UILockState implements ILockState {

	private final AppSessionGyro appSession;

	/**
	 * Null when created for an application session; no dispose listener is registered then.
	 */
	private ClientSessionGyro clientSession;

	private IClientSessionDisposeListener disposeListener;

	private volatile boolean released;

	/**
	 * Create the lock state assigned to the specified application session.
	 * 
	 * @param appSession application session.
	 */
	UILockState(AppSessionGyro appSession) {
		this.appSession = appSession;
	}

	/**
	 * Create the lock state assigned to the specified client session.<br/>
	 * The lock is released when the client session is disposed.
	 * 
	 * @param clientSession client session.
	 */
	UILockState(ClientSessionGyro clientSession) {
		this.clientSession = clientSession;
		this.appSession = clientSession.getAppSessionGyro();
		// Disposing the client session releases the lock, so the application session's lock count
		// is decremented.
		this.disposeListener = cs -> release();
		clientSession.addDisposeListener(this.disposeListener);
	}

	@Override
	public IAppSessionGyro getAppSessionGyro() {
		return this.appSession;
	}

	@Override
	public IClientSessionGyro getClientSessionGyro() {
		return this.clientSession;
	}

	@Override
	public boolean setMessage(KString message) {
		return appSession.setLockMessage(message);
	}

	@Override
	public boolean setMessage(KString message, int progress) {
		return appSession.setLockMessage(message, progress);
	}

	@Override
	public boolean setMessage(KString message, int delay, int progress) {
		return appSession.setLockMessage(message, delay, progress);
	}

	@Override
	public boolean setProgress(int progress) {
		return appSession.setLockProgress(progress);
	}

	@Override
	public synchronized boolean isReleased() {
		return this.released;
	}

	@Override
	public boolean release() {
		synchronized(this){
			// Only the first call decrements the lock count; later calls return false.
			if(this.released) return false;
			else this.released = true;
		}
		// Done outside this lock once released is set, so it runs at most once.
		appSession.decrementUILock();
		// Unregisters so the client session no longer calls release on this lock.
		if(this.clientSession != null) clientSession.removeDisposeListener(this.disposeListener);
		return true;
	}

	@Override
	public synchronized ILockState createNewLock() {
		// Returns null when this lock is released, the application session is disposed, or the
		// request throws IllegalStateException.
		if(this.released || (appSession != null && appSession.isDisposed())) return null;
		else{
			try {
				return this.appSession != null ?
					this.appSession.requestUILock() :
					this.clientSession.requestUILock();
			}
			catch (IllegalStateException e) {
				return null;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Release a lock that was never released while the application session is alive
		if(!this.released && appSession != null && !appSession.isDisposed()){
			ILog.WARNING(ILockState.class, "ILockState was not released when finalized in garbage collection");
			// Releases a forgotten lock so the application session's lock count does not stay
			// raised.
			release();
		}
		super.finalize();
	}
}
