/*
 * Checks a Worker run by a thread of a session's VirtualThreadGroup. Tasks see that session as
 * current, queued tasks run lowest priority value first, and a failing task shows up in the result
 * of postAndWait and in its state. After dispose the thread ends and post refuses new tasks.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class WorkerTest {

	@Test
	void tasksRunOnTheWorkerThreadOfTheSessionGroup() throws Exception {
		final SessionInfo session = new SessionInfo(null);
		final Worker worker = new Worker(session);
		final VirtualThreadGroup group = new VirtualThreadGroup(ThreadGroupType.APP_SESSION, "app", session);
		// The worker's process method becomes the body of the thread, so posted tasks run on this
		// one thread.
		final Thread thread = group.startThread(worker::process, "<worker>", 6);
		final List<String> ran = new CopyOnWriteArrayList<>();
		final CountDownLatch hold = new CountDownLatch(1);
		final AtomicReference<SessionInfo> seen = new AtomicReference<>();
		try {
			// This first task blocks on the latch and holds the thread, so the next two posts
			// queue up before either can run.
			assertTrue(worker.post(() -> {
				seen.set(SessionInfo.getSessionInfo());
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}));
			// Queued behind the running task: the lower priority value runs first.
			worker.post(task(ran, "late", 10));
			worker.post(task(ran, "early", 0));
			// Releasing the latch lets the queued tasks run in order of priority value.
			hold.countDown();
			// Its priority value is above the others', so it runs last.
			final WorkerTask<Object, Object, Object> failing = new WorkerTask<>(null, null, null, 20) {
				@Override
				public Object execute(Object id, Object param) throws Exception {
					throw new Exception("fails");
				}
			};
			// postAndWait blocks until the task ends and returns false here because the task
			// threw.
			assertFalse(worker.postAndWait(failing));
			assertEquals(WorkerTask.State.EXCEPTION, failing.getState());
			// By the time the failing task has ended, both earlier tasks have run, early first.
			assertEquals(List.of("early", "late"), ran);
			assertSame(session, seen.get());
		} finally {
			assertTrue(worker.dispose());
		}
		thread.join(5000);
		assertFalse(thread.isAlive());
		// Once the worker is disposed, post returns false.
		assertFalse(worker.post(task(ran, "after", 0)));
	}

	/**
	 * Builds a task with the given priority value that only appends its name to ran.
	 */
	private static WorkerTask<Object, Object, Object> task(List<String> ran, String name, int priority) {
		return new WorkerTask<>(null, null, null, priority) {
			@Override
			public Object execute(Object id, Object param) {
				ran.add(name);
				return null;
			}
		};
	}
}
