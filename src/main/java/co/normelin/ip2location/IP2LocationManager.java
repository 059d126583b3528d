package co.normelin.ip2location;

import co.normelin.ip2location.IServiceStatusListener.ErrorType;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

/**
 * Manages IP2LocationService instances with support for zero-downtime
 * reconfiguration.
 * 
 * <p>
 * <strong>Why use IP2LocationManager instead of IP2LocationService
 * directly?</strong>
 * <ul>
 * <li>Configure once at startup, use from anywhere via singleton</li>
 * <li>Reconfigure (change directory/credentials) with zero-downtime</li>
 * <li>Thread-safe reads with reference counting on the hot path</li>
 * <li>Schedulers are managed centrally</li>
 * </ul>
 * 
 * <p>
 * <strong>Basic usage:</strong>
 * 
 * <pre>{@code
 * // At startup: configured ONCE
 * IP2LocationManager.getInstance().configure(
 *         IP2LocationService.builder()
 *                 .directory(Paths.get("/databases"))
 *                 .enableIPv4Updates("token", DatabaseVariant.DB11)
 *                 .enableUpdateScheduler()
 *                 .withPropertyChangeCallback(GeoLocation::onPropertyChange));
 * 
 * // From anywhere in the application:
 * GeoLocation geo = IP2LocationManager.getInstance().lookup("8.8.8.8");
 * if (geo.isOk()) {
 *     String country = geo.getCountryName();
 * }
 * 
 * // On shutdown:
 * IP2LocationManager.getInstance().shutdown();
 * }</pre>
 * 
 * <p>
 * <strong>Zero-Downtime Reconfiguration:</strong>
 * 
 * <pre>{@code
 * // New configuration with different directory and token
 * IP2LocationManager.getInstance().reconfigure(
 *         IP2LocationService.builder()
 *                 .directory(Paths.get("/new-databases"))
 *                 .enableIPv4Updates("new-token", DatabaseVariant.DB11));
 * 
 * // The previous instance is drained (up to 30s) before disposal
 * 
 * // Clean up old configuration files when confirmed all ok
 * IP2LocationManager.getInstance().cleanupOldConfiguration();
 * }</pre>
 * 
 * <p>
 * <strong>Async Initialization:</strong>
 * 
 * <pre>{@code
 * // Use configureAsync to avoid blocking the calling thread
 * IP2LocationManager.getInstance().configureAsync(
 *         IP2LocationService.builder()
 *                 .directory(Paths.get("/databases"))
 *                 .enableIPv4Updates("token", DatabaseVariant.DB11),
 *         (service, success, error) -> {
 *             if (success) {
 *                 logger.info("Service ready!");
 *             } else {
 *                 logger.error("Init failed: " + error);
 *             }
 *         });
 * 
 * // Optionally wait for ready (e.g., in a coordinating thread)
 * if (IP2LocationManager.getInstance().awaitReady(60, TimeUnit.SECONDS)) {
 * 	// Service is ready
 * }
 * }</pre>
 * 
 * <p>
 * <strong>Thread Safety:</strong>
 * <ul>
 * <li>{@link #lookup} takes a short read lock to acquire a reference to the active instance</li>
 * <li>{@link #configure} and {@link #reconfigure} synchronized via
 * {@code configLock}</li>
 * <li>Multiple threads can call {@link #lookup} simultaneously</li>
 * <li>Configuration changes are rare (startup, occasional reconfiguration)</li>
 * </ul>
 */
public final class IP2LocationManager {
	
	// ========== Singleton ==========
	
	/**
	 * Singleton instance for application-wide database management.
	 * 
	 * <p>
	 * This is a true singleton - it manages at most one {@link IP2LocationService}
	 * instance at a time. Use {@link #configure(IP2LocationService.Builder)} to
	 * initialize, {@link #lookup(String)} to use, and {@link #shutdown()} to stop.
	 * 
	 * <p>
	 * For multiple database configurations, use multiple
	 * {@link IP2LocationService} instances directly (not managed by IP2LocationManager).
	 * 
	 * <p>
	 * Thread-safe - can be accessed from any thread.
	 */
	private static final IP2LocationManager instance = new IP2LocationManager();
	
	// ========== Dual-Slot Architecture for Zero-Downtime Reconfiguration ==========
	
	/** The currently active service instance (serves all new lookups). */
	private final AtomicReference<ActiveInstance> activeInstance = new AtomicReference<>();
	
	/** The old instance being drained (completing in-flight requests). */
	private final AtomicReference<ActiveInstance> drainingInstance = new AtomicReference<>();
	
	/** Lock for coordinating instance switches (called from configuration threads). */
	private final ReentrantReadWriteLock instanceLock = new ReentrantReadWriteLock();
	
	/** Synchronizes configure()/reconfigure() calls. */
	private final Object configLock = new Object();

	/** Factory for background threads (drain, recovery). */
	private volatile IThreadFactory threadFactory = IThreadFactory.defaultFactory();
	
	/** Logger for status/events (may be null). */
	private volatile IEventLogger logger;

	/** True after shutdown() — prevents reconfigure/lookup. */
	private volatile boolean shutdownRequested;
	/** Old config directory candidate for cleanup. */
	private volatile Path oldConfigurationDirectory;
	/** Counts down when first configure() succeeds or on shutdown. */
	private final CountDownLatch readyLatch = new CountDownLatch(1);
	
	// ========== Status Listeners ==========
	
	/** Registered status listeners (thread-safe). */
	private final Set<IServiceStatusListener> statusListeners = new CopyOnWriteArraySet<>();
	/** Last emitted status string (avoid duplicate notifications). */
	private volatile String lastStatus = "";
	
	// ========== Error Tracking & Recovery ==========
	
	/** Consecutive initialization failures (reset on successful init). */
	private final AtomicInteger consecutiveInitFailures = new AtomicInteger(0);
	
	/** Consecutive lookup errors (reset on successful lookup or init). */
	private final AtomicInteger consecutiveLookupErrors = new AtomicInteger(0);
	
	/** True when recovery has been recommended but not yet executed. */
	private volatile boolean recoveryRecommended = false;
	
	/** Human-readable reason for recovery recommendation. */
	private volatile String recoveryReason = null;
	
	/** Configuration for error recovery behavior. */
	private volatile RecoveryConfig recoveryConfig = RecoveryConfig.defaults();
	
	/** Number of automatic recovery attempts since last successful recovery. */
	private final AtomicInteger autoRecoveryAttempts = new AtomicInteger(0);
	
	/** Timestamp of last recovery attempt (for cooldown tracking). */
	private volatile long lastRecoveryTime = 0;
	
	/** True when recovery is currently in progress (to prevent concurrent recovery). */
	private volatile boolean recoveryInProgress = false;

	/** Guards the recovery check and start. */
	private final Object recoveryLock = new Object();
	
	/** The builder used for current configuration (for recovery). */
	private volatile IP2LocationService.Builder configuredBuilder = null;

	/** Cluster index for this node (>0 means cluster mode). */
	private volatile int clusterIndex;
	
	/**
	 * Get the singleton IP2LocationManager instance.
	 * 
	 * <p>
	 * This is the primary way to access database lookups. Configure once at startup
	 * with {@link #configure}, then do lookups with {@link #lookup}.
	 * 
	 * <p>
	 * Thread-safe - always returns the same instance, can be called from any
	 * thread.
	 * 
	 * <p>
	 * Example:
	 * 
	 * <pre>{@code
	 * IP2LocationManager manager = IP2LocationManager.getInstance();
	 * manager.configure(IP2LocationService.builder().directory("/databases"));
	 * GeoLocation geo = manager.lookup("8.8.8.8");
	 * }</pre>
	 *
	 * @return The singleton IP2LocationManager instance
	 */
	public static IP2LocationManager getInstance() {
		return instance;
	}
	
	// ========== Constructor ==========
	
	/**
	 * Private constructor for singleton.
	 * 
	 * <p>
	 * Use {@link #getInstance()} to get the singleton instance.
	 */
	private IP2LocationManager() { }
	
	// ========== Configuration ==========
	
