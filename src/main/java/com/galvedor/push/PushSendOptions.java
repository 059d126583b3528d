package com.galvedor.push;

import java.time.Duration;

/**
 * The options of a send; a null member takes the default.
 *
 * @param timeToLive overrides the notification's time to live: one minute to 28 days
 */
public record PushSendOptions(Duration timeToLive, DeliveryUrgency urgency, DeliveryMode deliveryMode) {
}
