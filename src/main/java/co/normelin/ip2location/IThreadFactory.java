package co.normelin.ip2location;

/**
 * Factory interface for creating threads.
 *
 * <p>This allows customization of thread properties for the background executor.
 */
@FunctionalInterface
public interface IThreadFactory {

    /**
     * Creates a new thread.
     *
     * @param runnable        the task to run in the thread
     * @param name            the thread name
     * @param daemon          whether to create a daemon thread
     * @return configured thread (not started)
     */
    Thread newThread(Runnable runnable, String name, boolean daemon);

    /**
     * Creates a default platform (non-virtual) thread factory.
     */
    static IThreadFactory defaultFactory() {
        return (runnable, name, daemon) -> {
            // The thread inherits priority and, until setDaemon runs, daemon status from the
            // calling thread. setDaemon is legal here only because the thread is not yet started.
            Thread t = new Thread(runnable, name);
            t.setDaemon(daemon);
            return t;
        };
    }

    /**
     * Creates a virtual thread factory.
     *
     * <p>Virtual threads are lightweight and suitable for I/O-bound tasks.
     */
    static IThreadFactory virtualFactory() {
        // The daemon flag is ignored: virtual threads are always daemon threads, and
        // setDaemon(false) on one throws IllegalArgumentException.
        return (runnable, name, daemon) -> Thread.ofVirtual().name(name).unstarted(runnable);
    }

    /**
     * Creates a default platform thread factory with an exception handler.
     *
     * @param handler        the handler for uncaught exceptions
     */
    static IThreadFactory defaultWithExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        return withExceptionHandler(defaultFactory(), handler);
    }

    /**
     * Wraps the given {@link IThreadFactory} with an {@link java.lang.Thread.UncaughtExceptionHandler}.
     *
     * @param factory        the base factory
     * @param handler        the handler for uncaught exceptions
     */
    static IThreadFactory withExceptionHandler(IThreadFactory factory, Thread.UncaughtExceptionHandler handler) {
        return (runnable, name, daemon) -> {
            // The handler is set after the base factory builds the thread, so it replaces any
            // handler that factory installed. This works for platform and virtual threads alike.
            Thread t = factory.newThread(runnable, name, daemon);
            t.setUncaughtExceptionHandler(handler);
            return t;
        };
    }
}
