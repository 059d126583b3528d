package com.galvedor.server.push.engine;

import com.galvedor.push.DeliveryMode;
import com.galvedor.push.DeliveryUrgency;
import com.galvedor.push.IPushNotification;
import com.galvedor.push.IPushSendRequest;
import com.galvedor.push.ISubscriptionFilter;
import com.galvedor.push.ResidencyPolicy;
import com.galvedor.push.region.IRegionScope;

import java.util.Objects;

/**
 * The default {@link IPushSendRequest}: carries the notification, the subscription
 * filter, the residency policy and the delivery options. The notification and the
 * filter are required; a missing authorization scope falls back to a default scope.
 */
public final class PushSendRequest implements IPushSendRequest {
    private final IPushNotification notification;
    private final ISubscriptionFilter filter;
    private final ResidencyPolicy residencyPolicy;
    private final DeliveryUrgency urgency;
    private final DeliveryMode deliveryMode;
    private final IRegionScope authorizationScope;

    public PushSendRequest(IPushNotification notification, ISubscriptionFilter filter,
            ResidencyPolicy residencyPolicy, DeliveryUrgency urgency, DeliveryMode deliveryMode,
            IRegionScope authorizationScope) {
        // The notification and filter are required. Null throws NullPointerException naming the
        // argument.
        this.notification = Objects.requireNonNull(notification, "notification");
        this.filter = Objects.requireNonNull(filter, "filter");
        // Residency policy, urgency and delivery mode are kept as given. Null stays null, and
        // getters return it for the consumer to default.
        this.residencyPolicy = residencyPolicy;
        this.urgency = urgency;
        this.deliveryMode = deliveryMode;
        // Never null: a missing scope becomes RegionScope.UNRESTRICTED.
        this.authorizationScope = (authorizationScope != null) ? authorizationScope : RegionScope.UNRESTRICTED;
    }

    /** Shortcut: a send request with all options at their defaults. */
    public static PushSendRequest of(IPushNotification notification, ISubscriptionFilter filter) {
        // All optional arguments null: defaults, with the scope becoming RegionScope.UNRESTRICTED.
        return new PushSendRequest(notification, filter, null, null, null, null);
    }

    @Override
    public IPushNotification getNotification() {
        return notification;
    }

    @Override
    public ISubscriptionFilter getFilter() {
        return filter;
    }

    @Override
    public ResidencyPolicy getResidencyPolicy() {
        return residencyPolicy;
    }

    @Override
    public DeliveryUrgency getUrgency() {
        return urgency;
    }

    @Override
    public DeliveryMode getDeliveryMode() {
        return deliveryMode;
    }

    @Override
    public IRegionScope getAuthorizationScope() {
        return authorizationScope;
    }
}
