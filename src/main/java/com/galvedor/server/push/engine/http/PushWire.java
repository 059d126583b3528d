package com.galvedor.server.push.engine.http;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The JSON wire contract of the iizi push API: the operations, the member names, the error codes and the header
 * names, once, as code constants, so that every transport class builds and reads the wire from the same names. For
 * the shape of every request and reply, see {@link #requestMembers(String)} and {@link #replyMembers(String)}.
 */
public final class PushWire {

	/** The operation that reports the server's public push keys. */
	public static final String OP_KEYS = "keys";
	/** The operation that registers the own device. */
	public static final String OP_SUBSCRIBE = "subscribe";
	/** The operation that removes the own device's registration for a channel. */
	public static final String OP_UNSUBSCRIBE = "unsubscribe";
	/** The operation that removes registrations of a device or user. */
	public static final String OP_RESET = "reset";
	/** The operation that reads the own registrations. */
	public static final String OP_SUBSCRIPTIONS = "subscriptions";
	/** The operation that raises a push message. */
	public static final String OP_PUSH = "push";
	/** The operation that counts the registrations behind a channel. */
	public static final String OP_COUNT = "count";
	/** The operation that browses the registrations behind a channel. */
	public static final String OP_LIST = "list";

	/** Every operation path of the servlet. */
	public static final List<String> OPERATIONS = List.of(OP_KEYS, OP_SUBSCRIBE, OP_UNSUBSCRIBE, OP_RESET,
			OP_SUBSCRIPTIONS, OP_PUSH, OP_COUNT, OP_LIST);

	/** Whether the operation succeeded. */
	public static final String M_OK = "ok";
	/** The stable error code; see {@link #ERRORS}. */
	public static final String M_ERROR = "error";
	/** The plain text of an error. */
	public static final String M_MESSAGE = "message";
	/** The push application. */
	public static final String M_APP_ID = "app_id";
	/** The channel. */
	public static final String M_TOPIC = "topic";
	/** The identity text of a device, stored with a subscription. */
	public static final String M_USER_AGENT = "user_agent";
	/** The VAPID subscription object. */
	public static final String M_VAPID_SUBSCRIPTION = "vapid_subscription";
	/** The Firebase Cloud Messaging device token. */
	public static final String M_FCM_TOKEN = "fcm_token";
	/** Whether a registration was created rather than updated. */
	public static final String M_CREATED = "created";
	/** Whether a registration was removed. */
	public static final String M_REMOVED = "removed";
	/** The device id. */
	public static final String M_DEVICE = "device";
	/** The user. */
	public static final String M_USER = "user";
	/** The own device's registrations. */
	public static final String M_THIS_DEVICE = "this_device";
	/** The number of registrations behind a channel. */
	public static final String M_COUNT = "count";
	/** The registrations. */
	public static final String M_SUBSCRIPTIONS = "subscriptions";
	/** The transport of a registration, vapid or fcm. */
	public static final String M_TRANSPORT = "transport";
	/** When the registration was last confirmed. */
	public static final String M_LAST_SEEN = "last_seen";

	/** The recipients of a request; {@link PushWire#BROADCAST} or a list of recipients. */
	public static final String M_RECIPIENTS = "recipients";
	/** The notification text. */
	public static final String M_NOTIFICATION = "notification";
	/** The time-to-live. */
	public static final String M_TIME_TO_LIVE = "time_to_live";
	/** The urgency, one of {@link PushWire#URGENCY_HIGH}, {@link PushWire#URGENCY_NORMAL},
	 * {@link PushWire#URGENCY_LOW}. */
	public static final String M_URGENCY = "urgency";
	/** The number of subscriptions the recipients were matched against. */
	public static final String M_MATCHED = "matched";
	/** The number of subscriptions the delivery succeeded for. */
	public static final String M_DELIVERED = "delivered";
	/** The per-transport outcomes of a push. */
	public static final String M_OUTCOMES = "outcomes";

	/** The offset of a page. */
	public static final String M_OFFSET = "offset";
	/** The number of entries a page returns, maximum {@link PushWire#LIST_LIMIT_MAX}, default
	  * {@link PushWire#LIST_LIMIT_DEFAULT}. */
	public static final String M_LIMIT = "limit";

	/** The server's VAPID public key. */
	public static final String M_VAPID_PUBLIC_KEY = "vapid_public_key";
	/** The Firebase Cloud Messaging project id. */
	public static final String M_FCM_PROJECT_ID = "fcm_project_id";
	/** Why VAPID is unavailable on this server. */
	public static final String M_VAPID_REASON = "vapid_reason";
	/** Why Firebase Cloud Messaging is unavailable on this server. */
	public static final String M_FCM_REASON = "fcm_reason";

	/** Every member name in one place. */
	public static final List<String> MEMBERS = List.of(M_OK, M_ERROR, M_MESSAGE, M_APP_ID, M_TOPIC, M_USER_AGENT,
			M_VAPID_SUBSCRIPTION, M_FCM_TOKEN, M_CREATED, M_REMOVED, M_DEVICE, M_USER, M_THIS_DEVICE, M_COUNT,
			M_SUBSCRIPTIONS, M_TRANSPORT, M_LAST_SEEN, M_RECIPIENTS, M_NOTIFICATION, M_TIME_TO_LIVE, M_URGENCY,
			M_MATCHED, M_DELIVERED, M_OUTCOMES, M_OFFSET, M_LIMIT, M_VAPID_PUBLIC_KEY, M_FCM_PROJECT_ID, M_VAPID_REASON,
			M_FCM_REASON);

	/** A request that is not valid or lacks or has wrong mandatory entries. */
	public static final String E_BAD_REQUEST = "bad_request";
	/** A request body that is too large. */
	public static final String E_PAYLOAD_TOO_LARGE = "payload_too_large";
	/** A request without a recipients member. */
	public static final String E_RECIPIENTS_MISSING = "recipients_missing";
	/** A request with empty recipients. */
	public static final String E_RECIPIENTS_EMPTY = "recipients_empty";
	/** Missing or wrong credentials. */
	public static final String E_UNAUTHENTICATED = "unauthenticated";
	/** A missing privilege. */
	public static final String E_FORBIDDEN = "forbidden";
	/** A request that requires the secure port. */
	public static final String E_SECURE_PORT_REQUIRED = "secure_port_required";
	/** An operation path that is not part of the servlet. */
	public static final String E_UNKNOWN_OPERATION = "unknown_operation";
	/** An unknown application id. */
	public static final String E_UNKNOWN_APPLICATION = "unknown_application";
	/** An HTTP method that is not allowed. */
	public static final String E_METHOD_NOT_ALLOWED = "method_not_allowed";
	/** The push engine is not configured on this server. */
	public static final String E_NOT_CONFIGURED = "not_configured";
	/** The push subscription store of this server failed. */
	public static final String E_STORE_FAILURE = "store_failure";
	/** An internal server error. */
	public static final String E_INTERNAL = "internal";

	/** Every error code the API answers, in one place. */
	public static final List<String> ERRORS = List.of(E_BAD_REQUEST, E_PAYLOAD_TOO_LARGE, E_RECIPIENTS_MISSING,
			E_RECIPIENTS_EMPTY, E_UNAUTHENTICATED, E_FORBIDDEN, E_SECURE_PORT_REQUIRED, E_UNKNOWN_OPERATION,
			E_UNKNOWN_APPLICATION, E_METHOD_NOT_ALLOWED, E_NOT_CONFIGURED, E_STORE_FAILURE, E_INTERNAL);

	/** The header carrying the device id. */
	public static final String HEADER_DEVICE = "X-iizi";

	/** The header telling the fetch mode of a request. */
	public static final String HEADER_FETCH_MODE = "Sec-Fetch-Mode";

	/** The header carrying the caller's origin. */
	public static final String HEADER_ORIGIN = "Origin";

	/** The Basic challenge of a 401 answer. */
	public static final String WWW_AUTHENTICATE = "Basic realm=\"iizi-push\", charset=\"UTF-8\"";

	/** The Cache-Control value of the answers. */
	public static final String CACHE_CONTROL = "no-store";

	/** The transport of a registration whose recipient is the vapid_subscription member. */
	public static final String TRANSPORT_VAPID = "vapid";
	/** The transport of a registration whose recipient is the fcm_token member. */
	public static final String TRANSPORT_FCM = "fcm";

	/** An urgency value. */
	public static final String URGENCY_HIGH = "high";
	/** An urgency value. */
	public static final String URGENCY_NORMAL = "normal";
	/** An urgency value. */
	public static final String URGENCY_LOW = "low";

	/** The recipients value that addresses every subscription. */
	public static final String BROADCAST = "*";

	/** The name of the data member added to a push message. */
	public static final String DATA_IIZI = "iizi";

	/** The iizi members of the data. */
	public static final String IIZI_MESSAGE = "message", IIZI_APP_ID = M_APP_ID, IIZI_TOPIC = M_TOPIC,
			IIZI_SENT = "sent", IIZI_SERVER = "server", IIZI_NOTIFICATION = "notification";

	/** The default page size of a list operation. */
	public static final int LIST_LIMIT_DEFAULT = 100;

	/** The maximum page size of a list operation. */
	public static final int LIST_LIMIT_MAX = 1000;

	/**
	 * The members of the data object of a push message; the server member is added only when it is given.
	 *
	 * @param id           the message id
	 * @param applicationId the application id
	 * @param topic        the topic
	 * @param sent         when the message was sent
	 * @param server       the server, or {@code null} to omit it
	 * @return the members, to be placed under the iizi key
	 */
	public static JSONObject iiziMembers(String id, String applicationId, String topic, long sent, String server) {
		// The iizi members reuse the request names app_id and topic, so receivers read the same
		// names the sender used. org.json drops a member put with a null value, so a null id,
		// application id or topic leaves that member out.
		final JSONObject Members = new JSONObject().put(IIZI_MESSAGE, id).put(IIZI_APP_ID, applicationId)
				.put(IIZI_TOPIC, topic).put(IIZI_SENT, sent);
		// Only the server member is optional here. IIZI_NOTIFICATION is not set by this method.
		if (server != null)
			Members.put(IIZI_SERVER, server);
		return Members;
	}

	/**
	 * The member names of the requests, per operation.
	 *
	 * @param operation the operation
	 * @return the member names, or empty for an unknown operation
	 */
	public static Set<String> requestMembers(String operation) {
		// Switching on a String throws NullPointerException for a null operation, so callers must
		// pass a non-null one; an unknown operation gives an empty set. Set.of throws
		// IllegalArgumentException on a duplicate element, so a member listed twice fails when the
		// method is called, not at compile time.
		return switch (operation) {
		case OP_KEYS -> Set.of(M_APP_ID);
		// subscribe lists both recipient forms, vapid_subscription and fcm_token, which match
		// TRANSPORT_VAPID and TRANSPORT_FCM.
		case OP_SUBSCRIBE ->
			Set.of(M_APP_ID, M_TOPIC, M_USER_AGENT, M_VAPID_SUBSCRIPTION, M_FCM_TOKEN, M_VAPID_PUBLIC_KEY);
		case OP_UNSUBSCRIBE -> Set.of(M_APP_ID, M_TOPIC);
		// reset is the only operation without app_id; it addresses registrations by device and
		// user.
		case OP_RESET -> Set.of(M_DEVICE, M_USER);
		case OP_SUBSCRIPTIONS -> Set.of(M_APP_ID, M_TOPIC);
		case OP_PUSH -> Set.of(M_APP_ID, M_TOPIC, M_RECIPIENTS, M_NOTIFICATION, M_TIME_TO_LIVE, M_URGENCY);
		case OP_COUNT -> Set.of(M_APP_ID, M_TOPIC, M_RECIPIENTS);
		case OP_LIST -> Set.of(M_APP_ID, M_TOPIC, M_RECIPIENTS, M_OFFSET, M_LIMIT);
		default -> Set.of();
		};
	}

	/**
	 * The member names of the successful replies, per operation, the contract next to the requests.
	 *
	 * @param operation the operation
	 * @return the member names, or empty for an unknown operation
	 */
	public static Set<String> replyMembers(String operation) {
		// Every successful reply carries ok. Some member names equal operation paths: count and
		// subscriptions are both.
		return switch (operation) {
		case OP_KEYS -> Set.of(M_OK, M_VAPID_PUBLIC_KEY, M_FCM_PROJECT_ID);
		case OP_SUBSCRIBE -> Set.of(M_OK, M_CREATED);
		case OP_UNSUBSCRIBE -> Set.of(M_OK, M_REMOVED);
		case OP_RESET -> Set.of(M_OK, M_REMOVED);
		case OP_SUBSCRIPTIONS -> Set.of(M_OK, M_THIS_DEVICE, M_COUNT, M_SUBSCRIPTIONS);
		// In a push reply, message is the same member name that carries the text of an error body,
		// and recipients appears in both the request and the reply.
		case OP_PUSH -> Set.of(M_OK, M_MESSAGE, M_RECIPIENTS, M_MATCHED, M_DELIVERED, M_OUTCOMES);
		case OP_COUNT -> Set.of(M_OK, M_COUNT);
		// list answers like subscriptions, but without this_device.
		case OP_LIST -> Set.of(M_OK, M_COUNT, M_SUBSCRIPTIONS);
		default -> Set.of();
		};
	}

	/**
	 * The member names of one subscription entry.
	 *
	 * @param withUserAgent whether the user agent member is included
	 * @return the member names
	 */
	public static Set<String> entryMembers(boolean withUserAgent) {
		// The two sets differ only in user_agent. created is the same name as the subscribe reply
		// member.
		return withUserAgent
				? Set.of(M_USER, M_APP_ID, M_TOPIC, M_DEVICE, M_TRANSPORT, M_CREATED, M_LAST_SEEN, M_USER_AGENT)
				: Set.of(M_USER, M_APP_ID, M_TOPIC, M_DEVICE, M_TRANSPORT, M_CREATED, M_LAST_SEEN);
	}

	/**
	 * Whether the operation is a device operation: subscribe, unsubscribe, reset and subscriptions.
	 *
	 * @param operation the operation
	 * @return whether it is
	 */
	public static boolean isDeviceOperation(String operation) {
		// keys, push, count and list are not device operations. A null operation throws
		// NullPointerException, as in requestMembers.
		return switch (operation) {
		case OP_SUBSCRIBE, OP_UNSUBSCRIBE, OP_RESET, OP_SUBSCRIPTIONS -> true;
		default -> false;
		};
	}

	/**
	 * A container for the wire constants is not instantiated.
	 */
	private PushWire() {
		// not to be instantiated
	}
}
