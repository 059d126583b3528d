package com.galvedor.server.push.engine;

import com.galvedor.ILog;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.push.PNMessageProp;
import com.galvedor.prop.push.PNSpoolEntry;
import com.galvedor.push.DeliveryMode;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.DeliveryUrgency;
import com.galvedor.push.IPushNotification;
import com.galvedor.push.IPushNotificationEngine;
import com.galvedor.push.IPushNotificationMessageBuilder;
import com.galvedor.push.IPushProgressListener;
import com.galvedor.push.IPushSendRequest;
import com.galvedor.push.IPushSettings;
import com.galvedor.push.IPushUserRegistry;
import com.galvedor.push.ISubscriptionFilter;
import com.galvedor.push.PushAuthorizationException;
import com.galvedor.push.PushEngineState;
import com.galvedor.push.PushKeyFiles;
import com.galvedor.push.PushResult;
import com.galvedor.push.PushTransport;
import com.galvedor.push.ResidencyPolicy;
import com.galvedor.push.flow.IRoutingPlan;
import com.galvedor.push.region.IRegionTree;
import com.galvedor.server.push.engine.http.PushCredentials;
import com.galvedor.server.push.engine.store.SubscriptionRecord;
import com.galvedor.server.push.engine.store.SubscriptionStore;
import com.galvedor.server.push.engine.store.UserDirectory;
import com.galvedor.server.push.engine.transport.IPushTransport;
import com.galvedor.server.push.engine.transport.TransportResult;
import com.galvedor.server.push.engine.transport.TransportState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.client.HttpClient;

/**
 * The Push Notification engine: resolves sends into a routing plan, fans them out to the
 * transports or to in-session delivery, clamps TTLs, spools what a transport defers and replays
 * the spool on its own thread, and watches key files for credential reloads.
 *
 * <ul>
 *   <li><b>Send path:</b> {@link #send} resolves the request's filter through the
 *       {@link PushResolver} into region slices and fires a per-target dispatch task gated by
 *       the in-flight permits; slice completions are reported to the
 *       {@link IPushProgressListener}.</li>
 *   <li><b>TTL:</b> {@link #clampTtl} gives an unset TTL the settings'
 *       {@link IPushSettings#getDefaultTTL default} and clamps any other to one minute ... 28 days;
 *       {@link #resolveTtl} first tries the app's own TTL setting through the
 *       {@link #getConfigs push config} cache when the caller left the TTL unset.</li>
 *   <li><b>Dispatch:</b> {@code ENDPOINT_STALE} prunes the store at once, {@code SPOOLED} lands
 *       in the spool (with the transport's retry hint), every outcome is recorded in the
 *       {@link PushResultImpl} and fired through {@link PushEvents#sendEnded}.</li>
 *   <li><b>Spool:</b> the {@link PushSpool} is replayed on the {@code iizi-push-spool} virtual
 *       thread by {@link #replayDue()}: subscriptions gone are dropped, entries of disabled users
 *       rescheduled, the rest retried.</li>
 *   <li><b>Key files:</b> the {@link PushKeyFiles} and the {@link PushCredentials} watch their
 *       files through the engine's lazily created {@link PushFileWatcher}.</li>
 * </ul>
 *
 * <p>Lifecycle: {@link #start()}, then {@link #dispose()}.
 */
public final class PushEngine implements IPushNotificationEngine {
    /** Name of the key-file watcher's thread. */
    public static final String WATCHER_THREAD_NAME = "iizi-push-files";

    private final Config config;
    private final RegionTreeImpl regionTree = new RegionTreeImpl();
    private final PushResolver resolver;

    private final PushCredentials credentials;
    private final PushKeyFiles keyFiles;
    private PushFileWatcher watcher;
    private final Object watcherLock = new Object();

    /**
     * Volatile because send, the accessors and the replay loop read it without taking the engine's
     * lock.
     */
    private volatile PushEngineState state = PushEngineState.NOT_STARTED;
    private volatile String serverId;

    private ExecutorService executor;
    // In-flight permits; the ceiling comes from the settings.
    private Semaphore permits;
    private int maxParallel;

    // The spool replay thread and the lock it waits on.
    private Thread spoolThread;
    private final Object spoolLock = new Object();

    /** Injected collaborators, all in one place: store, directory, transports, seams. */
    public static final class Config {
        public IPushSettings settings;
        public SubscriptionStore store;
        public UserDirectory users;
        public AppPushConfigs configs;
        public PushSpool spool;
        /**
         * A route with no entry here yields TRANSPORT_NOT_CONFIGURED at dispatch.
         */
        public Map<PushTransport, IPushTransport> transports = new EnumMap<>(PushTransport.class);
        public PushResolver.ISessionEnumerator sessions = List::of;
        /**
         * The default locator finds no location for any address.
         */
        public PushResolver.IGeoLocator geo = address -> null;
        public IInSessionDelivery inSession = IInSessionDelivery.NONE;
        /** Optional: started by the engine when not running, stopped at dispose. */
        public HttpClient httpClient;
        public Clock clock = Clock.systemDefaultZone();
        public PushEvents events = new PushEvents();
        /** Optional: built by the engine from {@link #keyFiles} when null. */
        public PushCredentials credentials;
        /** Optional: defaults to the credentials' key files, else a new one. */
        public PushKeyFiles keyFiles;
    }

