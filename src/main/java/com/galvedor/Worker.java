package com.galvedor;

import com.galvedor.nio.WorkerNIO;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.util.ArrayList;
import java.util.PriorityQueue;

public final class Worker extends WorkerNIO {

  private final SessionInfo sessionInfo;

  public Worker(SessionInfo sessionInfo) throws IOException {
    super();
    this.sessionInfo = sessionInfo;
  }

  /**
   * Attention, mode VERBOSE not synchronized; prints the size of taskQueue (how many posted yet unexecuted tasks).
   */
  private boolean VERBOSE;

  public boolean isVerbose() {
    return VERBOSE;
  }

  public void setVerbose(boolean verbose) {
    VERBOSE = verbose;
  }

  /**
   * Returns the session information of this worker.
   */
  public SessionInfo getSessionInfo() {
    return sessionInfo;
  }

  private int modalCounter;

  @Override
  protected boolean processSelectorKeys(boolean dataProcessed) throws IOException {
    // Queued tasks count as pending work
    synchronized (this) {
      if (!taskQueue.isEmpty()) {
        dataProcessed = true;
      }
    }
    return super.processSelectorKeys(dataProcessed);
  }

  @Override
  public void process() {
    try {
      // Only one thread may process at a time. A second caller gets IllegalStateException.
      synchronized (this) {
        if (workerThread != null) {
          throw new IllegalStateException("Another thread (" + workerThread + ") is already processing the worker");
        }
        workerThread = Thread.currentThread();
      }
      super.process();
    } finally {
      synchronized (this) {
        // The field is cleared only by the owning thread, so a rejected second caller does not
        // clear the owner's registration.
        if (workerThread == Thread.currentThread()) {
          workerThread = null;
        }
      }
    }
  }

  /**
   * Whether the current thread is the worker thread.
   */
  public boolean isWorkerThread() {
    return Thread.currentThread() == workerThread;
  }

  @Override
  protected boolean processOnce() {
    try {
      if (!super.processOnce()) {
        return false;
      }

      // Each task runs outside the lock, so it can post further tasks without blocking. Selector
      // keys are processed again after every task, and the loop stops when that reports no pending
      // work.
      do {
        WorkerTask<?, ?, ?> task;
        synchronized (this) {
          if (taskQueue.isEmpty()) {
            return true;
          }
          task = taskQueue.remove();
          if (VERBOSE) {
            System.out.println("Worker: processOnce: queue size = " + taskQueue.size());
          }
        }
        task.execute();
      } while (processSelectorKeys(true));

      return true;
    } catch (ClosedSelectorException e) {
      return false;
    } catch (IOException e) {
      ILog.SEVERE(getClass(), "Worker processOnce selector exception", e);
      return false;
    }
  }

  @Override
  public boolean dispose() {
    if (!super.dispose()) {
      return false;
    }
    WorkerTask<?, ?, ?>[] tasks, modalTasks;
    // Queued and modal tasks are copied under the lock and cancelled outside it. Only the task
    // queue is cleared here.
    synchronized (this) {
      tasks = taskQueue.toArray(new WorkerTask[taskQueue.size()]);
      modalTasks = this.modalTasks.toArray(new WorkerTask[this.modalTasks.size()]);
      taskQueue.clear();
    }
    for (WorkerTask<?, ?, ?> wt : tasks) {
      wt.cancel(true);
    }
    for (WorkerTask<?, ?, ?> wt : modalTasks) {
      wt.cancel(true);
    }
    return true;
  }

  public boolean post(final Runnable runnable) {
    return post(new WorkerTask<Void, Void, Void>() {
      @Override
      public Void execute(Void param1, Void param2) throws Exception {
        runnable.run();
        return null;
      }
    });
  }

  /**
   * Posts a new task to the worker thread.
   *  @return whether the task has been posted (false if the worker is already disposed of). */
  public synchronized boolean post(WorkerTask<?, ?, ?> workerTask) {
    synchronized (this) {
      if (isDisposed()) {
        ILog.SEVERE(getClass(), "WorkerTask not posted, worker is already disposed of");
        return false;
      }
      if (workerThread == null) {
        ILog.WARNING(getClass(), "WorkerTask posted, but worker thread has not started processing yet", workerTask);
      }
      // Every posted task gets the next sequence number. Posting before the worker thread starts
      // is allowed but logged.
      workerTask.setSequenceNumber(taskSequence++);
      taskQueue.offer(workerTask);
      if (VERBOSE) {
        System.out.println("Worker: post: queue size = " + taskQueue.size());
      }
    }
    wakeupSelector();
    return true;
  }

