package co.normelin.ip2location;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * IP2Location service that downloads, loads and periodically updates the databases.
 *
 * <p>Example usage:
 *
 * <pre>{@code
 * // Option 1: Blocking build (initializes databases before returning)
 * IP2LocationService service = new IP2LocationService.Builder()
 *     .downloadToken("YOUR_TOKEN")
 *     .directory(Path.of("/data/ip2location"))
 *     .build();
 *
 * // Later...
 * GeoLocation result = service.lookup("8.8.8.8");
 *
 * // Option 2: Non-blocking build
 * IP2LocationService service = new IP2LocationService.Builder()
 *     .downloadToken("YOUR_TOKEN")
 *     .buildAsync();  // Returns immediately, downloads in background
 *
 * // Check readiness before lookups
 * if (service.isReady()) {
 *     GeoLocation result = service.lookup("8.8.8.8");
 * }
 *
 * // Option 3: Async with callback
 * IP2LocationService service = new IP2LocationService.Builder()
 *     .downloadToken("YOUR_TOKEN")
 *     .buildAsync(callback);
 * }</pre>
 */
@SuppressWarnings({"unused","java:S1192"})
public class IP2LocationService implements AutoCloseable {

    private static final int LVL_INFO = 0;
    private static final int LVL_WARN = 1;
    private static final int LVL_ERROR = 2;
    private static final String STATE_FILE_NAME = ".ip2location-state.properties";
    private static final int DOWNLOAD_WINDOW_START = 1;
    private static final int DOWNLOAD_WINDOW_END = 7;
    private static final int MAX_MONTHLY_ATTEMPTS = 3;

    private static final long SCHEDULE_INITIAL_WINDOW_MS = 5_000;
    private static final long SCHEDULE_JITTER_RANGE_MS = 55_000;
    private static final long DEFAULT_CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000;
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration READ_TIMEOUT = Duration.ofMinutes(5);

    private final IEventLogger logger;
    private final String downloadToken;
    private final Path directory;
    private final Path stateFile;
    private final Database database;
    private final boolean includeIPv6;
    private final boolean attemptRecovery;
    private final boolean enabled;
    private final long checkIntervalMs;
    private final boolean useMemoryMappedFile;
    private final IThreadFactory threadFactory;

    private final AtomicReference<IP2Location> ipv4Location = new AtomicReference<>();
    private final AtomicReference<IP2Location> ipv6Location = new AtomicReference<>();
    private final ReentrantReadWriteLock databaseLock = new ReentrantReadWriteLock();

    private ScheduledExecutorService scheduler;
    private volatile ScheduledFuture<?> scheduledUpdate;
    private final CountDownLatch initLatch = new CountDownLatch(1);
    private volatile boolean initialized;
    private volatile Throwable initError;

    private volatile boolean started;
    private volatile boolean disposed;
    private final Object stateLock = new Object();

    private volatile boolean downloadingIPv4;
    private volatile boolean downloadingIPv6;
    private volatile IOException lastDownloadError;

    private volatile IInitializationCallback initCallback;
    private volatile BiConsumer<LocalDate, Boolean> loadCallback;

    /**
     * Clears a directory by deleting all .BIN, .TMP and .ZIP files and the download state file.
     *
     * @param directory the directory to clear
     * @param logger the logger instance to output diagnostics
     * @return the number of files deleted
     * @throws IOException if the directory cannot be cleared completely
     */
    public static int clearDirectory(Path directory, IEventLogger logger) throws IOException {
        if (directory == null) {
            throw new IllegalArgumentException("directory cannot be null");
        }

        if (!Files.exists(directory)) {
            return 0;
        }

        if (!Files.isDirectory(directory)) {
            throw new IOException("Path is not a directory: " + directory);
        }

        int deleted = 0;
        List<String> errors = new ArrayList<>();

        try (var stream = Files.newDirectoryStream(directory)) {
            for (var file : stream) {
                String name = file.getFileName().toString();
                String upperName = name.toUpperCase(Locale.ROOT);

                boolean shouldDelete =
                        upperName.endsWith(".BIN")
                                || upperName.endsWith(".TMP")
                                || upperName.endsWith(".ZIP")
                                || name.equals(".ip2location-state.properties");

                if (shouldDelete) {
                    try {
                        Files.deleteIfExists(file);
                        deleted++;
                        if (logger != null) {
                            logger.logEvent(IP2LocationService.class, LVL_INFO, "Deleted: " + name);
                        }
                    } catch (IOException e) {
                        errors.add(name + " (" + e.getMessage() + ")");
                        if (logger != null) {
                            logger.logEvent(IP2LocationService.class, LVL_WARN, "Failed to delete: " + name, e);
                        }
                    }
                }
            }
        }

        if (!errors.isEmpty()) {
            throw new IOException(
                    "Failed to delete " + errors.size() + " file(s): " + String.join(", ", errors));
        }

        if (logger != null) {
            logger.logEvent(IP2LocationService.class, LVL_INFO,
                    "Directory cleared: " + deleted + " files deleted from " + directory);
        }

        return deleted;
    }

