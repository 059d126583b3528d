package com.galvedor.server.push.api;

import com.galvedor.push.DeliveryMode;
import com.galvedor.push.DeliveryUrgency;
import com.galvedor.push.IPushNotification;
import com.galvedor.push.PushNotificationException;
import com.galvedor.push.PushSendOptions;
import com.galvedor.server.push.engine.PushMessage;
import com.galvedor.server.push.engine.PushResultImpl;
import com.galvedor.server.push.engine.http.PushWire;
import com.galvedor.server.push.engine.store.UserDirectory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Send-path helpers shared by the senders.
 */
final class PushSendSupport {

    /**
     * Bounds-checks the caller's TTL override at the API boundary so an out-of-range value
     * fails fast instead of surfacing deep inside the engine.
     *
     * @param options The send options.
     * @throws IllegalArgumentException If the override is outside one minute to 28 days.
     */
    static void validateTimeToLive(PushSendOptions options) {
        // Without an override there is nothing to check. The model's own default is not validated
        // here.
        if ((options == null) || (options.timeToLive() == null)) {
            return;
        }
        long millis;
        try {
            millis = options.timeToLive().toMillis();
        } catch (ArithmeticException ex) {
            millis = Long.MAX_VALUE; // a huge Duration: out of range either way
        }
        // Both bounds are inclusive: 60000 ms is one minute, and 2419200000 ms is 28 × 24 × 3600 ×
        // 1000.
        if ((millis < 60000L) || (millis > 2419200000L)) {
            throw new IllegalArgumentException("timeToLive " + options.timeToLive() + " is outside one minute to 28 days");
        }
    }

    /**
     * The effective TTL: the caller's override if set, otherwise the notification model's default.
     *
     * @param notification The notification.
     * @param options The send options (maybe {@code null}).
     * @return The effective TTL in milliseconds.
     */
    static long timeToLiveMillis(IPushNotification notification, PushSendOptions options) {
        // This expects validateTimeToLive to have passed. An unchecked huge Duration would make
        // toMillis throw ArithmeticException.
        return ((options != null) && (options.timeToLive() != null)) ? options.timeToLive().toMillis() : notification.getTimeToLiveMillis();
    }

    static DeliveryUrgency urgency(PushSendOptions options) {
        return (options != null) ? options.urgency() : null;
    }

    static DeliveryMode deliveryMode(PushSendOptions options) {
        return (options != null) ? options.deliveryMode() : null;
    }

    /**
     * Produces the wire message from the concrete {@link PushMessage} or a conversion of any other
     * model. The {@code data.iizi} object is written by the server: a caller-supplied reserved key
     * is rejected, never overwritten.
     *
     * @param notification The notification.
     * @param appId The target application.
     * @param topic The topic.
     * @param callerUUID The caller's uuid.
     * @param messageId The message id.
     * @param ttlMillis The effective TTL.
     * @return The wire message.
     * @throws PushNotificationException If the model cannot become a wire message.
     */
    static PushMessage buildPushMessage(IPushNotification notification, String appId, String topic, String callerUUID,
                                        String messageId, long ttlMillis) throws PushNotificationException {
        PushMessage msg;
        try {
            // A converted model carries its own TTL here; the effective TTL is applied only when
            // the message is reparsed below.
            msg = (notification instanceof PushMessage pushMessage) ? pushMessage
                    : new PushMessage(notification.getTitle(), notification.getOptions(), notification.getTimeToLiveMillis());
        } catch (IllegalArgumentException e) {
            throw new PushNotificationException("bad_request", e.getMessage(), e);
        }
        JSONObject wire = msg.toJSON();
        Object dataObj = wire.opt("data");
        JSONObject dataJson;
        // A missing or JSON-null data value is treated as an empty object. Any other non-object
        // value is rejected.
        if ((dataObj == null) || (dataObj == JSONObject.NULL)) {
            dataJson = new JSONObject();
        } else if (dataObj instanceof JSONObject json) {
            dataJson = json;
        } else {
            throw new PushNotificationException("bad_request", "the notification's 'data' must be an object");
        }
        // A caller value is rejected rather than merged, so the server-written members are the
        // only ones present.
        if (dataJson.has("iizi")) {
            throw new PushNotificationException("bad_request", "'data.iizi' is reserved and written by the server (PUSH-WIRE-CONTRACT section 6.2)");
        }
        // The timestamp is taken now, at build time, not at delivery.
        dataJson.put("iizi", PushWire.iiziMembers(callerUUID, appId, topic, System.currentTimeMillis(), messageId));
        // This put is needed when data was missing and a fresh object was made.
        wire.put("data", dataJson);
        try {
            // The augmented JSON is parsed back with the effective TTL, so the iizi members and
            // the TTL both reach the wire message.
            return PushMessage.fromJSON(wire, ttlMillis);
        } catch (IllegalArgumentException e) {
            throw new PushNotificationException("bad_request", e.getMessage(), e);
        }
    }

    /**
     * Joins an engine result to the directory names: a target whose uid has no name is reported
     * with an empty name.
     *
     * @param requestId The request id.
     * @param result The engine result.
     * @param directory The directory.
     * @return The resolved send result.
     * @throws SQLException If the name lookup fails.
     */
    static PushSendResultImpl buildSendResult(String requestId, PushResultImpl result, UserDirectory directory) throws SQLException {
        List<PushResultImpl.TargetOutcome> outcomes = result.getTargetOutcomes();
        // Duplicate uids collapse, so the directory is asked once per distinct uid. With no
        // outcomes the lookup is skipped entirely.
        Set<Long> uids = new LinkedHashSet<>();
        for (PushResultImpl.TargetOutcome o : outcomes) {
            uids.add(o.target().getUid());
        }
        Map<Long, String> names = uids.isEmpty() ? Map.of() : directory.namesOf(uids);
        List list = new ArrayList<>(outcomes.size());
        for (PushResultImpl.TargetOutcome o : outcomes) {
            // The outcome order is kept, and a uid missing from the directory gets "".
            list.add(PushTargetOutcomeImpl.of(o.target(), o.outcome(), o.detail(), names.getOrDefault(o.target().getUid(), "")));
        }
        return new PushSendResultImpl(requestId, List.copyOf(list));
    }

}
