package com.galvedor.server.secrets;

import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ISecretsStore;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.SecretsContexts;
import com.galvedor.prop.SecretsStores;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Lifecycle manager of the local secrets file: it builds a {@link SecretsStore}
 * (or a lazy store that opens it on demand) and installs it as global
 * {@link SecretsStores static store}.
 * 
 * <p>
 * On an opening failure an error is logged and the application keeps running
 * without the store: every secret-marked member stays unconfigured.
 * </p>
 */
public final class SecretsLifecycle {

	/**
	 * The changes listener: refreshes the live contexts.
	 */
	private static final Consumer<Set<String>> changeListener = SecretsContexts::storeChanged;

	/** The installed store (lazy wrapper or a directly {@linkplain #openServerStore opened} one), if any. */
	private static ISecretsStore installedStore;

	/**
	 * Prevents instantiation.
	 */
	private SecretsLifecycle() {}

	/**
	 * Installs the secrets store of a server application as global {@link SecretsStores static
	 * store}: lazy opening at {@link SecretsStore#defaultFile() the default path}, 10 s timeout
	 * and changes following.
	 * 
	 * @return The installed store (lazy wrapper: the maybe-{@code null} file store can be retrieved through
	 * {@link #fileStore(ISecretsStore)}).
	 */
	public static ISecretsStore installServerStore(PropFactory propFactory) {
		// The null file selects the default path when the store is first opened. 10000 is the
		// opening timeout in milliseconds, and true makes the store follow changes of the file.
		return installServerStore(null, propFactory, 10000L, true);
	}

	/**
	 * Installs the lazily opened secrets store of a server application as global {@link
	 * SecretsStores static store}. The live contexts are notified of the store's changes.
	 * 
	 * @param file The file, {@code null} for the {@link SecretsStore#defaultFile() default file}.
	 * @param propFactory The prop factory used upon opening.
	 * @param fileTimeoutInMillis The timeout passed to the store upon opening.
	 * @param checkFileChanges {@code true} if the store must detect changes of the file.
	 * @return The installed store (lazy wrapper: the maybe-{@code null} file store can be retrieved through
	 * {@link #fileStore(ISecretsStore)}).
	 */
	public static ISecretsStore installServerStore(Path file, PropFactory propFactory, long fileTimeoutInMillis,
		boolean checkFileChanges) {
		// The last argument true registers the live contexts as change listener once the lazy
		// store really opens its file.
		return installStore(new LazySecretsStore(file, propFactory, fileTimeoutInMillis, checkFileChanges, true));
	}

	/**
	 * Installs the secrets store of an <em>interactive</em> local application — typically the
	 * designer — as global {@link SecretsStores static store}: lazy opening at {@link
	 * SecretsStore#defaultFile() the default path}, 10 s timeout and changes following.
	 * 
	 * @return The installed store (lazy wrapper: the maybe-{@code null} file store can be retrieved through
	 * {@link #fileStore(ISecretsStore)}).
	 */
	public static ISecretsStore installDesignerStore(PropFactory propFactory) {
		return installDesignerStore(null, propFactory, 10000L, true);
	}

	/**
	 * Installs the secrets store of an interactive local application as global {@link
	 * SecretsStores static store}. Unlike the server store, the live contexts are not
	 * registered as change listener.
	 * 
	 * @param file The file, {@code null} for the {@link SecretsStore#defaultFile() default file}.
	 * @param propFactory The prop factory used upon opening.
	 * @param fileTimeoutInMillis The timeout passed to the store upon opening.
	 * @param checkFileChanges {@code true} if the store must detect changes of the file.
	 * @return The installed store (lazy wrapper: the maybe-{@code null} file store can be retrieved through
	 * {@link #fileStore(ISecretsStore)}).
	 */
	public static ISecretsStore installDesignerStore(Path file, PropFactory propFactory, long fileTimeoutInMillis,
		boolean checkFileChanges) {
		// The last argument false opens the file without registering the live contexts, so they
		// are not refreshed on file changes.
		return installStore(new LazySecretsStore(file, propFactory, fileTimeoutInMillis, checkFileChanges, false));
	}