	/**
	 * Configure this manager (blocking).
	 * 
	 * <p>
	 * The current thread blocks until initialization completes.
	 * Use for CLI tools, tests, or simple startup sequences where blocking is acceptable.
	 * 
	 * <p>
	 * If already configured, this delegates to {@link #reconfigure}.
	 * 
	 * @param builder Service builder with configuration
	 * @throws IllegalStateException if the manager has been shut down
	 * 
	 * @see #configureAsync for non-blocking initialization
	 * @see #reconfigure for zero-downtime configuration changes
	 */
	public void configure(IP2LocationService.Builder builder) {
		Objects.requireNonNull(builder, "builder cannot be null");

		if (shutdownRequested) {
			throw new IllegalStateException("Manager has been shut down");
		}

		// Java monitors are reentrant, so the hand-off to `reconfigure` while holding this lock
		// does not block. `reconfigure` sends the call back here only when nothing is active, and
		// that cannot change while the lock is held, so the two never bounce between each other.
		// The blocking `build()` runs under this lock, so other configure, reconfigure and
		// shutdown calls wait for it.
		synchronized (configLock) {
			// Check if already configured
			if (activeInstance.get() != null) {
				// Already configured - delegate to reconfigure()
				reconfigure(builder);
				return;
			}

			// Build synchronously (blocks until initialization complete)
			IP2LocationService newService = builder.build();
			
			// Attach internal callbacks (download status etc.)
			attachCallbacks(newService);

			// Store as active instance
			ActiveInstance newActive = new ActiveInstance(newService, builder);
			activeInstance.set(newActive);
			// Only the first count-down releases waiters in `awaitReady`. Later configurations
			// leave the latch as it is.
			readyLatch.countDown();

			// Resolve thread factory for drain threads
			this.threadFactory = resolveThreadFactory(builder);

			markInitSucceeded();
			this.configuredBuilder = builder;
			logInfo("IP2LocationManager configured and started (blocking)");
			
			// Notify existing listeners about loaded databases
			notifyLoadedDatabases(newService);
			publishStatus();
		}
	}
	
	/**
	 * Configure this manager (asynchronous).
	 * 
	 * <p>
	 * Returns immediately and initializes in a background thread.
	 * The callback is invoked when initialization completes.
	 * 
	 * <p>
	 * Use during application startup to avoid blocking the main thread:
	 * 
	 * <pre>{@code
	 * manager.configureAsync(
	 *     IP2LocationService.builder()
	 *         .directory(dbDirectory)
	 *         .enableIPv4Updates(token, dbType),
	 *     (service, success, error) -> {
	 *         if (success) {
	 *             logger.info("Database service ready");
	 *         } else {
	 *             logger.error("Init failed", error);
	 *         }
	 *     }
	 * );
	 * 
	 * // Meanwhile, continue with other initialization...
	 * }</pre>
	 * 
	 * <p>
	 * If already configured, this delegates to {@link #reconfigureAsync}.
	 * 
	 * @param builder  Service builder with configuration
	 * @param callback Callback invoked when initialization completes (may be null)
	 * @throws IllegalStateException if the manager has been shut down
	 * 
	 * @see #configure for blocking initialization
	 * @see #reconfigureAsync for async reconfiguration
	 */
	public void configureAsync(IP2LocationService.Builder builder, IInitializationCallback callback) {
		Objects.requireNonNull(builder, "builder cannot be null");

		if (shutdownRequested) {
			throw new IllegalStateException("Manager has been shut down");
		}

		synchronized (configLock) {
			// Check if already configured
			if (activeInstance.get() != null) {
				// Already configured - delegate to reconfigureAsync()
				reconfigureAsync(builder, callback);
				return;
			}

			// Resolve thread factory
			this.threadFactory = resolveThreadFactory(builder);

			// Use builder's async build (returns immediately)
			IP2LocationService newService = builder.buildAsync((asyncService, success, error) -> {
				// Manager state is updated first and the user callback is called afterwards, so a
				// callback that checks `isReady` or looks up an address sees the new instance.
				// Exceptions thrown by the callback are logged and do not undo the state changes.
				if (success) {
					// Wrap service in ActiveInstance
					ActiveInstance newActive = new ActiveInstance(asyncService, builder);
					
					// Attach callbacks BEFORE making active (for download events)
					attachCallbacks(asyncService);
					
					// Make active (atomic swap via set, like reconfigure)
					activeInstance.set(newActive);
					readyLatch.countDown();

					markInitSucceeded();
					this.configuredBuilder = builder;
					logInfo("IP2LocationManager configured and started (async)");
					publishStatus();
				} else {
					handleInitFailure(error);
					logError("Async configuration failed", error);
				}
				
				// Then call user callback (composition: after system processing)
				if (callback != null) {
					try {
						callback.onInitialized(asyncService, success, error);
					} catch (Throwable t) {
						// Don't break system if user callback throws
						logError("Callback threw exception", t);
					}
				}
			});
			
			// Store the pending service as active instance until async completion replaces it
			// Initial configureAsync() has no old configuration to preserve, so wrap immediately
			ActiveInstance pendingInstance = new ActiveInstance(newService, builder);
			// This pending wrapper makes `isConfigured` true and sends lookups to the service
			// while it is still initializing. A second `configureAsync` call therefore takes the
			// `reconfigureAsync` path. On success the callback puts a new wrapper in place with a
			// plain set, without draining this one. On failure this wrapper remains the active
			// one.
			activeInstance.set(pendingInstance);
		}
	}
	
	/**
	 * Reconfigure with a new builder (zero-downtime).
	 * 
	 * <p>
	 * A new service instance is always built. Behavior depends on directory:
	 * <ul>
	 * <li><b>Same directory:</b> The directory is kept as is</li>
	 * <li><b>New directory:</b> The old directory is remembered for
	 * {@link #cleanupOldConfiguration()}</li>
	 * </ul>
	 * 
	 * <p>
	 * Thread-safety: Old instance continues serving requests while new one
	 * initializes. Switchover is atomic via AtomicReference.
	 * 
	 * @param newBuilder New service builder with configuration
	 * @throws IllegalStateException if the manager has been shut down
	 */
	public void reconfigure(IP2LocationService.Builder newBuilder) {
		Objects.requireNonNull(newBuilder, "builder cannot be null");

		if (shutdownRequested) {
			throw new IllegalStateException("Manager has been shut down");
		}

		synchronized (configLock) {
			ActiveInstance currentInstance = activeInstance.get();

			if (currentInstance == null) {
				// Not configured yet - delegate to configure()
				configure(newBuilder);
				return;
			}

			// Dispose any previous draining instance first
			disposeDraining();

			// Determine strategy based on directory
			Path oldPath = currentInstance.builder.getDirectory();
			Path newPath = newBuilder.getDirectory();
			// Directories are compared with `Path.equals`, which compares the path values without
			// touching the filesystem. A null old directory never counts as reuse.
			boolean reuseConfiguration = (oldPath != null && oldPath.equals(newPath));

			logInfo("Reconfiguring IP2LocationService" +
					(reuseConfiguration
							? " (reusing directory: " + oldPath + ")"
							: " (new directory: " + newPath + ")"));

			// Notify listeners that reconfiguration is starting
			notifyListeners(l -> l.onReconfigurationStarted());
			publishStatus();

			// Build new service (full initialization within the new instance)
			IP2LocationService newService = newBuilder.build();
			
			// Attach callbacks BEFORE making active
			attachCallbacks(newService);
			
			// Create new active instance
			ActiveInstance newActive = new ActiveInstance(newService, newBuilder);

			// Resolve thread factory from new builder
			this.threadFactory = resolveThreadFactory(newBuilder);

			markInitSucceeded();
			this.configuredBuilder = newBuilder;

			// Switch and drain old instance
			activateInstance(currentInstance, newActive, oldPath, newPath, reuseConfiguration);

			notifyListeners(l -> l.onReconfigurationCompleted(true, null));

			// Notify listeners about newly loaded databases
			notifyLoadedDatabases(newService);
			publishStatus();
		}
	}
	
