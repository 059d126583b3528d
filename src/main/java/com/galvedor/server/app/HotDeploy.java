/*
 * Detects changes in an application's source files and directories so a reload can be decided.
 * Callers first register files and directory trees through watchFiles, addFile or addDirectory,
 * which record a FileSnapshot of each under the snapshots lock; startWatch then registers the
 * recorded directories with a WatchService and runs watchLoop on a separate thread. Events set the
 * volatile changed flag and lastChangeTime, and isSettled reports a change only once no further
 * event arrived for settleTime milliseconds. stopWatch closes the service and interrupts the loop,
 * while reset also drops every snapshot, so files must be registered again before the next
 * startWatch.
 */
package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Hot deploy watch of the source directories of an application.
 */
public class HotDeploy {

	/**
	 * Shared empty result, returned for an unreadable directory listing and for a directory that
	 * is already watched.
	 */
	private static final File[] emptyFiles = new File[0];

	private static final WatchEvent.Kind<?>[] watchKinds = new WatchEvent.Kind<?>[] {
			StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
			StandardWatchEventKinds.ENTRY_MODIFY};

	/**
	 * Quiet period in milliseconds, compared against System.currentTimeMillis in isSettled.
	 */
	public static final long DEFAULT_SETTLE_TIME = 2000;

	private static volatile long settleTime = DEFAULT_SETTLE_TIME;

	public static long getSettleTime() {
		return settleTime;
	}

	private final AppDefinition definition;

	/**
	 * Guarded, like snapshots, by synchronizing on snapshots; only the directories in this set are
	 * registered by startWatch.
	 */
	private final HashSet<File> watchedDirectories = new HashSet<>();

	/**
	 * Keys are files or directories; a directory entry holds its listing and a file entry its
	 * length and modification time.
	 */
	private final HashMap<File, FileSnapshot> snapshots = new HashMap<>();

	private volatile WatchService watchService;

	private volatile Thread watchThread;

	/**
	 * Set by events and checkChanged, cleared only by clearChanged; written by the watch thread
	 * and read by callers, hence volatile.
	 */
	private volatile boolean changed;

	private volatile long lastChangeTime;

	HotDeploy(AppDefinition definition) {
		this.definition = definition;
	}

	/**
	 * Add a watched file: additionally the directory of that file is watched to
	 * see the changes of that file.
	 */
	public void addFile(File file) {
		if (file.isDirectory()) {
			addDirectory(file);
			return;
		}
		synchronized (snapshots) {
			// The parent is watched because a WatchService reports entries of directories, not
			// single files.
			final File directory = file.getParentFile();
			if (directory != null) {
				addDirectory(directory);
			}
			// Replacing an earlier snapshot of the same file makes its current length and time the
			// new baseline.
			snapshots.put(file, new FileSnapshot(file));
		}
	}

	/**
	 * Add a watched directory with its current content.
	 * 
	 * @return the content files of the added watched directory (empty when
	 *         directory watch is already added, never {@code null})
	 */
	public File[] addDirectory(File directory) {
		synchronized (snapshots) {
			// The set's add returns false for a directory already watched, which keeps its first
			// snapshot and yields no files, so watchTree does not descend twice.
			if (watchedDirectories.add(directory)) {
				File[] files = directory.listFiles();
				if (files == null) {
					files = emptyFiles;
				}
				snapshots.put(directory, new FileSnapshot(directory, files));
				return files;
			}
		}
		return emptyFiles;
	}

	/**
	 * Add a watched directory with the given content files.
	 * 
	 * @return the given content files (empty when directory watch is already
	 *         added, never {@code null})
	 */
	public File[] addDirectory(File directory, File[] files) {
		synchronized (snapshots) {
			if (watchedDirectories.add(directory)) {
				if (files == null) {
					files = emptyFiles;
				}
				snapshots.put(directory, new FileSnapshot(directory, files));
				return files;
			}
		}
		return emptyFiles;
	}

