package com.galvedor.server.upload;

import org.json.JSONObject;

/**
 * Persisted reservation envelope.
 *
 * <p>Stored as {@code reservation.json}. The {@code serverBoot}, {@code idleSeconds} and
 * {@code maxPauseSeconds} fields drive the decision of {@link UploadStagingStore#sweep} whether
 * a reservation is kept.</p>
 */
public final class ReservationRecord {

    /** Reservation state: open and usable. */
    public static final String STATE_OPEN = "OPEN";
    /** Reservation state: cancelled. */
    public static final String STATE_CANCELLED = "CANCELLED";
    /** Reservation state: closed. */
    public static final String STATE_CLOSED = "CLOSED";

    /** Current schema version. */
    public static final int VERSION = 1;

    public final int version;
    public final String rid;
    public final long serverBoot;
    public final String appSession;
    public final String user;
    public final long created;
    public final int idleSeconds;
    public final int startSeconds;
    public final int maxPauseSeconds;
    public final int chunk;
    public final int files;

    public long lastActivity;
    public String state;
    public long pausedSince;

    /**
     * Initialises with a maximum pause of one hour.
     * @param rid Reservation id.
     * @param serverBoot ID of the creating server instance.
     * @param appSession Application-defined session UUID carried by the reservation.
     * @param user User name.
     * @param created Creation time in epoch milliseconds.
     * @param idleSeconds Idle timeout in seconds.
     * @param startSeconds Start timeout in seconds.
     * @param chunk Negotiated chunk size in bytes.
     * @param files Number of file slots.
     */
    public ReservationRecord(String rid, long serverBoot, String appSession, String user, long created, int idleSeconds, int startSeconds, int chunk, int files) {
        // A maximum pause of 3600 seconds (one hour) is the default here; fromJSON falls back to
        // the same value when the field is absent.
        this(rid, serverBoot, appSession, user, created, idleSeconds, startSeconds, 3600, chunk, files);
    }

    /**
     * Initialises.
     * @param rid Reservation id.
     * @param serverBoot ID of the creating server instance.
     * @param appSession Application-defined session UUID carried by the reservation.
     * @param user User name.
     * @param created Creation time in epoch milliseconds.
     * @param idleSeconds Idle timeout in seconds.
     * @param startSeconds Start timeout in seconds.
     * @param maxPauseSeconds Maximum duration of a pause in seconds.
     * @param chunk Negotiated chunk size in bytes.
     * @param files Number of file slots.
     */
    public ReservationRecord(String rid, long serverBoot, String appSession, String user, long created, int idleSeconds, int startSeconds, int maxPauseSeconds, int chunk, int files) {
        // A new record always starts OPEN, is unpaused (pausedSince 0) and has lastActivity equal
        // to created, so the idle timeout counts from creation.
        this(VERSION, rid, serverBoot, appSession, user, created, idleSeconds, startSeconds, maxPauseSeconds, chunk, files, created, STATE_OPEN, 0L);
    }

    private ReservationRecord(int version, String rid, long serverBoot, String appSession, String user, long created, int idleSeconds, int startSeconds, int maxPauseSeconds, int chunk, int files, long lastActivity, String state, long pausedSince) {
        this.version = version;
        this.rid = rid;
        this.serverBoot = serverBoot;
        this.appSession = appSession;
        this.user = user;
        this.created = created;
        this.idleSeconds = idleSeconds;
        this.startSeconds = startSeconds;
        this.maxPauseSeconds = maxPauseSeconds;
        this.chunk = chunk;
        this.files = files;
        this.lastActivity = lastActivity;
        this.state = state;
        this.pausedSince = pausedSince;
    }

    /**
     * Returns a value indicating whether the reservation is open, was created by the server
     * instance {@code forServerBoot} and has not exceeded its pause or idle timeout.
     * @param forServerBoot ID of the server instance.
     * @param now Current time in epoch milliseconds.
     * @return A value indicating whether the reservation is in flight.
     */
    public boolean isInFlight(long forServerBoot, long now) {
        // Only an OPEN record written by this same server instance can be in flight; a record
        // carrying any other serverBoot never is.
        if (!STATE_OPEN.equals(this.state) || this.serverBoot != forServerBoot) {
            return false;
        }
        // A positive pausedSince marks a pause, and then the pause limit replaces the idle limit.
        // Example: maxPauseSeconds 3600, paused 3,000,000 ms ago gives 3,000,000 <= 3,600,000, so
        // the record is still in flight.
        if (pausedSince > 0L) {
            // Multiplying by 1000L widens to long first, so large second counts cannot overflow
            // int; the limit itself is inclusive.
            return now - pausedSince <= maxPauseSeconds * 1000L;
        }
        return now - lastActivity <= idleSeconds * 1000L;
    }

    /**
     * Creates a JSON object from the data.
     * @return The JSON object.
     */
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        // The version is stored under the short key "v"; fromJSON reads the same key.
        json.put("v", version);
        json.put("rid", rid);
        json.put("serverBoot", serverBoot);
        json.put("appSession", appSession);
        json.put("user", user);
        json.put("created", created);
        json.put("idleSeconds", idleSeconds);
        json.put("startSeconds", startSeconds);
        json.put("maxPauseSeconds", maxPauseSeconds);
        json.put("chunk", chunk);
        json.put("files", files);
        json.put("lastActivity", lastActivity);
        json.put("state", state);
        json.put("pausedSince", pausedSince);
        return json;
    }

    /**
     * Creates a reservation record from a JSON object.
     * @param object The JSON object.
     * @return The reservation record.
     */
    public static ReservationRecord fromJSON(JSONObject object) {
        // Absent user, startSeconds, maxPauseSeconds and pausedSince get defaults, so older files
        // still load; any other missing key throws JSONException, which readReservation turns into
        // null.
        return new ReservationRecord(
            object.getInt("v"),
            object.getString("rid"),
            object.getLong("serverBoot"),
            object.getString("appSession"),
            object.optString("user", ""),
            object.getLong("created"),
            object.getInt("idleSeconds"),
            object.optInt("startSeconds", 0),
            object.optInt("maxPauseSeconds", 3600),
            object.getInt("chunk"),
            object.getInt("files"),
            object.getLong("lastActivity"),
            object.getString("state"),
            object.optLong("pausedSince", 0L));
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[rid=" + rid + ",state=" + state + ",files=" + files + ",appSession=" + appSession + "]";
    }

}
