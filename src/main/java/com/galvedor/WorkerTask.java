package com.galvedor;

import java.util.function.Consumer;

/**
 * A task that a {@link Worker} runs on its thread. Tasks run by priority, the lower
 * value first, and in the order they were posted within a priority.
 *
 * @param <I> the type of the ID of the task
 * @param <P> the type of the parameter
 * @param <R> the type of the result
 */
public abstract class WorkerTask<I, P, R> implements Comparable<WorkerTask<?, ?, ?>> {

	/** The priority of the tasks made without one. */
	public static final int DEFAULT_PRIORITY = 5;

	public enum State {
		NOT_STARTED, RUNNING, COMPLETED, EXCEPTION, CANCELLED
	}

	private final I id;
	private final P param;
	private final int priority;
	private long sequenceNumber;
	private volatile State state = State.NOT_STARTED;
	private volatile int modalID;
	private volatile boolean modalReleased;
	private volatile boolean modalCancelled;
	private Consumer<WorkerTask<I, P, R>> callback;

	public WorkerTask() {
		this(null, null, null, DEFAULT_PRIORITY);
	}

	public WorkerTask(I id, P param, R result) {
		this(id, param, result, DEFAULT_PRIORITY);
	}

	/**
	 * @param id the ID, passed to {@link #execute(Object, Object)}
	 * @param param the parameter, passed to {@link #execute(Object, Object)}
	 * @param result the result before the task runs; the task keeps no result
	 * @param priority the priority, the lower value first
	 */
	public WorkerTask(I id, P param, R result, int priority) {
		this.id = id;
		this.param = param;
		this.priority = priority;
	}

	/**
	 * The work of the task.
	 */
	public abstract R execute(I id, P param) throws Exception;

	/**
	 * Runs the task unless it is cancelled or has run; an exception is logged and
	 * ends the task in the state EXCEPTION.
	 */
	public final void execute() {
		synchronized (this) {
			if (state != State.NOT_STARTED) return;
			state = State.RUNNING;
		}
		State end;
		try {
			execute(id, param);
			end = State.COMPLETED;
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Worker task failed", t);
			end = State.EXCEPTION;
		}
		end(end);
	}

	/**
	 * Cancels the task if it has not started.
	 * @param endModalWait whether a modal wait for the task ends too, also when the task has run
	 * @return false if the task has started or ended
	 */
	public boolean cancel(boolean endModalWait) {
		synchronized (this) {
			if (endModalWait) {
				modalCancelled = true;
				notifyAll();
			}
			if (state != State.NOT_STARTED) return false;
			state = State.CANCELLED;
		}
		end(State.CANCELLED);
		return true;
	}

	private void end(State end) {
		final Consumer<WorkerTask<I, P, R>> cb;
		synchronized (this) {
			state = end;
			cb = callback;
			notifyAll();
		}
		if (cb != null) cb.accept(this);
	}

	/**
	 * Sets the action called when the task has ended: completed, failed or cancelled.
	 */
	public void setCallback(Consumer<WorkerTask<I, P, R>> callback) {
		this.callback = callback;
	}

	public I getID() {
		return id;
	}

	public State getState() {
		return state;
	}

	public boolean isCancelled() {
		return state == State.CANCELLED;
	}

	void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	int getModalID() {
		return modalID;
	}

	void setModalID(int modalID) {
		this.modalID = modalID;
	}

	/**
	 * Waits until the task has ended.
	 */
	public synchronized void waitForTaskEnded() throws InterruptedException {
		while (! hasEnded()) wait();
	}

	/**
	 * Waits until the task has ended, at most the time.
	 * @return whether it has ended
	 */
	public synchronized boolean waitForTaskEnded(long timeoutMillis) throws InterruptedException {
		final long deadline = System.currentTimeMillis() + timeoutMillis;
		long left;
		while (! hasEnded() && (left = deadline - System.currentTimeMillis()) > 0) wait(left);
		return hasEnded();
	}

	private boolean hasEnded() {
		return state == State.COMPLETED || state == State.EXCEPTION || state == State.CANCELLED;
	}

	/**
	 * Waits until the modal task is released.
	 * @return false if it was cancelled instead
	 */
	synchronized boolean waitForModalRelease() throws InterruptedException {
		while (! modalReleased && ! modalCancelled && state != State.CANCELLED) wait();
		return modalReleased && ! modalCancelled && state != State.CANCELLED;
	}

	/**
	 * Releases the modal wait for this task; the result is not kept.
	 */
	synchronized void releaseModal(Object result) {
		modalReleased = true;
		modalID = 0;
		notifyAll();
	}

	@Override
	public int compareTo(WorkerTask<?, ?, ?> other) {
		if (priority != other.priority) return Integer.compare(priority, other.priority);
		return Long.compare(sequenceNumber, other.sequenceNumber);
	}
}
