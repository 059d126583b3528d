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
 * Helpers shared by the push API entries: the send-option checks, the translation of an
 * {@code IPushNotification} into a {@link PushMessage} and the conversion of the engine's
 * result.  The native notification is accepted as-is, every other implementation is
 * preserved through {@code toJSON}.
 *
 * <p>Package-private: the class and its static methods never leave the {@code api}
 * package.
 */
final class PushRequestSupport {

    /**
     * Validate the time-to-live override -- when present it shall lie in
     * one minute to 28 days.
     */
    static void validateTimeToLive(PushSendOptions options) {
        // No options or no override means nothing to check. The notification's own time to live
        // applies.
        if (options == null || options.timeToLive() == null) {
            return;
        }
        long millis;
        // Duration.toMillis throws on overflow. Mapping that to Long.MAX_VALUE makes the value
        // fail the range check below instead.
        try {
            millis = options.timeToLive().toMillis();
        } catch (ArithmeticException ex) {
            millis = Long.MAX_VALUE;
        }
        // Both bounds are inclusive: 60_000 ms is one minute, and 2_419_200_000 ms is 28 ×
        // 86_400_000 ms, i.e. 28 days.
        if (millis < 60_000L || millis > 2_419_200_000L) {
            throw new IllegalArgumentException("timeToLive " + options.timeToLive()
                    + " is outside one minute to 28 days");
        }
    }

    /** The effective time to live: the override, else the notification's own. */
    static long timeToLiveMillis(IPushNotification notification, PushSendOptions options) {
        // Call after validateTimeToLive. An overflowing override would otherwise throw
        // ArithmeticException here.
        return options != null && options.timeToLive() != null
                ? options.timeToLive().toMillis()
                : notification.getTimeToLiveMillis();
    }

    /** The urgency override -- null without options. */
    static DeliveryUrgency urgency(PushSendOptions options) {
        return options != null ? options.urgency() : null;
    }

    /** The per-send delivery mode override -- null without options. */
    static DeliveryMode deliveryMode(PushSendOptions options) {
        return options != null ? options.deliveryMode() : null;
    }

    /**
     * Build the {@link PushMessage} for one send, writing the <b>reserved {@code iizi}
     * namespace</b> in {@code data}: the target attributes and the current time in
     * milliseconds. A {@code data} the caller already populated under {@code iizi} is
     * rejected. Throws {@link PushNotificationException} {@code bad_request} on validation
     * failures.
     */
    static PushMessage buildMessage(IPushNotification notification, String appID, String topic,
            String deviceUuid, String region, long timeToLiveMillis) throws PushNotificationException {
        PushMessage msg;
        try {
            // A PushMessage is used as-is. Any other implementation is rebuilt from its title,
            // options and own time to live, and constructor rejections become bad_request.
            msg = notification instanceof PushMessage pm ? pm
                    : new PushMessage(notification.getTitle(), notification.getOptions(),
                            notification.getTimeToLiveMillis());
        } catch (IllegalArgumentException ex) {
            throw new PushNotificationException("bad_request", ex.getMessage(), ex);
        }
        JSONObject wire = msg.toJSON();
        Object dataField = wire.opt("data");
        JSONObject data;
        // A missing or JSON-null data field starts an empty object. Any non-object value is
        // rejected rather than replaced.
        if (dataField == null || dataField == JSONObject.NULL) {
            data = new JSONObject();
        } else if (dataField instanceof JSONObject existing) {
            data = existing;
        } else {
            throw new PushNotificationException("bad_request",
                    "the notification's 'data' must be an object");
        }
        // The reserved namespace is written by the server: a caller-supplied value is
        // rejected rather than silently overwritten
        if (data.has("iizi")) {
            throw new PushNotificationException("bad_request",
                    "'data.iizi' is reserved and written by the "
                    + "server (PUSH-WIRE-CONTRACT section 6.2)");
        }
        // The timestamp is taken when the message is built, not when it is delivered.
        data.put("iizi", PushWire.iiziMembers(deviceUuid, appID, topic,
                System.currentTimeMillis(), region));
        wire.put("data", data);
        try {
            // The effective time to live passed here may differ from the notification's own value.
            return PushMessage.fromJSON(wire, timeToLiveMillis);
        } catch (IllegalArgumentException ex) {
            throw new PushNotificationException("bad_request", ex.getMessage(), ex);
        }
    }

    /**
     * Express the engine's in-process result as a {@code PushSendResult}: the user names
     * are resolved in <b>one batched directory lookup</b> (an unknown uid renders as an
     * empty name), skipped when there are no targets.
     */
    static PushSendResultImpl buildSendResult(String sendId, PushResultImpl result,
            UserDirectory users) throws SQLException {
        List<PushResultImpl.TargetOutcome> outcomes = result.getTargetOutcomes();
        // The set removes duplicate uids and keeps first-seen order. For example, outcomes for
        // uids 7, 7 and 9 produce one lookup of {7, 9}.
        Set<Long> uids = new LinkedHashSet<>();
        for (PushResultImpl.TargetOutcome outcome : outcomes) {
            uids.add(outcome.target().getUid());
        }
        // With no targets the directory is never queried.
        Map<Long, String> names = uids.isEmpty() ? Map.of() : users.namesOf(uids);
        List<PushTargetOutcomeImpl> infos = new ArrayList<>(outcomes.size());
        for (PushResultImpl.TargetOutcome outcome : outcomes) {
            // A uid the directory does not know renders as an empty name, never null.
            infos.add(PushTargetOutcomeImpl.of(outcome.target(), outcome.outcome(),
                    outcome.detail(), names.getOrDefault(outcome.target().getUid(), "")));
        }
        // The outcome list handed out is unmodifiable.
        return new PushSendResultImpl(sendId, List.copyOf(infos));
    }
}