    /**
     * Checks if the directory contains valid database files.
     *
     * @param directory the directory to check
     * @param requireIPv6 whether IPv6 database is required
     * @return true if required database files exist
     */
    public static boolean hasValidDatabases(Path directory, boolean requireIPv6) {
        if (directory == null || !Files.isDirectory(directory)) {
            return false;
        }

        boolean hasIPv4 = false;
        boolean hasIPv6 = false;

        try (var stream = Files.newDirectoryStream(directory, "*.{BIN,bin}")) {
            for (var file : stream) {
                String name = file.getFileName().toString().toUpperCase(Locale.ROOT);
                if (name.contains("IPV6")) {
                    hasIPv6 = true;
                } else {
                    hasIPv4 = true;
                }
            }
        } catch (IOException e) {
            return false;
        }

        if (!hasIPv4) {
            return false;
        }
        return !requireIPv6 || hasIPv6;
    }

    private IP2LocationService(Builder builder) {
        this.logger = builder.logger != null ? builder.logger : IEventLogger.nullLogger();
        this.downloadToken = builder.downloadToken.trim();
        this.directory = builder.directory;
        this.stateFile = directory.resolve(STATE_FILE_NAME);
        this.database = builder.database;
        this.includeIPv6 = builder.includeIPv6;
        this.attemptRecovery = builder.attemptRecovery;
        this.enabled = builder.enabled;
        this.checkIntervalMs = builder.checkIntervalMs;
        this.useMemoryMappedFile = builder.useMemoryMappedFile;
        this.threadFactory = builder.threadFactory;
    }

    private void initialize() {
        synchronized (stateLock) {
            if (disposed) {
                throw new IllegalStateException("Service has been disposed");
            }
            if (started) {
                return;
            }

            try {
                initializeDatabases();
                initialized = true;
            } catch (Exception e) {
                initError = e;
                logError("Initialization failed", e);
            } finally {
                started = true;
                initLatch.countDown();
                startScheduler();
            }
        }
    }

    private void initializeAsync(IInitializationCallback callback) {
        synchronized (stateLock) {
            if (disposed) {
                throw new IllegalStateException("Service has been disposed");
            }
            if (started) {
                if (callback != null) {
                    callback.onInitialized(this, initialized, initError);
                }
                return;
            }

            threadFactory
                    .newThread(
                            () -> {
                                try {
                                    initializeDatabases();
                                    initialized = true;
                                } catch (Exception e) {
                                    initError = e;
                                    logError("Initialization failed", e);
                                } finally {
                                    synchronized (stateLock) {
                                        started = true;
                                        initLatch.countDown();
                                        startScheduler();
                                    }
                                    if (callback != null) {
                                        try {
                                            callback.onInitialized(this, initialized, initError);
                                        } catch (Throwable t) {
                                            logError("Callback threw exception", t);
                                        }
                                    }
                                }
                            },
                            "IP2Location-Init",
                            false)
                    .start();
        }
    }

    private void initializeDatabases() throws IOException {
        if (!enabled) {
            logInfo("IP2LocationService is disabled - skipping initialization");
            return;
        }

        Files.createDirectories(directory);

        if (attemptRecovery) {
            logInfo("Recovery mode enabled - clearing directory: " + directory);
            try {
                int deleted = IP2LocationService.clearDirectory(directory, logger);
                logInfo("Recovery: cleared " + deleted + " files");
            } catch (IOException e) {
                logWarning("Recovery: some files could not be deleted", e);
            }
        }

        boolean shouldDownload = isDatabaseStale();

        if (shouldDownload) {
            logInfo("Database is stale or missing, downloading...");
            if (downloadDatabases()) {
                DownloadState state = loadState();
                LocalDate now = LocalDate.now(ZoneOffset.UTC);
                state.lastSuccessMonth = YearMonth.from(now);
                state.lastSuccessDate = now;
                state.attemptCount = 0;
                saveState(state);
            }
        }

        loadDatabases();

        logInfo(
                "IP2LocationService initialized: IPv4="
                        + isIPv4Ready()
                        + ", IPv6="
                        + isIPv6Ready()
                        + ", Memory-mapped="
                        + useMemoryMappedFile);
    }