	/**
	 * Reconfigure asynchronously.
	 * 
	 * <p>
	 * Builds the new service in a background thread, then atomically switches.
	 * 
	 * @param newBuilder New service builder with configuration
	 * @param callback   Callback invoked when reconfiguration completes
	 * @throws IllegalStateException if the manager has been shut down
	 */
	public void reconfigureAsync(IP2LocationService.Builder newBuilder, IInitializationCallback callback) {
		Objects.requireNonNull(newBuilder, "builder cannot be null");

		if (shutdownRequested) {
			throw new IllegalStateException("Manager has been shut down");
		}

		synchronized (configLock) {
			ActiveInstance currentInstance = activeInstance.get();

			// Not configured yet - delegate to configureAsync()
			if (currentInstance == null) {
				configureAsync(newBuilder, callback);
				return;
			}

			// Dispose any previous draining instance first
			disposeDraining();

			// Determine strategy based on directory
			Path oldPath = currentInstance.builder.getDirectory();
			Path newPath = newBuilder.getDirectory();
			boolean reuseConfiguration = (oldPath != null && oldPath.equals(newPath));

			logInfo("Reconfiguring IP2LocationService (async)" + (reuseConfiguration ? " (reusing directory)" : " (new directory)"));

			// Notify listeners that reconfiguration is starting
			notifyListeners(l -> l.onReconfigurationStarted());

		// Resolve thread factory from new builder
			this.threadFactory = resolveThreadFactory(newBuilder);

			// Use builder's async build
			newBuilder.buildAsync((newService, success, error) -> {
				if (success) {
					// Create new instance
					ActiveInstance newActive = new ActiveInstance(newService, newBuilder);
					
					// Attach callbacks BEFORE making active
					attachCallbacks(newService);
					
					markInitSucceeded();
					this.configuredBuilder = newBuilder;
					
					// Atomic swap: activate new, schedule drain of old
					synchronized (configLock) {
						if (shutdownRequested) {
							disposeInstance(newActive);
							return;
						}
						// Re-fetch current instance (might have changed)
						ActiveInstance currentInst = activeInstance.get();
						// The wrapper that is active when the build completes is drained, not the
						// one captured when `reconfigureAsync` was called. `oldPath`, `newPath`
						// and `reuseConfiguration` are still the values taken at call time. The
						// lock is taken again because the outer `synchronized` block may have
						// ended long before this callback runs.
						activateInstance(currentInst, newActive, oldPath, newPath, reuseConfiguration);
					}

					logInfo("Async reconfiguration complete");
					notifyListeners(l -> l.onReconfigurationCompleted(true, null));
					publishStatus();
				} else {
					handleInitFailure(error);
					logError("Async reconfiguration failed", error);
					notifyListeners(l -> l.onReconfigurationCompleted(false, error));
				}
				
				// Then call user callback (composition: after system processing)
				if (callback != null) {
					try {
						callback.onInitialized(newService, success, error);
					} catch (Throwable t) {
						// Don't break system if user callback throws
						logError("Callback threw exception", t);
					}
				}
			});
		}
	}
	
	/**
	 * Disposes a draining-in-progress instance forcibly.
	 * Called when a reconfiguration or recovery arrives while a previous instance
	 * is still draining. The draining instance is removed from the drainingInstance slot
	 * but the async init callback may still access activeInstance - this is safe because
	 * retireInstance() does not null activeInstance.
	 */
	private void disposeDraining() {
		// There is only one draining slot. A new switch needs it, so a previous wrapper that is
		// still draining is retired at once, whatever requests it still has in flight.
		ActiveInstance stale = drainingInstance.get();
		if (stale != null) {
			logWarning("Previous reconfiguration still draining, forcing disposal", null);
			retireInstance(stale);
			drainingInstance.set(null);
		}
	}
	
	/**
	 * Activates the new instance, schedules the old instance for drain,
	 * and handles directory tracking. Must be called within synchronized(configLock).
	 */
	private void activateInstance(ActiveInstance oldInstance, ActiveInstance newInstance,
			Path oldPath, Path newPath, boolean reuseConfiguration) {
		// Atomic swap: new requests immediately go to new instance
		instanceLock.writeLock().lock();
		try {
			// New lookups reach the new wrapper from this point on. `beginDrain` runs inside the
			// same write-locked section so that no reader can acquire the old wrapper between the
			// swap and the start of its drain.
			activeInstance.set(newInstance);
			if (oldInstance != null) {
				oldInstance.beginDrain();
				drainingInstance.set(oldInstance);

				// Track old directory as potential cleanup target (only when directory changed)
				if (!reuseConfiguration && oldPath != null) {
					// The old directory is remembered only when the directory really changed. A
					// later change of directory replaces it, so only the most recent old directory
					// is offered for cleanup.
					oldConfigurationDirectory = oldPath;
				}
			}
		} finally {
			instanceLock.writeLock().unlock();
		}

		logInfo("New instance activated, draining old instance");
		if (oldInstance != null) {
			// The drain thread is started only after the write lock is released. The drain limit
			// is 30 seconds.
			drainInstance(oldInstance, 30);
		}
	}

	/** Resolve the IThreadFactory to use for background threads. */
	private IThreadFactory resolveThreadFactory(IP2LocationService.Builder builder) {
		// A thread factory set on the builder wins. Otherwise the current factory is kept, and the
		// default factory is used only if none is set.
		IThreadFactory tf = builder.getThreadFactory();
		if (tf != null) return tf;
		return (this.threadFactory != null) ? this.threadFactory : IThreadFactory.defaultFactory();
	}