    /**
     * Wires the engine from its config; the key files and the credentials are built when not
     * supplied. Nothing runs before {@link #start()}.
     */
    public PushEngine(Config config) {
        // The required collaborators are checked up front so a missing one fails at construction
        // rather than at start.
        this.config = Objects.requireNonNull(config, "cfg");
        Objects.requireNonNull(config.settings, "settings");
        Objects.requireNonNull(config.store, "store");
        Objects.requireNonNull(config.users, "users");
        Objects.requireNonNull(config.configs, "configs");
        Objects.requireNonNull(config.spool, "spool");
        this.resolver = new PushResolver(config.store, config.sessions, config.geo, regionTree,
                config.inSession);
        // Precedence: explicit key files, then those of the supplied credentials, else new ones.
        // When both are supplied they are used as given, even if they differ.
        this.keyFiles = config.keyFiles != null
                ? config.keyFiles
                : config.credentials != null ? config.credentials.getKeyFiles() : new PushKeyFiles();
        // Credentials built here read the same key files the engine watches.
        this.credentials = config.credentials != null
                ? config.credentials
                : PushCredentials.fromConfiguration(keyFiles, null);
    }

    /**
     * Brings the engine up: stands the dispatch executor on virtual threads, starts the HTTP
     * client, ensures the store schema, fixes the server ID, registers for store events, loads the
     * spool, wires the key files and credentials to the key-file watcher and starts the spool
     * replay thread. Throws {@link IllegalStateException} unless the engine was never started.
     */
    public synchronized void start() throws SQLException {
        if (state != PushEngineState.NOT_STARTED) throw new IllegalStateException("Push engine is " + state);
        state = PushEngineState.STARTING;
        try {
            maxParallel = config.settings.getMaxParallelPush();
            // A fair semaphore hands permits to waiting dispatches in arrival order.
            permits = new Semaphore(maxParallel, true);
            AtomicInteger n = new AtomicInteger();
            // One virtual thread per task, named iizi-push-0, iizi-push-1 and so on; concurrency
            // is bounded by the permits, not by the executor.
            executor = Executors.newThreadPerTaskExecutor(r ->
                    Thread.ofVirtual().name("iizi-push-", n.getAndIncrement()).unstarted(r));

            HttpClient http = config.httpClient;
            // A client the caller has already started is used as is; dispose stops the client
            // either way.
            if (http != null && !http.isRunning()) http.start();

            config.store.ensureSchema();
            serverId = config.store.ensureServerId();
            // The events get the server ID before they are registered as the store listener.
            config.events.setServerId(serverId);
            config.store.addListener(config.events);

            // The spool is loaded before the replay thread exists and before the engine reports
            // RUNNING.
            config.spool.load(now());
            // Registration happens while the state is STARTING, which ensureWatcher accepts.
            keyFiles.setWatch(this::watch);
            credentials.start(this::watch);
            spoolThread = Thread.ofVirtual().name("iizi-push-spool").unstarted(this::replaySpool);
            state = PushEngineState.RUNNING;
            // The replay thread starts last: its loop runs only while the engine is RUNNING.
            spoolThread.start();
            ILog.INFO(getClass(), "Push Notification engine started: push server ID " + serverId
                    + ", ceiling " + maxParallel + " in flight, spool "
                    + config.spool.getFile().getAbsolutePath() + " (" + config.spool.size() + " pending)");
        } catch (SQLException | RuntimeException e) {
            // A failed start leaves the engine STOPPED: it cannot be started again, and isDisposed
            // reports true.
            releaseAfterFailedStart(e);
            throw e;
        } catch (Exception e) {
            // Checked exceptions other than SQLException are wrapped so start keeps its declared
            // throws clause.
            releaseAfterFailedStart(e);
            throw new IllegalStateException("Push engine failed to start", e);
        }
    }

    /** Releases what a failed start acquired, then leaves the engine STOPPED. */
    private void releaseAfterFailedStart(Exception e) {
        try {
            dispose();
        } catch (RuntimeException d) {
            e.addSuppressed(d);
        }
        state = PushEngineState.STOPPED;
    }

    /** Current lifecycle state. */
    @Override
    public PushEngineState getState() {
        return state;
    }

    @Override
    public boolean isDisposed() {
        return state == PushEngineState.STOPPED;
    }

