package com.galvedor.server.push.engine;

import com.galvedor.ILog;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A watch-service based file watcher: a single daemon thread detects creations,
 * modifications and deletions of the files registered with it and runs their callbacks.
 * <p>
 * Events arriving within {@link #DEBOUNCE_MILLIS} ms of each other are coalesced, so
 * each callback runs once per burst. An OVERFLOW within a directory triggers all
 * callbacks registered for it.
 */
public final class PushFileWatcher implements AutoCloseable {
    /** Events within this window are coalesced to a single run of each callback. */
    public static final long DEBOUNCE_MILLIS = 300;

    private final String threadName;
    private final WatchService watchService;
    /** directory absolute path -> file name -> callback; guarded by this. */
    private final Map<Path, Map<Path, Runnable>> callbacks = new HashMap<>();
    /** directory absolute path -> registered watch key; guarded by this. */
    private final Map<Path, WatchKey> watchKeys = new HashMap<>();
    private volatile boolean closed;
    private volatile Thread thread;

    public PushFileWatcher(String threadName) throws IOException {
        this.threadName = threadName;
        watchService = FileSystems.getDefault().newWatchService();
    }

    /**
     * Registers the file whose modifications are to run the callback. Multiple callbacks
     * for the same path replace each other. The file does not need to exist yet — its
     * directory must, so the creation of the file is observed.
     */
    public synchronized void watch(Path path, Runnable callback) throws IOException {
        // Normalized so that different spellings of one file reach the same entry, and so that the
        // directory key equals the path that key.watchable() later returns in the loop.
        path = path.toAbsolutePath().normalize();
        Path directory = path.getParent();
        if ((directory == null) || !Files.isDirectory(directory))
            throw new IOException("the directory of " + path + " does not exist");
        // One watch key per directory is shared by all the watched files in it. Later files of
        // that directory only add a callback.
        if (!watchKeys.containsKey(directory)) {
            watchKeys.put(directory, directory.register(watchService, new WatchEvent.Kind<?>[] {
                    StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY }));
        }
        // Keyed by file name only, because an event's context is the name relative to the watched
        // directory.
        callbacks.computeIfAbsent(directory, k -> new HashMap<>()).put(path.getFileName(), callback);
    }

    /**
     * Removes the callback registered for the file. The directory's watch is kept for as
     * long as any other file of that directory is watched.
     *
     * @return True if a callback was registered for the file.
     */
    public synchronized boolean unwatch(Path path) {
        path = path.toAbsolutePath().normalize();
        Path directory = path.getParent();
        Map<Path, Runnable> directoryCallbacks = ((directory != null) ? callbacks.get(directory) : null);
        if ((directoryCallbacks == null) || (directoryCallbacks.remove(path.getFileName()) == null))
            return false;
        // The last callback of the directory is gone, so its key is cancelled and the directory's
        // events stop arriving.
        if (directoryCallbacks.isEmpty()) {
            callbacks.remove(directory);
            WatchKey key = watchKeys.remove(directory);
            if (key != null)
                key.cancel();
        }
        return true;
    }

    /** The number of registered callbacks. */
    public synchronized int size() {
        int result = 0;
        for (Map<Path, Runnable> directoryCallbacks : callbacks.values())
            result += directoryCallbacks.size();
        return result;
    }

    /** Starts the watcher thread. */
    public synchronized void start() {
        // A watcher runs at most once. After close() the watch service is closed, so a restart is
        // refused too.
        if ((thread != null) || closed)
            throw new IllegalStateException("watcher is " + (closed ? "closed" : "started"));
        thread = Thread.ofPlatform().name(threadName).daemon(true).unstarted(this::watchLoop);
        thread.start();
    }

    /** The watcher thread, or null if it has not been started or has ended. */
    public Thread getThread() {
        return thread;
    }

    /** True after {@link #close()}: from then on no further callback is started. */
    public boolean isClosed() {
        return closed;
    }

    /** Stops the watcher thread and the watch service. */
    @Override
    public void close() {
        // Set before the service is closed, so the loop and runCallbacks see it once take()/poll
        // wakes with ClosedWatchServiceException.
        closed = true;
        try {
            watchService.close();
        } catch (IOException e) {
            ILog.WARNING(getClass(), "Failed closing the file watch service " + threadName, ILog.developmentStack(e));
        }
    }

    private void watchLoop() {
        // A set, so a callback hit by several events in one burst runs once. Insertion order keeps
        // the order in which files first changed.
        Set<Runnable> pending = new LinkedHashSet<>();
        try {
            while (!closed) {
                // With nothing pending, the thread blocks without limit. Otherwise each event
                // restarts the wait: events at 0, 200 and 400 ms run the callbacks at about 700
                // ms.
                WatchKey key = pending.isEmpty() ? watchService.take() : watchService.poll(DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
                if (key == null) {
                    // quiet period ended: perform the coalesced modifications
                    runCallbacks(pending);
                    continue;
                }
                Path directory = (Path)key.watchable();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        // a directory's events may have been dropped:
                        // every registered file of it is treated as modified
                        synchronized (this) {
                            Map<Path, Runnable> directoryCallbacks = callbacks.get(directory);
                            if (directoryCallbacks != null)
                                pending.addAll(directoryCallbacks.values());
                        }
                        continue;
                    }
                    Runnable callback = findCallback(directory, (Path)event.context());
                    if (callback != null)
                        pending.add(callback);
                }
                // A key must be reset to deliver further events. Without the reset, this directory
                // would go silent after its first batch.
                if (!key.reset()) {
                    // the watch key of a deleted or unreachable directory is no longer valid
                    ILog.WARNING(getClass(), "The directory " + directory + " is no longer watchable; changes to its files are not detected until the server restarts");
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // close(): the pending modifications are dropped
        } finally {
            // Lets getThread() report the ended thread. start() still refuses because closed is
            // set.
            thread = null;
        }
    }

    /**
     * Synchronized for the same reason as the OVERFLOW lookup. The file name is null-checked
     * because an event may have no context.
     */
    private synchronized Runnable findCallback(Path directory, Path fileName) {
        Map<Path, Runnable> directoryCallbacks = callbacks.get(directory);
        return ((directoryCallbacks != null) && (fileName != null)) ? directoryCallbacks.get(fileName) : null;
    }

    /**
     * Runs on the watcher thread without holding the monitor, so a callback may call
     * watch/unwatch. A slow callback delays the next events.
     */
    private void runCallbacks(Set<Runnable> pending) {
        for (Runnable callback : pending) {
            // Checked per callback so that close() also cuts a running burst short.
            if (closed)
                break;
            try {
                callback.run();
            } catch (Throwable t) {
                ILog.SEVERE(getClass(), "A file change callback failed", t);
            }
        }
        pending.clear();
    }
}
