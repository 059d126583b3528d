package com.galvedor.server.push.engine.transport;

import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.DeliveryUrgency;
import com.galvedor.push.PushTransport;
import com.galvedor.server.push.engine.PushMessage;
import com.galvedor.server.push.engine.store.SubscriptionRecord;

/**
 * The APNs transport - held. iOS devices are reached through FCM, so this transport reports itself
 * as not configured for every application and every send.
 */
public final class ApnsTransport implements IPushTransport {

  /** The reason every report cites. */
  public static final String REASON = "native APNs transport is held (ruling 1, 2026-09-06); iOS devices are reached through FCM";

  @Override
  public PushTransport getKind() {
    return PushTransport.APNS;
  }

  @Override
  public TransportState getState(final String appId) {
    // The same state comes back whatever the appId, so a caller that checks getState before send
    // sees the same reason that send reports.
    return TransportState.notConfigured(REASON);
  }

  @Override
  public TransportResult send(
    final SubscriptionRecord subscription,
    final PushMessage message,
    final long timeToLiveMillis,
    final DeliveryUrgency urgency
  ) {
    // No argument is read and no request is made. Status 0 stands where an HTTP status would go,
    // as for every outcome VapidTransport reaches before sending.
    return TransportResult.of(DeliveryOutcome.TRANSPORT_NOT_CONFIGURED, 0, REASON);
  }

  @Override
  public void dispose() {
  }
}