    private boolean isDatabaseStale() {
        // Recovery mode cleared the directory, so always download again
        if (attemptRecovery) {
            return true;
        }

        DownloadState state = loadState();
        YearMonth currentMonth = YearMonth.now(ZoneOffset.UTC);

        Path ipv4File = findDatabaseFile(false);
        if (ipv4File == null) {
            return true;
        }

        if (includeIPv6) {
            Path ipv6File = findDatabaseFile(true);
            if (ipv6File == null) {
                return true;
            }
        }

        if (state.lastSuccessMonth == null) {
            return true;
        }

        return state.lastSuccessMonth.isBefore(currentMonth);
    }

    private void startScheduler() {
        if (disposed || !enabled) {
            return;
        }

        scheduler =
                new ScheduledThreadPoolExecutor(
                        1,
                        r -> threadFactory.newThread(r, "IP2Location-Scheduler", true));

        long initialDelay =
                SCHEDULE_INITIAL_WINDOW_MS + new Random().nextInt((int) SCHEDULE_JITTER_RANGE_MS);
        scheduledUpdate =
                scheduler.scheduleAtFixedRate(
                        () -> {
                            try {
                                checkForUpdate();
                            } catch (Exception e) {
                                logError("Error during update check", e);
                            }
                        },
                        initialDelay,
                        checkIntervalMs,
                        TimeUnit.MILLISECONDS);

        logInfo("Update scheduler started. Interval: " + (checkIntervalMs / 1000) + "s");
    }

