package com.galvedor;

/**
 * A progress monitor that keeps the progress and tells a listener of each change.
 */
public class PropProgressMonitor implements IPropProgressMonitor {

	private final PropProgressMonitor parent;
	private final int parentWork;
	private volatile String taskName;
	private volatile int totalWork;
	private volatile double worked;
	private volatile boolean canceled;
	private volatile Runnable listener;

	public PropProgressMonitor() {
		this(null, 0);
	}

	private PropProgressMonitor(PropProgressMonitor parent, int parentWork) {
		this.parent = parent;
		this.parentWork = parentWork;
	}

	/**
	 * @param listener called on each change of the progress, may be null
	 */
	public void setListener(Runnable listener) {
		this.listener = listener;
	}

	@Override
	public void beginTask(String name, int total) {
		this.taskName = name;
		this.totalWork = total;
		this.worked = 0;
		changed();
	}

	@Override
	public void worked(int work) {
		add(work);
	}

	private synchronized void add(double work) {
		final int total = totalWork;
		final double before = worked;
		worked = total > 0 ? Math.min(total, before + work) : before + work;
		if(parent != null && total > 0)
			parent.add((worked - before) * parentWork / total);
		changed();
	}

	@Override
	public void done() {
		final int total = totalWork;
		if(total > 0 && worked < total)
			add(total - worked);
	}

	@Override
	public void cancel() {
		canceled = true;
		if(parent != null)
			parent.cancel();
	}

	@Override
	public boolean isCanceled() {
		return canceled || (parent != null && parent.isCanceled());
	}

	@Override
	public IPropProgressMonitor newSubMonitor(int work) {
		return new PropProgressMonitor(this, work);
	}

	/**
	 * @return the name of the task, or of the running part of it
	 */
	public String getTaskName() {
		return taskName;
	}

	/**
	 * @return the part of the work done, from 0 to 1
	 */
	public double getProgress() {
		final int total = totalWork;
		return total > 0 ? worked / total : 0;
	}

	private void changed() {
		final Runnable l = listener;
		if(l != null)
			l.run();
	}
}