  /**
   * Posts a new task to the worker thread and waits for its execution (runs it directly when called on the worker thread).
   *  @return false if the worker is already disposed of or the task ended with an exception. */
  public boolean postAndWait(WorkerTask<?, ?, ?> workerTask) throws InterruptedException {
    // On the worker thread the task runs inline, because waiting here would block the only thread
    // that could execute it.
    if (Thread.currentThread() == workerThread) {
      if (isDisposed()) {
        return false;
      }
      if (!workerTask.getState().equals(WorkerTask.State.NOT_STARTED)) {
        throw new IllegalStateException("Task has already been posted");
      }
      // An inline run takes sequence number 0.
      workerTask.setSequenceNumber(0L);
      workerTask.execute();
    } else {
      if (!post(workerTask)) {
        return false;
      }
      workerTask.waitForTaskEnded();
    }
    return workerTask.getState() != WorkerTask.State.EXCEPTION;
  }

  /**
   * Posts a new task to the worker thread and waits a limited time for its execution.
   *  @return whether the task terminated (without unchecked exception) normally. */
  public boolean postAndWait(WorkerTask<?, ?, ?> workerTask, long timeoutMillis) throws InterruptedException {
    if (timeoutMillis <= 0) {
      throw new IllegalArgumentException("The time limit must be more than zero: " + timeoutMillis);
    }
    if (Thread.currentThread() == workerThread) {
      return postAndWait(workerTask);
    }
    if (!post(workerTask)) {
      return false;
    }
    // On timeout, a task still in the queue is removed and cancelled, and false is returned. A
    // task already taken by the worker returns false unless it has completed or failed in the
    // meantime.
    if (!workerTask.waitForTaskEnded(timeoutMillis)) {
      boolean removed;
      synchronized (this) {
        removed = taskQueue.remove(workerTask);
      }
      if (removed) {
        workerTask.cancel(false);
        return false;
      }
      WorkerTask.State state = workerTask.getState();
      if (state != WorkerTask.State.COMPLETED && state != WorkerTask.State.EXCEPTION) {
        return false;
      }
    }
    return workerTask.getState() != WorkerTask.State.EXCEPTION;
  }

  /**
   * Runs the runnable now when called on the worker thread, otherwise posts it.
   *  @return whether it has been run now. */
  public boolean runNowOrPost(final Runnable runnable) {
    checkDisposed();
    WorkerTask<Void, Void, Void> wt = new WorkerTask<Void, Void, Void>() {
      @Override
      public Void execute(Void param1, Void param2) throws Exception {
        runnable.run();
        return null;
      }
    };
    if (Thread.currentThread() == workerThread) {
      wt.execute();
      return true;
    } else {
      // The result of post is ignored, so a worker disposed after checkDisposed drops the runnable
      // and still returns false.
      post(wt);
      return false;
    }
  }

  private final PriorityQueue<WorkerTask<?, ?, ?>> taskQueue = new PriorityQueue<>(5);
  private final ArrayList<WorkerTask<?, ?, ?>> modalTasks = new ArrayList<>(3);
  private Thread workerThread;
  private long taskSequence;

  /**
   * Posts a new modal task to the worker thread.
   *  @return false if the worker is already disposed of, true if the wait is successful. */
  public boolean postModalWait(WorkerTask<?, ?, ?> workerTask) throws InterruptedException {
    // post is re-entered while this lock is held, since both lock this same object.
    synchronized (this) {
      if (!post(workerTask)) {
        return false;
      }
      // Modal IDs are incremented and kept within 14 bits (1 to 0x3fff); 0 marks a released task.
      modalCounter = (modalCounter % 0x3fff) + 1;
      workerTask.setModalID(modalCounter);
      modalTasks.add(workerTask);
    }
    boolean finished = false;
    // On the worker thread, tasks are processed nested until the task is released (modal ID reset
    // to 0), cancelled, or the worker is disposed or stops.
    if (Thread.currentThread() == workerThread) {
      while (processOnce() && !isDisposed()) {
        if (workerTask.isCancelled()) {
          removeModalTask(workerTask);
          return false;
        }
        if (workerTask.getModalID() == 0) {
          finished = true;
          break;
        }
      }
      if (!finished) {
        removeModalTask(workerTask);
        return false;
      }
    } else {
      if (!workerTask.waitForModalRelease()) {
        removeModalTask(workerTask);
        return false;
      }
    }
    return true;
  }

  private synchronized void removeModalTask(WorkerTask<?, ?, ?> workerTask) {
    modalTasks.remove(workerTask);
  }

  /**
   * Releases the modal task with the given modal ID.
   */
  public boolean releaseModal(int modalID, Object object) {
    WorkerTask<?, ?, ?> task = null;
    synchronized (this) {
      for (WorkerTask<?, ?, ?> wt : this.modalTasks) {
        if (wt.getModalID() == modalID) {
          task = wt;
          // The loop breaks right after removing, so the list is not iterated further after the
          // change.
          this.modalTasks.remove(wt);
          break;
        }
      }
    }
    if (task == null) {
      // An unknown or already released ID throws IllegalStateException.
      throw new IllegalStateException("Cannot find task with modalID " + modalID);
    }
    task.releaseModal(object);
    // Wakes the selector so a nested modal loop on the worker thread sees the release.
    wakeupSelector();
    return true;
  }
}
