package com.galvedor.server.upload;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.gyro.IClientUploadAPI;
import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IFileUploadService;
import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.gyro.UploadState;
import com.galvedor.prop.upload.UploadChannelProps;
import com.galvedor.prop.upload.UploadRequest;
import com.galvedor.server.gyro.AppGyroFileUploaderService;
import com.galvedor.server.gyro.ClientSessionGyro;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The gateway between the protocol channel declared in the {@link UploadChannelProps} of a
 * client session and its {@link AppGyroFileUploaderService}.
 * <ul>
 *   <li>client to application: the {@link UploadChannelProps.IHandler} callbacks (RESERVE,
 *   CANCEL, STATE) are forwarded to the service. A reservation the service accepted is kept
 *   here as a strong reference until it is closed</li>
 *   <li>application to client: an internal forwarder is attached to every reservation, which
 *   emits the protocol events toward the client and forwards the calls to the listener of the
 *   request and to the listeners registered through {@link #addListener(IFileUploadListener)}</li>
 * </ul>
 * Thread-safe.
 */
public final class ClientSessionUploadChannel implements IClientUploadAPI, UploadChannelProps.IHandler, IUploadClientChannel {
    /**
     * Null when the property is not registered for the session; every protocol send below then is
     * skipped or guarded.
     */
    private final UploadChannelProps channel;
    /**
     * Null when the session has no upload service, or when that service is not an
     * AppGyroFileUploaderService.
     */
    private final AppGyroFileUploaderService service;
    private final GenericListener<IFileUploadListener> listeners = new GenericListener<>(IFileUploadListener.class);
    /**
     * Copy-on-write, because onReservationClosed removes entries from the service's thread while
     * removeListener and getReservations iterate. Iteration runs over a snapshot and never throws
     * ConcurrentModificationException.
     */
    private final List<ReservationForwarder> reservations = new CopyOnWriteArrayList<>();
    /** Whether the direct (client-originated) RESERVE route is enabled. FALSE by default - the application has to permit it explicitly. */
    private volatile boolean directReserve;
    /** Avoids the repeated "denied" INFO line for a chatty client */
    private volatile boolean loggedRefusal;
    /** The channel is out of use */
    private volatile boolean disposed;

    /**
     * Builds the channel from the registered properties and the upload service of the session.
     * 
     * @param gyro The client session
     * @return The channel; it is not enabled when the property is not registered or the session has no upload service
     */
    public static ClientSessionUploadChannel install(ClientSessionGyro gyro) {
        // The service is only looked up when the property is registered. Any other service type
        // becomes null, so the channel then answers every RESERVE with "disabled".
        UploadChannelProps props = UploadChannelProps.of(gyro.getEnvironment());
        IFileUploadService service = props == null ? null : gyro.getAppSessionGyro().getFileUploadService();
        return new ClientSessionUploadChannel(props, service instanceof AppGyroFileUploaderService aService ? aService : null);
    }

    public ClientSessionUploadChannel(UploadChannelProps channel, AppGyroFileUploaderService service) {
        this.channel = channel;
        this.service = service;
        // The handler is only installed with a channel, and the service registration only with
        // both a channel and a service. dispose undoes them under matching conditions.
        if (channel != null) {
            channel.setHandler(this);
            if (service != null) {
                service.addClientChannel(this);
            }
        }
    }

    public UploadChannelProps getChannel() {
        return channel;
    }

    /**
     * Tears the instance down: the listeners and the held reservation references are dropped, the handler and the service registration are removed.
     */
    public void dispose() {
        // A second call returns at once.
        if (disposed) {
            //already out of use
            return;
        }
        disposed = true;
        if (service != null) {
            service.removeClientChannel(this);
        }
        // The handler is cleared only while it is still this instance, so a handler installed
        // later on the same channel is kept.
        if ((channel != null) && (channel.getHandler() == this)) {
            channel.setHandler(null);
        }
        listeners.clear();
        // Only the held references are dropped; the reservations are not cancelled here. Their
        // forwarders stay attached but forward nothing once disposed is set.
        reservations.clear();
    }

    /** @return TRUE if {@link #dispose()} was called. */
    public boolean isDisposed() {
        return disposed;
    }

    // ========================================================================
    // IUploadClientChannel
    // ========================================================================

    @Override
    public boolean isEnabled() {
        return (!disposed) && (channel != null) && (service != null) && service.isEnabled();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Sends the reservation or the refusal toward the client.
     */
    @Override
    public IUploadReservation reserve(UploadRequest request, IFileUploadListener listener) {
        // Runs before any other check, so even a disabled or disposed channel consumes the
        // request. A second reserve or refuse on the same request throws IllegalStateException.
        markRequestAnswered(request); //a request can be answered once only
        int seq = request.getSequence();
        // Disposed or without a channel, nothing is sent, but the caller still gets a refused
        // object. With a channel but no service, the refusal is sent.
        if (disposed || (channel == null) || (service == null)) {
            if (!disposed && (channel != null)) {
                channel.sendRefused(seq, "disabled");
            }
            return new RefusedReservation(request, "disabled");
        }
        // Created before the service call because it is the reservation's listener from the start;
        // its reservation field stays null until the accept check below.
        ReservationForwarder forwarder = new ReservationForwarder(listener);
        IUploadReservation reservation;
        try {
            //a failing service still answers the client
            reservation = service.reserve(request.getFiles(), forwarder, request.isNoticeEnabled(), request.getTypes());
        } catch (RuntimeException e) {
            ILog.SEVERE(getClass(), "Upload reservation failed", e);
            channel.sendRefused(seq, "error");
            return new RefusedReservation(request, "error");
        }
        // Refused or already closed reservations are not held, since no onReservationClosed would
        // come to remove them. The accepted-and-open ones stay until that event.
        if (reservation.isAccepted() && !reservation.isClosed()) {
            //the strong reference is held until the reservation is closed
            forwarder.reservation = reservation;
            reservations.add(forwarder);
        }
        // Sent for accepted and refused results alike; the client reads the outcome from the
        // reservation.
        channel.sendReserved(seq, reservation);
        return reservation;
    }

    @Override
    public void refuse(UploadRequest request, String reason) {
        markRequestAnswered(request); //a request can be answered once only
        if (disposed || (channel == null)) {
            return;
        }
        // A null or empty reason is sent as "denied".
        channel.sendRefused(request.getSequence(), ((reason != null) && !reason.isEmpty()) ? reason : "denied");
    }

    /** Marks the request as answered; throws when it was already answered. */
    private static void markRequestAnswered(UploadRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }
        // markAnswered returning false means another reserve or refuse already answered it.
        if (!request.markAnswered()) {
            throw new IllegalStateException("The upload request is already answered: " + request);
        }
    }

    @Override
    public boolean addListener(IFileUploadListener listener) {
        // A null listener is rejected even on a disabled channel. Without a channel or service the
        // listener is not registered and FALSE is returned.
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        if (disposed || (channel == null) || (service == null)) {
            return false;
        }
        return listeners.addListener(listener);
    }

    /** {@inheritDoc} Reservations created with this listener ({@link #reserve}) get it detached too. */
    @Override
    public boolean removeListener(IFileUploadListener listener) {
        // Works after dispose too. TRUE when the listener was removed from the channel list or
        // detached from at least one reservation; matching is by identity.
        if (listener == null) {
            return false;
        }
        boolean ok = listeners.removeListener(listener);
        for (ReservationForwarder forwarder : reservations) {
            if (forwarder.target == listener) {
                // target is volatile, so the forwarder's next event sees the detachment.
                forwarder.target = null; //the reservation stays held - only the listener is detached
                ok = true;
            }
        }
        return ok;
    }

    @Override
    public List<? extends IUploadReservation> getReservations() {
        List<IUploadReservation> ret = new ArrayList<>();
        // Without a service no reservation was ever held.
        if (service == null) {
            return ret;
        }
        for (ReservationForwarder forwarder : reservations) {
            IUploadReservation reservation = forwarder.reservation;
            if (reservation == null) {
                continue;
            }
            //only the reservations the service still holds
            if ((service.getReservation(reservation.getID()) == reservation)) {
                ret.add(reservation);
            }
        }
        return ret;
    }

    // ========================================================================
    // Direct RESERVE route (client-originated)
    // ========================================================================

    @Override
    public void setDirectReserve(boolean enabled) {
        // Read at each incoming RESERVE; it affects later requests only.
        this.directReserve = enabled;
    }

    @Override
    public boolean isDirectReserve() {
        return directReserve;
    }

    /**
     * {@inheritDoc}
     * <p>
     * A request is refused with "disabled" when the channel is not enabled, and with "denied" when the application has not allowed the direct route. The denial is logged once per client session at INFO level.
     */
    @Override
    public void onReserve(UploadChannelProps channel, UploadRequest request) {
        // The enabled check comes first, so a permitted direct route on a disabled channel is
        // still refused "disabled". The direct route passes no request listener, so only the
        // channel listeners get the events.
        if (!isEnabled()) {
            refuse(request, "disabled");
        } else if (directReserve) {
            reserve(request, null);
        } else {
            // The flag lives on this instance, that is once per client session.
            if (!loggedRefusal) {
                loggedRefusal = true;
                ILog.INFO(getClass(), "A direct upload RESERVE of the client was refused 'denied': "
                        + "the application has not allowed the direct route (IClientUploadAPI.setDirectReserve). Logged once per client session.");
            }
            refuse(request, "denied");
        }
    }

    @Override
    public void onCancel(String reservationId, int fileIndex, String reason) {
        // Without a service, a CANCEL of the client is ignored.
        if (service == null) {
            return;
        }
        // The reservation is looked up by ID in the service; an unknown ID is ignored. A null or
        // empty reason becomes "user".
        IUploadReservation reservation = service.getReservation(reservationId);
        if (reservation != null) {
            reservation.cancel(fileIndex, ((reason != null) && !reason.isEmpty()) ? reason : "user");
        }
    }

    @Override
    public void onState(String reservationId, int fileIndex, boolean paused, String reason) {
        // The reason is passed on as received, possibly null.
        if (service != null) {
            service.onClientPauseNotice(reservationId, fileIndex, paused, reason);
        }
    }

    /** {@inheritDoc} Sends the pause toward the client. */
    @Override
    public void onFilePaused(String reservationId, int fileIndex, String reason) {
        // Nothing is sent after dispose.
        if (!disposed) {
            channel.sendPaused(reservationId, fileIndex, reason);
        }
    }

    /** {@inheritDoc} Sends the resume toward the client. */
    @Override
    public void onFileResumed(String reservationId, int fileIndex) {
        if (!disposed) {
            channel.sendResumed(reservationId, fileIndex);
        }
    }

    // ========================================================================
    // IFileUploadListener of the reservation
    // ========================================================================

    /**
     * The internal forwarder passed as the listener of every reservation by {@link #reserve}: it emits the protocol events toward the client and forwards the calls to the listener of the request (if there was one) and to the listeners of the channel.
     * <p>
     * A throwing listener is logged and never breaks another listener. Once {@link #dispose} ran no events are forwarded any more.
     */
    private final class ReservationForwarder implements IFileUploadListener {
        /**
         * The listener of the request ({@link #reserve}) - NULL when there was none or it was detached through {@link #removeListener}.
         */
        volatile IFileUploadListener target;
        /** The reservation: set once it is accepted and held, NULL until then. */
        volatile IUploadReservation reservation;

        /**
         * A null target is allowed: the direct route has no request listener.
         */
        ReservationForwarder(IFileUploadListener target) {
            this.target = target;
        }

        /** Runs the consumer on every current listener - never throws towards the caller. */
        private void forEachListener(Consumer<IFileUploadListener> consumer) {
            // Checked at each event, so dispose stops forwarding for reservations that are still
            // open.
            if (disposed) {
                return;
            }
            //the listener of the request first, then the listeners of the channel
            IFileUploadListener listener = target;
            if (listener != null) {
                notifyListener(listener, consumer);
            }
            listeners.forEach(other -> notifyListener(other, consumer));
        }

        /** Calls one listener, logging what it throws. */
        private void notifyListener(IFileUploadListener listener, Consumer<IFileUploadListener> consumer) {
            try {
                consumer.accept(listener);
            } catch (Throwable e) {
                ILog.SEVERE(ClientSessionUploadChannel.class, "Upload listener failed", e);
            }
        }

        @Override
        public void onReserved(IUploadReservation reservation) {
            forEachListener(l -> l.onReserved(reservation));
        }

        @Override
        public void onFileStarted(IUploadReservation reservation, IUploadFile file) {
            forEachListener(l -> l.onFileStarted(reservation, file));
        }

        @Override
        public void onFileProgress(IUploadReservation reservation, IUploadFile file, long plainTotal, long advanceSeq) {
            forEachListener(l -> l.onFileProgress(reservation, file, plainTotal, advanceSeq));
        }

        @Override
        public void onFilePaused(IUploadReservation reservation, IUploadFile file, String origin) {
            forEachListener(l -> l.onFilePaused(reservation, file, origin));
        }

        @Override
        public void onFileResumed(IUploadReservation reservation, IUploadFile file) {
            forEachListener(l -> l.onFileResumed(reservation, file));
        }

        @Override
        public void onFileCompleted(IUploadReservation reservation, IUploadedFile file) {
            // The client is told first, then the application listeners.
            if (!disposed) {
                channel.sendFileDone(reservation.getID(), file.getFileIndex(), file.getVerifiedType(), file.getSize());
            }
            forEachListener(l -> l.onFileCompleted(reservation, file));
        }

        @Override
        public void onFileFailed(IUploadReservation reservation, IUploadFile file, String reason) {
            if (!disposed) {
                channel.sendFileFailed(reservation.getID(), file.getFileIndex(), reason);
            }
            forEachListener(l -> l.onFileFailed(reservation, file, reason));
        }

        @Override
        public void onFileCancelled(IUploadReservation reservation, IUploadFile file, String reason) {
            if (!disposed) {
                channel.sendCancelled(reservation.getID(), file.getFileIndex(), reason);
                //marks the cancel as told to the client
                if (reservation instanceof UploadReservation resv) {
                    resv.cancelToldToClient = true;
                }
            }
            forEachListener(l -> l.onFileCancelled(reservation, file, reason));
        }

        @Override
        public void onReservationClosed(IUploadReservation reservation) {
            // The listeners see the close first; after the removal getReservations no longer lists
            // it. The removal also runs after dispose, when it finds nothing.
            forEachListener(l -> l.onReservationClosed(reservation));
            //the reservation is no longer held
            reservations.remove(this);
        }
    }

    // ========================================================================
    // Refused reservation objects
    // ========================================================================

    /**
     * The stand-in object of a refused reservation: it has an empty ID, is closed, and every file of it is {@link UploadState#REFUSED} with the same reason.
     */
    private static final class RefusedReservation implements IUploadReservation {
        private final String refusalReason;
        private final boolean noticeEnabled;
        private final List<IUploadFile> files;

        /**
         * The refusal reason is assigned before the files are built; each RefusedFile reads it
         * from this reservation on demand.
         */
        RefusedReservation(UploadRequest request, String reason) {
            this.refusalReason = reason;
            this.noticeEnabled = request.isNoticeEnabled();
            List<IUploadFile> list = new ArrayList<>();
            for (UploadFileRequest fileReq : request.getFiles()) {
                // The index is the position in the request, 0-based: three file requests give 0, 1
                // and 2.
                list.add(new RefusedFile(this, list.size(), fileReq));
            }
            // The file list handed out is unmodifiable.
            this.files = List.copyOf(list);
        }

        @Override
        public String getID() {
            return "";
        }

        @Override
        public String getPath() {
            // The same prefix under which the module mounts the servlet.
            return "/iizi-upload/";
        }

        @Override
        public boolean isAccepted() {
            return false;
        }

        @Override
        public String getRefusalReason() {
            return refusalReason;
        }

        @Override
        public List<IUploadFile> getFiles() {
            return files;
        }

        @Override
        public String getSecret(int fileIndex) {
            return null; //nothing to send toward the client
        }

        @Override
        public int getChunkSize() {
            // All limits are zero: nothing is accepted against a refused reservation.
            return 0;
        }

        @Override
        public long getRemainingBytes() {
            return 0L;
        }

        @Override
        public int getMaxFiles() {
            return 0;
        }

        @Override
        public String getPermittedTypes() {
            return "";
        }

        @Override
        public int getIdleTimeout() {
            return 0;
        }

        @Override
        public int getMaxPause() {
            return 0;
        }

        @Override
        public boolean isNoticeEnabled() {
            return noticeEnabled;
        }

        @Override
        public boolean isClosed() {
            //already over
            return true;
        }

        @Override
        public boolean isCancelled() {
            // Refused is not counted as cancelled.
            return false;
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public void pause(int fileIndex, String reason) {
            //nothing to pause - the reservation never existed
        }

        @Override
        public void resume(int fileIndex) {
            //nothing to resume - the reservation never existed
        }

        @Override
        public void cancel(int fileIndex, String reason) {
            //already over
        }

    }

    /** The REFUSED file object of a {@link RefusedReservation}, built from the file request at its index. */
    private static final class RefusedFile implements IUploadFile {
        private final RefusedReservation reservation;
        private final int fileIndex;
        private final UploadFileRequest request;

        RefusedFile(RefusedReservation reservation, int fileIndex, UploadFileRequest request) {
            this.reservation = reservation;
            this.fileIndex = fileIndex;
            this.request = request;
        }

        @Override
        public int getFileIndex() {
            return fileIndex;
        }

        @Override
        public IUploadReservation getReservation() {
            return reservation;
        }

        @Override
        public String getOriginalName() {
            return request.name;
        }

        @Override
        public String getDeclaredType() {
            return request.type;
        }

        @Override
        public long getDeclaredSize() {
            return request.size;
        }

        @Override
        public long getLastModified() {
            return request.lastModified;
        }

        @Override
        public String getGroup() {
            return request.group;
        }

        @Override
        public String getCompression() {
            return request.compression;
        }

        @Override
        public UploadState getState() {
            return UploadState.REFUSED;
        }

        @Override
        public String getReason() {
            return reservation.getRefusalReason();
        }

        @Override
        public long getPlainBytesReceived() {
            return 0L; //nothing arrived
        }

        @Override
        public long getBytesReceived() {
            return 0L;
        }

    }

}
