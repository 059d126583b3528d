package com.galvedor.server.push.api;

import com.galvedor.GenericListener;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.IPushNotificationCommonAPI;
import com.galvedor.push.IPushNotificationListener;
import com.galvedor.push.IPushNotificationMessageBuilder;
import com.galvedor.push.IPushReceipt;
import com.galvedor.push.IPushSubscriptionInfo;
import com.galvedor.push.PushEngineState;
import com.galvedor.push.PushNotificationException;
import com.galvedor.push.PushTransport;
import com.galvedor.server.push.engine.DeliveryTarget;
import com.galvedor.server.push.engine.PushEngine;
import com.galvedor.server.push.engine.PushEvents;
import com.galvedor.server.push.engine.PushMessageBuilder;
import com.galvedor.server.push.engine.store.SubscriptionRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * The server-side implementation of the {@code IPushNotificationCommonAPI} surface -- one
 * instance belongs to exactly one {@link IPushSessionContext}.
 *
 * <p>Each operation checks its {@code callback} for null on the caller's thread, runs its
 * work on a virtual thread and reports the result or the {@link PushNotificationException}
 * through the callback.  Listeners are notified from the engine's events once the session
 * is registered on them, which happens when a listener is added.
 */
public abstract class PushSessionAPI implements IPushNotificationCommonAPI, PushEvents.ISink {

    /** The context delivering the push functions of the session. */
    protected final IPushSessionContext ctx;

    /** The client's registered listeners. */
    private final GenericListener<IPushNotificationListener> listeners =
            new GenericListener<>(IPushNotificationListener.class);

    /** The callback tasks not yet delivered. */
    private final Set<PushCallbackTask> pendingTasks = ConcurrentHashMap.newKeySet();

    /** The engine the session is registered on -- set when a listener is added. */
    private volatile PushEngine engine;

    private volatile boolean disposed;