	/**
	 * Opens <em>immediately</em> the secrets store of a server application, installs it as global
	 * {@link SecretsStores static store} and returns it.
	 * 
	 * @param file The file to open.
	 * @param propFactory The prop factory used upon opening.
	 * @param fileTimeoutInMillis The timeout passed to the store upon opening.
	 * @param checkFileChanges {@code true} if the store must detect changes of the file.
	 * @return The opened store, or {@code null} upon failure (an error is logged).
	 */
	public static synchronized SecretsStore openServerStore(Path file, PropFactory propFactory,
		long fileTimeoutInMillis, boolean checkFileChanges) {
		Objects.requireNonNull(propFactory, "propFactory");
		// The previous store is released first. If the opening below fails, no store at all stays
		// installed, not even the previous one.
		dispose(); // a store already installed (e.g. lazy) is discarded
		// Unlike the lazy store, a null file is not replaced here by the default path; it is
		// passed as is.
		SecretsStore store = openStore(file, propFactory, fileTimeoutInMillis, checkFileChanges, true);
		// On failure nothing is installed and installedStore stays null after the dispose above.
		if (store != null) {
			SecretsStores.install(store);
			installedStore = store;
		}
		return store;
	}

	/**
	 * Immediately saves the installed secrets file store.
	 * 
	 * @return The result of the file store's flush, or {@code true} if no file store has been
	 *         instantiated.
	 */
	public static boolean flush() {
		// Flushing outside the lock keeps a slow file write from blocking install and dispose
		// calls.
		ISecretsStore store; // fetch a snapshot under the lock, flush outside of it
		synchronized (SecretsLifecycle.class) {
			store = installedStore;
		}
		// For a lazy store never opened, this is null and flush returns true without opening
		// anything.
		SecretsStore fileStore = fileStore(store);
		return fileStore == null || fileStore.flush();
	}

	/**
	 * Uninstalls the installed store: it is removed from the global stores, and an opened file
	 * store has its changes listener released and is disposed of. Does nothing if no store is installed.
	 */
	public static synchronized void dispose() {
		// The field is cleared before the store is released, so a later install never sees the old
		// store.
		ISecretsStore installed = installedStore;
		installedStore = null;
		if (installed == null)
			return;
		SecretsStores.uninstall(installed);
		if (installed instanceof SecretsStore opened)
			disposeStore(opened);
		else if (installed instanceof LazySecretsStore lazy)
			lazy.releaseStore(); // its opened store (if any) is disposed of
	}

	/**
	 * @return The installed store, {@code null} if none is installed. A lazy store is returned as is: its opening
	 * occurs only when its contents is really needed.
	 */
	public synchronized static ISecretsStore getInstalled() {
		return installedStore;
	}

	/**
	 * @param store A store, or {@code null}.
	 * @return The underlying actual file store, {@code null} if none has been lazily retrieved yet (or if the
	 * given store is not a file store).
	 */
	public static SecretsStore fileStore(ISecretsStore store) {
		// Only peeks at a lazy store: it never triggers the file opening.
		return store instanceof LazySecretsStore lazy ? lazy.peekStore() : (store instanceof SecretsStore direct ? direct : null);
	}

	/**
	 * Installs a new lazy store as global store (disposing the previously installed one).
	 * 
	 * @param lazy The lazy store to install.
	 * @return The installed lazy store.
	 */
	private static synchronized ISecretsStore installStore(LazySecretsStore lazy) {
		// Releasing first keeps at most one store installed; the previous lazy store's opened file
		// store, if any, is disposed of.
		dispose();
		SecretsStores.install(lazy);
		installedStore = lazy;
		return lazy;
	}

	/**
	 * Opens the secrets file, logging the outcome.
	 * 
	 * @param file The file to open.
	 * @param propFactory The prop factory of the application.
	 * @param fileTimeoutInMillis The timeout passed to the store upon opening.
	 * @param checkFileChanges {@code true} if the store must detect changes of the file.
	 * @param propLock {@code true} if the live contexts are registered as change listener of the store.
	 * @return The store, or {@code null} upon failure (an error is logged).
	 */
	private static SecretsStore openStore(Path file, PropFactory propFactory, long fileTimeoutInMillis,
		boolean checkFileChanges, boolean propLock) {
		try {
			SecretsStore store = SecretsStore.open(file, propFactory, fileTimeoutInMillis, checkFileChanges);
			if (propLock)
				store.addChangeListener(changeListener); // keeps the live contexts up to date
			ILog.INFO(SecretsLifecycle.class, "The secrets store " + store + " is open");
			return store;
		} catch (IOException e) {
			ILog.SEVERE(SecretsLifecycle.class, "The secrets store " +
				file + " cannot be opened (" + e.getMessage() +
				"): this process runs without it, and every secret-marked member stays unconfigured");
			return null;
		}
	}

	/**
	 * Releases an opened secrets store: detaches the changes listener then disposes of it.
	 * 
	 * @param store The store to dispose of.
	 */
	private static void disposeStore(SecretsStore store) {
		// The listener is detached first, so the live contexts no longer receive notifications
		// from this store.
		store.removeChangeListener(changeListener);
		store.dispose();
	}

	// INNER CLASS

	/**
	 * Store built at installation time, which opens its {@linkplain SecretsStore secrets store}
	 * only when its contents is really needed.
	 */
	static final class LazySecretsStore implements ISecretsStore {

