package com.galvedor.server.gyro;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IFileUploadService;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.gyro.UploadState;
import com.galvedor.server.upload.FileUploadRegistry;
import com.galvedor.server.upload.IUploadClientChannel;
import com.galvedor.server.upload.IUploadSessionContext;
import com.galvedor.server.upload.UploadFileEntry;
import com.galvedor.server.upload.UploadLimits;
import com.galvedor.server.upload.UploadReservation;
import com.galvedor.server.upload.UploadStagingStore;
import com.galvedor.server.upload.UploadVerifier;
import com.galvedor.server.upload.UploadedFile;
import com.galvedor.text.IEnumLocaleString;
import com.galvedor.text.ILocaleString;
import com.galvedor.text.KString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Per-session implementation of the {@code IFileUploadService}: reserves uploads through the
 * {@link FileUploadRegistry}, verifies completed files on an executor and forwards the registry
 * events to the app listeners and the client channels.
 */
public final class AppGyroFileUploaderService implements IFileUploadService, FileUploadRegistry.IEvents {

    /**
     * The i18n texts, requested per session as localized strings.
     */
    public enum NoticeText implements IEnumLocaleString {
        Title("File upload"),
        CancelledOne("The upload of 1 file was cancelled: {}."),
        /**
         * The placeholders are filled in order: the file count first, then the reason text.
         */
        CancelledMany("The upload of {} files was cancelled: {}."),
        ReasonIdle("no data was received for too long"),
        ReasonStart("the transfer did not start in time"),
        ReasonMaxPause("the transfer was paused for too long"),
        ReasonDisposed("the session ended"),
        More("and {} more")
        ;

        public static final String PREFIX = "srv.upload_";

        /**
         * The resource ID is PREFIX plus the constant name, e.g. "srv.upload_Title". Renaming a
         * constant changes its ID.
         */
        public final String id = PREFIX + name();
        public final String fallback;

        NoticeText(String fallback) {
            this.fallback = fallback;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getFallback() {
            return fallback;
        }
    }

    /**
     * The cancel reasons worth a session notice.
     */
    private static final List<String> noticeReasons = List.of("idle", "start", "maxPause", "disposed");

    /**
     * The timeout reasons whose notice is suppressed when the cancel was already told to the
     * client; {@code disposed} always gets a notice.
     */
    private static final List<String> timeoutReasons = List.of("idle", "start", "maxPause");

    /**
     * At most this many file names are listed per notice.
     */
    private static final int MaxListedFileNames = 20;

    private final IUploadSessionContext sessionContext;
    private final FileUploadRegistry registry;
    private final UploadStagingStore stagingStore;
    private final Executor executor;
    private final BooleanSupplier uploadAllowed;

    private final GenericListener<IFileUploadListener> listeners =
            new GenericListener<>(IFileUploadListener.class);

    /**
     * Set after the plain-HTTP warning was logged once per session.
     */
    private volatile boolean plainHttpWarned;

    /**
     * Read from the executor and from posted session tasks, hence volatile.
     */
    private volatile boolean disposed;

    /**
     * The registered client-side adapters.
     */
    private final List<IUploadClientChannel> clientChannels = new CopyOnWriteArrayList<>();

    /**
     * The file names cancelled per reservation with a notice-worthy reason, collected until the
     * reservation closes.
     */
    private final Map<String, List<String>> cancelledFileNames = new ConcurrentHashMap<>();

    /**
     * The latest notice-worthy cancel reason per reservation.
     */
    private final Map<String, String> cancelReasons = new ConcurrentHashMap<>();

    public AppGyroFileUploaderService(IUploadSessionContext sessionContext, FileUploadRegistry registry,
                               UploadStagingStore stagingStore, Executor executor,
                               BooleanSupplier uploadAllowed) {
        this.sessionContext = sessionContext;
        this.registry = registry;
        this.stagingStore = stagingStore;
        this.executor = executor;
        this.uploadAllowed = uploadAllowed;
    }