    protected PushSessionAPI(IPushSessionContext ctx) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
    }

    public IPushSessionContext context() {
        return ctx;
    }

    public boolean isDisposed() {
        return disposed;
    }

    // ---- pending-task accounting -------------------------------------------------------

    /** The callback tasks not yet completed. */
    public int getPendingCount() {
        return pendingTasks.size();
    }

    /**
     * Idempotent: a second call returns at once. The order matters: the engine is unregistered
     * first so no new events arrive, then listeners are cleared, then any undelivered callback
     * tasks are cancelled.
     */
    public void dispose() {
        if (disposed) {
            return;
        }
        // Set before the engine is cleared, so a later attachToEngine sees it and does not
        // register the session again.
        disposed = true;
        PushEngine registered;
        synchronized (this) {
            registered = engine;
            engine = null;
        }
        if (registered != null) {
            registered.getEvents().unregister(this);
        }
        listeners.clear();
        // Cancel the callback tasks not yet delivered
        for (PushCallbackTask task : pendingTasks.toArray(new PushCallbackTask[0])) {
            task.cancelIncomplete("the session is disposed");
        }
    }

    /** Add a task to or remove it from the pending tasks ({@link PushCallbackTask}). */
    void setTracked(PushCallbackTask task, boolean add) {
        if (add) {
            pendingTasks.add(task);
        } else {
            pendingTasks.remove(task);
        }
    }

    // ---- the synchronous phase -----------------------------------------------------------

    /**
     * The engine, when running -- otherwise an {@code internal} fault.  The engine is
     * fetched anew on each invocation.
     */
    protected PushEngine engine() throws PushNotificationException {
        // Fetched on every call rather than cached, so a replaced engine is picked up. A null
        // engine and any state other than RUNNING both fault.
        PushEngine eng = ctx.getEngine();
        if (eng == null || eng.getState() != PushEngineState.RUNNING) {
            throw new PushNotificationException("internal",
                    "the Push Notification engine is not running");
        }
        return eng;
    }

    /**
     * The authenticated owner, when established -- otherwise a {@code no_user} fault.
     */
    protected long user(String operation) throws PushNotificationException {
        long uid = ctx.getUserID();
        // Only a negative id means no user. Zero is accepted as a user id.
        if (uid < 0) {
            throw new PushNotificationException("no_user",
                    operation + ": the session has no authenticated user");
        }
        return uid;
    }

    /** The single-topic filter of {@code querySubscriptions} -- null means all topics. */
    protected static List<String> topics(String topic) {
        // A null topic becomes an empty filter list, which stands for all topics. Any other value
        // filters on exactly that one topic.
        return topic == null ? List.of() : List.of(topic);
    }

    /**
     * Deliver an operation's result or error to its callback through a
     * {@link PushCallbackTask}.
     */
    protected <R> void complete(String operation, BiFunction<R, Exception, Void> callback,
            R result, Exception error) {
        // The description is "completed" or "failed: " plus the error. The callback itself runs
        // only when the task is dispatched.
        PushCallbackTask.dispatch(this, operation,
                error == null ? "completed" : "failed: " + error,
                () -> callback.apply(result, error));
    }

    /** Fault an operation from the parameter-validation stage. */
    protected <R> void fail(String operation, BiFunction<R, Exception, Void> callback,
            String error, String message) {
        complete(operation, callback, null, new PushNotificationException(error, message));
    }

    /**
     * Run an operation's work off the caller's thread and deliver its outcome as the single
     * callback invocation.  The work returns the callback's success value or throws the
     * fault to report.
     */
    protected <R> void runOff(String operation, BiFunction<R, Exception, Void> callback,
            Callable<R> work) {
        // On a disposed context the work never starts. A no-op task is dispatched instead, so the
        // callback is never invoked.
        if (ctx.isDisposed()) {
            PushCallbackTask.dispatch(this, operation, "not started", () -> { });
            return;
        }
        // One virtual thread per call. It is named after the operation so it can be told apart in
        // thread dumps.
        Thread.ofVirtual().name("iizi-push-api-" + operation).start(() -> {
            R result = null;
            PushNotificationException error = null;
            // Exceptions map to exactly one callback: PushNotificationException passes through,
            // SQLException becomes store_failure, anything else becomes internal. The result stays
            // null whenever an error is reported.
            try {
                result = work.call();
            } catch (PushNotificationException e) {
                error = e;
            } catch (SQLException e) {
                error = new PushNotificationException("store_failure",
                        operation + ": the subscription store failed: " + e.getMessage(), e);
            } catch (Exception e) {    // every other error becomes a faulted callback
                error = new PushNotificationException("internal",
                        operation + " failed: " + e, e);
            }
            complete(operation, callback, result, error);
        });
    }

    // ---- IPushNotificationCommonAPI -------------------------------------------------------

    @Override
    public IPushNotificationMessageBuilder newMessageBuilder() {
        return new PushMessageBuilder();
    }

    @Override
    public void querySubscriptions(String topic,
            BiFunction<List<IPushSubscriptionInfo>, Exception, Void> callback) {
        Objects.requireNonNull(callback, "callback");
        runOff("querySubscriptions", callback, () -> {
            // The user is checked before the engine, so no_user is reported ahead of a stopped
            // engine.
            long uid = user("querySubscriptions");
            PushEngine eng = engine();
            String name = ctx.getUserName();
            List<IPushSubscriptionInfo> infos = new ArrayList<>();
            // Restricted to this session's user and app. The result is an unmodifiable copy.
            for (SubscriptionRecord record : eng.getStore().query(new long[] { uid },
                    List.of(ctx.getAppID()), topics(topic), List.of())) {
                infos.add(PushSubscriptionInfoImpl.of(record, name));
            }
            return List.copyOf(infos);
        });
    }

    @Override
    public void queryAvailableTransports(BiFunction<Set<PushTransport>, Exception, Void> callback) {
        Objects.requireNonNull(callback, "callback");
        runOff("queryAvailableTransports", callback, () -> {
            PushEngine eng = engine();
            Set<PushTransport> available = EnumSet.noneOf(PushTransport.class);
            // Only VAPID and FCM are probed, so APNS never appears in this set.
            for (PushTransport transport : new PushTransport[] {
                    PushTransport.VAPID, PushTransport.FCM }) {
                if (eng.getTransportState(transport, ctx.getAppID()).configured()) {
                    available.add(transport);
                }
            }
            return available;
        });
    }

    @Override
    public boolean addPushNotificationListener(IPushNotificationListener listener) {
        // The listener is added even after dispose. Only registration on the engine is skipped
        // then.
        boolean added = listeners.addListener(listener);
        if (!disposed) {
            attachToEngine();
        }
        return added;
    }

    @Override
    public boolean removePushNotificationListener(IPushNotificationListener listener) {
        // Removing the last listener does not unregister from the engine. isFor stops accepting
        // events once no listeners remain.
        return listeners.removeListener(listener);
    }

    /** Register the session on the engine's events -- once. */
    private void attachToEngine() {
        // Fast path outside the lock. Registration happens at most once, because engine and
        // disposed are rechecked under the lock.
        if (engine != null) {
            return;
        }
        PushEngine eng = ctx.getEngine();
        if (eng == null) {
            return;    // retried at the next listener registration
        }
        synchronized (this) {
            if (engine == null && !disposed) {
                eng.getEvents().register(this);
                engine = eng;
            }
        }
    }

    // ---- PushEvents.ISink -------------------------------------------------------------------

    @Override
    public boolean isFor(long uid, String appID) {
        // Events are accepted only while live, with listeners, and for this exact user and app.
        // The user id is read afresh on each call.
        return !disposed && listeners.hasListeners()
                && uid == ctx.getUserID() && ctx.getAppID().equals(appID);
    }

    @Override
    public void onSubscriptionCreated(SubscriptionRecord record) {
        // Converted once, before dispatch, and shared by every listener.
        PushSubscriptionInfoImpl info = PushSubscriptionInfoImpl.of(record, ctx.getUserName());
        notifyListeners("onSubscriptionCreated",
                listener -> listener.onSubscriptionCreated(info));
    }

    @Override
    public void onSubscriptionRemoved(SubscriptionRecord record, String reason) {
        PushSubscriptionInfoImpl info = PushSubscriptionInfoImpl.of(record, ctx.getUserName());
        notifyListeners("onSubscriptionRemoved",
                listener -> listener.onSubscriptionRemoved(info, reason));
    }

    @Override
    public void onSendFailed(String sendID, DeliveryTarget target, DeliveryOutcome outcome,
            String detail) {
        PushTargetOutcomeImpl info = PushTargetOutcomeImpl.of(target, outcome, detail,
                ctx.getUserName());
        notifyListeners("onSendFailed", listener -> listener.onSendFailed(sendID, info));
    }

    @Override
    public void onNotificationReceived(IPushReceipt receipt) {
        notifyListeners("onNotificationReceived",
                listener -> listener.onNotificationReceived(receipt));
    }

    @Override
    public void onNotificationAction(IPushReceipt receipt, String actionId) {
        notifyListeners("onNotificationAction",
                listener -> listener.onNotificationAction(receipt, actionId));
    }

    /**
     * Notify every registered listener of an event through a {@link PushCallbackTask}.
     */
    private void notifyListeners(String operation, Consumer<IPushNotificationListener> notify) {
        // One task delivers the event to all listeners in turn.
        PushCallbackTask.dispatch(this, operation, "delivered to the listeners",
                () -> listeners.forEach(notify));
    }
}