    /**
     * Shuts the engine down: stops the replay thread, drains in-flight sends, persists the spool
     * when the engine was running, closes the credentials and the file watcher, disposes the
     * transports, stops the HTTP client and unregisters the store listener. Does nothing when
     * already stopping or stopped.
     */
    @Override
    public synchronized void dispose() {
        if (state == PushEngineState.STOPPED || state == PushEngineState.STOPPING) return;
        // Only a running engine has loaded its spool, so an engine that never started or failed to
        // start does not write the spool file.
        boolean started = state == PushEngineState.RUNNING;
        state = PushEngineState.STOPPING;
        // The replay thread first: nothing sweeps or dispatches into a disposed engine.
        Thread spoolThread = this.spoolThread;
        this.spoolThread = null;
        if (spoolThread != null) {
            spoolThread.interrupt();
            try {
                // Waits at most five seconds; shutdown goes on even if the thread has not ended.
                spoolThread.join(5000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and carries on with the shutdown.
                Thread.currentThread().interrupt();
            }
        }
        // Drain in-flight sends before tearing transports down.
        ExecutorService ex = executor;
        if (ex != null) {
            ex.shutdown();
            try {
                // Tasks still running after 30 seconds are left running while the transports below
                // are disposed.
                if (!ex.awaitTermination(30, TimeUnit.SECONDS))
                    ILog.WARNING(getClass(), "Push sends still in flight after 30 s at shutdown; "
                            + "abandoning them, the spool holds what was spooled");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (started) config.spool.persist();   // the spool survives the process
        credentials.close();
        synchronized (watcherLock) {
            if (watcher != null) {
                watcher.close();
                watcher = null;
            }
        }
        // Cleared after the watcher is closed, so the key files no longer route watches to this
        // engine.
        keyFiles.setWatch(null);
        for (IPushTransport transport : config.transports.values())
            try {
                transport.dispose();
            } catch (Exception e) {
                ILog.WARNING(getClass(), "Push transport " + transport.getKind()
                        + " failed to dispose", e);
            }
        if (config.httpClient != null)
            try {
                config.httpClient.stop();
            } catch (Exception e) {
                ILog.WARNING(getClass(), "Push HTTP client failed to stop", e);
            }
        config.store.removeListener(config.events);
        state = PushEngineState.STOPPED;
        ILog.INFO(getClass(), "Push Notification engine stopped");
    }

    // ---- embedder-facing accessors ----

    /** The engine's push settings. */
    @Override
    public IPushSettings getSettings() {
        return config.settings;
    }

    @Override
    public IRegionTree getRegionTree() {
        return regionTree;
    }

    /** A fresh {@link PushMessageBuilder}. */
    @Override
    public IPushNotificationMessageBuilder newMessageBuilder() {
        return new PushMessageBuilder();
    }

    /** The push user registry: the engine's credentials. */
    @Override
    public IPushUserRegistry getPushUserRegistry() {
        return credentials;
    }

    // ---- engine-private accessors (the com.galvedor.server.push.engine APIs the gateway layers use) --

    /** The subscription store. */
    public SubscriptionStore getStore() {
        return config.store;
    }

    /** This process's push server ID, set at {@link #start()}. */
    public String getServerId() {
        return serverId;
    }

    /** The injected user directory. */
    public UserDirectory getUsers() {
        return config.users;
    }

    /** The per-application push config cache. */
    public AppPushConfigs getConfigs() {
        return config.configs;
    }

    /** The credential scope; {@link #dispose()} closes it. */
    public PushCredentials getCredentials() {
        return credentials;
    }

    /** The key-file resolver feeding {@link #getCredentials()}. */
    public PushKeyFiles getKeyFiles() {
        return keyFiles;
    }

    /** The key-file watcher, or null until the first watch creates it. */
    public PushFileWatcher getWatcher() {
        synchronized (watcherLock) {
            return watcher;
        }
    }

    /**
     * Returns the key-file watcher, creating and starting it on first use. The state is checked
     * under {@link #watcherLock}, the lock {@link #dispose()} takes to close the watcher, so no
     * fresh watcher is installed once disposal has begun.
     */
    PushFileWatcher ensureWatcher() throws IOException {
        synchronized (watcherLock) {
            if (watcher == null) {
                // Refusing here means no watcher thread is started after dispose has closed the
                // last one.
                if (state == PushEngineState.STOPPING || state == PushEngineState.STOPPED)
                    throw new IOException("Push engine is " + state);
                PushFileWatcher w = new PushFileWatcher(WATCHER_THREAD_NAME);
                w.start();
                watcher = w;
            }
            return watcher;
        }
    }

    private void watch(Path file, Runnable onChange) throws IOException {
        ensureWatcher().watch(file, onChange);
    }

    /** The routing resolver. */
    public PushResolver getResolver() {
        return resolver;
    }

    /** The expiry spool the dispatch adds to and the replay thread replays. */
    public PushSpool getSpool() {
        return config.spool;
    }

    /** The events this engine fires; also its store listener. */
    public PushEvents getEvents() {
        return config.events;
    }

    /** The transport for a route; null when the engine was configured without one. */
    public IPushTransport getTransport(PushTransport kind) {
        return config.transports.get(kind);
    }

    /**
     * The state of a route's transport for one application. A route with no transport configured
     * is reported as such rather than null.
     */
    public TransportState getTransportState(PushTransport kind, String appId) {
        IPushTransport t = getTransport(kind);
        return t == null ? TransportState.notConfigured("no " + kind + " transport in this engine") : t.getState(appId);
    }

    /** The in-flight ceiling in force. */
    public int getMaxParallel() {
        return maxParallel;
    }

    /** Dispatch permits currently held (0 before {@link #start()}). */
    public int getInFlight() {
        Semaphore s = permits;
        // While a fallback in deliverInSession runs, the parent attempt's permit is released, so
        // that attempt is not counted here.
        return s != null ? maxParallel - s.availablePermits() : 0;
    }

    ZonedDateTime now() {
        return ZonedDateTime.now(config.clock);
    }

    /** Resolves the targets for a request without dispatching. */
    @Override
    public IRoutingPlan planSend(IPushSendRequest request) throws PushAuthorizationException {
        return buildPlan(request);
    }

    private RoutingPlan buildPlan(IPushSendRequest request) {
        ISubscriptionFilter rFilter = request.getFilter();
        // A filter already of the engine's own type is used directly, not copied.
        SubscriptionFilter filter = rFilter instanceof SubscriptionFilter existing ? existing : toSubscriptionFilter(rFilter);
        ResidencyPolicy residencyPolicy = request.getResidencyPolicy() != null ? request.getResidencyPolicy() : config.settings.getDefaultResidencyPolicy();
        DeliveryMode deliveryMode = request.getDeliveryMode() != null ? request.getDeliveryMode() : config.settings.getDefaultDeliveryMode();
        List<String> topics = filter.getTopics();
        // A message ID is derived only from exactly one topic; no topic or several topics give an
        // empty ID.
        String messageID = topics.size() == 1 ? topics.get(0) : "";
        try {
            return resolver.plan(filter, request.getAuthorizationScope(), residencyPolicy, deliveryMode, messageID);
        } catch (SQLException e) {
            // Wrapped unchecked so send can report it through its RuntimeException catch.
            throw new IllegalStateException("Subscription store failed while planning a send", e);
        }
    }

    private static SubscriptionFilter toSubscriptionFilter(ISubscriptionFilter filter) {
        SubscriptionFilter matchFilter = new SubscriptionFilter();
        matchFilter.applications(filter.getApplicationIds().toArray(String[]::new));
        matchFilter.topics(filter.getTopics().toArray(String[]::new));
        for (String userId : filter.getUserIds())
            matchFilter.users(Long.parseLong(userId));
        matchFilter.regions(filter.getRegionSelector());
        return matchFilter;
    }

    // ---- the send path ----

    /**
     * The one send path: resolves the request into a {@link RoutingPlan} with the engine defaults,
     * dispatches every target on the executor and reports per-slice progress to the listener. The
     * returned future completes with the {@link PushResultImpl} once every slice has dispatched,
     * or exceptionally on a resolution error, when the engine is not running, or after 120 seconds.
     */
    @Override
    public CompletableFuture<PushResult> send(IPushSendRequest request, IPushProgressListener listener) {
        CompletableFuture<PushResult> callback = new CompletableFuture<>();
        // The caller gets an exceptionally completed future rather than an exception.
        if (state != PushEngineState.RUNNING) {
            callback.completeExceptionally(new IllegalStateException("Push engine is " + state));
            return callback;
        }
        RoutingPlan plan;
        try {
            plan = buildPlan(request);
        } catch (RuntimeException e) {
            callback.completeExceptionally(e);
            return callback;
        }
        PushMessage message = toPushMessage(request.getNotification());
        DeliveryUrgency urgency = request.getUrgency() != null ? request.getUrgency() : DeliveryUrgency.DEFAULT;
        // Resolved the same way as in buildPlan, so dispatch uses the mode the plan was built
        // with.
        DeliveryMode deliveryMode = request.getDeliveryMode() != null ? request.getDeliveryMode() : config.settings.getDefaultDeliveryMode();
        PushResultImpl accumulator = new PushResultImpl(plan);

        List<RoutingPlan.RegionSlice> slices = plan.getRegionSlices();
        int total = plan.getMatchedCount();
        // Rejected at resolution count as processed: matched / processed reconciles at completion.
        AtomicInteger processed = new AtomicInteger(plan.getRejected().size());

        List<CompletableFuture<Void>> perSlice = new ArrayList<>();
        for (RoutingPlan.RegionSlice slice : slices) {
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (DeliveryTarget target : slice.getTargets()) {
                futures.add(CompletableFuture.runAsync(() -> {
                    try {
                        dispatch(target, message, urgency, deliveryMode, accumulator, false);
                    } catch (Throwable t) {
                        // Anything the dispatch path missed must not lose the target: it is
                        // reported, and progress below still advances.
                        ILog.SEVERE(getClass(), "Push dispatch failed for " + target, t);
                        recordOutcome(accumulator, target, DeliveryOutcome.TRANSPORT_REJECTED, "dispatch failed: " + t, message);
                    } finally {
                        // Progress advances whether the dispatch succeeded, failed or was recorded
                        // by the catch, so the count can reach total.
                        processed.incrementAndGet();
                    }
                }, executor));
            }
            // A slice with no targets completes at once, and its listener call still happens.
            CompletableFuture<Void> sliceDone = CompletableFuture.allOf(futures.toArray(CompletableFuture<?>[]::new));
            if (listener != null) {
                sliceDone = sliceDone.thenRun(() -> {
                    try {
                        listener.onSliceCompleted(slice, processed.get(), total);
                    } catch (Throwable t) {
                        ILog.WARNING(getClass(), "Push progress listener failed", t);
                    }
                });
            }
            perSlice.add(sliceDone);
        }
        // With no slices, allOf of an empty array completes at once, and the callback completes
        // with an empty result after the spool check.
        CompletableFuture.allOf(perSlice.toArray(CompletableFuture<?>[]::new))
                // Guard against an executor that never drains: the future always completes.
                .orTimeout(120, TimeUnit.SECONDS)
                .whenComplete((v, throwable) -> {
                    // Dispatch tasks and the listener catch their own failures, so in practice
                    // this is the timeout.
                    if (throwable != null) callback.completeExceptionally(throwable);
                    else {
                        // The send's spool entries reach disk now.
                        config.spool.persistIfDirty();
                        callback.complete(accumulator);
                    }
                });
        return callback;
    }

    /** The engine's published notification to the internal message shape dispatch runs on. */
    private static PushMessage toPushMessage(IPushNotification notification) {
        if (notification instanceof PushMessage pushMessage) return pushMessage;
        return new PushMessage(notification.getTitle(), notification.getOptions(), notification.getTimeToLiveMillis());
    }

    // ---- TTL ----

    /**
     * Clamps a message TTL: an unset TTL (negative) takes the settings'
     * {@link IPushSettings#getDefaultTTL default} as is; any other TTL is clamped to one minute
     * ... 28 days.
     */
    long clampTtl(IPushNotification notification) {
        long requestedTtlMillis = notification.getTimeToLiveMillis();
        // Negative means unset, and the default is returned without clamping; zero is a set TTL
        // and becomes 60000.
        if (requestedTtlMillis < 0L) return config.settings.getDefaultTTL();
        // 2419200000 ms is 28 days. Examples: 30000 becomes 60000, and 3000000000 becomes
        // 2419200000.
        return Math.min(2419200000L, Math.max(60000L, requestedTtlMillis));
    }

    /**
     * The TTL for dispatching to one app: an unset message TTL takes the app's own TTL setting,
     * clamped to 60000...2419200000 ms (one minute ... 28 days); otherwise {@link #clampTtl}.
     */
    long resolveTtl(String appId, IPushNotification message) {
        if (message.getTimeToLiveMillis() < 0L) {
            PushProps appConfig = appId != null ? config.configs.get(appId) : null;
            long appTTL = appConfig != null ? appConfig.getTTL() : -1L;
            // An app TTL of 0 becomes 60000. A missing config or a negative app TTL falls through
            // to clampTtl, which then returns the settings' default.
            if (appTTL >= 0L) return Math.min(2419200000L, Math.max(60000L, appTTL));
        }
        return clampTtl(message);
    }

    /** Records one target's outcome in the result, with a description of the transport used
     * ({@code "in-session"}, or the transport, the FCM project for FCM, and the HTTP reply status,
     * 0 meaning none), and fires it as a send-ended event. */
    private void recordOutcome(PushResultImpl accumulator, DeliveryTarget target,
                               DeliveryOutcome disposition, String detail, PushMessage message) {
        recordOutcome(accumulator, target, disposition, detail, message, 0);
    }

    private void recordOutcome(PushResultImpl accumulator, DeliveryTarget target,
                               DeliveryOutcome disposition, String detail, PushMessage message,
                               int httpStatus) {
        accumulator.record(target, disposition, detail, describeTransport(target, httpStatus));
        config.events.sendEnded(message.getMessageID(), target, disposition, detail);
    }

    private String describeTransport(DeliveryTarget target, int httpStatus) {
        if (target.isInSession()) return "in-session";
        StringBuilder route = new StringBuilder("" + target.getTransport());
        SubscriptionRecord sub = target.getSubscription();
        if (target.getTransport() == PushTransport.FCM && sub != null) {
            String project = sub.fcmProject();
            // A subscription without its own project uses the app's configured FCM project; "-" is
            // shown when neither exists.
            if (project == null) {
                PushProps cfg = config.configs.get(sub.appId());
                project = cfg != null ? cfg.getFCMProjectID() : null;
            }
            route.append(" project '").append(project != null ? project : "-").append('\'');
        }
        // A status of 0 or less reads as "no HTTP reply". Example: "FCM project '-', no HTTP
        // reply".
        return route.append(httpStatus > 0 ? ", HTTP " + httpStatus : ", no HTTP reply").toString();
    }

    // ---- dispatch ----

    /**
     * Dispatches one target under a permit, outcome included: in-session targets go to the
     * {@link IInSessionDelivery}, device targets to their {@code IPushTransport}. A stale endpoint
     * is pruned from the store, a spooled result is added to the {@link PushSpool}.
     *
     * @param fromReplay the target comes from {@link #replayDue()}: a spooled result is not added
     *   to the spool again, the sweep reschedules its entry.
     * @return the transport's result for device targets; null for in-session targets.
     */
    TransportResult dispatch(DeliveryTarget target, PushMessage message,
                             DeliveryUrgency urgency, DeliveryMode deliveryMode,
                             PushResultImpl accumulator, boolean fromReplay)
            throws InterruptedException {
        // The permit is taken before the try, so an interrupt while waiting leaves through the
        // throws clause without reaching the release in the finally.
        permits.acquire();
        try {
            if (target.isInSession()) {
                deliverInSession(target, message, urgency, deliveryMode, accumulator);
                // The null return is how replayDue recognises an in-session target.
                return null;
            }
            long ttlMillis = resolveTtl(target.getAppId(), message);
            IPushTransport transport = config.transports.get(target.getTransport());
            TransportResult result = transport != null
                    ? transport.send(target.getSubscription(), message, ttlMillis, urgency)
                    : TransportResult.of(DeliveryOutcome.TRANSPORT_NOT_CONFIGURED, 0,
                    "no " + target.getTransport() + " transport in this engine");
            switch (result.outcome()) {
                // After the prune, the outcome still goes on to the log and recordOutcome below; a
                // failed delete is only logged.
                case ENDPOINT_STALE -> {
                    // A stale target leaves the store now.
                    try {
                        config.store.delete(target.getSubscription());
                        ILog.INFO(getClass(), "Pruned stale push subscription "
                                + target.getSubscription().spoolKey() + ": " + result.detail());
                    } catch (SQLException e) {
                        ILog.WARNING(getClass(), "Could not prune stale push subscription "
                                + target.getSubscription().spoolKey(), ILog.developmentStack(e));
                    }
                }
                case SPOOLED -> {
                    // A replayed target must not add a second entry: the sweep in replayDue
                    // reschedules the entry it is replaying, so adding here would duplicate it.
                    if (!fromReplay) {
                        // The transport deferred the notification: the engine spools it.
                        ZonedDateTime now = now();
                        try {
                            if (config.spool.add(message, target.getSpoolKey(), now,
                                    now.plusNanos(ttlMillis * 1_000_000L), result.retryAfterMillis())
                                    == null) {
                                // The entry would expire before its first retry: the payload
                                // is dropped. The subscription itself is not touched.
                                recordOutcome(accumulator, target, DeliveryOutcome.EXPIRED,
                                        "expires before the first retry: " + result.detail(),
                                        message, result.status());
                                return result;
                            }
                            // Wakes the replay thread so it recomputes its wait against a due time
                            // that may now be earlier.
                            notifySpoolWaiters();
                        } catch (PropException e) {
                            // Failed spooling is reported as a rejection rather than lost.
                            ILog.SEVERE(getClass(), "Could not spool a Push Notification for "
                                    + target, e);
                            recordOutcome(accumulator, target, DeliveryOutcome.TRANSPORT_REJECTED,
                                    "spool failed: " + e.getMessage(), message, result.status());
                            return result;
                        }
                    }
                    // Else: a replay that was spooled again is rescheduled by the sweep.
                }
                default -> { }
            }
            // Every outcome but a delivery is logged when it carries a detail.
            if (result.outcome() != DeliveryOutcome.DELIVERED && !result.detail().isEmpty())
                ILog.INFO(getClass(), "Push to " + target + ": " + result.outcome()
                        + " by " + describeTransport(target, result.status())
                        + " - " + result.detail());
            recordOutcome(accumulator, target, result.outcome(), result.detail(), message,
                    result.status());
            return result;
        } finally {
            permits.release();
        }
    }

    private void deliverInSession(DeliveryTarget target, PushMessage message,
                                  DeliveryUrgency urgency, DeliveryMode deliveryMode,
                                  PushResultImpl accumulator) throws InterruptedException {
        DeliveryOutcome outcome;
        try {
            // A delivery failure is reported as user-not-found so the target still gets an
            // outcome.
            outcome = config.inSession.deliver(target, message);
        } catch (RuntimeException e) {
            ILog.SEVERE(getClass(), "In-session delivery failed for " + target, e);
            outcome = DeliveryOutcome.IN_APP_SESSION_USER_NOT_FOUND;
        }
        if (outcome == DeliveryOutcome.IN_APP_SESSION_USER_CLOSED_ALL_SESSIONS) {
            // Unless in-session is preferred, the devices the same send is already dispatching
            // reach the user.
            if (deliveryMode != DeliveryMode.PREFER_IN_SESSION) {
                recordOutcome(accumulator, target, outcome, "devices dispatched by the same send", message);
                return;
            }
            List<DeliveryTarget> devices;
            try {
                devices = new ArrayList<>();
                // Only device targets are kept, so the fallback dispatches cannot come back into
                // in-session delivery.
                for (DeliveryTarget candidate : resolver.resolve(target.getAppId(), target.getUid(),target.getTopic(), null))
                    if (!candidate.isInSession()) devices.add(candidate);
            } catch (SQLException e) {
                ILog.WARNING(getClass(), "Fallback resolution failed for " + target,
                        ILog.developmentStack(e));
                devices = List.of();
            }
            if (devices.isEmpty()) {
                recordOutcome(accumulator, target, outcome, "no device subscription to fall back to", message);
                return;
            }
            // Releasing this attempt's own permit lets the fallback's device dispatches acquire a
            // permit each without deadlocking on this task holding one up the chain: net zero, the
            // finally below hands back exactly what it took.
            permits.release();
            try {
                for (DeliveryTarget device : devices)
                    dispatch(device, message, urgency, deliveryMode, accumulator, false);
            } finally {
                // The finally in dispatch releases one permit for this attempt, so the permit
                // given back above must be held again before returning, even on interrupt. An
                // interruptible acquire that failed here would let that release push the available
                // count above maxParallel.
                permits.acquireUninterruptibly();
            }
            return;
        }
        recordOutcome(accumulator, target, outcome, "", message);
    }

    /**
     * Sends a notification at default urgency to the subscriptions of an application and topic,
     * optionally limited to users.
     *
     * @param appId {@code "*"} matches every application.
     * @param topic an empty topic adds no topic filter.
     * @param uid   null or empty adds no user filter.
     * @return the accumulated result.
     */
    public PushResultImpl sendToUsers(String appId, String topic, long[] uid,IPushNotification message) throws Exception {
        return send(appId, topic, uid, message, null);
    }

    /**
     * {@link #sendToUsers} with an urgency; waits up to 120 seconds for the result.
     */
    public PushResultImpl send(String appId, String topic, long[] uid,
                               IPushNotification message, DeliveryUrgency urgency)
            throws Exception {
        SubscriptionFilter filter = new SubscriptionFilter();
        if (uid != null && uid.length > 0) filter.users(uid);
        if (!"*".equals(appId)) filter.applications(appId);
        // The topic must not be null; an empty topic adds no topic filter.
        if (!topic.isEmpty()) filter.topics(topic);
        // The wait here and the send's own timeout are both 120 seconds; either can end the call
        // first.
        return (PushResultImpl) send(new PushSendRequest(message, filter, null, urgency, null, null), null).get(120, TimeUnit.SECONDS);
    }

    // ---- expiry spool ----

    private void notifySpoolWaiters() {
        synchronized (spoolLock) {
            spoolLock.notifyAll();
        }
    }

    /**
     * The replay thread's loop: replays the due entries, persists the spool when dirty, then
     * waits for the spool's next due time, bounded to 1...30 seconds, or until a new entry is
     * spooled through {@link #spoolLock}. A failure is logged and followed by a 30-second pause.
     * Ends when interrupted by {@link #dispose()} or when the engine no longer runs.
     */
    private void replaySpool() {
        // The state is re-read each round; dispose sets STOPPING and interrupts, and either one
        // ends the loop.
        while (state == PushEngineState.RUNNING) {
            try {
                replayDue();
                config.spool.persistIfDirty();
                ZonedDateTime next = config.spool.nextDue();
                // Examples: due in 500 ms or already overdue waits 1000 ms; due in 45 s waits
                // 30000 ms; an empty spool waits 30000 ms. The one-second floor keeps entries that
                // stay due, such as those kept after a store failure, from spinning the loop.
                long wait = next != null
                        ? Math.max(1000L, Math.min(30000L, next.toInstant().toEpochMilli() - config.clock.millis()))
                        : 30000L;
                synchronized (spoolLock) {
                    // Early or spurious wakeups are harmless: the loop replays whatever is due and
                    // recomputes the wait.
                    spoolLock.wait(wait);
                }
            } catch (InterruptedException e) {
                // An interrupt from dispose ends the thread without further replay.
                return;
            } catch (Throwable t) {
                ILog.SEVERE(getClass(), "Push spool replay failed; continuing", t);
                try {
                    Thread.sleep(30000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Replays every due spool entry: malformed entries and entries whose subscription is gone are
     * dropped; entries of a disabled user are rescheduled without a dispatch; the rest are
     * dispatched and removed, or rescheduled when the transport spooled them again. An entry whose
     * store lookup fails is kept.
     *
     * @return the number of due entries processed.
     * @throws InterruptedException when interrupted waiting for a dispatch permit.
     */
    int replayDue() throws InterruptedException {
        ZonedDateTime now = now();
        int replayed = 0;
        for (PNSpoolEntry entry : config.spool.due(now)) {
            // Counts every due entry, including those dropped or kept without a dispatch.
            replayed++;
            String[] parts = SubscriptionRecord.parseSpoolKey(entry.getTarget());
            PNMessageProp finalMessage = entry.getMessage();
            ZonedDateTime replayDeadline = entry.getTTLDeadline();
            if (parts == null || finalMessage == null || replayDeadline == null) {
                // A bad entry must not wedge the replay.
                ILog.WARNING(getClass(), "Malformed push spool entry " + entry.getPropName() + " dropped");
                removeSpoolEntry(entry);
                continue;
            }
            long uid = Long.parseLong(parts[0]);
            SubscriptionRecord subscription;
            try {
                subscription = config.store.find(uid, parts[1], parts[2], parts[3]);
            } catch (SQLException e) {
                ILog.WARNING(getClass(), "Store failed during replay; entry "
                        + entry.getPropName() + " kept", ILog.developmentStack(e));
                // The entry is left in the spool and is still due, so the next pass tries it
                // again.
                continue;
            }
            if (subscription == null) {
                ILog.INFO(getClass(), "Push spool entry " + entry.getPropName()
                        + " dropped: subscription " + entry.getTarget() + " is gone");
                removeSpoolEntry(entry);
                continue;
            }
            // A disabled user's entry is rescheduled, not replayed.
            try {
                if (!config.store.disabledUsers(List.of(subscription.uid())).isEmpty()) {
                    // A retry-after of 0 lets the spool pick the next attempt time; null means the
                    // entry expired and is gone.
                    if (config.spool.retry(entry, now(), 0L) == null)
                        ILog.INFO(getClass(), "Push spool entry for "
                                + entry.getTarget() + " expired while its user is disabled");
                    continue;
                }
            } catch (SQLException e) {
                ILog.WARNING(getClass(), "Store failed during replay; entry "
                        + entry.getPropName() + " kept", ILog.developmentStack(e));
                continue;
            } catch (PropException e) {
                ILog.SEVERE(getClass(), "Push spool bookkeeping failed for " + entry.getPropName(), e);
                continue;
            }
            // The replay carries what is left of the original TTL, at least a minute.
            PushMessage message = PushMessage.fromProperty(finalMessage,
                    Math.max(60000L, replayDeadline.toInstant().toEpochMilli() - config.clock.millis()));
            DeliveryTarget target = DeliveryTarget.ofSubscription(subscription, null, null);
            // Replay outcomes have no caller waiting on them: this result is discarded and they
            // surface only through the send-ended events.
            PushResultImpl accumulator = new PushResultImpl(new RoutingPlan());
            // A spooled target is a device subscription, so the replay requires a device.
            TransportResult result = dispatch(target, message, DeliveryUrgency.DEFAULT,DeliveryMode.REQUIRE_DEVICE, accumulator, true);
            if (result == null) continue;   // in-session target: no transport result to book
            try {
                if (result.outcome() == DeliveryOutcome.SPOOLED) {
                    // Null means the retry would pass the entry's deadline; the log counts this
                    // attempt, hence the plus one.
                    if (config.spool.retry(entry, now(), result.retryAfterMillis()) == null)
                        ILog.INFO(getClass(), "Push spool entry for " + entry.getTarget()
                                + " expired after " + (entry.getRetryCount() + 1) + " attempt(s)");
                } else {
                    // Every outcome other than SPOOLED, failures included, removes the entry, so
                    // it is not retried again.
                    config.spool.remove(entry);
                }
            } catch (PropException e) {
                ILog.SEVERE(getClass(), "Push spool bookkeeping failed for " + entry.getPropName(), e);
            }
        }
        return replayed;
    }

    private void removeSpoolEntry(PNSpoolEntry entry) {
        try {
            config.spool.remove(entry);
        } catch (PropException e) {
            ILog.WARNING(getClass(), "Push spool entry " + entry.getPropName() + " could not be removed", e);
        }
    }

    /**
     * Where the spool file lives: the {@link IPushSettings#getSpoolDirectory() configured
     * directory}, or, when that is null or blank, a {@code push-spool} subdirectory of
     * {@code storeDirectory}. The file is {@code pnspool.xml}.
     */
    public static File spoolFile(IPushSettings settings, File storeDirectory) {
        String directory = settings.getSpoolDirectory();
        // A blank directory counts as unset, just like null.
        File dir = directory != null && !directory.isBlank() ? new File(directory) : new File(storeDirectory, "push-spool");
        return new File(dir, "pnspool.xml");
    }
}