    /** Disposes the service and releases all resources. */
    public void dispose() {
        synchronized (stateLock) {
            if (disposed) {
                return;
            }
            disposed = true;

            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }

            databaseLock.writeLock().lock();
            try {
                closeDatabase(ipv4Location.getAndSet(null));
                closeDatabase(ipv6Location.getAndSet(null));
            } finally {
                databaseLock.writeLock().unlock();
            }

            initLatch.countDown();

            logInfo("IP2LocationService disposed");
        }
    }

    private void closeDatabase(IP2Location reader) {
        if (reader != null) {
            try {
                reader.Close();
            } catch (Exception e) {
                logWarning("Error closing database reader", e);
            }
        }
    }

    @Override
    public void close() {
        dispose();
    }

    /**
     * Returns {@code true} if at least one database is loaded and initialization is complete.
     *
     * @return whether the service is ready for lookups
     */
    public boolean isReady() {
        return initialized && (ipv4Location.get() != null || ipv6Location.get() != null);
    }

    /**
     * Waits for the service to be ready.
     *
     * @param timeout maximum time to wait
     * @param unit time unit of the timeout argument
     * @return {@code true} if initialization completed and one or more DBs loaded within timeout
     * @throws InterruptedException if interrupted while waiting
     */
    public boolean awaitReady(long timeout, TimeUnit unit) throws InterruptedException {
        if (initLatch.await(timeout, unit)) {
            return isReady();
        }
        return false;
    }

    /**
     * Returns the initialization error, if any.
     *
     * @return the throwable raised during initialization or {@code null}
     */
    public Throwable getInitializationError() {
        return initError;
    }

    /**
     * Looks up geolocation information for the given IP address.
     *
     * @param ip the IP address to look up
     * @return the geolocation result; never null
     */
    public GeoLocation lookup(String ip) {
        if (disposed) {
            return GeoLocation.error(ip, GeoLocation.Status.SERVICE_DISPOSED);
        }
        if (!enabled) {
            return GeoLocation.error(ip, GeoLocation.Status.SERVICE_DISABLED);
        }
        if (ip == null || ip.trim().isEmpty()) {
            return GeoLocation.error(ip, GeoLocation.Status.EMPTY_IP);
        }

        ip = ip.trim();
        boolean isIPv6 = isIPv6Address(ip);

        databaseLock.readLock().lock();
        try {
            IP2Location reader = isIPv6 ? ipv6Location.get() : ipv4Location.get();

            if (reader == null) {
                return GeoLocation.error(
                        ip, isIPv6 ? GeoLocation.Status.IPV6_NOT_SUPPORTED : GeoLocation.Status.DB_NOT_LOADED);
            }

            return queryLocation(reader, ip, isIPv6);
        } finally {
            databaseLock.readLock().unlock();
        }
    }

    private GeoLocation queryLocation(IP2Location reader, String ip, boolean isIPv6) {
        try {
            IPResult result = reader.IPQuery(ip);

            String status = result.getStatus();
            if (!"OK".equals(status)) {
                GeoLocation.Status geoStatus =
                        "MISSING_FILE".equals(status)
                                ? GeoLocation.Status.DB_NOT_LOADED
                                : GeoLocation.Status.fromCodeOrDefault(status, GeoLocation.Status.NOT_FOUND);
                return GeoLocation.error(ip, geoStatus);
            }

            return GeoLocation.builder()
                    .ip(ip)
                    .status(GeoLocation.Status.OK)
                    .countryCode(result.getCountryShort())
                    .countryName(result.getCountryLong())
                    .region(result.getRegion())
                    .city(result.getCity())
                    .latitude(toDoubleOrZero(result.getLatitude()))
                    .longitude(toDoubleOrZero(result.getLongitude()))
                    .zipCode(result.getZipCode())
                    .timeZone(result.getTimeZone())
                    .isIPv6(isIPv6)
                    .build();
        } catch (Exception e) {
            logWarning("Lookup error for " + ip, e);
            return GeoLocation.error(ip, GeoLocation.Status.DB_ERROR);
        }
    }

    private double toDoubleOrZero(Float value) {
        return value != null ? value.doubleValue() : 0.0;
    }

    /** Returns {@code true} if the service is enabled. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Returns true if the service is running and not disposed. */
    public boolean isRunning() {
        return started && !disposed;
    }

    /** Returns {@code true} if the IPv4 database is currently loaded. */
    public boolean isIPv4Ready() {
        return ipv4Location.get() != null;
    }

    /** Returns {@code true} if the IPv6 database is currently loaded. */
    public boolean isIPv6Ready() {
        return ipv6Location.get() != null;
    }

    /** Returns the last successful update month, if known. */
    public YearMonth getLastUpdateMonth() {
        return loadState().lastSuccessMonth;
    }

    /** Returns {@code true} if memory-mapped files are used for databases. */
    public boolean isUsingMemoryMappedFile() {
        return useMemoryMappedFile;
    }

    /** Returns the directory where databases are stored. */
    public Path getDirectory() {
        return directory;
    }

    /** Returns the database type handled by this service. */
    public Database getDatabase() {
        return database;
    }

    /** Returns {@code true} if IPv6 database support is enabled. */
    public boolean isIPv6Enabled() {
        return includeIPv6;
    }

    /** Returns the database release date of the loaded IPv4 database, if available. */
    public LocalDate getIPv4DatabaseDate() {
        IP2Location reader = ipv4Location.get();
        return reader != null ? reader.getDatabaseDate() : null;
    }

    /** Returns the database release date of the loaded IPv6 database, if available. */
    public LocalDate getIPv6DatabaseDate() {
        if (!includeIPv6) {
            return null;
        }
        IP2Location reader = ipv6Location.get();
        return reader != null ? reader.getDatabaseDate() : null;
    }

    /** Returns the next scheduled update time, or {@code null} if not scheduled. */
    public Instant getNextScheduledUpdate() {
        ScheduledFuture<?> sched = scheduledUpdate;
        if (sched == null || sched.isCancelled() || sched.isDone()) {
            return null;
        }

        long delayMs = sched.getDelay(TimeUnit.MILLISECONDS);
        if (delayMs <= 0) {
            return Instant.now();
        }

        return Instant.now().plusMillis(delayMs);
    }

    /** Returns a descriptive status string. */
    public String getStatusDescription() {
        StringBuilder sb = new StringBuilder();

        if (disposed) {
            return "Disposed";
        }
        if (!enabled) {
            return "Disabled";
        }
        if (!started) {
            sb.append("Initializing");
            return sb.toString();
        }

        if (includeIPv6) {
            sb.append("IPv4+IPv6");
        } else {
            sb.append("IPv4 only");
        }

        if (downloadingIPv4) {
            sb.append(", Downloading IPv4");
        }
        if (downloadingIPv6) {
            sb.append(", Downloading IPv6");
        }
        if (ipv4Location.get() != null) {
            sb.append(", IPv4 ready");
        } else {
            sb.append(", IPv4 not loaded");
        }
        if (includeIPv6) {
            if (ipv6Location.get() != null) {
                sb.append(", IPv6 ready");
            } else {
                sb.append(", IPv6 not loaded");
            }
        }

        return sb.toString();
    }

    /** Sets a callback for download/initialization events. */
    public void setDownloadCallback(IInitializationCallback callback) {
        initCallback = callback;
    }

    /** Sets a callback invoked when a database is (re)loaded. */
    public void setDatabaseLoadCallback(BiConsumer<LocalDate, Boolean> callback) {
        loadCallback = callback;
    }

    /** Forces an immediate database update download. */
    public void forceUpdate() {
        if (!isRunning()) {
            throw new IllegalStateException("Service is not running");
        }

        threadFactory
                .newThread(
                        () -> {
                            try {
                                logInfo("Forced update initiated");

                                boolean success = downloadDatabases();
                                if (success) {
                                    DownloadState state = loadState();
                                    LocalDate now = LocalDate.now(ZoneOffset.UTC);
                                    state.lastSuccessMonth = YearMonth.from(now);
                                    state.lastSuccessDate = LocalDate.from(now);
                                    state.attemptCount = 0;
                                    saveState(state);

                                    loadDatabases();
                                    logInfo("Forced update completed successfully");
                                } else {
                                    logWarning(
                                            "Forced update failed"
                                                    + (lastDownloadError != null ? ": " + lastDownloadError.getMessage() : ""),
                                            null);
                                }

                                IInitializationCallback cb = initCallback;
                                if (cb != null) {
                                    try {
                                        cb.onInitialized(this, success, lastDownloadError);
                                    } catch (Exception ignored) {
                                    }
                                }
                            } catch (Exception e) {
                                logError("Error during forced update", e);
                                IInitializationCallback cb = initCallback;
                                if (cb != null) {
                                    try {
                                        cb.onInitialized(this, false, e);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        },
                        "IP2Location-ForceUpdate",
                        false)
                .start();
    }

    private void checkForUpdate() {
        if (disposed) {
            return;
        }

        try {
            DownloadState state = loadState();

            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            YearMonth currentMonth = YearMonth.from(today);
            int dayOfMonth = today.getDayOfMonth();

            boolean alreadySucceeded = state.lastSuccessMonth != null && state.lastSuccessMonth.equals(currentMonth);
            if (alreadySucceeded) {
                return;
            }

            boolean withinWindow = dayOfMonth >= DOWNLOAD_WINDOW_START && dayOfMonth <= DOWNLOAD_WINDOW_END;
            boolean isOutdated = state.lastSuccessMonth == null || state.lastSuccessMonth.isBefore(currentMonth);

            if (!withinWindow && !isOutdated) {
                return;
            }

            if (!withinWindow && isOutdated) {
                logInfo("Outside download window (day " + dayOfMonth + ") but database is stale");
            }

            boolean sameMonthAttempt = state.lastAttemptMonth != null && state.lastAttemptMonth.equals(currentMonth);

            if (sameMonthAttempt) {
                if (state.attemptCount >= MAX_MONTHLY_ATTEMPTS) {
                    return;
                }
                if (state.lastAttemptDate != null && state.lastAttemptDate.equals(today)) {
                    return;
                }
            }

            if (state.lastAttemptMonth == null || !state.lastAttemptMonth.equals(currentMonth)) {
                state.attemptCount = 0;
                state.lastAttemptMonth = currentMonth;
            }

            state.attemptCount = state.attemptCount + 1;
            state.lastAttemptDate = today;
            saveState(state);

            logInfo("Attempting database update #" + state.attemptCount + " for " + currentMonth);

            boolean success = downloadDatabases();
            if (success) {
                state.lastSuccessMonth = currentMonth;
                state.lastSuccessDate = today;
                saveState(state);

                loadDatabases();
                logInfo("Database update completed successfully");
            } else {
                if (state.attemptCount < MAX_MONTHLY_ATTEMPTS) {
                    logWarning(
                            "Update failed (attempt "
                                    + state.attemptCount
                                    + "/"
                                    + MAX_MONTHLY_ATTEMPTS
                                    + "), will retry tomorrow",
                            null);
                } else {
                    logWarning("Update failed, max retries reached for " + currentMonth, null);
                }
            }

            IInitializationCallback cb = initCallback;
            if (cb != null) {
                try {
                    cb.onInitialized(this, success, lastDownloadError);
                } catch (Exception ignored) {
                }
            }

        } catch (Exception e) {
            logError("Error during update check", e);
        }
    }

    private boolean downloadDatabases() {
        lastDownloadError = null;

        if (!includeIPv6) {
            return downloadDatabase(false);
        }

        logInfo("Downloading IPv4 and IPv6 databases in parallel...");

        ExecutorService executor =
                Executors.newFixedThreadPool(2, r -> threadFactory.newThread(r, "IP2Location-Download", true));

        try {
            Future<Boolean> ipv4Future = executor.submit(() -> downloadDatabase(false));
            Future<Boolean> ipv6Future = executor.submit(() -> downloadDatabase(true));

            long timeoutMs = READ_TIMEOUT.toMillis() + CONNECT_TIMEOUT.toMillis();
            boolean ipv4Success = false;
            boolean ipv6Success = false;

            try {
                ipv4Success = ipv4Future.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                logWarning("IPv4 download failed: " + e.getMessage(), e);
            }

            try {
                ipv6Success = ipv6Future.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                logWarning("IPv6 download failed: " + e.getMessage(), e);
            }

            if (ipv4Success != ipv6Success) {
                loadDatabases();
            }
            return ipv4Success && ipv6Success;
        } finally {
            executor.shutdownNow();
        }
    }

    private boolean downloadDatabase(boolean isIPv6) {
        String dbType = isIPv6 ? "IPv6" : "IPv4";

        if (isIPv6) {
            downloadingIPv6 = true;
        } else {
            downloadingIPv4 = true;
        }

        try {
            Path result = fetchDatabase(isIPv6);
            logInfo("Downloaded " + dbType + " database: " + result.getFileName());
            return true;
        } catch (IOException e) {
            lastDownloadError = e;
            logWarning("Failed to download " + dbType + " database: " + e.getMessage(), e);
            return false;
        } finally {
            if (isIPv6) {
                downloadingIPv6 = false;
            } else {
                downloadingIPv4 = false;
            }
        }
    }

    private Path fetchDatabase(boolean ipv6) throws IOException {
		String urlString = database.getDownloadUrl(downloadToken, ipv6);
		URL url = URI.create(urlString).toURL();

		java.net.Proxy proxy = java.net.Proxy.NO_PROXY;
		ProxySelector proxySelector = ProxySelector.getDefault();
		if (proxySelector != null) {
			try {
				List<java.net.Proxy> proxies = proxySelector.select(url.toURI());
				if (proxies != null && !proxies.isEmpty()) {
					proxy = proxies.get(0);
					if (proxy != java.net.Proxy.NO_PROXY) {
						logInfo("Using proxy: " + proxy);
					}
				}
			} catch (URISyntaxException e) {
				logWarning("Could not determine proxy for URL", e);
			}
		}

		HttpURLConnection connection;
		if (proxy != java.net.Proxy.NO_PROXY) {
			connection = (HttpURLConnection) url.openConnection(proxy);
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}
		try {
			connection.setConnectTimeout((int) CONNECT_TIMEOUT.toMillis());
			connection.setReadTimeout((int) READ_TIMEOUT.toMillis());
			connection.setRequestProperty("User-Agent", "IP2LocationService/2.1 Java/" + System.getProperty("java.version"));
			connection.setInstanceFollowRedirects(true);

			int responseCode;
			try {
				responseCode = connection.getResponseCode();
			} catch (IOException e) {
				throw new IOException("Connection failed: " + e.getMessage(), e);
			}

			if (responseCode != HttpURLConnection.HTTP_OK) {
				String errorMessage = readErrorBody(connection);
				throw new IOException("HTTP " + responseCode + ": " + errorMessage);
			}

			String contentType = connection.getContentType();
			if (contentType != null && contentType.contains("text")) {
				String response = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				if (response.contains("NO PERMISSION")
						|| response.contains("INVALID")
						|| response.contains("EXPIRED")
						|| response.contains("LIMIT")) {
					throw new IOException("Server error: " + response.trim());
				}
				throw new IOException("Unexpected text response: " + response.substring(0, Math.min(200, response.length())));
			}

			String suffix = ipv6 ? "-ipv6.zip" : "-ipv4.zip";
			Path tempZip = Files.createTempFile(directory, "ip2location-download-", suffix);

			long bytesRead;
			try (InputStream in = connection.getInputStream()) {
				bytesRead = Files.copy(in, tempZip, StandardCopyOption.REPLACE_EXISTING);
			}

			logInfo("Downloaded " + bytesRead + " bytes for " + database.getCode(ipv6));

			// Extract ZIP
			Path result = null;
			try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(tempZip))) {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					String entryName = entry.getName();
					if (entryName.toUpperCase(Locale.ROOT).endsWith(".BIN")) {
						result = directory.resolve(entryName);
						// Reject archive entries that would be written outside the directory
						if (!result.normalize().startsWith(directory.normalize())) {
							throw new IOException("Archive entry outside target directory: " + entryName);
						}
						Path tempBin = Files.createTempFile(result.getParent(), "ip2location-extract-", ".tmp");

						Files.copy(zis, tempBin, StandardCopyOption.REPLACE_EXISTING);

						// The live reader is closed only now that the new file is here: the file it holds open
						// is replaced, and until the next load lookups of this type find no database
						databaseLock.writeLock().lock();
						try {
							closeDatabase((ipv6 ? ipv6Location : ipv4Location).getAndSet(null));
						} finally {
							databaseLock.writeLock().unlock();
						}
						try {
							Files.move(tempBin, result, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
						} catch (AtomicMoveNotSupportedException e) {
							Files.move(tempBin, result, StandardCopyOption.REPLACE_EXISTING);
						}
						break;
					}
					zis.closeEntry();
				}
			} finally {
				Files.deleteIfExists(tempZip);
			}

			if (result == null) {
				throw new IOException("No .BIN file found in downloaded archive for " + database.getCode(ipv6));
			}

			return result;
		} finally {
			connection.disconnect();
		}
	}

    private String readErrorBody(HttpURLConnection connection) {
        try {
            InputStream errStream = connection.getErrorStream();
            if (errStream == null) {
                return "(no error details)";
            }
            return new String(errStream.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "(no error details)";
        }
    }

    private void loadDatabases() {
        databaseLock.writeLock().lock();
        try {
            Path ipv4File = findDatabaseFile(false);
            if (ipv4File != null) {
                try {
                    IP2Location loc = new IP2Location();
                    loc.Open(ipv4File.toString(), useMemoryMappedFile);
                    closeDatabase(ipv4Location.getAndSet(loc));
                    logInfo("Loaded IPv4 database: " + ipv4File.getFileName());

                    BiConsumer<LocalDate, Boolean> cb = loadCallback;
                    if (cb != null) {
                        try {
                            cb.accept(loc.getDatabaseDate(), false);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (IOException e) {
                    logError("Failed to load IPv4 database: " + ipv4File, e);
                }
            }

            if (includeIPv6) {
                Path ipv6File = findDatabaseFile(true);
                if (ipv6File != null) {
                    try {
                        IP2Location loc = new IP2Location();
                        loc.Open(ipv6File.toString(), useMemoryMappedFile);
                        closeDatabase(ipv6Location.getAndSet(loc));
                        logInfo("Loaded IPv6 database: " + ipv6File.getFileName());

                        BiConsumer<LocalDate, Boolean> cb = loadCallback;
                        if (cb != null) {
                            try {
                                cb.accept(loc.getDatabaseDate(), true);
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (IOException e) {
                        logError("Failed to load IPv6 database: " + ipv6File, e);
                    }
                }
            }
        } finally {
            databaseLock.writeLock().unlock();
        }
    }

    private Path findDatabaseFile(boolean ipv6) {
        DirectoryStream<Path> stream = null;
        try {
            stream = Files.newDirectoryStream(directory, "*.{BIN,bin}");
            for (var file : stream) {
                String name = file.getFileName().toString().toUpperCase(Locale.ROOT);
                boolean isIPv6File = name.contains("IPV6");
                if (ipv6 == isIPv6File) {
                    return file;
                }
            }
        } catch (IOException e) {
            logWarning("Error searching for database files", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    private DownloadState loadState() {
        DownloadState state = new DownloadState();

        if (!Files.exists(stateFile)) {
            return state;
        }

        try {
            Properties props = new Properties();
            try (var reader = new java.io.InputStreamReader(Files.newInputStream(stateFile), StandardCharsets.UTF_8)) {
                props.load(reader);
            }

            String success = props.getProperty("lastSuccessMonth");
            if (success != null && !success.isEmpty()) {
                try {
                    state.lastSuccessMonth = YearMonth.parse(success);
                } catch (Exception ignored) {
                }
            }

            String successDate = props.getProperty("lastSuccessDate");
            if (successDate != null && !successDate.isEmpty()) {
                try {
                    state.lastSuccessDate = LocalDate.parse(successDate);
                } catch (Exception ignored) {
                }
            }

            String attempt = props.getProperty("lastAttemptMonth");
            if (attempt != null && !attempt.isEmpty()) {
                try {
                    state.lastAttemptMonth = YearMonth.parse(attempt);
                } catch (Exception ignored) {
                }
            }

            String attemptDate = props.getProperty("lastAttemptDate");
            if (attemptDate != null && !attemptDate.isEmpty()) {
                try {
                    state.lastAttemptDate = LocalDate.parse(attemptDate);
                } catch (Exception ignored) {
                }
            }

            String count = props.getProperty("attemptCount");
            if (count != null && !count.isEmpty()) {
                try {
                    state.attemptCount = Integer.parseInt(count);
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException e) {
            logWarning("Could not load state file", e);
        }

        return state;
    }

    private void saveState(DownloadState state) {
        Properties props = new Properties();
        if (state.lastSuccessMonth != null) {
            props.setProperty("lastSuccessMonth", state.lastSuccessMonth.toString());
        }
        if (state.lastSuccessDate != null) {
            props.setProperty("lastSuccessDate", state.lastSuccessDate.toString());
        }
        if (state.lastAttemptMonth != null) {
            props.setProperty("lastAttemptMonth", state.lastAttemptMonth.toString());
        }
        if (state.lastAttemptDate != null) {
            props.setProperty("lastAttemptDate", state.lastAttemptDate.toString());
        }
        props.setProperty("attemptCount", String.valueOf(state.attemptCount));

        try (var writer = new java.io.OutputStreamWriter(Files.newOutputStream(stateFile), StandardCharsets.UTF_8)) {
            props.store(writer, "IP2Location download state - do not edit manually");
        } catch (IOException e) {
            logWarning("Could not save state file", e);
        }
    }

    private static boolean isIPv6Address(String ip) {
		if (!ip.contains(":")) {
			return false;
		}
		String lower = ip.toLowerCase(Locale.ROOT);
		if (lower.startsWith("::ffff:") || lower.startsWith("::")) {
			int lastColon = ip.lastIndexOf(':');
			if (lastColon >= 0 && lastColon < ip.length() - 1) {
				String possibleIPv4 = ip.substring(lastColon + 1);
				if (possibleIPv4.indexOf('.') > 0) {
					return false;
				}
			}
		}
		return true;
	}

    private void logInfo(String message) {
        logger.logEvent(IP2LocationService.class, LVL_INFO, message);
    }

    private void logWarning(String message, Throwable t) {
        logger.logEvent(IP2LocationService.class, LVL_WARN, message, t);
    }

    private void logError(String message, Throwable t) {
        logger.logEvent(IP2LocationService.class, LVL_ERROR, message, t);
    }

    private static class DownloadState {
        YearMonth lastSuccessMonth;
        LocalDate lastSuccessDate;
        YearMonth lastAttemptMonth;
        LocalDate lastAttemptDate;
        int attemptCount;
    }

    /**
     * Builder for {@link IP2LocationService}.
     */
	public static class Builder {

        private String downloadToken;
        private Database database = Database.DB11_LITE;
        private boolean includeIPv6;
        private Path directory =
                Paths.get(System.getProperty("java.io.tmpdir"), "co.normelin.ip2location");
        private IEventLogger logger;
        private long checkIntervalMs = DEFAULT_CHECK_INTERVAL_MS;
        private boolean useMemoryMappedFile;
        private IThreadFactory threadFactory = IThreadFactory.virtualFactory();
        private boolean attemptRecovery;
        private boolean enabled = true;

        /**
         * @param downloadToken IP2Location download token
         * @return this builder
         */
        public Builder downloadToken(String downloadToken) {
            this.downloadToken = downloadToken;
            return this;
        }

        /**
         * @param database The {@link Database} to download
         * @return this builder
         */
        public Builder database(Database database) {
            this.database = database;
            return this;
        }

        /**
         * @param includeIPv6 whether to download and load IPv6 database
         * @return this builder
         */
        public Builder includeIPv6(boolean includeIPv6) {
            this.includeIPv6 = includeIPv6;
            return this;
        }

        /**
         * @param directory directory to store database files
         * @return this builder
         */
        public Builder directory(Path directory) {
            this.directory = directory;
            return this;
        }

        /**
         * @param logger custom logger implementation
         * @return this builder
         */
        public Builder logger(IEventLogger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * @param checkIntervalMs interval for automatic update checks (in milliseconds)
         * @return this builder
         */
        public Builder checkIntervalMs(long checkIntervalMs) {
            if (checkIntervalMs < 60000) {
                throw new IllegalArgumentException("Check interval must be at least 1 minute");
            }
            this.checkIntervalMs = checkIntervalMs;
            return this;
        }

        /**
         * @param useMemoryMappedFile whether to use memory-mapped files for the databases
         * @return this builder
         */
        public Builder useMemoryMappedFile(boolean useMemoryMappedFile) {
            this.useMemoryMappedFile = useMemoryMappedFile;
            return this;
        }

        /**
         * @param threadFactory custom thread factory for background tasks
         * @return this builder
         */
        public Builder threadFactory(IThreadFactory threadFactory) {
            this.threadFactory = threadFactory != null ? threadFactory : IThreadFactory.virtualFactory();
            return this;
        }

        /**
         * Enables recovery mode: on startup, clears the directory before checking for updates.
         *
         * @return this builder
         */
        public Builder attemptRecovery() {
            this.attemptRecovery = true;
            return this;
        }

        /**
         * @param enabled whether the service should be enabled
         * @return this builder
         */
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Path getDirectory() {
            return directory;
        }

        public IThreadFactory getThreadFactory() {
            return threadFactory;
        }

        /**
         * Builds the service and waits for initialization to complete.
         *
         * @return the initialized service
         */
        public IP2LocationService build() {
            var svc = createService();
            svc.initialize();
            return svc;
        }

        /**
         * Builds the service asynchronously. Returns immediately while downloads happen in background.
         *
         * @return the service (check {@link IP2LocationService#isReady()} before lookups)
         */
        public IP2LocationService buildAsync() {
            return buildAsync(null);
        }

        /**
         * Builds the service asynchronously with an initialization callback.
         *
         * @param callback called when initialization completes
         * @return the service
         */
        public IP2LocationService buildAsync(IInitializationCallback callback) {
            var svc = createService();
            svc.initializeAsync(callback);
            return svc;
        }

        private IP2LocationService createService() {
            if (downloadToken == null || downloadToken.trim().isEmpty()) {
                throw new IllegalStateException("downloadToken is required");
            }
            return new IP2LocationService(this);
        }
    }
}