	/**
	 * Depth first walk: subdirectories recurse, files are added with their own snapshots.
	 */
	private void watchTree(File directory) {
		for (final File file : addDirectory(directory)) {
			if (file.isDirectory()) {
				watchTree(file);
			} else {
				addFile(file);
			}
		}
	}

	void watchFiles(Set<File> srcFiles) {
		for (final File file : srcFiles) {
			if (file.isDirectory()) {
				watchTree(file);
			} else {
				addFile(file);
			}
		}
	}

	void startWatch() {
		try {
			if (watchService != null) {
				ILog.SEVERE(getClass(), "HotDeply error: already started watching for application ID "
						+ definition.id);
				return;
			}
			watchService = FileSystems.getDefault().newWatchService();
			try {
				// recursive watch of a directory tree, where the JDK supports it
				final WatchEvent.Modifier modifier = ((WatchEvent.Modifier[]) getClass()
						.getClassLoader()
						.loadClass("com.sun.nio.file.ExtendedWatchEventModifier")
						.getEnumConstants())[0];
				// Canonical paths are sorted by string so a parent comes before its
				// subdirectories, and a path under the last registered start is skipped because
				// the tree registration of that start covers it; for example /src, /src/a and /tmp
				// register only /src and /tmp.
				final ArrayList<Path> directories = new ArrayList<>();
				for (final File directory : watchedDirectories) {
					directories.add(Utilities.getCanonicalFile(directory).toPath());
				}
				directories
						.sort((final Path p1, final Path p2) -> p1.toString().compareTo(p2.toString()));
				Path start = null;
				for (final Path path : directories) {
					if (start == null) {
						start = path;
					} else if (path.startsWith(start)) {
						continue;
					} else {
						start = path;
					}
					start.register(watchService, watchKinds, modifier);
				}
			} catch (final Throwable ex) {
				// Reached when the modifier class cannot be loaded or a tree registration is
				// refused; each directory is then registered alone, which covers a tree because
				// watchTree added every directory of it to watchedDirectories.
				for (final File directory : watchedDirectories) {
					directory.toPath().register(watchService, watchKinds);
				}
			}
			ILog.INFO(getClass(),
					"Begin hot deploy watch of app ID \"" + definition.id + "\"");
			VirtualThreads.getVirtualThreads().startThread(() -> {
				watchLoop();
			}, "HotDeploy-" + definition.id, 1);
		} catch (final Throwable ex) {
			ILog.SEVERE(getClass(),
					"Failed starting hot deploy watch service for app ID \"" + definition.id
							+ "\"",
					ex);
			// Clears watchService again, so a later startWatch can retry.
			stopWatch();
		}
	}

	boolean isSettled() {
		// With the default 2000 and an event at time 10000, this is false at 11500 and true from
		// 12000 on, provided changed was set.
		return changed && System.currentTimeMillis() - lastChangeTime >= settleTime;
	}

	void clearChanged() {
		changed = false;
	}

