package com.galvedor.server.push.engine.transport;

import com.galvedor.push.DeliveryUrgency;
import com.galvedor.push.PushTransport;
import com.galvedor.server.push.engine.PushMessage;
import com.galvedor.server.push.engine.store.SubscriptionRecord;

/**
 * One push transport: it encrypts and signs a payload and hands it to a push service; the values of
 * {@link PushTransport} each get one implementation.
 * <p>
 * Transports report state rather than throwing for it: an unconfigured transport answers a
 * {@link TransportState} that says why, and a send it cannot make answers a {@link TransportResult}.
 */
public interface IPushTransport {

  /**
   * @return the {@link PushTransport} value this transport implements.
   */
  PushTransport getKind();

  /**
   * @param appId the application named on the subscription.
   * @return the transport's current state for that application.
   */
  TransportState getState(String appId);

  /**
   * Encrypts, signs, and sends one payload to the subscription's push service.
   * <p>
   * A failure is reported through the returned {@link TransportResult}.
   *
   * @param subscription the subscription to deliver to.
   * @param message the message to deliver.
   * @param timeToLiveMillis the message's remaining lifetime when this send starts, in milliseconds.
   * @param urgency the message urgency.
   * @return the result of the send.
   */
  TransportResult send(SubscriptionRecord subscription, PushMessage message, long timeToLiveMillis, DeliveryUrgency urgency);

  /**
   * Releases anything the transport holds.
   */
  void dispose();
}
