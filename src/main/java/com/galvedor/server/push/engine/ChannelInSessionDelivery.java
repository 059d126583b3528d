package com.galvedor.server.push.engine;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.push.PushChannelProps;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.IPushNotification;

import java.util.Objects;
import java.util.function.Function;

/**
 * The {@code IN_SESSION} delivery: reaches the target user's client session through the channel
 * props ({@link PushChannelProps}, by default {@link PushChannelProps#of}).
 *
 * <p>No session or no channel props ⇒ {@link DeliveryOutcome#IN_APP_SESSION_USER_NOT_FOUND}.</p>
 *
 * <p>A disposed session, or a channel that does not take the notification, ⇒
 * {@link DeliveryOutcome#IN_APP_SESSION_USER_CLOSED_ALL_SESSIONS}.</p>
 *
 * <p>When the channel takes it, the outcome is {@link DeliveryOutcome#DELIVERED_IN_SESSION}.</p>
 */
public final class ChannelInSessionDelivery implements IInSessionDelivery {

    private final Function<IClientSessionGyro, PushChannelProps> propsFactory;

    public ChannelInSessionDelivery() {
        // By default the props come from the session's environment.
        this(gyro -> PushChannelProps.of(gyro.getEnvironment()));
    }

    /**
     * Once constructed.
     *
     * @param propsFactory Gives the channel props of a client session.
     *
     * @throws NullPointerException If {@code propsFactory} is {@code null}.
     */
    public ChannelInSessionDelivery(Function<IClientSessionGyro, PushChannelProps> propsFactory) {
        this.propsFactory = Objects.requireNonNull(propsFactory, "channels");
    }

    @Override
    public boolean isAvailable() {
        // This always reports available, unlike IInSessionDelivery.NONE.
        return true;
    }

    @Override
    public DeliveryOutcome deliver(DeliveryTarget target, IPushNotification notification) {
        // A target built for a subscription has no session, so it ends here as not found.
        IClientSessionGyro gyro = target.getSession();
        if (gyro == null) {
            return DeliveryOutcome.IN_APP_SESSION_USER_NOT_FOUND;
        }
        // A disposed session is rejected before the factory runs, so the factory only sees live
        // sessions.
        if (gyro.isDisposed()) {
            return DeliveryOutcome.IN_APP_SESSION_USER_CLOSED_ALL_SESSIONS;
        }
        PushChannelProps channels = propsFactory.apply(gyro);
        if (channels == null) {
            return DeliveryOutcome.IN_APP_SESSION_USER_NOT_FOUND; // none
        }
        // False means no channel took the notification, which is reported the same way as a
        // disposed session.
        boolean delivered = channels.deliver(serializeNotification(notification));
        return delivered ? DeliveryOutcome.DELIVERED_IN_SESSION : DeliveryOutcome.IN_APP_SESSION_USER_CLOSED_ALL_SESSIONS;
    }

    /**
     * Serializes the notification as a {@link PushMessage}, converting any other model.
     *
     * @param notification The notification.
     * @return The JSON text.
     */
    static String serializeNotification(IPushNotification notification) {
        // Any other model is converted using its own TTL.
        PushMessage msg = (notification instanceof PushMessage pushMessage) ? pushMessage
                : new PushMessage(notification.getTitle(), notification.getOptions(), notification.getTimeToLiveMillis());
        return msg.toJSON().toString();
    }

}
