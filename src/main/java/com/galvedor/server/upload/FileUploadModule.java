package com.galvedor.server.upload;

import com.galvedor.ILog;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;
import com.galvedor.server.IServerDisposeListener;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.AppGyroFileUploaderService;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.upload.http.UploadChunkServlet;
import com.galvedor.timeout.engine.TimerEngine;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * "File Upload" {@link IServerModule}. The module owns:
 * <ul>
 *     <li>the registry, the staging store and the servlet under /iizi-upload/* (the servlet
 *     reaches the module through the {@link #getInstance singleton})</li>
 *     <li>the periodic sweep timer of the idle reservations and the staging directories</li>
 *     <li>one {@link AppGyroFileUploaderService} per client session</li>
 * </ul>
 * Lifecycle:
 * <ol>
 *     <li>{@link #initialize}: the staging store and the registry are created and the singleton is published.</li>
 *     <li>{@link #onServerReady}: the startup sweep runs, the servlet is mounted when upload is enabled, the dispose listener and the sweep timer are set up.</li>
 * </ol>
 */
public final class FileUploadModule implements IServerModule<Object> {
    /**
     * Volatile because the servlet threads read it without a lock.
     */
    private static volatile FileUploadModule instance;
    private IServer server;
    /** The settings are read through the supplier at each use */
    private Supplier<ServerSettings> settingsSupplier;
    private UploadStagingStore stagingStore;
    private FileUploadRegistry registry;
    /** The executor of the server, passed to the services */
    private Executor executor;
    /** NULL until {@link #mountServlet} succeeded */
    private volatile UploadChunkServlet chunkServlet;
    /** The unmounted-route WARNING is logged once per module life */
    private volatile boolean warnedUnmounted;
    /** The periodic sweep timer */
    private Timer sweepTimer;
    private IServerDisposeListener disposeListener;
    /** The services, keyed by the client session UUID - entries are added in {@link #createService} and removed in {@link #disposeService}. The sweep keeps the staging directories of these sessions. */
    private final Map<String, AppGyroFileUploaderService> services = new ConcurrentHashMap<>();

    /**
     * Placeholder endpoint constructor returned by {@link #initialize(IServer)}: it handles no context path, and its instance creation is never expected to be called.
     */
    private static final IEndPointConstructor<Object> unhandledConstructor = new IEndPointConstructor<Object>() {
        @Override
        public String[] getHandledContextPaths() {
            return null;
        }

        @Override
        public Object isHandled(ServerShell server, IWebSocketComm connection, String httpMethod, String httpQuery, Map<String, List<String>> httpHeaders) {
            return null;
        }

        @Override
        public IEndPoint createInstance(ServerShell server, long connectionID, IWebSocketComm connection, String httpMethod, String httpQuery, Map<String, List<String>> httpHeaders, Object userObject) {
            InternalError e = new InternalError("Shouldn't be!");
            ILog.SEVERE(getClass(), "This method never have been called", e);
            throw e;
        }
    };

    /**
     * The module instance, used by the servlet.
     * 
     * @return NULL until {@link #initialize(IServer)} ran or after {@link #dispose()}
     */
    public static FileUploadModule getInstance() {
        return instance;
    }

    @Override
    public String getModuleName() {
        return "File Upload";
    }

    @Override
    public String getModuleDescripion() {
        return "Reservation-based chunked file upload over HTTPS (/iizi-upload/)";
    }

    @Override
    public IEndPointConstructor<Object> initialize(IServer server) throws Exception {
        this.server = server;
        // Falls back to the ServerShell singleton when the given server is not a ServerShell.
        ServerShell shell = (server instanceof ServerShell srv) ? srv : ServerShell.getInstance();
        this.settingsSupplier = shell::getServerSettings; //the settings are resolved at every call
        File root = new File(this.settingsSupplier.get().getFileUploadStagingDirectory());
        this.stagingStore = new UploadStagingStore(root, shell.getStartTime());
        // registryEvents is declared further down, but instance field initializers run before any
        // method, so it is already set here.
        this.registry = new FileUploadRegistry(this.stagingStore, new TimerEngineTimeouts(TimerEngine.getSystemInstance()), System::currentTimeMillis, this.registryEvents, new SecureRandom());
        this.executor = shell.getExecutorService();
        //published before the servlet is created
        instance = this;
        // Handles no context path: the upload traffic goes through the servlet, not a WebSocket
        // endpoint.
        return unhandledConstructor;
    }

