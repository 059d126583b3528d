package com.galvedor.server.push.engine;

import com.galvedor.ILog;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.IPushReceipt;
import com.galvedor.server.push.engine.store.SubscriptionRecord;
import com.galvedor.server.push.engine.store.SubscriptionStore;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Manufactures and fans out the push-notifications lifecycle events to the registered sinks.
 *
 * <p>
 * The events ({@link #onRegistered}, {@link #onRemoved}, {@link #sendEnded}, {@link #report}) are manufactured here; the (user,
 * application) filter is the {@link ISink} implementor's. Subscription events arrive through the {@link SubscriptionStore} listener this
 * class implements.
 * </p>
 */

public final class PushEvents implements SubscriptionStore.Listener {

  /**
   * One per-(user, application) receiver of the push lifecycle. {@link #isFor} is the admission check.
   */

  public interface ISink {

    /**
     * Whether this sink wants events of the given user and application.
     */

    boolean isFor(long uid, String appId);

    /**
     * A subscription of the user joined the application's push group.
     *
     * @param record the new subscription
     */

    void onSubscriptionCreated(SubscriptionRecord record);

    /**
     * A subscription was removed.
     *
     * @param record the removed subscription
     * @param reason the reason of the removal
     */

    void onSubscriptionRemoved(SubscriptionRecord record, String reason);

    /**
     * A send ended with one of the {@link #FAILURES} outcomes.
     *
     * @param messageId never null
     * @param target    the send's target
     * @param outcome   the send's outcome
     * @param reason    never null
     */

    void onSendFailed(String messageId, DeliveryTarget target, DeliveryOutcome outcome, String reason);

    /**
     * A Push Notification delivery receipt arrived.
     *
     * @param receipt the receipt
     */

    void onNotificationReceived(IPushReceipt receipt);

    /**
     * A notification-action event arrived.
     *
     * @param receipt the receipt
     * @param action  the stated action
     */

    void onNotificationAction(IPushReceipt receipt, String action);

  }

  private final CopyOnWriteArrayList<ISink> sinks = new CopyOnWriteArrayList<>();

  private final LongSupplier clock;

  /**
   * The reported receipts acted on, dedupe key to time. Guarded by its own monitor; insertion-ordered, swept by the window and the cap.
   */

  private final LinkedHashMap<String, Long> receiptKeys = new LinkedHashMap<>();

  /**
   * This node's own push {@code serverId}; receipts naming another push server are dropped once it is set.
   */

  private volatile String serverId;

  /**
   * Receipts dropped for naming another push server, exposed via {@link #getForeignServerReceiptCount()}.
   */

  private final AtomicLong foreignReceiptCount = new AtomicLong();

  public PushEvents() {
    this(System::currentTimeMillis);
  }

  /**
   * @param clock the time source of the receipt dedupe window; MUST NOT be null
   */

  public PushEvents(LongSupplier clock) {
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  /**
   * Attaches a sink; registering the same instance twice is a no-op.
   *
   * @param sink MUST NOT be null
   *
   * @return true when the sink was added.
   */

  public boolean register(ISink sink) {
    return sinks.addIfAbsent(Objects.requireNonNull(sink, "sink"));
  }

  /**
   * Detaches a sink; unregistering an unknown sink is a no-op.
   *
   * @return true when the sink was attached.
   */

  public boolean unregister(ISink sink) {
    return sinks.remove(sink);
  }

  /**
   * Gets the number of attached sinks.
   *
   * @return the attached sink count.
   */

  public int getSinkCount() {
    return sinks.size();
  }

  // SubscriptionStore.Listener ----------------------------------------------

  /**
   * {@inheritDoc}
   *
   * <p>
   * The sinks are notified only when {@code newSubGroup} is set.
   * </p>
   */

  @Override
  public void onRegistered(SubscriptionRecord record, boolean newSubGroup) {
    if (newSubGroup)
      notifySinks(record.uid(), record.appId(), sink -> sink.onSubscriptionCreated(record));
  }

  @Override
  public void onRemoved(SubscriptionRecord record, String reason) {
    notifySinks(record.uid(), record.appId(), sink -> sink.onSubscriptionRemoved(record, reason));
  }

  // PushEngine ---------------------------------------------------------------

  /**
   * Manufactures a {@code send-failed} event for an outcome in {@link #FAILURES}, or discards it.
   */

  public void sendEnded(String messageId, DeliveryTarget target, DeliveryOutcome outcome, String reason) {
    if (!FAILURES.contains(outcome))
      return;
    String message = messageId != null ? messageId : "";
    String cause = reason != null ? reason : "";
    notifySinks(target.getUid(), target.getAppId(), sink -> sink.onSendFailed(message, target, outcome, cause));
  }

  /**
   * Sets this node's own push {@code serverId}, the one {@link #report} compares receipts against.
   *
   * @param serverId the server id, {@code null} for no comparison
   */

  public void setServerId(String serverId) {
    this.serverId = serverId;
  }

  /**
   * Gets the count of receipts dropped for naming another push server.
   *
   * @return the count so far.
   */

  public long getForeignServerReceiptCount() {
    return foreignReceiptCount.get();
  }

  /**
   * Applies the receiptKey dedupe, then fans a Push Notification delivery receipt — or a notification-action event when {@code action} is
   * not {@code null} — out to the sinks; the (user, application) match is the sink's {@link ISink#isFor}.
   *
   * @param action {@code null} for a receipt, the stated action otherwise
   *
   * @return {@code true} when the receipt was not dropped (whether or not any sink matches), {@code false} when dropped.
   */

  public boolean report(IPushReceipt rcpt, String action) {
    return report(rcpt, action, null);
  }

  /**
   * As {@link #report(IPushReceipt, String)}, but first drops a receipt whose {@code pushId} names another push server than this node's
   * own.
   *
   * @param pushId the push server id the receipt names, {@code null} or empty for none
   */

  public boolean report(IPushReceipt rcpt, String action, String pushId) {
    Objects.requireNonNull(rcpt, "receipt");
    String kind = action == null ? "shown" : "clicked";
    String ownServerId = serverId;
    if (pushId != null && !pushId.isEmpty() && ownServerId != null && !ownServerId.equalsIgnoreCase(pushId)) {
      foreignReceiptCount.incrementAndGet();
      ILog.FINE(getClass(), "Push Notification " + kind + " receipt of message " + rcpt.getMessageID() + " from device "
        + rcpt.getDeviceUUID() + " dropped: it names push server " + pushId + ", this server is " + ownServerId);
      return false;
    }
    String key = rcpt.getMessageID() + "\u0001" + rcpt.getDeviceUUID() + "\u0001" + kind + "\u0001" + (action != null ? action : "");
    long now = clock.getAsLong();
    synchronized (receiptKeys) {
      Iterator<Map.Entry<String, Long>> it = receiptKeys.entrySet().iterator();
      while (it.hasNext() && now - it.next().getValue() >= RECEIPT_WINDOW_MILLIS)
        it.remove();
      if (receiptKeys.containsKey(key)) {
        ILog.FINE(getClass(), "Push Notification " + kind + " receipt of message " + rcpt.getMessageID() + " from device "
          + rcpt.getDeviceUUID() + " dropped: reported again within 10 minutes");
        return false;
      }
      receiptKeys.put(key, now);
      while (receiptKeys.size() > RECEIPT_KEYS_MAX)
        receiptKeys.remove(receiptKeys.keySet().iterator().next());
    }
    int reached = notifySinks(rcpt.getUserID(), rcpt.getAppID(), sink -> {
      if (action == null)
        sink.onNotificationReceived(rcpt);
      else
        sink.onNotificationAction(rcpt, action);
    });
    if (reached == 0)
      ILog.INFO(getClass(),
        "Push Notification " + kind + " receipt of message " + rcpt.getMessageID() + " for user " + rcpt.getUserID()
          + ", application " + rcpt.getAppID() + (action != null ? ", action '" + action + "'" : "") +
          " dropped: no session of that user and application listens");
    return true;
  }

  /**
   * Gets the receiptKey count currently held ({@link #report}'s dedupe key set).
   *
   * @return the count held.
   */

  public int getReceiptKeyCount() {
    synchronized (receiptKeys) {
      return receiptKeys.size();
    }
  }

  // internals ----------------------------------------------------------------

  /**
   * Gives the event to every sink the address matches, isolating a sink failure; returns the number of sinks the event reached.
   */

  private int notifySinks(long uid, String appId, Consumer<ISink> event) {
    int count = 0;
    for (ISink sink : sinks)
      try {
        if (sink.isFor(uid, appId)) {
          event.accept(sink);
          count++;
        }
      } catch (Throwable cause) {
        ILog.SEVERE(getClass(), "Push Notification event sink failed", cause);
      }
    return count;
  }

  /**
   * How long a reported receipt key counts as a duplicate: the window in which the same (message, device, action) report is dropped rather
   * than re-dispatched.
   */

  public static final long RECEIPT_WINDOW_MILLIS = 10 * 60 * 1_000L;

  /**
   * The receiptKey set's size cap, dropped oldest first once the window sweep leaves it larger.
   */

  public static final int RECEIPT_KEYS_MAX = 10_000;

  /**
   * The send outcomes surfaced to the sinks as send failures.
   */

  public static final Set<DeliveryOutcome> FAILURES = Set.copyOf(EnumSet.of(DeliveryOutcome.ENDPOINT_STALE,
    DeliveryOutcome.TRANSPORT_REJECTED, DeliveryOutcome.TRANSPORT_NOT_CONFIGURED, DeliveryOutcome.EXPIRED,
    DeliveryOutcome.UNRESOLVABLE_RESIDENCY, DeliveryOutcome.IN_APP_SESSION_USER_CLOSED_ALL_SESSIONS, DeliveryOutcome.KEY_MISMATCH));

}
