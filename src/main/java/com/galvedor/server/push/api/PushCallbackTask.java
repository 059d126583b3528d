package com.galvedor.server.push.api;

import com.galvedor.ILog;
import com.galvedor.WorkerTask;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The task delivering the outcome of a session Push operation to the caller: it runs
 * the callback on the worker of the session the operation was issued from, and is
 * tracked as pending by the session until it runs or is cancelled.
 *
 * <p>When the callback cannot be delivered, the missing callback is logged once:</p>
 * <ul>
 *	<li>the session is disposed or its worker refuses the post in {@link #dispatch},</li>
 *	<li>the worker cancels the task after an accepted post and before the delivery,</li>
 *	<li>the session is disposed when the task runs.</li>
 * </ul>
 */
public final class PushCallbackTask extends WorkerTask< String, Void, Void >
{
	private final PushSessionAPI session;
	private final String outcome;
	private final Runnable action;
	/** Claimed once: the run and every cancel path race for it (see {@link #cancelIncomplete}). */
	private final AtomicBoolean started = new AtomicBoolean();

	/**
	 * Posts the callback of a started operation onto the session worker - or, when the
	 * posting is refused, logs the missing callback.
	 *
	 * @param session the issuing session; non-null
	 * @param id      the notification process ID; non-null
	 * @param outcome the operation outcome for the log
	 * @param action  the callback; non-null
	 * @return {@code true} if the callback was posted
	 */
	static boolean dispatch( PushSessionAPI session, String id, String outcome, Runnable action )
	{
		IPushSessionContext ctx = session.context();
		if ( ctx.isDisposed() )
		{
			logIncomplete( ctx, id, outcome, "the session is disposed" ); //$NON-NLS-1$
			return false;
		}
		PushCallbackTask task = new PushCallbackTask( session, id, outcome, action );
		// Tracking starts before the post. The worker may run the task at once, and its untracking
		// must not come before this tracking, or the task would stay tracked forever.
		session.setTracked( task, true );
		if ( !ctx.post( task ) )
		{
			// The flag is claimed so that a later cancel path cannot log this callback a second
			// time.
			task.started.set( true ); // the refused task will not run
			session.setTracked( task, false );
			logIncomplete( ctx, id, outcome, "the session's worker is disposed" ); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	private PushCallbackTask( PushSessionAPI session, String id, String outcome, Runnable action )
	{
		super( id, null, null );
		this.session = session;
		this.outcome = outcome;
		this.action = action;
		// a task cancelled by the worker before its run is reported here
		this.setCallback( task -> {
			if ( task.isCancelled() )
				cancelIncomplete( "the session's worker was disposed before the callback ran" ); //$NON-NLS-1$
		} );
	}

	@Override
	public Void execute( String id, Void ignored )
	{
		// the outcome is delivered at most once, also on a repeated execution
		if ( !started.compareAndSet( false, true ) )
			return null;
		session.setTracked( this, false );
		IPushSessionContext ctx = session.context();
		if ( ctx.isDisposed() )
		{
			logIncomplete( ctx, id, outcome, "the session was disposed before the callback ran" ); //$NON-NLS-1$
			return null;
		}
		// Any Throwable from the callback is logged here and does not reach the worker.
		try
		{
			action.run();
		}
		catch ( Throwable ex )
		{
			ILog.SEVERE( PushCallbackTask.class, "Push Notification " + id + " callback failed (" + ctx.describe() + ")", ex ); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Cancels the callback delivery for a reason outside the run - once, with a log
	 * entry: the callback cannot be delivered, but the outcome is visible in the log.
	 */
	void cancelIncomplete( String reason )
	{
		if ( !started.compareAndSet( false, true ) )
			return; // the run path or another cancel path already claimed it
		session.setTracked( this, false );
		// The running callback is not interrupted. If cancelling fires the task callback again,
		// that second cancelIncomplete finds the flag claimed and returns.
		super.cancel( false );
		logIncomplete( session.context(), getID(), outcome, reason );
	}

	private static void logIncomplete( IPushSessionContext ctx, String id, String outcome, String reason )
	{
		ILog.INFO( PushCallbackTask.class, "Push Notification " + id + " not completed: " + reason + " (" + ctx.describe() + "); outcome: " + outcome ); //$NON-NLS-1$
	}
}