    @Override
    public void onServerReady(IServer server) {
        try {
            //startup sweep: no session is alive yet, every staged reservation is orphaned
            List<?> swept = this.stagingStore.sweep(id -> false, System.currentTimeMillis());
            if (!swept.isEmpty()) {
                ILog.INFO(getClass(), "Upload staging swept at startup: " + swept.size() + " orphaned reservation(s) removed from " +
                        this.stagingStore.getRoot());
            }
        } catch (IOException e) {
            ILog.SEVERE(getClass(), "Upload staging sweep failed at startup for " + this.stagingStore.getRoot(), e);
        }
        // Mounted only when upload is enabled at ready time. Otherwise checkServletMounted refuses
        // every reservation with "disabled".
        if (this.settingsSupplier.get().isFileUploadEnabled()) {
            mountServlet();
        } else {
            ILog.INFO(getClass(), "File upload is disabled ($upload.allow=false): /iizi-upload/* is not registered");
        }
        this.disposeListener = new IServerDisposeListener() {
            @Override
            public void onDispose(ServerShell server) {
                // On server shutdown the timer stops first, so no sweep runs while the registry
                // cancels everything.
                stopSweepTimer();
                registry.cancelAll("shutdown");
            }

            @Override
            public void onDisposed(ServerShell server) {
            }
        };
        server.addDisposeListener(this.disposeListener);
        // The idle timeout is read once; changing it later does not change the sweep period.
        startSweepTimer(this.settingsSupplier.get().getUploadIdleTimeout());
    }