    public String getSessionUUID() {
        return sessionContext.getSessionUUID();
    }

    @Override
    public boolean isEnabled() {
        // All three must hold: the service is not disposed, uploads are enabled in the server
        // settings, and the supplier allows it.
        return !disposed
                && sessionContext.getServerSettings().isFileUploadEnabled()
                && uploadAllowed.getAsBoolean();
    }

    /**
     * Reserves the given files for upload.
     */
    @Override
    public IUploadReservation reserve(List<UploadFileRequest> files,
                                      IFileUploadListener listener,
                                      boolean disableNotifyDispatcher,
                                      String allowedFileTypes) {
        // A null list throws NullPointerException and an empty list throws
        // IllegalArgumentException, before any registry call.
        if (null == files) {
            throw new NullPointerException("files");
        }
        if (files.isEmpty()) {
            throw new IllegalArgumentException("No files");
        }
        final UploadLimits limits = UploadLimits.from(sessionContext.getServerSettings())
                .withTypes(allowedFileTypes);
        // The refusal is passed to the registry instead of returning early. The listeners still
        // receive onReserved for a refused reservation.
        final boolean accept = isEnabled() && !sessionContext.isDisposed();

        UploadReservation reservation;
        try {
            reservation = registry.reserve(sessionContext.getSessionUUID(),
                    sessionContext.getUserUUID(), files, limits, listener,
                    accept, disableNotifyDispatcher);
        } catch (IOException ioException) {
            // The staging directory could not be created; the app gets a refusal
            ILog.SEVERE(getClass(), "Failed creating the upload staging directory", ioException);
            // A failed staging directory turns into a refused reservation with reason "ioError"
            // instead of an exception to the app.
            reservation = registry.refused(sessionContext.getSessionUUID(), files, limits,
                    listener, "ioError");
        }

        if (reservation.isAccepted() && !plainHttpWarned
                && sessionContext.isPlainHttpInProduction()) {
            // The per-file secret is a Bearer credential; its confidentiality rests on TLS
            plainHttpWarned = true;
            ILog.WARNING(getClass(), "Upload reservation " + reservation.getID()
                    + " made over plain HTTP in production mode: the per-file secret is a bearer"
                    + " credential whose confidentiality rests on TLS");
        }

        // An effectively final copy is needed for the lambdas, since reservation is reassigned in
        // the catch block.
        UploadReservation rBase = reservation;
        notifyListeners(rBase, l -> l.onReserved(rBase));
        // onReservationClosed is queued after onReserved, so the listeners see the reservation
        // before its close.
        if (reservation.isAccepted() && reservation.isClosed()) {
            // Already closed at reservation time: announce the close as well
            notifyListeners(rBase, l -> l.onReservationClosed(rBase));
        }
        return reservation;
    }

    @Override
    public IUploadReservation getReservation(String reservationID) {
        // Reservations of other sessions are reported as unknown, so an ID cannot reach across
        // sessions.
        final UploadReservation reservation = registry.get(reservationID);
        if (null == reservation
                || !sessionContext.getSessionUUID().equals(reservation.getSessionUUID())) {
            return null;
        }
        return reservation;
    }

    @Override
    public List<? extends IUploadReservation> getReservations() {
        return registry.reservationsOf(sessionContext.getSessionUUID());
    }

