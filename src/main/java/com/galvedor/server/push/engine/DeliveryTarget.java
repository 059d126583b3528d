package com.galvedor.server.push.engine;

import com.galvedor.geo.RegionLocation;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.push.PushTransport;
import com.galvedor.push.region.IRegionNode;
import com.galvedor.server.push.engine.store.SubscriptionRecord;

/**
 * One resolved delivery connection of a send: an {@code (appId, deviceUuid, uid, transport)}
 * tuple plus the backing subscription, the matched in-session gyro (when present), and the
 * region context resolved for the filters.
 *
 * The location of an IN_SESSION target is the matched session's exact location; for an
 * offline subscription it is the last seen one.
 */
public final class DeliveryTarget {

    /**
     * All fields are final; instances are built only through the two factories.
     */
    private final long uid;
    private final String appId;
    private final String topic;
    private final String deviceUuid;
    private final PushTransport transport;      // null for IN_SESSION
    private final SubscriptionRecord subscription;  // null for IN_SESSION
    private final IClientSessionGyro session;   // null when offline
    private final RegionLocation location;      // the tested location (session-live or last seen)
    private final IRegionNode region;           // the region of the location
    private final boolean exactLocation;        // true for a live session; false for last seen

    /** An offline target backed by a stored subscription. */
    static DeliveryTarget ofSubscription(SubscriptionRecord subscription, RegionLocation location,
            IRegionNode region) {
        // Offline: there is no session, and the location is the last seen one (exactLocation
        // false).
        return new DeliveryTarget(subscription.uid(), subscription.appId(), subscription.topic(),
                subscription.deviceUuid(), subscription.transport(), subscription, null, location,
                region, false);
    }

    /** An IN_SESSION target -- the exact location of the matched session. */
    static DeliveryTarget ofSession(long uid, String appId, String topic, String deviceUuid,
            IClientSessionGyro session, RegionLocation location, IRegionNode region) {
        // IN_SESSION: transport and subscription stay null, and the location is exact.
        return new DeliveryTarget(uid, appId, topic, deviceUuid, null, null, session,
                location, region, true);
    }

    private DeliveryTarget(long uid, String appId, String topic, String deviceUuid,
            PushTransport transport, SubscriptionRecord subscription, IClientSessionGyro session,
            RegionLocation location, IRegionNode region, boolean exactLocation) {
        this.uid = uid;
        this.appId = appId;
        this.topic = topic;
        this.deviceUuid = deviceUuid;
        this.transport = transport;
        this.subscription = subscription;
        this.session = session;
        this.location = location;
        this.region = region;
        this.exactLocation = exactLocation;
    }

    public long getUid() {
        return uid;
    }

    public String getAppId() {
        return appId;
    }

    public String getTopic() {
        return topic;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public boolean isInSession() {
        // The IN_SESSION test is whether a session is present, not whether transport is null.
        return session != null;
    }

    /** The routed transport -- null for an IN_SESSION target. */
    public PushTransport getTransport() {
        return transport;
    }

    /** The backing subscription -- null for an IN_SESSION target. */
    public SubscriptionRecord getSubscription() {
        return subscription;
    }

    /** The matched session -- null for an offline target. */
    public IClientSessionGyro getSession() {
        return session;
    }

    /**
     * The location the region filters are tested on -- the matched session's live
     * location, or the last seen one.
     */
    public RegionLocation getLocation() {
        return location;
    }

    /**
     * The region node of the location.
     */
    public IRegionNode getRegion() {
        return region;
    }

    /** {@code true} when {@link #getLocation()} is the matched session's <em>exact</em>
     *  location; {@code false} when it is the last seen one. */
    public boolean isExactLocation() {
        return exactLocation;
    }

    /**
     * The subscription's spool key -- {@code null} for an IN_SESSION target.
     */
    public String getSpoolKey() {
        // Only offline targets have a spool key.
        return subscription != null ? subscription.spoolKey() : null;
    }

    @Override
    public String toString() {
        return "DeliveryTarget[uid=" + uid + ",app=" + appId + ",topic=" + topic + ",device=" + deviceUuid
                + ",method=" + (isInSession() ? "IN_SESSION" : String.valueOf(transport))
                + ",region=" + region + (exactLocation ? " (exact)" : " (last-seen)") + "]";
    }
}