    @Override
    public void dispose() {
        //the sweep timer may already be stopped by the dispose listener
        stopSweepTimer();
        if ((this.chunkServlet != null) && (this.server != null)) {
            this.server.unregisterServlet("/iizi-upload/*", this.chunkServlet);
            this.chunkServlet = null;
        }
        if ((this.disposeListener != null) && (this.server != null)) {
            this.server.removeDisposeListener(this.disposeListener);
            this.disposeListener = null;
        }
        if (this.registry != null) {
            // May run a second time here after the dispose listener already cancelled everything.
            this.registry.cancelAll("shutdown");
        }
        // Cleared only while it still points to this module, so a newer module's publication is
        // not undone.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Registers the /iizi-upload/* servlet, unless it is already registered.
     *
     * @return TRUE, when the servlet is registered after the call
     */
    boolean mountServlet() {
        // Idempotent: a mounted servlet is kept.
        if (this.chunkServlet != null) {
            return true;
        }
        UploadChunkServlet servlet = new UploadChunkServlet(this);
        // When registration fails, chunkServlet stays null; checkServletMounted then refuses
        // reservations and logs the warning once.
        if (this.server.registerServlet("/iizi-upload/*", servlet)) {
            this.chunkServlet = servlet;
            ILog.INFO(getClass(), "File upload endpoint registered: servlet at /iizi-upload/*");
            return true;
        }
        ILog.SEVERE(getClass(), "File upload endpoint NOT registered: /iizi-upload/* is taken or the web server is not "
                + "started; every reservation is refused 'disabled' until a restart mounts it");
        return false;
    }

    // ========================================================================
    // Timers
    // ========================================================================

    private void startSweepTimer(int workerTimeout) {
        //half the idle timeout, at least 30 seconds
        final long delay = Math.max(30, workerTimeout / 2L) * 1000L;
        // A daemon thread, so the timer never keeps the JVM alive.
        Timer timer = new Timer("iizi-upload-sweep", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sweep(System.currentTimeMillis());
            }
        }, delay, delay);
        this.sweepTimer = timer;
    }

    private void stopSweepTimer() {
        Timer timer = this.sweepTimer;
        if (timer != null) {
            timer.cancel();
            this.sweepTimer = null;
        }
    }

    /**
     * One sweep round: the idle reservations of the registry ({@link FileUploadRegistry#sweepIdle}) and the staging directories of the sessions that have no registered service.
     * 
     * @param now The check time in millis
     * @return The number of removed reservation directories
     */
    public int sweep(long now) {
        // Idle reservations are handled first, then the staging directories.
        this.registry.sweepIdle(now);
        try {
            // A staging directory is kept while its session UUID still has a registered service.
            return this.stagingStore.sweep(this.services::containsKey, now).size();
        } catch (IOException e) {
            //the next round retries
            ILog.WARNING(getClass(), "Upload staging sweep failed for " + this.stagingStore.getRoot(), ILog.developmentStack(e));
            return 0;
        }
    }

    // ========================================================================
    // Services (one per client session)
    // ========================================================================

    /**
     * Creates and registers the upload service of a client session. {@link #disposeService} has to be called to dispose it.
     *
     * @param context The session context
     * @return The service
     */
    public AppGyroFileUploaderService createService(IUploadSessionContext context) {
        // The service runs checkServletMounted as the pre-check of each reservation.
        AppGyroFileUploaderService service = new AppGyroFileUploaderService(context, this.registry, this.stagingStore, this.executor, this::checkServletMounted);
        // A second service for the same session UUID replaces the first in the map; the first is
        // not disposed here.
        this.services.put(context.getSessionUUID(), service);
        return service;
    }

    /** Unregisters the service (only while it is still the one registered for its session) and disposes it. */
    public void disposeService(AppGyroFileUploaderService service) {
        // Two-argument remove, so disposing a replaced service does not unregister its successor;
        // the service is disposed either way.
        this.services.remove(service.getSessionUUID(), service);
        service.dispose();
    }

    /** @return The registered service of the reservation's session, NULL when it is already gone */
    public AppGyroFileUploaderService serviceOf(UploadReservation reservation) {
        // NULL after disposeService, which makes the registry events below no-ops for that
        // session.
        return this.services.get(reservation.getSessionUUID());
    }


    // ========================================================================
    // Accessors
    // ========================================================================

    public FileUploadRegistry getRegistry() {
        return this.registry;
    }

    public UploadStagingStore getStore() {
        return this.stagingStore;
    }

    public boolean isServletRegistered() {
        return this.chunkServlet != null;
    }

    /**
     * Pre-check of a reservation: with a server but without the mounted servlet a WARNING is logged once and the reservation is refused.
     * 
     * @return FALSE when the servlet is not mounted - the reservation is refused.
     */
    boolean checkServletMounted() {
        // Without a server (initialize not run) there is nothing to check, and the reservation may
        // proceed.
        if (this.server != null) {
            if (this.chunkServlet == null) {
                if (!this.warnedUnmounted) {
                    this.warnedUnmounted = true;
                    ILog.WARNING(getClass(), "File upload is enabled in the settings " +
                            "($upload.allow=true), but the upload route /iizi-upload/* is not mounted: every reservation is refused " +
                            "'disabled' until a restart of the server mounts it");
                }
                return false;
            }
        }
        return true;
    }

    // ========================================================================
    // Registry events
    // ========================================================================

    /**
     * Forwards the registry events to the service of the reservation's session; the events are ignored once that service is gone ({@link #disposeService}).
     */
    private final FileUploadRegistry.IEvents registryEvents = new FileUploadRegistry.IEvents() {
        @Override
        public void onAppReleased(UploadReservation reservation, UploadFileEntry file) {
            // Each event goes only to the service of the reservation's session, looked up at event
            // time.
            AppGyroFileUploaderService service = serviceOf(reservation);
            if (service != null) service.onAppReleased(reservation, file);
        }

        @Override
        public void onFileFailed(UploadReservation reservation, UploadFileEntry file, String reason) {
            AppGyroFileUploaderService service = serviceOf(reservation);
            if (service != null) service.onFileFailed(reservation, file, reason);
        }

        @Override
        public void onFileCancelled(UploadReservation reservation, UploadFileEntry file, String reason) {
            AppGyroFileUploaderService service = serviceOf(reservation);
            if (service != null) service.onFileCancelled(reservation, file, reason);
        }

        @Override
        public void onFileResumed(UploadReservation reservation, UploadFileEntry file, boolean application) {
            AppGyroFileUploaderService service = serviceOf(reservation);
            if (service != null) service.onFileResumed(reservation, file, application);
        }

        @Override
        public void onFilePaused(UploadReservation reservation, UploadFileEntry file, String origin, boolean application) {
            AppGyroFileUploaderService service = serviceOf(reservation);
            if (service != null) service.onFilePaused(reservation, file, origin, application);
        }

        @Override
        public void onReservationClosed(UploadReservation reservation) {
            AppGyroFileUploaderService service = serviceOf(reservation);
            if (service != null) service.onReservationClosed(reservation);
        }
    };

}