    @Override
    public boolean addListener(IFileUploadListener listener) {
        if (null == listener) {
            throw new NullPointerException("listener");
        }
        return listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(IFileUploadListener listener) {
        return listeners.removeListener(listener);
    }

    /**
     * Called when a file upload completed. Verification is offloaded to the executor.
     */
    public void onFileComplete(UploadReservation reservation, UploadFileEntry entry) {
        // Returns at once; the file stays unverified until the executor runs the job.
        executor.execute(() -> verifyFile(reservation, entry));
    }

    /**
     * Runs on the executor. The registry transition is serialized through the reservation lock;
     * the app callback is posted to the session.
     */
    private void verifyFile(UploadReservation reservation, UploadFileEntry entry) {
        // The lock is held across the state check, verification and the registry transition. The
        // listener call itself is only posted, not run, under the lock.
        reservation.lock();
        try {
            // The state may have changed between queueing and running, e.g. through a cancel. Such
            // entries are skipped.
            if (entry.getState() != UploadState.COMPLETE) {
                return; // No longer complete since the job was queued
            }
            UploadVerifier.Result result = UploadVerifier.verify(
                    stagingStore, entry.getRecord(), reservation.getLimits());
            if (result.isOK()) {
                registry.markVerified(entry, result.verifiedType(), result.measuredSize(), false);
                UploadedFile file = new UploadedFile(entry, stagingStore, registry);
                notifyListeners(reservation, l -> l.onFileCompleted(reservation, file));
                // Runs after onFileCompleted was queued, so the completion reaches listeners ahead
                // of any close it triggers.
                registry.closeWhenFinal(reservation);
            } else {
                registry.markFailed(entry, result.reason());
            }
        } catch (IOException ioException) {
            ILog.SEVERE(getClass(), "Upload verification failed for "
                    + reservation.getID() + "/" + entry.getFileIndex(), ioException);
            try {
                // A read failure during verification marks the file "corrupt". If that marking
                // fails too, only a warning is logged.
                registry.markFailed(entry, "corrupt");
            } catch (IOException markFailed) {
                ILog.WARNING(getClass(), "Failed marking upload as failed",
                        ILog.developmentStack(markFailed));
            }
        } finally {
            // Also releases the lock on the early return for a no-longer-complete entry.
            reservation.unlock();
        }
    }

    // === Client channel ===

    /**
     * Registers a client-side adapter and replays to it the app pauses of every reservation of
     * this session.
     */
    public boolean addClientChannel(IUploadClientChannel channel) {
        if (null == channel) {
            throw new NullPointerException("channel");
        }
        // A disposed service and a channel already registered both return false without replay.
        if (disposed || clientChannels.contains(channel)) {
            return false;
        }
        clientChannels.add(channel);
        // Only pauses set by the app are replayed; client-originated pauses are not sent back to a
        // new channel.
        for (UploadReservation reservation : registry.reservationsOf(sessionContext.getSessionUUID())) {
            for (UploadFileEntry entry : reservation.getFiles()) {
                if (entry.getState() == UploadState.PAUSED && entry.isPausedByApp()) {
                    // A null reason is sent as the text "null".
                    notifyChannel(channel, c -> c.onFilePaused(reservation.getID(),
                            entry.getFileIndex(), String.valueOf(entry.getReason())));
                }
            }
        }
        return true;
    }

    public boolean removeClientChannel(IUploadClientChannel channel) {
        return clientChannels.remove(channel);
    }

    /**
     * The client's report of a pause state change of a file; pauses or resumes the file in the
     * registry without notifying the clients back.
     */
    public void onClientPauseNotice(String reservationID, int fileIndex, boolean paused, String reason) {
        UploadReservation reservation = (UploadReservation) getReservation(reservationID);
        if (null == reservation) {
            return; // Unknown or not of this session
        }
        if (paused) {
            // A null or empty reason becomes "paused". Clients are not told back of their own
            // change.
            registry.pause(reservation, fileIndex,
                    null == reason || reason.isEmpty() ? "paused" : reason, false);
        } else {
            registry.resume(reservation, fileIndex, false);
        }
    }

    /**
     * Fires a client-channel callback, isolated like {@link #notifyListeners}.
     */
    private void notifyChannel(IUploadClientChannel channel,
                               java.util.function.Consumer<IUploadClientChannel> action) {
        // Runs synchronously on the caller's thread, unlike notifyListeners, which posts to the
        // session.
        try {
            action.accept(channel);
        } catch (Throwable thrown) {
            // One misbehaving adapter must not impair the others or the local state
            ILog.SEVERE(getClass(), "Upload client channel failed", thrown);
        }
    }

    // === Registry callbacks ===

    @Override
    public void onFileCancelled(UploadReservation reservation, UploadFileEntry entry, String reason) {
        notifyListeners(reservation, l -> l.onFileCancelled(reservation, entry, reason));
        // Collect the cancelled file name for the consolidated session notice, announced when
        // the reservation closes.
        if (reservation.isNoticeEnabled() && noticeReasons.contains(reason) && !disposed) {
            cancelledFileNames.computeIfAbsent(reservation.getID(),
                    id -> new ArrayList<>()).add(entry.getOriginalName());
            cancelReasons.put(reservation.getID(), reason);  // latest reason wins
        }
    }

    @Override
    public void onFilePaused(UploadReservation reservation, UploadFileEntry entry,
                             String reason, boolean notifyClients) {
        notifyListeners(reservation, l -> l.onFilePaused(reservation, entry, reason));
        if (notifyClients) {
            for (IUploadClientChannel channel : clientChannels) {
                notifyChannel(channel, c -> c.onFilePaused(reservation.getID(),
                        entry.getFileIndex(), reason));
            }
        }
    }

    @Override
    public void onFileResumed(UploadReservation reservation, UploadFileEntry entry, boolean notifyClients) {
        notifyListeners(reservation, l -> l.onFileResumed(reservation, entry));
        if (notifyClients) {
            for (IUploadClientChannel channel : clientChannels) {
                notifyChannel(channel, c -> c.onFileResumed(reservation.getID(),
                        entry.getFileIndex()));
            }
        }
    }

    /**
     * Only the client channels are told; the app listeners get no callback for a release.
     */
    @Override
    public void onAppReleased(UploadReservation reservation, UploadFileEntry entry) {
        // The app released the file: the clients see it as resumed
        for (IUploadClientChannel channel : clientChannels) {
            notifyChannel(channel, c -> c.onFileResumed(reservation.getID(), entry.getFileIndex()));
        }
    }

    @Override
    public void onFileFailed(UploadReservation reservation, UploadFileEntry entry, String reason) {
        notifyListeners(reservation, l -> l.onFileFailed(reservation, entry, reason));
    }

    @Override
    public void onReservationClosed(UploadReservation reservation) {
        notifyListeners(reservation, l -> l.onReservationClosed(reservation));
        showCancelNotice(reservation);
    }

    /**
     * Shows the consolidated upload failure notice as a message box when cancelled file names
     * were collected for the closed reservation.
     */
    private void showCancelNotice(UploadReservation reservation) {
        // Both entries are removed before any check, so a closed reservation never leaves
        // collected names behind.
        List<String> names = cancelledFileNames.remove(reservation.getID());
        String reason = cancelReasons.remove(reservation.getID());
        if (null == names || names.isEmpty() || null == reason
                || disposed || sessionContext.isDisposed()) {
            return;
        }

        // Disposal is checked again on the session thread, since it may happen between posting and
        // running.
        sessionContext.post(() -> {
            if (disposed || sessionContext.isDisposed()) {
                return;
            }
            if (timeoutReasons.contains(reason) && reservation.isCancelToldToClient()) {
                // The client was already told of the timeout cancel, no notice needed
                return;
            }
            try {
                ILocaleString locale = IAppSessionGyro.getSessionInstance();
                sessionContext.showMessageBox(
                        KString.newPlainKString(NoticeText.Title.asString(locale)),
                        KString.newPlainKString(buildCancelNotice(locale, reason, names)));
            } catch (Throwable thrown) {
                // A localization or delivery failure must not disturb the session processing
                ILog.SEVERE(getClass(), "Failed showing the upload failure notice", thrown);
            }
        });
    }

    /**
     * Builds the message for a cancelled reservation, listing up to
     * {@link #MaxListedFileNames} file names.
     */
    static String buildCancelNotice(ILocaleString locale, String reason, List<String> names) {
        // An unknown reason is shown as its raw text.
        final String reasonText = switch (reason) {
            case "idle" -> NoticeText.ReasonIdle.asString(locale);
            case "start" -> NoticeText.ReasonStart.asString(locale);
            case "maxPause" -> NoticeText.ReasonMaxPause.asString(locale);
            case "disposed" -> NoticeText.ReasonDisposed.asString(locale);
            default -> reason;
        };

        StringBuilder sb = new StringBuilder(128);
        // Example: 25 names give CancelledMany with 25, then the first 20 names, then "and 5
        // more".
        if (1 == names.size()) {
            sb.append(formatPlaceholders(NoticeText.CancelledOne.asString(locale), reasonText));
        } else {
            sb.append(formatPlaceholders(NoticeText.CancelledMany.asString(locale),
                    names.size(), reasonText));
        }

        final int count = Math.min(names.size(), MaxListedFileNames);
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? " " : ", ").append(names.get(i));
        }
        if (names.size() > count) {
            sb.append(' ').append(formatPlaceholders(
                    NoticeText.More.asString(locale), names.size() - count));
        }
        return sb.toString();
    }

