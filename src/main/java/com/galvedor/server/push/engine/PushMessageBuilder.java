package com.galvedor.server.push.engine;

import com.galvedor.push.IPushNotification;
import com.galvedor.push.IPushNotificationMessageBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The default {@link IPushNotificationMessageBuilder}, building a {@link PushMessage}.
 * A builder builds one notification only.
 */
public final class PushMessageBuilder implements IPushNotificationMessageBuilder {
    private String titleText;
    private final Map<String, Object> options = new LinkedHashMap<>();
    private JSONObject dataObject;
    /**
     * Stays -1 unless timeToLive is called.
     */
    private long timeToLiveMillis = -1;
    private boolean built;

    @Override
    public IPushNotificationMessageBuilder title(String title) {
        this.titleText = title;
        return this;
    }

    @Override
    public IPushNotificationMessageBuilder body(String body) {
        return option("body", body);
    }

    @Override
    public IPushNotificationMessageBuilder icon(String icon) {
        return option("icon", icon);
    }

    @Override
    public IPushNotificationMessageBuilder badge(String badge) {
        return option("badge", badge);
    }

    @Override
    public IPushNotificationMessageBuilder tag(String tag) {
        return option("tag", tag);
    }

    @Override
    public IPushNotificationMessageBuilder data(String key, Object value) {
        Objects.requireNonNull(key, "key");
        if (built)
            throw new IllegalStateException("The builder has already built its notification");
        // Created on the first data call, or again once option() has replaced or cleared it, and
        // put into options right away. Later calls add to the same object, which keeps its position
        // in the options. A data object that option() set is added to, not replaced.
        if ((dataObject == null) || (options.get("data") != dataObject)) {
            dataObject = (options.get("data") instanceof JSONObject set) ? set : new JSONObject();
            options.put("data", dataObject);
        }
        dataObject.put(key, value);
        return this;
    }

    @Override
    public IPushNotificationMessageBuilder option(String option, Object value) {
        Objects.requireNonNull(option, "key");
        // Null removes the option, so an earlier setting can be cleared.
        if (value == null)
            options.remove(option);
        else
            options.put(option, value);
        return this;
    }

    @Override
    public IPushNotificationMessageBuilder timeToLive(long millis) {
        this.timeToLiveMillis = millis;
        return this;
    }

    @Override
    public IPushNotification build() {
        // The built message shares the data object with this builder, so a second build or further
        // data calls would alter a notification already handed out.
        if (built)
            throw new IllegalStateException("The builder has already built its notification");
        // Checked here to fail with IllegalStateException, before PushMessage's
        // IllegalArgumentException.
        if ((titleText == null) || titleText.isEmpty())
            throw new IllegalStateException("A notification requires a title");
        built = true;
        return new PushMessage(titleText, options, timeToLiveMillis);
    }
}
