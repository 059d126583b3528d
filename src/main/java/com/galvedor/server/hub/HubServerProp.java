package com.galvedor.server.hub;

import com.galvedor.ILog;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.timeout.ITimeoutTask;
import com.galvedor.timeout.ITimerEngine;
import com.galvedor.timeout.engine.TimerEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The hub channel: this {@code PropCnr} carries the Hub messages between the
 * principal and its members as remote events.
 * <p>
 * The same class runs on both ends of the channel, each in its {@link Role}.
 * Events that are not replies to a pending request are passed to the
 * {@link IHubEventHandler event handler} set with
 * {@link #setRole(Role, IHubEventHandler) setRole}.
 * <p>
 * A request gets the int parameter {@link #P_REQUEST}, a correlation number
 * that the reply echoes back; the reply's boolean parameter {@link #P_OK}
 * tells the success and, on failure, the parameter {@link #P_REASON} tells
 * why (see {@link #request(int,String,PropCnr,long,IReplyListener) request}
 * and {@link #reply(int,PropCnr,boolean,String,PropCnr) reply}).
 * <p>
 * The principal stamps its {@link #P_EPOCH epoch} on every message it sends;
 * a member drops the principal-to-member and push events carrying an epoch
 * older than the highest one already seen.
 */
public class HubServerProp extends PropCnr {

	/**
	 * Which side of the hub channel this instance runs on.
	 */
	public enum Role {
		/** the principal side of the channel */
		PRINCIPAL,
		/** a member side of the channel */
		MEMBER
	}

	/**
	 * Callback processing an event received when no request is pending for it.
	 */
	@FunctionalInterface
	public interface IHubEventHandler {

		/**
		 * Invoked for a received event that is not a reply to a pending request.
		 *
		 * @param remoteId local event ID of the event
		 * @param params received parameters, may be null
		 */
		void onEvent(int remoteId, PropCnr params);
	}

	/**
	 * Callback receiving the reply of a {@link #request request}.
	 */
	@FunctionalInterface
	public interface IReplyListener {

		/**
		 * Invoked on the reply to the request, or on its timeout.
		 *
		 * @param reply received reply parameters, null on timeout
		 * @param failure null in the success case, otherwise the
		 * {@link #P_REASON reason} of the reply ({@link #REASON_INTERNAL
		 * internal} if it carries none), or {@link #REASON_TIMEOUT timeout}
		 */
		void onReply(PropCnr reply, String failure);
	}

	/** naming of this Prop in its PropCnr */
	public static final String ATOM_NAME = "hub";
	public static final Atom ATOM = Atom.get(ATOM_NAME);

	/** wire protocol version */
	public static final int WIRE_VERSION = 1;

	/**
	 * Checks a remote event is a principal-to-member message
	 * (0<code>,</code> 20<code>-</code>23).
	 *
	 * @param event the remote event ID to check
	 * @return true if this is a principal-to-member event, false otherwise
	 */
	public static boolean isPrincipalToMember(int event) {
		// The principal-to-member IDs are 0 plus the contiguous block 20 to 23, so any new event
		// of this direction has to stay inside that block or this test has to be widened.
		return event == REMOTE_CHALLENGE
				|| (event >= REMOTE_PRINCIPAL && event <= REMOTE_NOT_PRINCIPAL);
	}

	/**
	 * Checks a remote event is a member-to-principal message (1<code>-</code>10).
	 *
	 * @param event the remote event ID to check
	 * @return true if this is a member-to-principal event, false otherwise
	 */
	public static boolean isMemberToPrincipal(int event) {
		// The member-to-principal IDs must stay contiguous from 1 to 10 for this range test to
		// hold.
		return event >= REMOTE_REGISTER && event <= REMOTE_LOGIN;
	}

	/** number of random bytes in a challenge */
	public static final int CHALLENGE_BYTES = 32;

	/**
	 * Deadline (10 seconds) of the {@link #REMOTE_REGISTER} request.
	 *
	 * @see #REQUEST_DEADLINE_MILLIS
	 */
	public static final long REGISTER_DEADLINE_MILLIS = 10_000;

	/**
	 * Deadline (10 seconds) of a request.
	 *
	 * @see #REGISTER_DEADLINE_MILLIS
	 */
	public static final long REQUEST_DEADLINE_MILLIS = 10_000;

	// -- principal to member...
	public static final int REMOTE_CHALLENGE = 0;
	public static final int REMOTE_PRINCIPAL = 20;
	public static final int REMOTE_MEMBERS = 21;
	public static final int REMOTE_INVALIDATE_USER = 22;
	public static final int REMOTE_NOT_PRINCIPAL = 23;
	// -- member to principal...
	public static final int REMOTE_REGISTER = 1;
	public static final int REMOTE_REPORT = 2;
	public static final int REMOTE_SESSIONS = 3;
	public static final int REMOTE_CLAIM = 4;
	public static final int REMOTE_RELEASE = 5;
	public static final int REMOTE_LOOKUP = 6;
	public static final int REMOTE_TRANSFER = 7;
	public static final int REMOTE_TRANSFER_DONE = 8;
	public static final int REMOTE_USER_CHANGED = 9;
	public static final int REMOTE_LOGIN = 10;

	/** first and last local event IDs of the push range */
	public static final int REMOTE_PUSH_FIRST = 40;
	/**
	 * Push events can go either way; only a push whose P_REQUEST names a pending request counts as
	 * a reply.
	 */
	public static final int REMOTE_PUSH_LAST = 49;

	/** Hub request/reply correlation number, its value dispatches a reply */
	public static final String P_REQUEST = "r";

	/** boolean value of a reply telling the requested operation success */
	public static final String P_OK = "ok";

	/** refusal reason sent in a reply whose {@link #P_OK} is false */
	public static final String P_REASON = "reason";

	/** <code>long</code>. The principal epoch stamped on its messages */
	public static final String P_EPOCH = "epoch";

	public static final String P_PN = "pn";

	/** <code>int</code>. The wire protocol version */
	public static final String P_WIRE = "w";

	public static final String P_MEMBER = "member";

	public static final String P_RUN = "run";

	public static final String P_BUILD = "build";

	public static final String P_DEF = "def";

	public static final String P_DB = "db";

	public static final String P_URL = "url";

	public static final String P_APPS = "apps";

	public static final String P_CRED = "cred";

	public static final String P_KEYS = "keys";

	public static final String P_STAGED = "staged";

	public static final String P_RTT = "rtt";

	public static final String P_RTT_MEMBER = "rttm";

	public static final String P_MEMBERS = "members";

	public static final String P_STATE = "state";

	public static final String P_WARNINGS = "warnings";

	// -- the reply failures of the hub wire...

	/** see {@link #P_REASON} */
	public static final String REASON_WIRE = "wire";

	/** see {@link #P_REASON} */
	public static final String REASON_AUTH = "auth";

	/** see {@link #P_REASON} */
	public static final String REASON_LICENCE = "licence";

	/** see {@link #P_REASON} */
	public static final String REASON_UNKNOWN_MEMBER = "unknown-member";

	/** see {@link #P_REASON} */
	public static final String REASON_BUILD = "build";

	/** see {@link #P_REASON} */
	public static final String REASON_SERVERS = "servers";

	/** a request that got no reply within its deadline */
	public static final String REASON_TIMEOUT = "timeout";

	/** the reason of a failed reply that carries none */
	public static final String REASON_INTERNAL = "internal";

	// -- the instance-wide required setup...
	private volatile Role role;
	/**
	 * These volatile fields are read once into a local before use, so a concurrent setter cannot
	 * change the value partway through a method.
	 */
	private volatile IHubEventHandler eventHandler;
	private volatile ITimerEngine timerEngine;

	/** the principal epoch: stamped on every message sent by the principal */
	private volatile long epoch;

	/** member side: last principal epoch seen (-1 until then) */
	private volatile long highestEpoch = -1;

	// -- the Requests of the instance...
	/** request number source of this channel, the first number is 1 */
	private final AtomicInteger requestIds = new AtomicInteger();

	/** the requests waiting for their reply, by request number */
	private Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();

	/**
	 * One outgoing request waiting for its reply. Whichever of the reply and the timeout removes
	 * it from pendingRequests first is the one that calls the listener, so the listener runs at
	 * most once.
	 */
	private static final class PendingRequest {

		final int id;
		final int event;
		final String operation;
		final IReplyListener listener;

		/**
		 * Assigned only after the request is already in the map. A reply that comes in before this
		 * assignment finds null here and cannot cancel the timer, but the timeout then finds no
		 * entry and returns without doing anything.
		 */
		volatile ITimeoutTask timeout;

		PendingRequest(int id, int event, String operation,
				IReplyListener listener) {
			this.id = id;
			this.event = event;
			this.operation = operation;
			this.listener = listener;
		}
	}

	public HubServerProp() {
		super();
	}

	public HubServerProp(Atom atom) {
		super(atom);
	}

	@Override
	public HubServerProp clone() {
		HubServerProp p;

		try {
			p = (HubServerProp) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
		p.pendingRequests = new ConcurrentHashMap<>();
		return p;
	}

	@Override
	protected boolean shouldSerializeToXML(int params) {
		// The channel holds only runtime state, so it is never written to XML.
		return false;
	}

	/**
	 * @param cnr may be null
	 * @return the HubServerProp in cnr, may be null
	 */
	public static HubServerProp of(PropCnr cnr) {
		return cnr != null ? cnr.getProp(ATOM, HubServerProp.class, false) : null;
	}

	/**
	 * Sets the side of the instance (before any message is sent).
	 *
	 * @param role the side of the instance
	 * @param eventHandler handles the events received when no request is
	 * pending for them
	 */
	public void setRole(Role role, IHubEventHandler eventHandler) {
		this.role = role;
		this.eventHandler = eventHandler;
	}

	/**
	 * @return the side of the instance, may be null (if {@link #setRole setRole}
	 * not yet called)
	 */
	public Role getRole() {
		return role;
	}

	/**
	 * Sets the {@link ITimerEngine} supporting the {@link
	 * #request(int,String,PropCnr,long,IReplyListener) request} timeouts, the
	 * system {@link TimerEngine} is used while none set.
	 *
	 * @param timerEngine the timer engine, may be null
	 */
	public void setTimerEngine(ITimerEngine timerEngine) {
		this.timerEngine = timerEngine;
	}

	/**
	 * Sets the epoch that the principal stamps on every message it sends.
	 */
	public void setEpoch(long epoch) {
		this.epoch = epoch;
	}

	/** see {@link #setEpoch(long) setEpoch} */
	public long getEpoch() {
		return epoch;
	}

	/** member side: the last principal epoch seen, -1 until then */
	public long getHighestEpoch() {
		return highestEpoch;
	}

	/** @return the number of requests waiting for their reply */
	public int getPendingCount() {
		return pendingRequests.size();
	}

	/**
	 * Sends a message on an event ID; the principal stamps its epoch on it.
	 *
	 * @param event the remote event ID to send
	 * @param params the sent parameters, a system one is created if null
	 * @return true if actually sent
	 */
	public boolean send(int event, PropCnr params) {

		if (isDisposed())
			return false;
		if (params == null) {
			params = new PropCnr(Atom.SYSTEM);
		}

		// Only the principal stamps its epoch. This writes P_EPOCH into the caller's container.
		// The method returns false only when the channel is disposed.
		final Role currentRole = role;
		if (currentRole == Role.PRINCIPAL) {
			params.setLong(P_EPOCH, epoch);
		}

		triggerRemoteEvent(event, params);
		return true;
	}

	/**
	 * Sends the reply to a request received from the peer.
	 *
	 * @param event the remote event to reply on
	 * @param request the incoming request parameters, its {@link #P_REQUEST
	 * correlation number} is echoed back; may be null
	 * @param success the value of {@link #P_OK}
	 * @param reason the refusal reason, {@link #REASON_INTERNAL} if null on a
	 * failure
	 * @param response the reply parameters, a system one is created if null
	 * @return true if actually sent
	 */
	public boolean reply(int event, PropCnr request, boolean success,
			String reason, PropCnr response) {

		if (isDisposed())
			return false;
		if (response == null) {
			response = new PropCnr(Atom.SYSTEM);
		}

		// -1 means the request carried no correlation number. The reply is then sent without one,
		// and the requester cannot match it to a pending request.
		int requestId = request != null ? request.getInt(P_REQUEST, -1) : -1;
		if (requestId >= 0)
			// Echo the correlation number even if it is an error reply...
			response.setInt(P_REQUEST, requestId);
		response.setBool(P_OK, success);
		if (!success)
			response.setString(P_REASON, reason != null ? reason : REASON_INTERNAL);

		// A reply goes out on the event ID of its request. On each side, the events of its own
		// outgoing direction are therefore the replies.
		send(event, response);
		return true;
	}

	/**
	 * Registers a request toward the peer, arms its timeout and sends it.
	 * <p>
	 * The listener is called once: on the peer's
	 * {@link #reply(int,PropCnr,boolean,String,PropCnr) reply}, which cancels
	 * the timeout, or on the timeout.
	 *
	 * @param requestEvent the remote event of the request
	 * @param operation the logged operation name
	 * @param params the request parameters, a system one is created if null;
	 * the correlation number is set in it
	 * @param timeoutMillis the request timeout in ms
	 * @param listener receives the reply or the timeout
	 * @return the request number
	 */
	public int request(int requestEvent, String operation,
			PropCnr params, long timeoutMillis, IReplyListener listener) {

		// An operation or listener that is null raises NullPointerException. A disposed channel
		// raises IllegalStateException before any number is taken.
		if (operation == null || listener == null)
			throw new NullPointerException("operation or listener");
		if (isDisposed()) {
			throw new IllegalStateException("the channel is disposed of");
		}

		// incrementAndGet makes the first number 1, so valid numbers are never negative and -1 can
		// mean "absent".
		final int requestID = requestIds.incrementAndGet();
		PendingRequest request = new PendingRequest(requestID, requestEvent,
				operation, listener);
		// The request is registered before the timer is armed and before the send. A reply that
		// arrives at once still finds its entry.
		pendingRequests.put(requestID, request);

		ITimerEngine engine = timerEngine;
		if (engine == null) {
			engine = TimerEngine.getSystemInstance();
		}
		// The timer is armed before the send, so a request whose message gets lost still ends with
		// REASON_TIMEOUT.
		request.timeout = engine.registerTimeout(timeoutMillis,
				"Hub " + operation + " #" + requestID, () -> onRequestTimeout(
						requestID, timeoutMillis));

		if (params == null) {
			params = new PropCnr(Atom.SYSTEM);
		}
		// The correlation number is written into the caller's container.
		params.setInt(P_REQUEST, requestID);

		send(requestEvent, params);
		return requestID;
	}

	/**
	 * Dispatches the events relayed by the peer: a reply to its pending
	 * {@link #request request}, or the others to the {@link
	 * IHubEventHandler event handler}.
	 */
	@Override
	public void onRemoteEvent(RemoteEvent event) {

		final Role currentRole = role;
		// Until setRole is called, events go to the plain PropCnr handling.
		if (currentRole == null) {
			super.onRemoteEvent(event);
			return;
		}

		final int remoteId = event.getLocalID();
		PropCnr params = event.getParameters();

		// -- the principal epoch check on a member: principal-to-member and
		// push events of an older epoch are dropped...
		if (currentRole == Role.MEMBER && (isPrincipalToMember(remoteId)
				|| isPushEvent(remoteId))) {
			// A missing epoch reads as -1 and passes without raising highestEpoch. An equal epoch
			// is accepted. For example, with highest 5, epoch 4 is dropped, 5 is kept and 7 raises
			// highest to 7.
			long epoch = params != null ? params.getLong(P_EPOCH, -1) : -1;
			long highest = highestEpoch;
			if (epoch >= 0 && epoch < highest) {
				ILog.WARNING(getClass(),
						"Hub event " + remoteId + " from the principal dropped: "
								+ "its epoch " + epoch + " is older than the epoch "
								+ highest + " already seen");
				return;
			}
			if (epoch > highest) {
				highestEpoch = epoch;
			}
		}

		// -- is the event a reply to a pending request?
		boolean isReply;
		if (isPushEvent(remoteId)) {
			// push events go both ways: only one closing a pending request
			// is a reply
			isReply = params != null && params.getInt(P_REQUEST, -1) >= 0
					&& pendingRequests.containsKey(params.getInt(P_REQUEST, -1));
		} else if (currentRole == Role.PRINCIPAL) {
			// The principal's own requests travel on principal-to-member IDs, so those events
			// coming back to it are replies. The member side works the other way round.
			isReply = isPrincipalToMember(remoteId);
		} else {
			isReply = isMemberToPrincipal(remoteId);
		}

		if (isReply) {
			handleReply(remoteId, params);
		} else {
			IHubEventHandler handler = eventHandler;
			if (handler != null) {
				handler.onEvent(remoteId, params);
			} else {
				ILog.INFO(getClass(), "Hub event " + remoteId
						+ " dropped: no handler on this channel");
			}
		}
	}

	// -- the push range of events...
	private static boolean isPushEvent(int event) {

		return event >= REMOTE_PUSH_FIRST && event <= REMOTE_PUSH_LAST;
	}

	private void handleReply(int remoteId, PropCnr params) {

		int requestId = -1;
		PendingRequest request;

		// The remove decides between the reply and the timeout. If it returns null, the timeout
		// already fired or the request was answered before.
		if (params != null && (requestId = params.getInt(P_REQUEST, -1)) >= 0
				&& (request = pendingRequests.remove(requestId)) != null) {
			ITimeoutTask timeout = request.timeout;
			if (timeout != null) {
				timeout.cancel();
			}
			// The mismatch is only logged; the reply is still delivered to the listener.
			if (request.event != remoteId) {
				ILog.WARNING(getClass(), "Hub reply for request #" + requestId
						+ " arrived on event " + remoteId
						+ ", the request was sent on event " + request.event);
			}

			// A reply without P_OK counts as a failure.
			if (params.getBool(P_OK, false)) {
				request.listener.onReply(params, null);
			} else {
				String reason = params.getString(P_REASON);
				// An empty or missing reason is reported as REASON_INTERNAL, so the listener
				// always gets a non-null failure.
				if (reason == null || reason.isEmpty()) {
					reason = REASON_INTERNAL;
				}
				request.listener.onReply(params, reason);
			}
			return;
		}

		// late after its deadline (the request dropped by the timeout), or
		// the second reply to the same request: dropped...
		ILog.INFO(getClass(), "Hub reply on event " + remoteId
				+ " for request #" + requestId + " dropped: no such pending "
				+ "request (late after its deadline, or answered twice)");
	}

	private void onRequestTimeout(int requestId, long timeoutMillis) {

		PendingRequest request = pendingRequests.remove(requestId);
		if (request == null)
			// the reply arrived first...
			return;
		String label;
		// Integer division: 1500 ms is logged as "1 s", 999 ms as "999 ms".
		if (timeoutMillis >= 1000) {
			label = (timeoutMillis / 1000) + " s";
		} else {
			label = timeoutMillis + " ms";
		}
		ILog.WARNING(getClass(), "Hub " + request.operation + ": the peer did "
				+ "not answer within " + label + " (request #" + requestId + ")");
		request.listener.onReply(null, REASON_TIMEOUT);
	}

	@Override
	protected void onPropDispose() {
		// -- the requests still pending at the dispose are discarded: their
		// timeouts are cancelled and their listeners are not called...
		for (PendingRequest request : pendingRequests
				.values()
				.toArray(new PendingRequest[0])) {
			// The snapshot array allows removal while iterating. The remove check skips entries
			// that a concurrent reply or timeout has already taken.
			if (pendingRequests.remove(request.id) != null) {
				ITimeoutTask timeout = request.timeout;
				if (timeout != null) {
					timeout.cancel();
				}
				ILog.INFO(getClass(), "Hub " + request.operation + " not "
						+ "completed: the connection closed while waiting for "
						+ "the peer (request #" + request.id + ")");
			}
		}
		// Pending requests are cleared before the parent dispose runs.
		super.onPropDispose();
	}

}