    /**
     * Substitutes the {@code {}} placeholders of a localized template in order.
     */
    static String formatPlaceholders(String template, Object... parts) {
        // Surplus parts are dropped and unmatched placeholders stay literal, e.g. ("{} of {}", 3)
        // gives "3 of {}".
        StringBuilder sb = new StringBuilder(template.length() + 32);
        int cursor = 0;
        for (Object part : parts) {
            int index = template.indexOf("{}", cursor);
            if (index < 0) {
                break;
            }
            sb.append(template, cursor, index).append(part);
            cursor = index + 2;
        }
        return sb.append(template, cursor, template.length()).toString();
    }

    public void onFileProgress(UploadReservation reservation, UploadFileEntry entry) {
        // The counts are captured now, so a listener sees the progress at this call rather than at
        // delivery time.
        final long received = entry.getPlainBytesReceived();
        final long declared = entry.getDeclaredSize();
        notifyListeners(reservation, l -> l.onFileProgress(reservation, entry, received, declared));
    }

    public void onFileStarted(UploadReservation reservation, UploadFileEntry entry) {
        notifyListeners(reservation, l -> l.onFileStarted(reservation, entry));
    }

    /**
     * Delivers to the per-reservation listener plus all listeners added through
     * {@code addListener}. The delivery is posted to the session and listener-isolated: one
     * misbehaving listener must not impair the others.
     */
    private void notifyListeners(UploadReservation reservation, Consumer<IFileUploadListener> action) {
        // After dispose nothing is queued. Already queued tasks re-check the flag on the session
        // thread.
        if (disposed) {
            return;
        }
        sessionContext.post(() -> {
            if (disposed || sessionContext.isDisposed()) {
                return;
            }
            // The reservation's own listener is called before the listeners added through
            // addListener.
            final IFileUploadListener specific = reservation.getListener();
            if (null != specific) {
                try {
                    action.accept(specific);
                } catch (Throwable thrown) {
                    ILog.SEVERE(getClass(), "Upload listener failed", thrown);
                }
            }
            listeners.forEach(l -> {
                try {
                    action.accept(l);
                } catch (Throwable thrown) {
                    ILog.SEVERE(getClass(), "Upload listener failed", thrown);
                }
            });
        });
    }

    /**
     * Marks the service dead: listeners and channels are dropped and the remaining reservations
     * of the session get cancelled.
     */
    public void dispose() {
        // Repeated calls are no-ops.
        if (disposed) {
            return;
        }
        // Set before cancelling, so the cancel callbacks below queue no listener calls and collect
        // no notice names.
        disposed = true;
        listeners.clear();
        clientChannels.clear();
        registry.cancelSession(sessionContext.getSessionUUID(), "disposed");
        // Cleared after the session cancel so that nothing collected during it survives.
        cancelledFileNames.clear();
        cancelReasons.clear();
    }

    public boolean isDisposed() {
        return disposed;
    }
}