	/**
	 * Drains an old instance in a background thread.
	 * Must NOT call lookup() on the instance being drained, as that acquires
	 * instanceLock.readLock() and can deadlock with the writeLock held by activateInstance.
	 */
	private void drainInstance(ActiveInstance oldInstance, int timeoutSeconds) {
		this.threadFactory.newThread(() -> {
			// With 30 seconds the deadline is 30000 ms ahead. Each wait lasts at most 500 ms, so
			// the loop checks the deadline at least every half second. An interrupt leaves the
			// loop early and falls through to the forced retirement below.
			long deadline = System.currentTimeMillis() + (timeoutSeconds * 1000L);
			while (System.currentTimeMillis() < deadline) {
				try {
					if (oldInstance.awaitIdle(500, TimeUnit.MILLISECONDS)) {
						disposeInstance(oldInstance);
						// The slot is cleared only if it still holds this wrapper. A later
						// reconfiguration or recovery may already have retired it through
						// `disposeDraining` and put a different wrapper there.
						drainingInstance.compareAndSet(oldInstance, null);
						logInfo("Old instance drained and disposed (" +
								oldInstance.activeRequests.get() + " requests completed)");
						publishStatus();
						return;
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

			// Timeout reached - force dispose
			logWarning("Drain timeout after " + timeoutSeconds + "s with " +
					oldInstance.activeRequests.get() + " requests remaining, forcing disposal", null);
			// The forced path also opens the idle latch, so anything still waiting on it returns.
			// Requests that are still in flight at this point run against a disposed service.
			retireInstance(oldInstance);
			drainingInstance.compareAndSet(oldInstance, null);
			publishStatus();
		}, "IP2Location-Drain", true).start();
	}
	
	/** Disposes an old instance, logging any errors. */
	private void disposeInstance(ActiveInstance oldInstance) {
		if (oldInstance != null && oldInstance.service != null) {
			try {
				oldInstance.service.dispose();
			} catch (Exception e) {
				logWarning("Error disposing instance", e);
			}
		}
	}

	/** Force-retires an old instance: counts down the idle latch and disposes. */
	private void retireInstance(ActiveInstance instance) {
		if (instance != null) {
			instance.idleLatch.countDown();
			disposeInstance(instance);
		}
	}
	
	// ========== Lookup Operations ==========
	
	/**
	 * Performs a full geolocation lookup and returns a comprehensive result.
	 * 
	 * <p>
	 * This is the primary lookup method. Returns a GeoLocation object containing
	 * all available geolocation data for the IP address.
	 * 
	 * <p>
	 * Thread-safe: During reconfiguration, old instance continues serving requests
	 * until new instance is ready. Reference counting ensures old instance stays
	 * alive until all in-flight requests complete.
	 * 
	 * <p>
	 * Example:
	 * 
	 * <pre>{@code
	 * GeoLocation loc = manager.lookup("8.8.8.8");
	 * if (loc.isOk()) {
	 * 	System.out.println("Country: " + loc.getCountryData().getName());
	 * 	System.out.println("Timezone: " + loc.getTimeZoneData().getName());
	 * 	System.out.println("VPN: " + loc.getSecurityData().isVpn());
	 * }
	 * }</pre>
	 *
	 * @param ip IP address string (IPv4 or IPv6)
	 * @return GeoLocation with all available data and status, never null
	 * 
	 * @see IP2LocationService#lookup(String) for detailed field documentation
	 * @see GeoLocation.Status for all possible status values
	 */
	public GeoLocation lookup(String ip) {
		if (shutdownRequested) {
			return GeoLocation.error(ip, GeoLocation.Status.SERVICE_SHUTDOWN);
		}
		
		ActiveInstance instance = null;
		
		// Acquire the read lock so an instance switch cannot happen mid-acquire
		instanceLock.readLock().lock();
		// The fetch of `activeInstance` and `tryAcquire` run as one step with respect to
		// `activateInstance`, which swaps the slot and calls `beginDrain` under the write lock. A
		// reader here either acquires the old wrapper before its drain starts or sees the new
		// wrapper.
		try {
			instance = activeInstance.get();
			if (instance == null) {
				return GeoLocation.error(ip, GeoLocation.Status.SERVICE_NOT_CONFIGURED);
			}
			
			// Try to acquire reference while holding read lock
			if (!instance.tryAcquire()) {
				// Instance is already draining
				return GeoLocation.error(ip, GeoLocation.Status.SERVICE_RECONFIGURING);
			}
		} finally {
			// The lock covers only the acquire, not the lookup itself. A slow lookup therefore
			// cannot hold up a switch. It is the reference count, not the lock, that keeps the
			// service from being disposed under it.
			instanceLock.readLock().unlock();
		}
		
		// Perform lookup (we hold a reference, so instance won't be disposed)
		try {
			GeoLocation result = instance.service.lookup(ip);
			
			// Track database errors for recovery recommendations
			if (result.getStatus() == GeoLocation.Status.DB_ERROR) {
				// Only `DB_ERROR` raises the counter and only an OK result clears it. Other
				// statuses leave the consecutive count as it is.
				trackLookupError(result.getStatus());
			} else if (result.isOk()) {
				resetLookupErrors();
			}
			
			return result;
		} finally {
			// Every successful `tryAcquire` must be matched by exactly one release. A missed
			// release keeps a draining wrapper busy until the 30 second drain timeout, after which
			// it is disposed anyway.
			instance.release();
		}
	}
	
	/**
	 * Wait for service initialization to complete.
	 * 
	 * @param timeout Maximum time to wait
	 * @param unit    Time unit
	 * @return true if ready, false if timeout
	 * @throws InterruptedException if interrupted while waiting
	 */
	public boolean awaitReady(long timeout, TimeUnit unit) throws InterruptedException {
		// The timeout is a single deadline shared by both waits. For example, with 60 s, if the
		// latch opens after 20 s the service gets the remaining 40 s.
		long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
		long remaining = deadline - System.currentTimeMillis();
		// A zero or negative timeout returns false at once, without looking at the latch.
		if (remaining <= 0 || !readyLatch.await(remaining, TimeUnit.MILLISECONDS)) {
			return false;
		}
		ActiveInstance current = activeInstance.get();
		if (current != null && current.service != null) {
			long secondRemaining = deadline - System.currentTimeMillis();
			if (secondRemaining > 0) {
				return current.service.awaitReady(secondRemaining, TimeUnit.MILLISECONDS);
			}
		}
		// This is reached after a shutdown too, since shutdown opens the latch. The active slot is
		// null by then, so the result is false.
		return isReady();
	}

	/** Returns true if the active service reports it is ready. */
	public boolean isReady() {
		ActiveInstance current = activeInstance.get();
		return current != null && current.service != null && current.service.isReady();
	}
	
	/**
	 * Clean up old configuration directory after reconfiguration confirmed stable.
	 * 
	 * <p>When you reconfigure to a new directory, the old directory is preserved
	 * to allow rollback. Call this method after confirming the new configuration 
	 * works correctly to delete old database files and free disk space.
	 * 
	 * <p>
	 * <strong>Safety:</strong> Only deletes .BIN, .bin and .tmp files and the state
	 * file from the old directory, then removes the directory if it is empty.
	 * Does nothing if the directory is still used by the active instance.
	 * 
	 * <p>
	 * If no old configuration directory exists, this method does nothing.
	 * 
	 * <p>
	 * Example:
	 * <pre>{@code
	 * // After reconfiguring to new directory
	 * IP2LocationManager.getInstance().reconfigure(newBuilder);
	 * 
	 * // After verifying new configuration works (e.g., after some lookups)
	 * if (testNewConfiguration()) {
	 *     IP2LocationManager.getInstance().cleanupOldConfiguration();
	 * }
	 * }</pre>
	 * 
	 * @return true if any files were deleted, false otherwise
	 */
	public boolean cleanupOldConfiguration() {
		Path oldDir = oldConfigurationDirectory;
		if (oldDir == null) {
			logInfo("No old configuration to clean up");
			return false;
		}
		
		// Safety check: don't delete if directory is currently in use.
		// Only check activeInstance — after beginDrain(), new requests go to the new
		// instance even if the old one is still draining, so the old directory is free.
		ActiveInstance active = activeInstance.get();
		boolean inUse = active != null && oldDir.equals(active.builder.getDirectory());
		if (inUse) {
			logWarning("Cannot clean up directory that is still in use", null);
			return false;
		}
		
		logInfo("Cleaning up old configuration directory: " + oldDir);
		int deleted = 0;
		
		try {
			if (Files.exists(oldDir)) {
				try (DirectoryStream<Path> stream = Files.newDirectoryStream(oldDir)) {
					for (Path path : stream) {
						// Only names ending in `.BIN`, `.bin` or `.tmp`, and the state file, are
						// deleted. Any other file stays, and then the directory is not removed.
						// `deleted` also counts files that had already vanished, because
						// `deleteIfExists` does not throw for them.
						String name = path.getFileName().toString();
						// Delete database files, temporary files and the state file
						if (name.endsWith(".BIN") || name.endsWith(".bin") || name.endsWith(".tmp") || name.equals(".ip2location-state.properties")) {
							try {
								Files.deleteIfExists(path);
								deleted++;
								logInfo("Deleted: " + name);
							} catch (IOException e) {
								logWarning("Could not delete: " + path, e);
							}
						}
					}
				}
				
				// Remove directory if empty
				try (DirectoryStream<Path> stream = Files.newDirectoryStream(oldDir)) {
					// The directory is read a second time so that files that could not be deleted
					// keep it in place.
					if (!stream.iterator().hasNext()) {
						Files.deleteIfExists(oldDir);
						logInfo("Removed empty directory: " + oldDir);
					}
				} catch (IOException ignored) {
					// Directory not empty or other error - fine, we tried
				}
			}
		} catch (IOException e) {
			logWarning("Error during cleanup", e);
		}
		
		// The path is forgotten even when some deletions failed, so a second call does nothing.
		oldConfigurationDirectory = null;
		logInfo("Cleanup complete, " + deleted + " files deleted");
		return deleted > 0;
	}
	
	/**
	 * Get the old configuration directory that can be cleaned up.
	 * 
	 * <p>
	 * Returns the directory that was used before the last reconfiguration to a new
	 * directory. Returns null if no old configuration is tracked.
	 * 
	 * @return Old configuration directory, or null if none
	 */
	public Path getOldConfigurationDirectory() {
		return oldConfigurationDirectory;
	}
	
	// ========== Status Methods ==========
	
	/**
	 * Check if manager is configured and not shut down.
	 *
	 * @return true if configured, false otherwise
	 */
	public boolean isConfigured() {
		return activeInstance.get() != null && !shutdownRequested;
	}
	
	/**
	 * Returns true if the active service is enabled.
	 *
	 * @return true if the active service is enabled, false otherwise
	 */
	public boolean isEnabled() {
		ActiveInstance current = activeInstance.get();
		return current != null && current.service.isEnabled();
	}
	
	/**
	 * Returns true if IPv4 database is ready.
	 *
	 * @return true if IPv4 database is loaded and ready, false otherwise
	 */
	public boolean isIPv4Ready() {
		ActiveInstance current = activeInstance.get();
		return current != null && current.service.isIPv4Ready();
	}
	
	/**
	 * Returns true if IPv6 database is ready.
	 *
	 * @return true if IPv6 database is loaded and ready, false otherwise
	 */
	public boolean isIPv6Ready() {
		ActiveInstance current = activeInstance.get();
		return current != null && current.service.isIPv6Ready();
	}
	
	/**
	 * Returns the month of the last successful database update.
	 *
	 * @return YearMonth of last update, or null if never updated
	 */
	public YearMonth getLastUpdateMonth() {
		ActiveInstance current = activeInstance.get();
		return (current != null) ? current.service.getLastUpdateMonth() : null;
	}
	
	/**
	 * Returns true if a reconfiguration is in progress (draining old instance).
	 *
	 * @return true if reconfiguration in progress, false otherwise
	 */
	public boolean isReconfiguring() {
		return drainingInstance.get() != null;
	}

	/**
	 * Returns the number of active in-flight lookup requests on the current instance.
	 *
	 * @return number of active requests, or 0 if no instance is active
	 */
	public int getActiveRequestCount() {
		ActiveInstance current = activeInstance.get();
		return current != null ? current.activeRequests.get() : 0;
	}
	
	/**
	 * Returns true if the manager has been shut down.
	 *
	 * @return true if shutdown was requested, false otherwise
	 */
	public boolean isShutdown() {
		return shutdownRequested;
	}

	/**
	 * Sets this manager's cluster index. Values > 0 indicate cluster mode.
	 *
	 * @param clusterIndex cluster node index (0 = standalone, >0 = cluster node)
	 */
	public void setClusterIndex(int clusterIndex) {
		this.clusterIndex = clusterIndex;
	}

	/**
	 * Returns this manager's cluster index.
	 *
	 * @return cluster node index (0 = standalone, >0 = cluster node)
	 */
	public int getClusterIndex() {
		return clusterIndex;
	}

	/**
	 * Returns true if this manager is running in cluster mode.
	 *
	 * @return true if cluster index is greater than 0
	 */
	public boolean isClusterInstance() {
		return clusterIndex > 0;
	}

	/**
	 * Returns the release date of the current IPv4 database file, or null if unknown.
	 *
	 * @return IPv4 database release date or null
	 */
	public LocalDate getIPv4DatabaseDate() {
		ActiveInstance current = activeInstance.get();
		return (current != null) ? current.service.getIPv4DatabaseDate() : null;
	}

	/**
	 * Returns the release date of the current IPv6 database file, or null if unknown.
	 *
	 * @return IPv6 database release date or null
	 */
	public LocalDate getIPv6DatabaseDate() {
		ActiveInstance current = activeInstance.get();
		return (current != null) ? current.service.getIPv6DatabaseDate() : null;
	}

	/**
	 * Returns the next scheduled automatic update time, or null if no scheduler is configured.
	 *
	 * @return next scheduled update instant or null
	 */
	public Instant getNextScheduledUpdate() {
		ActiveInstance current = activeInstance.get();
		return (current != null) ? current.service.getNextScheduledUpdate() : null;
	}
	
	/**
	 * Returns a brief status string describing the current state.
	 *
	 * @return Status string
	 */
	public String getStatusDescription() {
		if (shutdownRequested) {
			return "Shutdown";
		}
		
		ActiveInstance current = activeInstance.get();
		if (current == null) {
			return "Not configured";
		}
		
		StringBuilder sb = new StringBuilder();
		
		// Check draining first
		if (drainingInstance.get() != null) {
			// Parts are joined with `", "`. For example: `"Reconfiguring, Draining, Recovery
			// recommended, "` followed by the service's own status.
			sb.append("Reconfiguring, Draining");
		}
		
		// Check for recovery status
		if (recoveryInProgress) {
			if (sb.length() > 0) sb.append(", ");
			sb.append("Recovery in progress");
		} else if (recoveryRecommended) {
			if (sb.length() > 0) sb.append(", ");
			sb.append("Recovery recommended");
		}
		
		// Append underlying service state
		String serviceState = current.service.getStatusDescription();
		// The separator is added only when both sides have text, so an empty service state leaves
		// no trailing comma.
		if (sb.length() > 0 && !serviceState.isEmpty()) {
			sb.append(", ");
		}
		sb.append(serviceState);
		return sb.toString();
	}
	
	// ========== Error Tracking & Recovery ==========
	
	/**
	 * Check if recovery has been recommended due to persistent errors.
	 * 
	 * <p>Recovery is recommended when:
	 * <ul>
	 * <li>Initialization fails repeatedly (database files may be corrupted or deleted)</li>
	 * <li>Lookup errors persist (database files may be corrupted)</li>
	 * <li>Database corruption or download extraction errors are reported and the
	 * recovery configuration asks to recover on them</li>
	 * </ul>
	 * 
	 * @return true if recovery is recommended, false otherwise
	 */
	public boolean isRecoveryRecommended() {
		return recoveryRecommended;
	}
	
	/**
	 * Returns a human-readable reason for the recovery recommendation.
	 * 
	 * @return recovery reason, or null if not recommended
	 */
	public String getRecoveryReason() {
		return recoveryReason;
	}
	
	/**
	 * Returns the number of consecutive initialization failures.
	 * 
	 * @return count of consecutive init failures (resets on successful init)
	 */
	public int getConsecutiveInitFailures() {
		return consecutiveInitFailures.get();
	}
	
	/**
	 * Returns the number of consecutive lookup errors.
	 * 
	 * @return count of consecutive lookup errors (resets on successful lookup)
	 */
	public int getConsecutiveLookupErrors() {
		return consecutiveLookupErrors.get();
	}
	
	/**
	 * Clear recovery recommendation and reset error counters.
	 * 
	 * <p>Call this after successfully recovering from an error condition.
	 */
	public void clearRecoveryRecommendation() {
		recoveryRecommended = false;
		recoveryReason = null;
		consecutiveInitFailures.set(0);
		consecutiveLookupErrors.set(0);
		logInfo("Recovery recommendation cleared");
	}
	
	/**
	 * Track initialization failure and potentially recommend recovery.
	 */
	private void handleInitFailure(Throwable error) {
		int count = consecutiveInitFailures.incrementAndGet();
		logWarning("Initialization failure #" + count + ": " + (error != null ? error.getMessage() : "unknown"), error);
		reportError(ErrorType.SERVICE_INIT_ERROR, 
			"Initialization failed: " + (error != null ? error.getMessage() : "unknown"), error);
		// Once a recommendation is pending, further failures only log and report. The threshold is
		// checked again after every failure until a successful initialization resets the count.
		if (count >= recoveryConfig.getInitFailureThreshold() && !recoveryRecommended) {
			recommendRecoveryOnce("Service failed to initialize " + count + " consecutive times. " +
				"Database files may be corrupted.");
		}
	}
	
	/**
	 * Mark initialization as successful, resetting failure counter.
	 */
	private void markInitSucceeded() {
		int previousFailures = consecutiveInitFailures.getAndSet(0);
		if (previousFailures > 0) {
			logInfo("Initialization succeeded after " + previousFailures + " failures");
		}
		// Clear any recovery recommendation
		if (recoveryRecommended) {
			// Lookup errors are cleared here only when a recommendation was pending. Otherwise a
			// successful initialization leaves that counter as it is.
			recoveryRecommended = false;
			recoveryReason = null;
			consecutiveLookupErrors.set(0);
			logInfo("Recovery recommendation cleared after successful initialization");
		}
	}
	
	/**
	 * Track lookup error and potentially recommend recovery.
	 */
	private void trackLookupError(GeoLocation.Status status) {
		// Only track database errors, not normal "not found" results
		if (status == GeoLocation.Status.DB_ERROR) {
			int count = consecutiveLookupErrors.incrementAndGet();
			// Report the first error and every 10th after that
			if (count == 1 || count % 10 == 0) {
				// With this rule the errors reported are the 1st, 10th, 20th, 30th and so on. The
				// threshold check below still runs on every error.
				reportError(ErrorType.DATABASE_LOOKUP_ERROR, 
					"Lookup returned DB_ERROR (" + count + " consecutive errors)", null);
			}
			if (count >= recoveryConfig.getLookupErrorThreshold() && !recoveryRecommended) {
				recommendRecoveryOnce("Database returned " + count + " consecutive errors. " +
					"Database files may be corrupted.");
			}
		}
	}
	
	/**
	 * Reset lookup error counter on successful lookup.
	 */
	private void resetLookupErrors() {
		consecutiveLookupErrors.set(0);
	}
	
	// ========== Status Listeners ==========
	
	/**
	 * Add a status listener to receive service status notifications.
	 * 
	 * <p>Listeners are thread-safe and can be added/removed at any time,
	 * including before {@link #configure} is called.
	 * 
	 * <p>Example:
	 * <pre>{@code
	 * manager.addStatusListener(new IServiceStatusListener() {
	 *     @Override
	 *     public void onStatusChanged(String status) {
	 *         logger.info("Status: " + status);
	 *     }
	 *     
	 *     @Override
	 *     public void onError(ErrorType type, String message, Throwable t) {
	 *         logger.error("Error [" + type + "]: " + message);
	 *     }
	 *     
	 *     @Override
	 *     public void onRecoveryRecommended(String reason, boolean autoScheduled) {
	 *         if (autoScheduled) {
	 *             logger.info("Automatic recovery scheduled");
	 *         } else {
	 *             alertOps("DB recovery needed: " + reason);
	 *         }
	 *     }
	 * });
	 * }</pre>
	 * 
	 * @param listener the status listener to add (must not be null)
	 */
	public void addStatusListener(IServiceStatusListener listener) {
		Objects.requireNonNull(listener, "listener cannot be null");
		statusListeners.add(listener);
	}
	
	/**
	 * Remove a previously registered status listener.
	 * 
	 * @param listener the listener to remove (must not be null)
	 */
	public void removeStatusListener(IServiceStatusListener listener) {
		Objects.requireNonNull(listener, "listener cannot be null");
		statusListeners.remove(listener);
	}
	
	/**
	 * Notify all listeners safely (catching exceptions).
	 */
	private void notifyListeners(Consumer<IServiceStatusListener> action) {
		for (IServiceStatusListener listener : statusListeners) {
			try {
				action.accept(listener);
			} catch (Throwable t) {
				logWarning("Status listener threw exception", t);
			}
		}
	}
	
	/**
	 * Publish current status to listeners (if changed).
	 */
	private void publishStatus() {
		String newStatus = getStatusDescription();
		// Listeners hear about a status only when its text differs from the last one sent.
		// `lastStatus` starts as an empty string, so the first published status is always sent
		// unless it is itself empty.
		if (!newStatus.equals(lastStatus)) {
			lastStatus = newStatus;
			notifyListeners(l -> l.onStatusChanged(newStatus));
		}
	}
	
	// ========== Recovery Configuration & Execution ==========
	
	/**
	 * Set the recovery configuration for automatic recovery behavior.
	 * 
	 * <p>Can be called at any time before or after {@link #configure}.
	 * 
	 * <p>Example:
	 * <pre>{@code
	 * // Enable aggressive auto-recovery
	 * manager.setRecoveryConfig(RecoveryConfig.aggressive());
	 * 
	 * // Or customize:
	 * manager.setRecoveryConfig(RecoveryConfig.builder()
	 *     .enableAutoRecovery(true)
	 *     .recoverOnCorruption(true)
	 *     .initFailureThreshold(2)
	 *     .maxAutoRecoveryAttempts(5)
	 *     .build());
	 * }</pre>
	 * 
	 * @param config the recovery configuration (must not be null)
	 */
	public void setRecoveryConfig(RecoveryConfig config) {
		Objects.requireNonNull(config, "config cannot be null");
		this.recoveryConfig = config;
		logInfo("Recovery configuration updated: " + config);
	}
	
	/**
	 * Get the current recovery configuration.
	 * 
	 * @return the recovery configuration (never null)
	 */
	public RecoveryConfig getRecoveryConfig() {
		return recoveryConfig;
	}
	
	/**
	 * Check if recovery can be triggered now.
	 * 
	 * <p>Recovery cannot be triggered if:
	 * <ul>
	 * <li>Manager is shut down</li>
	 * <li>No configuration is available (configure() not called)</li>
	 * <li>Recovery is already in progress</li>
	 * <li>Cooldown period hasn't elapsed since last attempt</li>
	 * </ul>
	 * 
	 * @return true if recovery can be triggered, false otherwise
	 */
	public boolean canTriggerRecovery() {
		if (shutdownRequested) return false;
		if (configuredBuilder == null) return false;
		if (recoveryInProgress) return false;
		
		// Check cooldown
		if (lastRecoveryTime > 0) {
			// A cooldown of 15 minutes gives 15 × 60 × 1000 = 900000 ms. A `lastRecoveryTime` of 0
			// means no attempt has been made yet, so there is no cooldown.
			long cooldownMs = recoveryConfig.getAutoRecoveryCooldownMinutes() * 60 * 1000L;
			if (System.currentTimeMillis() - lastRecoveryTime < cooldownMs) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Check if recovery is currently in progress.
	 * 
	 * @return true if recovery is running, false otherwise
	 */
	public boolean isRecoveryInProgress() {
		return recoveryInProgress;
	}
	
	/**
	 * Get the number of automatic recovery attempts since last successful recovery.
	 * 
	 * @return count of automatic recovery attempts
	 */
	public int getAutoRecoveryAttempts() {
		return autoRecoveryAttempts.get();
	}
	
	/**
	 * Manually trigger recovery.
	 * 
	 * <p>This method initiates recovery regardless of the automatic recovery
	 * configuration. It uses the builder returned by the configured builder's
	 * recovery method.
	 * 
	 * <p>Recovery runs asynchronously. Monitor progress via
	 * {@link IServiceStatusListener#onRecoveryCompleted}.
	 * 
	 * @throws IllegalStateException if recovery cannot be triggered (see {@link #canTriggerRecovery})
	 */
	public void triggerRecovery() {
		synchronized (recoveryLock) {
			if (!canTriggerRecovery()) {
				throw new IllegalStateException("Cannot trigger recovery: " + 
					(shutdownRequested ? "manager shut down" :
					 configuredBuilder == null ? "no configuration available" :
					 recoveryInProgress ? "recovery already in progress" :
					 "cooldown period not elapsed"));
			}
			startRecovery(false);
		}
	}
	
	/**
	 * Internal method to start recovery (manual or automatic).
	 */
	private void startRecovery(boolean automatic) {
		// Both fields are set before the thread starts, so `canTriggerRecovery` rejects a second
		// trigger at once. The cooldown is measured from the start of the attempt, whether it
		// succeeds or fails.
		recoveryInProgress = true;
		lastRecoveryTime = System.currentTimeMillis();
		
		if (automatic) {
			// Failed automatic attempts keep adding to this count. It is reset only by a
			// successful recovery, which is how `getMaxAutoRecoveryAttempts` eventually stops
			// further automatic attempts.
			autoRecoveryAttempts.incrementAndGet();
		}
		
		String reason = (automatic ? "Automatic" : "Manual") + " recovery initiated";
		logInfo(reason);
		EventLogManager.getInstance().logInfo(EventLogManager.EventType.RECOVERY_STARTED, reason);
		publishStatus();

		// Run recovery on a background thread
		threadFactory
				.newThread(() -> {
					Throwable error = null;
					boolean success = false;
					try {

						IP2LocationService.Builder recoveryBuilder = createRecoveryBuilder();
						// `createRecoveryBuilder` also returns null when no instance is active.
						// The throw turns that into an ordinary recovery failure in the `catch`
						// below.
						if (recoveryBuilder == null) {
							throw new IllegalStateException("Cannot create recovery builder - no previous configuration");
						}
						
						// Perform recovery
						synchronized (configLock) {
							ActiveInstance current = activeInstance.get();

							if (current != null) {
								// Reconfigure with recovery settings
								disposeDraining();

								logInfo("Recovery: creating new service instance");
								IP2LocationService newService = recoveryBuilder.build();
								attachCallbacks(newService);
								ActiveInstance newActive = new ActiveInstance(newService, recoveryBuilder);
								Path oldPath = current.builder.getDirectory();
								Path newPath = recoveryBuilder.getDirectory();
								// The directory is compared the same way as in `reconfigure`. A
								// recovery into a new directory therefore records the old one for
								// cleanup.
								activateInstance(current, newActive, oldPath, newPath,
										oldPath != null && oldPath.equals(newPath));
								markInitSucceeded();
								this.configuredBuilder = recoveryBuilder;
								success = true;
								logInfo("Recovery completed successfully");
								EventLogManager.getInstance().logInfo(EventLogManager.EventType.RECOVERY_COMPLETED, "Recovery completed successfully");
							} else {
								// Not currently configured - do fresh configure
								configure(recoveryBuilder);
								success = true;
								EventLogManager.getInstance().logInfo(EventLogManager.EventType.RECOVERY_COMPLETED, "Recovery completed successfully (fresh configuration)");
							}
						}
					} catch (Throwable t) {
						error = t;
						logError("Recovery failed", t);
						EventLogManager.getInstance().logError(EventLogManager.EventType.RECOVERY_FAILED, "Recovery failed", t);
						reportError(ErrorType.RECOVERY_FAILED, 
							"Recovery attempt failed: " + t.getMessage(), t);
					} finally {
						// `recoveryInProgress` is cleared whatever the outcome, so a failed
						// recovery does not block later triggers beyond the cooldown.
						recoveryInProgress = false;
						if (success) {
							autoRecoveryAttempts.set(0);
							recoveryRecommended = false;
							recoveryReason = null;
							consecutiveInitFailures.set(0);
							consecutiveLookupErrors.set(0);
						}
						final boolean finalSuccess = success;
						final Throwable finalError = error;
						notifyListeners(l -> l.onRecoveryCompleted(finalSuccess, finalError));
						publishStatus();
					}
				}, "IP2Location-Recovery", false)
				.start();
	}
	
	/**
	 * Create a builder configured for recovery from the current configuration.
	 * Uses the IP2LocationService.Builder.attemptRecovery() which copies all config.
	 */
	private IP2LocationService.Builder createRecoveryBuilder() {
		IP2LocationService.Builder original = configuredBuilder;
		if (original == null) {
			return null;
		}
		
		// Recovery requires a current service instance
		ActiveInstance current = activeInstance.get();
		if (current == null || current.service == null) {
			return null;
		}
		
		// Use the builder's recovery method - copies all settings and applies recovery flags
		return original.attemptRecovery();
	}
	
	/**
	 * Report an error to all listeners and take appropriate recovery action.
	 */
	private void reportError(ErrorType type, String message, Throwable error) {
		// Log with appropriate level
		if (type.requiresUserAction()) {
			logWarning(message, error);
		} else if (error != null) {
			logError(message, error);
		} else {
			logWarning(message, null);
		}
		
		// Record in persistent event log with appropriate severity
		EventLogManager.getInstance().logFromErrorType(type, message, error);
		
		// Check if we should notify for this error type
		if (type.isTransient() && !recoveryConfig.isNotifyOnTransientErrors()) {
			// This return also skips `applyRecoveryPolicy`. A transient error with notifications
			// turned off therefore neither reaches listeners nor leads to a recovery
			// recommendation.
			return; // Skip transient errors if configured to do so
		}
		
		// Notify listeners
		notifyListeners(l -> l.onError(type, message, error));
		
		// Apply recovery policy based on configuration
		applyRecoveryPolicy(type, message);
	}
	
	/**
	 * Maps an exception thrown by the download pipeline to the appropriate
	 * {@link IServiceStatusListener.ErrorType}. Looks at the exception message
	 * to classify the failure as token, HTTP, extraction or network error.
	 *
	 * @param e Exception from the download attempt, or null
	 * @return Classified error type for listener notification
	 */
	private static IServiceStatusListener.ErrorType classifyDownloadError(Throwable e) {
		if (e == null) return IServiceStatusListener.ErrorType.DOWNLOAD_NETWORK_ERROR;
		
		String message = e.getMessage();
		// The checks are case-sensitive substring matches, applied in order. A message that
		// contains both a token keyword and `"HTTP "` is classed as a token error. A null error or
		// a null message is classed as a network error.
		if (message == null) return IServiceStatusListener.ErrorType.DOWNLOAD_NETWORK_ERROR;
		
		// Token/auth errors
		if (message.contains("NO PERMISSION") || message.contains("EXPIRED") || 
		    message.contains("INVALID") || message.contains("LIMIT")) {
			return IServiceStatusListener.ErrorType.DOWNLOAD_TOKEN_ERROR;
		}
		
		// HTTP-level errors
		if (message.contains("HTTP ")) {
			return IServiceStatusListener.ErrorType.DOWNLOAD_HTTP_ERROR;
		}
		
		// Extraction errors
		if (message.contains("No .BIN file")) {
			return IServiceStatusListener.ErrorType.DOWNLOAD_EXTRACTION_ERROR;
		}
		
		// Default to network error for other failures
		return IServiceStatusListener.ErrorType.DOWNLOAD_NETWORK_ERROR;
	}
	
	/**
	 * Attaches internal download and database-load callbacks to the given service.
	 * Wires download completions to listener notification, status publishing,
	 * and persistent event logging.
	 *
	 * @param service Newly created service to attach callbacks to
	 */
	private void attachCallbacks(IP2LocationService service) {
		attachDownloadCallback(service);
		// The callback is attached after the initialization: the loads it reports follow a download.
		service.setDatabaseLoadCallback((releaseDate, isIPv6) -> {
			notifyListeners(l -> l.onDatabaseLoaded(releaseDate, false));
		});
	}
	
	private void notifyLoadedDatabases(IP2LocationService service) {
		LocalDate ipv4Date = service.getIPv4DatabaseDate();
		if (ipv4Date != null) {
			notifyListeners(l -> l.onDatabaseLoaded(ipv4Date, true));
		}
		LocalDate ipv6Date = service.getIPv6DatabaseDate();
		if (ipv6Date != null) {
			notifyListeners(l -> l.onDatabaseLoaded(ipv6Date, true));
		}
	}
	
	private void attachDownloadCallback(IP2LocationService service) {
		service.setDownloadCallback((svc, success, error) -> {
			if (success) {
				notifyListeners(l -> l.onDownloadCompleted(true));
				// The update succeeded when a downloaded database is loaded.
				notifyListeners(l -> l.onDatabaseUpdated(svc.isIPv4Ready() || svc.isIPv6Ready(), true));
			} else {
				// Create appropriate error type based on the exception message
				ErrorType dlType = classifyDownloadError(error);
				String errorMsg = error != null ? error.getMessage() : "Download failed";
				reportError(dlType, "Database download failed: " + errorMsg, error);
				IP2LocationEventLog.getInstance().logError(
					IP2LocationEventLog.EventCategory.DOWNLOAD_FAILURE,
					"Database download failed: " + errorMsg);
				notifyListeners(l -> l.onDownloadCompleted(false));
			}
			publishStatus();
		});
	}
	
	/**
	 * Check recovery policy and trigger recovery if appropriate.
	 */
	private void applyRecoveryPolicy(ErrorType type, String message) {
		RecoveryConfig config = recoveryConfig;
		boolean shouldRecover = false;
		String reason = null;
		
		// Check specific error types against configuration
		if (type == ErrorType.DATABASE_CORRUPT && config.isRecoverOnCorruption()) {
			shouldRecover = true;
			reason = "Database corruption detected: " + message;
		} else if (type == ErrorType.DOWNLOAD_EXTRACTION_ERROR && config.isRecoverOnDownloadFailure()) {
			shouldRecover = true;
			reason = "Download extraction failed: " + message;
		}
		
		// If policy says recover, recommend it
		if (shouldRecover && !recoveryRecommended) {
			recommendRecovery(reason);
		}
	}
	
	/**
	 * Recommend recovery and notify listeners.
	 */
	private void recommendRecovery(String reason) {
		recoveryRecommended = true;
		recoveryReason = reason;
		
		// Log the recovery recommendation to persistent event log
		EventLogManager.getInstance().logWarning(EventLogManager.EventType.RECOVERY_RECOMMENDED, reason);
		
		// Determine if we should auto-recover
		RecoveryConfig config = recoveryConfig;
		boolean scheduledAuto = false;
		
		if (config.isAutoRecoveryEnabled()) {
			int attempts = autoRecoveryAttempts.get();
			// When auto-recovery is enabled but blocked by the cooldown or a running recovery, and
			// the attempt limit is not reached, neither branch runs. The recommendation stays
			// pending and listeners are told that nothing was scheduled.
			synchronized (recoveryLock) {
				if (attempts < config.getMaxAutoRecoveryAttempts() && canTriggerRecovery()) {
					scheduledAuto = true;
					logInfo("Automatic recovery triggered: " + reason);
					startRecovery(true);
				} else if (attempts >= config.getMaxAutoRecoveryAttempts()) {
					logWarning("Max auto-recovery attempts (" + config.getMaxAutoRecoveryAttempts() + 
						") reached, manual intervention required", null);
				}
			}
		}
		
		final boolean finalScheduledAuto = scheduledAuto;
		notifyListeners(l -> l.onRecoveryRecommended(reason, finalScheduledAuto));
		publishStatus();
	}
	
	/**
	 * Recommend recovery only if not already recommended.
	 */
	private void recommendRecoveryOnce(String reason) {
		if (!recoveryRecommended) {
			recommendRecovery(reason);
		}
	}
	
	// ========== Manual Database Update ==========
	
	/**
	 * Check if manual database update is currently possible.
	 * 
	 * <p>Returns true only if:
	 * <ul>
	 * <li>The manager is not shut down</li>
	 * <li>A service instance is currently active</li>
	 * <li>The active service is enabled and running</li>
	 * </ul>
	 * 
	 * @return true if updateDatabasesNow() can be called
	 */
	public boolean canUpdateDatabasesNow() {
		if (shutdownRequested) {
			return false;
		}
		
		ActiveInstance current = activeInstance.get();
		if (current == null) {
			return false;
		}
		
		IP2LocationService service = current.service;
		// Both conditions are required. An enabled service that is not running cannot be updated.
		return service.isEnabled() && service.isRunning();
	}
	
	/**
	 * Manually trigger a database update check/download.
	 * 
	 * <p>This method initiates an update using the existing download credentials
	 * without reloading the service configuration.
	 * 
	 * <p><b>Preconditions</b> - Use {@link #canUpdateDatabasesNow()} to check.
	 * 
	 * <p>Progress is reported via {@link IServiceStatusListener}:
	 * <ul>
	 * <li>{@code onDownloadStarted()} - called before download begins</li>
	 * <li>{@code onDownloadCompleted(boolean)} - called when download finishes/fails</li>
	 * <li>{@code onDatabaseUpdated(boolean, boolean)} - called when updates are applied</li>
	 * </ul>
	 * 
	 * @throws IllegalStateException if updates cannot be performed now
	 */
	public void updateDatabasesNow() {
		if (!canUpdateDatabasesNow()) {
			throw new IllegalStateException("Cannot update databases now: " + getStatusDescription());
		}
		
		ActiveInstance current = activeInstance.get();
		
		// Notify listeners that download is starting
		notifyListeners(l -> l.onDownloadStarted());
		publishStatus();
		
		// Delegate to underlying service
		current.service.forceUpdate();
		// Result will be reported via IServiceStatusListener callbacks
	}
	
	// ========== Logger Setting ==========
	
	/**
	 * Sets a logger for status/event reporting.
	 *
	 * @param logger External logger to receive events and status messages (null to disable)
	 */
	public void setLogger(IEventLogger logger) {
		this.logger = logger;
	}
	
	/**
	 * Shuts down the singleton instance.
	 * 
	 * <p>
	 * The active instance and any draining instance are disposed immediately.
	 * No further lookups will be accepted. Calling this again has no effect.
	 * 
	 * <p>
	 * Thread-safe - can be called from any thread.
	 * 
	 * <p>
	 * Note: Does not automatically delete .BIN files from disk.
	 */
	public void shutdown() {
		// Shutdown takes the configuration lock, so it never runs in the middle of a configure,
		// reconfigure or synchronous recovery switch. The flag makes a second call return at once.
		synchronized (configLock) {
			if (shutdownRequested) {
				return; // Already shut down
			}
			
			shutdownRequested = true;
			logInfo("Shutting down IP2LocationManager");
			
			// Retire draining instance if any
			ActiveInstance draining = drainingInstance.getAndSet(null);
			if (draining != null) {
				retireInstance(draining);
			}
			
			// Dispose active instance, make requests fail gracefully
			ActiveInstance current = activeInstance.getAndSet(null);
			// The active wrapper is disposed directly, without a drain. Lookups that arrive after
			// the flag was set return `SERVICE_SHUTDOWN` at once.
			if (current != null) {
				disposeInstance(current);
			}

			// Unblock anyone waiting on awaitReady()
			readyLatch.countDown();

			logInfo("IP2LocationManager shut down complete");
			publishStatus();
		}
	}
	
	// ========== Logging Helpers ==========
	
	/** Routes an info message (level 0) to the configured logger. */
	private void logInfo(String message) {
		IEventLogger l = logger;
		if (l != null) {
			// Levels as passed to the logger: 0 for info, 1 for warning, 2 for error. Without a
			// logger, info and warnings go to standard output and errors to standard error.
			l.logEvent(IP2LocationManager.class, 0, message);
		} else {
			System.out.println("[IP2LocationManager] INFO: " + message);
		}
	}
	
	/** Routes a warning message (level 1) to the configured logger. */
	private void logWarning(String message, Throwable t) {
		IEventLogger l = logger;
		if (l != null) {
			l.logEvent(IP2LocationManager.class, 1, message, t);
		} else {
			System.out.println("[IP2LocationManager] WARN: " + message);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}
	
	/** Routes an error message (level 2) to the configured logger. */
	private void logError(String message, Throwable t) {
		IEventLogger l = logger;
		if (l != null) {
			l.logEvent(IP2LocationManager.class, 2, message, t);
		} else {
			System.err.println("[IP2LocationManager] ERROR: " + message);
			if (t != null) {
				t.printStackTrace(System.err);
			}
		}
	}
	
	// ========== Helper Classes ==========
	
	/**
	 * Internal wrapper for active service instance with reference counting.
	 * 
	 * <p>
	 * Ensures old instance stays alive until all in-flight requests complete
	 * during zero-downtime reconfiguration.
	 */
	private static class ActiveInstance {
		/**
		 * `builder` is kept alongside the service so that later reconfigurations and cleanup can
		 * compare directories with the configuration this service was built from.
		 */
		final IP2LocationService service;
		final IP2LocationService.Builder builder;
		final AtomicInteger activeRequests = new AtomicInteger(0);
		volatile boolean draining;
		/**
		 * One-shot latch. Once opened, by the last release, by `beginDrain` or by
		 * `retireInstance`, it stays open. A wrapper that has started draining is never returned
		 * to service; a new `ActiveInstance` is built instead.
		 */
		final CountDownLatch idleLatch = new CountDownLatch(1);
		
		ActiveInstance(IP2LocationService service, IP2LocationService.Builder builder) {
			this.service = service;
			this.builder = builder;
		}
		
		/**
		 * The reference count is raised before `draining` is read a second time. `beginDrain` does
		 * the mirror image: it sets `draining`, then reads the count. Whichever of the two runs
		 * second sees the other's write. Either this caller backs out, or the drain sees a
		 * non-zero count and leaves the latch to the last `release`. A request that slips in after
		 * the drain begins is therefore never left unaccounted for.
		 */
		boolean tryAcquire() {
			if (draining) return false;
			activeRequests.incrementAndGet();
			// Recheck after increment
			if (draining) {
				release();
				return false;
			}
			return true;
		}
		
		void release() {
			// Before draining, a count of zero is the normal idle state and must not open the
			// latch. Once draining, the request that brings the count to zero opens it. Counting
			// down a latch that is already at zero has no effect, so a repeated hit is harmless.
			int remaining = activeRequests.decrementAndGet();
			if (draining && remaining <= 0) {
				idleLatch.countDown();
			}
		}
		
		void beginDrain() {
			draining = true;
			// If nothing is in flight when the drain begins, no `release` call will ever arrive.
			// The latch has to be opened here, or the drain thread would wait out its full
			// timeout.
			if (activeRequests.get() <= 0) {
				idleLatch.countDown();
			}
		}
		
		boolean awaitIdle(long timeout, TimeUnit unit) throws InterruptedException {
			return idleLatch.await(timeout, unit);
		}
	}

}