		/** The file to open (maybe-{@code null} for {@link SecretsStore#defaultFile() the default path}). */
		private final Path file;
		/** The prop factory of the opening. */
		private final PropFactory propFactory;
		/** The timeout passed to the store upon opening. */
		private final long fileTimeoutInMillis;
		/** {@code true} if the store must detect changes of the file. */
		private final boolean checkFileChanges;
		/** {@code true} if the live contexts are registered as change listener of the opened store. */
		private final boolean withNullLock;
		/** The opened store, if any. */
		private SecretsStore store;
		/** {@code true} after an opening attempt failure: the opening is not reattempted. */
		private boolean openFailed;
		/** {@code true} after disposal: the store is not opened anymore. */
		private boolean disposed;

		/**
		 * Constructor.
		 * 
		 * @param file The file, {@code null} for the default file.
		 * @param propFactory The prop factory of the application.
		 * @param fileTimeoutInMillis The timeout passed to the store upon opening.
		 * @param checkFileChanges {@code true} if the store must detect changes of the file.
		 * @param withNullLock {@code true} if the live contexts are registered as change listener.
		 */
		LazySecretsStore(Path file, PropFactory propFactory, long fileTimeoutInMillis, boolean checkFileChanges,
			boolean withNullLock) {
			this.file = file;
			this.propFactory = Objects.requireNonNull(propFactory, "propFactory");
			this.fileTimeoutInMillis = fileTimeoutInMillis;
			this.checkFileChanges = checkFileChanges;
			this.withNullLock = withNullLock;
		}

		/**
		 * Opens the secrets file upon first access. A vain opening is not reattempted.
		 * 
		 * @return The opened store, {@code null} if the opening failed (the failure is already logged).
		 */
		synchronized SecretsStore ensureOpened() {
			// No opening happens once the store is open, once an attempt has failed, or after
			// releaseStore.
			if (store == null && !openFailed && !disposed) {
				// The null file is resolved to the default path only at opening time, not at
				// construction.
				store = openStore(file != null ? file : SecretsStore.defaultFile(), propFactory, fileTimeoutInMillis,
					checkFileChanges, withNullLock);
				// A failure is sticky: the file is not reopened until a new lazy store is
				// installed.
				openFailed = store == null;
			}
			return store;
		}

		/**
		 * The store actually opened, if any — without triggering any opening.
		 * 
		 * @return The opened store, {@code null} if none has been lazily retrieved yet (or if
		 * the opening failed).
		 */
		synchronized SecretsStore peekStore() {
			return store;
		}

		@Override
		public String get(String id) {
			SecretsStore opened = ensureOpened();
			// Reads degrade to null or false when the store cannot be opened, while writes throw
			// through requireStore.
			return opened != null ? opened.get(id) : null;
		}

		@Override
		public boolean has(String id) {
			SecretsStore opened = ensureOpened();
			return opened != null && opened.has(id);
		}

		@Override
		public void put(String id, String secret) {
			// Throws IllegalStateException if the file could not be opened.
			requireStore().put(id, secret);
		}

		@Override
		public void putProp(String id, GProp<?> prop) {
			requireStore().putProp(id, prop);
		}

		@Override
		public void remove(String id) {
			requireStore().remove(id);
		}

		/**
		 * Never opened yet means not read-only here: false is reported even though a later opening
		 * may fail.
		 */
		@Override
		public synchronized boolean isReadOnly() {
			// no opening is triggered
			return disposed || openFailed || (store != null && store.isReadOnly());
		}

		/**
		 * @return The store actually opened, opening it upon first access.
		 * @throws IllegalStateException if the opening failed.
		 */
		private SecretsStore requireStore() {
			SecretsStore opened = ensureOpened();
			if (opened == null)
				throw new IllegalStateException("The secrets store could not be opened");
			return opened;
		}

		/**
		 * Releases the opened store (if any) during the uninstallation of this store, and
		 * prevents any later opening.
		 */
		void releaseStore() {
			SecretsStore toClose;
			// The flag is set under the lock so that a concurrent ensureOpened cannot open the
			// file after this point.
			synchronized (this) {
				disposed = true;
				toClose = store;
				store = null;
			}
			// The store is disposed of outside the lock so that threads calling peekStore or
			// ensureOpened do not wait on the file disposal.
			if (toClose != null)
				disposeStore(toClose);
		}

		@Override
		public synchronized String toString() {
			if (store != null)
				return store.toString();
			// Describes the file without opening it, including whether an opening attempt failed.
			return "secrets store " + (file != null ? file : "of this machine") + (openFailed ? " (could not be opened)" : " (not opened yet)");
		}

	}

}
