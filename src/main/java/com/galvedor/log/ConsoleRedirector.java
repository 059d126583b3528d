package com.galvedor.log;

import com.galvedor.LogStreamRedirector;
import com.galvedor.Loggers;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.function.Consumer;

/**
 * Redirects System.out and System.err through bounded pipes to the loggers.
 */
public final class ConsoleRedirector {
	private static final Object LOCK = new Object();

	private static PrintStream savedOut;
	private static PrintStream savedErr;

	private static ConsoleRedirector stdoutRedirector;
	private static ConsoleRedirector stderrRedirector;

	private static Thread shutdownHook;
	private static volatile boolean shutdown;

	/**
	 * Redirects the ordinary and error outputs to the loggers and installs a
	 * shutdown hook that restores them.
	 * @return the original System.out and System.err
	 */
	public static PrintStream[] intialize() {
		synchronized (LOCK) {
			try {
				// A non-null savedOut means the streams are redirected.
				if (savedOut != null) throw new IllegalStateException("Already initialized");
				// shutdown is set by restore and by a failed initialization, so redirection
				// happens at most once per process.
				if (shutdown) throw new IllegalStateException("Already shutdown, cannot reinitialize");
				savedOut = System.out;
				stdoutRedirector = new ConsoleRedirector(3, "stdout");
				System.setOut(stdoutRedirector.stream);
				savedErr = System.err;
				stderrRedirector = new ConsoleRedirector(1, "stderr");
				System.setErr(stderrRedirector.stream);
				shutdownHook = new Thread(() -> restore(true));
				Runtime.getRuntime().addShutdownHook(shutdownHook);
				return new PrintStream[] {savedOut, savedErr};
			} catch (SecurityException e) {
				e.printStackTrace(savedErr != null ? savedErr : System.err);
				//reset the state and refuse any further initialization
				if (stdoutRedirector != null && System.out == stdoutRedirector.stream) System.setOut(savedOut);
				if (stderrRedirector != null && System.err == stderrRedirector.stream) System.setErr(savedErr);
				if (stdoutRedirector != null) stdoutRedirector.pipe.closeAndDrain();
				if (stderrRedirector != null) stderrRedirector.pipe.closeAndDrain();
				stderrRedirector = stdoutRedirector = null;
				savedErr = savedOut = null;
				shutdown = true;
				throw e;
			}
		}
	}

	/**
	 * Restores System.out/System.err and drains the pipes, if not already
	 * restored.
	 * @param fromShutdownHook true if called from the Runtime shutdown hook.
	 * @return false if nothing was redirected
	 */
	private static boolean restore (boolean fromShutdownHook) {
		try {
			synchronized (LOCK) {
				final ConsoleRedirector out = stdoutRedirector;
				final ConsoleRedirector err = stderrRedirector;
				// Returns false when not initialized or already restored, so the hook and an
				// explicit call restore only once.
				if (savedOut == null || savedErr == null || stdoutRedirector == null) return false;
				final Thread hook = shutdownHook;
				shutdownHook = null;
				//do not remove the hook when we come from it
				if (! fromShutdownHook && hook != null) Runtime.getRuntime().removeShutdownHook(hook);
				//redirection removed now to prevent loops
				stderrRedirector = null;
				stdoutRedirector = null;
				final PrintStream origOut = savedOut;
				final PrintStream origErr = savedErr;
				// The originals are put back before draining. The drop messages and stack traces
				// printed below then go to the real streams, not into the pipes being drained.
				System.setOut(savedOut);
				System.setErr(savedErr);
				savedOut = savedErr = null;
				//last chance: drain the pipes within a shared 2 second deadline,
				//bytes not delivered by then are reported as dropped
				final long limit = System.nanoTime() + 2_000_000_000L;
				out.drainPipe(limit, origOut);
				err.drainPipe(limit, origErr);
				shutdown = true;
			}
		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}
		return true;
	}

	private final PipeInputStream pipe;
	private final PrintStream stream;
	private final Thread pumpThread;

	private ConsoleRedirector (int type, String name) {
		this(name, new PipeInputStream(), line -> {
			//skip the lines that the redirector filter ignores
			if (! LogStreamRedirector.shouldIgnore(type, line)) Loggers.log(type, name, line);
		});
	}

	/**
	 * Starts a thread that passes each line written to the stream to the listener.
	 */
	ConsoleRedirector (String name, PipeInputStream pipe, Consumer<String> listener) {
		this.pipe = pipe;
		// With autoflush, each println flushes, which wakes the pump thread.
		stream = new PrintStream(new PipeOutputStream(this.pipe), true);
		pumpThread = VirtualThreads.getVirtualThreads().startThread(() -> {
			try (
				final BufferedReader in = new BufferedReader(
					new InputStreamReader(this.pipe)
				);
			) {
				while (true) {
					try {
						// readLine returns null only after closeAndDrain has closed the pipe.
						final String line = in.readLine();
						if (line == null) break;
						listener.accept(line);
					} catch (Throwable t) {
						// The trace goes to the saved System.err, because the redirected one feeds
						// this same pipe. After restore, savedErr is null and System.err is the
						// original again.
						final PrintStream err = savedErr;
						final PrintStream out = err != null ? err : System.err;
						t.printStackTrace(out);
					}
				}
			} catch (Throwable t) {
				final PrintStream err = savedErr;
				final PrintStream out = err != null ? err : System.err;
				t.printStackTrace(out);
			}
		}, name);
	}

	/**
	 * Waits until the pipe is drained or the deadline passes, then closes the
	 * pipe and waits for the pump thread until the deadline. The number of
	 * bytes not delivered is printed to the specified stream, if any.
	 * @return number of bytes dropped
	 */
	long drainPipe(long deadline, PrintStream printTo) {
		// Polls every 10 ms and stops early once the pipe is closed or emptied.
		while (
			! pipe.closedForWrite && pipe.available() > 0
			&& System.nanoTime() < deadline
		) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				break;
			}
		}
		//pending and already dropped bytes are counted, then the pipe is closed
		final long unwritten = pipe.closeAndDrain();
		// The remainder can be zero or negative after the deadline. join(0) would wait forever,
		// hence the minimum of 1 ms.
		final long left = (deadline - System.nanoTime()) / 1_000_000;
		try {
			pumpThread.join(Math.max(left, 1));
		} catch (Exception e) {}
		final long dropped = unwritten;
		if (dropped > 0 && printTo != null) {
			printTo.println(PipeInputStream.droppedMessage(dropped));
		}
		return dropped;
	}

	/**
	 * Returns the original System.err while it is redirected, else null.
	 */
	public static PrintStream getRealStdErr() {
		final ConsoleRedirector err = stderrRedirector;
		// Returns null if someone else has replaced System.err since redirection.
		if (err != null && System.err == err.stream) return savedErr ;
		return null;
	}
}