	private void watchLoop() {
		// Remembered so stopWatch can interrupt a blocking take.
		watchThread = Thread.currentThread();
		WatchService service = watchService;
		while (service != null) {
			final WatchKey key;
			try {
				key = service.take();
			} catch (final InterruptedException ex) {
				break;
			} catch (final ClosedWatchServiceException cwsex) {
				// the watch service is closed
				return;
			}
			final Path dir = (Path) key.watchable();
			for (final WatchEvent<?> event : key.pollEvents()) {
				final WatchEvent.Kind<?> kind = event.kind();
				// An overflow means events were lost, so all snapshots are compared instead of a
				// single file.
				if (kind == StandardWatchEventKinds.OVERFLOW) {
					final boolean wasChanged = changed;
					lastChangeTime = System.currentTimeMillis();
					final boolean changed = checkChanged(null);
					if (changed && !wasChanged) {
						ILog.INFO(getClass(),
								"App ID \"" + definition.id
										+ "\" hot deploy changed (multiple resources): reloading of app is required");
					}
				} else {
					final File file = dir.resolve((Path) event.context()).toFile();
					final boolean wasChanged = changed;
					lastChangeTime = System.currentTimeMillis();
					if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
						// Only the first change since clearChanged is logged, so a burst of events
						// gives one message.
						if (!wasChanged) {
							ILog.INFO(getClass(),
									"App ID \"" + definition.id + "\" hot deploy created "
											+ (file.isDirectory() ? "directory" : "file") + " "
											+ file.getPath() + ": reloading of app is required");
						}
						// Creation and deletion count as a change without any snapshot comparison.
						changed = true;
					} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
						if (!wasChanged) {
							ILog.INFO(getClass(),
									"App ID \"" + definition.id + "\" hot deploy deleted "
											+ (file.isDirectory() ? "directory" : "file") + " "
											+ file.getPath() + ": reloading of app is required");
						}
						changed = true;
					} else {
						// A modify event counts only if that file's snapshot, or any other
						// snapshot, differs; a write that keeps length and modification time
						// leaves changed as it was.
						checkChanged(file);
						if (!wasChanged) {
							ILog.INFO(getClass(),
									"App ID \"" + definition.id + "\" hot deploy changed "
											+ (file.isDirectory() ? "directory" : "file") + " "
											+ file.getPath() + (changed
													? ": reloading of app is required"
													: ": no change of app"));
						}
					}
				}
			}
			// Without reset the key is not signalled again, so no further events of that directory
			// would be delivered.
			key.reset();
		}
		// Reached after an interrupt, so the service is closed here as well.
		stopWatch();
	}

	/**
	 * Stops at the first differing snapshot; the snapshots are not refreshed here, so a difference
	 * once found is found again by later checks until reset clears them.
	 */
	private boolean checkChanged(File file) {
		synchronized (snapshots) {
			if (file != null) {
				final FileSnapshot snapshot = snapshots.get(file);
				if (snapshot != null && snapshot.hasChanged()) {
					changed = true;
					return true;
				}
			}
			for (final FileSnapshot snapshot : snapshots.values()) {
				if (snapshot.hasChanged()) {
					changed = true;
					return true;
				}
			}
			return false;
		}
	}

	void reset() {
		stopWatch();
		synchronized (snapshots) {
			snapshots.clear();
			watchedDirectories.clear();
		}
	}

	/**
	 * watchService is cleared before closing so a second call returns at once; closing ends a
	 * blocking take with ClosedWatchServiceException, and the interrupt covers the thread
	 * otherwise.
	 */
	private void stopWatch() {
		WatchService service = watchService;
		watchService = null;
		if (service == null) {
			return;
		}
		try {
			service.close();
		} catch (final IOException ioex) {
		}
		ILog.INFO(getClass(), "End hot deploy watch of app ID \"" + definition.id + "\"");
		final Thread thread = watchThread;
		watchThread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Baseline state of one file or directory; a null children array marks a file snapshot.
	 */
	private static class FileSnapshot {

		private final File file;

		private long length;

		private long lastModified;

		private File[] children;

		private FileSnapshot(File file) {
			this.file = file;
			// A path that is neither a file nor a readable directory, such as a missing one, gets
			// an empty listing and is then compared as a directory.
			if (file.isFile()) {
				this.length = file.length();
				this.lastModified = file.lastModified();
			} else {
				children = file.listFiles();
				if (children == null) {
					children = emptyFiles;
				}
			}
		}

		private FileSnapshot(File directory, File[] files) {
			this.file = directory;
			this.children = files;
		}

		private boolean hasChanged() {
			if (children == null) {
				return file.length() != length || file.lastModified() != lastModified;
			}
			File[] files = file.listFiles();
			if (files == null) {
				files = emptyFiles;
			}
			// Compared element by element in order, so the same files listed in another order also
			// count as a change.
			return !Arrays.equals(files, children);
		}

	}

}
