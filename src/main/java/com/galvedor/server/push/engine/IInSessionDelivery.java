package com.galvedor.server.push.engine;

import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.IPushNotification;

/**
 * The delivery of a notification into a user's client session. One implementation is
 * {@link ChannelInSessionDelivery}.
 */
public interface IInSessionDelivery {

    /**
     * Whether in-session delivery is available.
     */
    boolean isAvailable();

    /**
     * Delivers one notification to one in-session target.
     *
     * @param target The delivery target.
     * @param notification The notification to be sent.
     * @return The delivery outcome.
     */
    DeliveryOutcome deliver(DeliveryTarget target, IPushNotification notification);

    /**
     * No in-session delivery: not available, and {@code deliver} throws.
     */
    IInSessionDelivery NONE = new IInSessionDelivery() {
        @Override
        public boolean isAvailable() {
            // Callers must check this before deliver, because deliver on NONE always throws.
            return false;
        }

        @Override
        public DeliveryOutcome deliver(DeliveryTarget target, IPushNotification notification) {
            // The exception is unchecked, so it propagates to whoever called deliver.
            throw new UnsupportedOperationException("in-session delivery needs the channel seam, " +
                    "ChannelInSessionDelivery (P4-10); this engine was built without one");
        }
    };

}
