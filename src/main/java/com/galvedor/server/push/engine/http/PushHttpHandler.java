/*
 * Serves each push API request. handle first checks that an operation was named and that the
 * engine is running. It then authenticates the caller, reads the body as one JSON object and
 * routes it to one operation method. That method checks its privilege and members, then works on
 * the engine's subscription store, user directory or send path. Each failure that handle catches
 * becomes an HTTP status with an error JSON object, and a success gets ok set on the operation's
 * reply. Only an IOException while reading the body escapes without a reply being written.
 */
package com.galvedor.server.push.engine.http;

import com.galvedor.ILog;
import com.galvedor.prop.PushProps;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.DeliveryUrgency;
import com.galvedor.push.PushEngineState;
import com.galvedor.push.PushTransport;
import com.galvedor.server.push.engine.PushEngine;
import com.galvedor.server.push.engine.PushMessage;
import com.galvedor.server.push.engine.PushResultImpl;
import com.galvedor.server.push.engine.PushSendRequest;
import com.galvedor.server.push.engine.SubscriptionFilter;
import com.galvedor.server.push.engine.store.SubscriptionRecord;
import com.galvedor.server.push.engine.store.SubscriptionStore;
import com.galvedor.server.push.engine.store.UserDirectory;
import com.galvedor.server.push.engine.transport.TransportState;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON API of the push engine over HTTP, behind {@link PushServlet}: every request is a POST of
 * a JSON object to an operation of {@link PushWire#OPERATIONS}, authenticated by the
 * {@link Authenticator}, and answered with a JSON object whose {@code ok} tells the outcome.
 * <ul>
 * <li>{@code keys} (SUBSCRIBE): the VAPID public key and Firebase project of an application;</li>
 * <li>{@code subscribe}, {@code unsubscribe}, {@code subscriptions} (SUBSCRIBE): the own device's
 * registrations, the device named by the {@value PushWire#HEADER_DEVICE} header;</li>
 * <li>{@code reset} (SUBSCRIBE; ADMIN for another user or a whole device): removes
 * registrations;</li>
 * <li>{@code push} (SEND): sends a notification to recipients or to every subscriber;</li>
 * <li>{@code count}, {@code list} (QUERY): the registrations behind a Topic.</li>
 * </ul>
 * The device operations need a server user.
 */
public final class PushHttpHandler {

	/**
	 * Authenticates the requests.
	 */
	public interface Authenticator {

		/**
		 * @throws PushError when the request is not authenticated
		 */
		AuthUser authenticate(HttpServletRequest request) throws PushError;
	}

	/**
	 * An authenticated user.
	 *
	 * @param uid the server user, -1 for a user of the push credentials that acts as none
	 */
	public record AuthUser(long uid, String userName, Set<PushPrivilege> privileges) {
	}

	/** The largest request body. */
	public static final int MAX_BODY = 64 * 1024;

	/** The time to live of a push, in seconds: one minute to 28 days. */
	private static final long TTL_MIN = 60L, TTL_MAX = 28L * 24 * 3600;

	/**
	 * May be null; handle then answers 503 before authenticating or reading anything.
	 */
	private final PushEngine engine;
	private final Authenticator authenticator;

	public PushHttpHandler(PushEngine engine, Authenticator authenticator) {
		this.engine = engine;
		this.authenticator = authenticator;
	}

	/**
	 * Answers one request.
	 *
	 * @param operation the operation, null for a path that is none
	 */
	public void handle(String operation, HttpServletRequest request, HttpServletResponse response, PrintWriter writer)
			throws IOException {
		// Set before any check, so error replies carry the same caching header as successful ones.
		response.setHeader("Cache-Control", PushWire.CACHE_CONTROL);
		JSONObject reply;
		try {
			// A null operation means the path named no known operation; it is refused with 404
			// before the engine state or the caller's credentials are looked at.
			if (operation == null)
				throw new PushError(404, PushWire.E_UNKNOWN_OPERATION, "unknown push operation " + request.getPathInfo());
			if (engine == null || engine.getState() != PushEngineState.RUNNING)
				throw new PushError(503, PushWire.E_NOT_CONFIGURED, "the push engine is not running");
			// Authentication happens before the body is read, so a caller that is refused never
			// has its body parsed.
			final AuthUser User = authenticator.authenticate(request);
			final JSONObject Body = readBody(request);
			// Any operation not matched by an earlier case falls through to list.
			reply = switch (operation) {
			case PushWire.OP_KEYS -> keys(User, Body);
			case PushWire.OP_SUBSCRIBE -> subscribe(User, Body, request);
			case PushWire.OP_UNSUBSCRIBE -> unsubscribe(User, Body, request);
			case PushWire.OP_RESET -> reset(User, Body, request);
			case PushWire.OP_SUBSCRIPTIONS -> subscriptions(User, Body, request);
			case PushWire.OP_PUSH -> push(User, Body);
			case PushWire.OP_COUNT -> count(User, Body);
			default -> list(User, Body);
			};
			// Reached only when the operation returned without throwing; error replies are built
			// from PushError.toJSON instead.
			reply.put(PushWire.M_OK, true);
		} catch (PushError e) {
			response.setStatus(e.status);
			// A 401 also carries the PushWire authentication challenge, and Retry-After is sent
			// only for a positive value from the error.
			if (e.status == 401)
				response.setHeader("WWW-Authenticate", PushWire.WWW_AUTHENTICATE);
			if (e.retryAfter > 0)
				response.setHeader("Retry-After", Long.toString(e.retryAfter));
			reply = e.toJSON();
		} catch (SQLException e) {
			// The store's exception is logged in full, but the client gets only a generic
			// store-failure code and message.
			ILog.SEVERE(getClass(), "Push " + operation + ": the subscription store failed", e);
			response.setStatus(500);
			reply = new PushError(500, PushWire.E_STORE_FAILURE, "the push subscription store failed").toJSON();
		} catch (RuntimeException | ExecutionException | TimeoutException e) {
			ILog.SEVERE(getClass(), "Push " + operation + " failed", e);
			response.setStatus(500);
			reply = new PushError(500, PushWire.E_INTERNAL, "the push operation failed").toJSON();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees it; the interrupted
			// request is answered 503.
			Thread.currentThread().interrupt();
			response.setStatus(503);
			reply = new PushError(503, PushWire.E_INTERNAL, "the push operation was interrupted").toJSON();
		}
		writer.write(reply.toString());
		writer.flush();
	}

	/**
	 * Reads at most one byte more than MAX_BODY, so an oversize body is detected without reading
	 * it all. For example, 65,537 bytes read exceed the 65,536 limit and give 413. An empty or
	 * blank body becomes an empty object, so each operation reports its own missing members. Text
	 * that is not a JSON object, such as an array, gives 400.
	 */
	private static JSONObject readBody(HttpServletRequest request) throws IOException, PushError {
		final byte[] Bytes;
		try (InputStream In = request.getInputStream()) {
			Bytes = In.readNBytes(MAX_BODY + 1);
		}
		if (Bytes.length > MAX_BODY)
			throw new PushError(413, PushWire.E_PAYLOAD_TOO_LARGE, "the request is larger than " + MAX_BODY + " bytes");
		final String Text = new String(Bytes, StandardCharsets.UTF_8).strip();
		if (Text.isEmpty())
			return new JSONObject();
		try {
			return new JSONObject(Text);
		} catch (JSONException e) {
			throw PushError.badRequest("the request is no JSON object: " + e.getMessage());
		}
	}

	private static void require(AuthUser user, PushPrivilege privilege) throws PushError {
		// ADMIN stands in for every other privilege, so an administrator passes every check made
		// here.
		if (!user.privileges().contains(privilege) && !user.privileges().contains(PushPrivilege.ADMIN))
			throw PushError.forbidden("user '" + user.userName() + "' lacks the push privilege " + privilege);
	}

	/** The application ID of a request; required. */
	private static String appId(JSONObject body) throws PushError {
		// A missing, non-string-defaulted or blank appID, such as "  ", is refused with 400; the
		// value is returned stripped.
		final String AppId = body.optString(PushWire.M_APP_ID, "").strip();
		if (AppId.isEmpty())
			throw PushError.badRequest("'" + PushWire.M_APP_ID + "' is missing");
		return AppId;
	}

	private static String topic(JSONObject body, boolean required) throws PushError {
		// Absence and JSON null both count as no Topic. Any string, the empty one included, is
		// accepted unstripped, and a number or object is refused.
		final Object Topic = body.opt(PushWire.M_TOPIC);
		if (Topic == null || Topic == JSONObject.NULL) {
			if (required)
				throw PushError.badRequest("'" + PushWire.M_TOPIC + "' is missing");
			return null;
		}
		if (!(Topic instanceof String text))
			throw PushError.badRequest("'" + PushWire.M_TOPIC + "' is no string");
		return text;
	}

	/** The device of a device operation and its server user. */
	private static String device(AuthUser user, HttpServletRequest request) throws PushError {
		// Every device operation needs SUBSCRIBE. A uid below zero marks a credentials-file user
		// that acts as no server user, and it is refused with 403.
		require(user, PushPrivilege.SUBSCRIBE);
		if (user.uid() < 0)
			throw PushError.forbidden("the device operations need a server user, not '" + user.userName() + "'");
		final String Device = request.getHeader(PushWire.HEADER_DEVICE);
		// The length limit applies after stripping, so a 36-character UUID with surrounding spaces
		// still passes, and it is returned stripped.
		if (Device == null || Device.isBlank() || Device.strip().length() > 36)
			throw PushError.badRequest("the device ID header " + PushWire.HEADER_DEVICE + " is missing or longer than 36");
		return Device.strip();
	}

	/** The push configuration of an application; "*" is the server's. */
	private PushProps config(String appId) throws PushError {
		// Looks up the engine's configuration map by the exact application ID; an ID with no entry
		// is a 404 distinct from a malformed request.
		final PushProps Props = engine.getConfigs().get(appId);
		if (Props == null)
			throw new PushError(404, PushWire.E_UNKNOWN_APPLICATION, "application '" + appId + "' has no push configuration");
		return Props;
	}

	// ---- the operations ----

	private JSONObject keys(AuthUser user, JSONObject body) throws PushError {
		require(user, PushPrivilege.SUBSCRIBE);
		final String AppId = appId(body);
		final PushProps Props = config(AppId);
		final JSONObject Reply = new JSONObject();
		final TransportState Vapid = engine.getTransportState(PushTransport.VAPID, AppId);
		// For each transport, the reply holds either the value the client needs or JSON null plus
		// the engine's reason the transport is not configured.
		if (Vapid.configured())
			Reply.put(PushWire.M_VAPID_PUBLIC_KEY, Props.getPublicVAPIDKey());
		else
			Reply.put(PushWire.M_VAPID_PUBLIC_KEY, JSONObject.NULL).put(PushWire.M_VAPID_REASON, Vapid.reason());
		final TransportState Fcm = engine.getTransportState(PushTransport.FCM, AppId);
		if (Fcm.configured())
			Reply.put(PushWire.M_FCM_PROJECT_ID, Props.getFCMProjectID());
		else
			Reply.put(PushWire.M_FCM_PROJECT_ID, JSONObject.NULL).put(PushWire.M_FCM_REASON, Fcm.reason());
		return Reply;
	}

	private JSONObject subscribe(AuthUser user, JSONObject body, HttpServletRequest request) throws PushError, SQLException {
		final String Device = device(user, request);
		final String AppId = appId(body);
		final String Topic = topic(body, true);
		final PushProps Props = config(AppId);
		final Object Vapid = body.opt(PushWire.M_VAPID_SUBSCRIPTION);
		final Object Token = body.opt(PushWire.M_FCM_TOKEN);
		// Exactly one of the two members must be present; both present or both absent make the
		// comparison true and are refused.
		if ((Vapid == null) == (Token == null))
			throw PushError.badRequest("give one of '" + PushWire.M_VAPID_SUBSCRIPTION + "' and '" + PushWire.M_FCM_TOKEN + "'");
		final PushTransport Transport;
		final String SubId;
		String vapidKey = null;
		if (Vapid != null) {
			// The subscription must be an object with a non-blank endpoint, keys.p256dh and
			// keys.auth; its whole JSON text is stored as the subscription ID.
			if (!(Vapid instanceof JSONObject subscription) || subscription.optString("endpoint", "").isBlank()
					|| subscription.optJSONObject("keys") == null
					|| subscription.getJSONObject("keys").optString("p256dh", "").isBlank()
					|| subscription.getJSONObject("keys").optString("auth", "").isBlank())
				throw PushError.badRequest("'" + PushWire.M_VAPID_SUBSCRIPTION + "' is no PushSubscription with endpoint and keys");
			Transport = PushTransport.VAPID;
			SubId = subscription.toString();
			// A public key the client sends wins; otherwise the application's configured key is
			// stored with the registration.
			vapidKey = body.optString(PushWire.M_VAPID_PUBLIC_KEY, "").strip();
			if (vapidKey.isEmpty())
				vapidKey = Props.getPublicVAPIDKey();
		} else {
			if (!(Token instanceof String text) || text.isBlank())
				throw PushError.badRequest("'" + PushWire.M_FCM_TOKEN + "' is no token");
			Transport = PushTransport.FCM;
			SubId = text.strip();
		}
		final SubscriptionStore Store = engine.getStore();
		final String Address = request.getRemoteAddr();
		// The user agent member of the body wins over the User-Agent header. The request's server
		// name, remote address and the application's FCM project are stored along with the
		// registration.
		final SubscriptionStore.RegisterResult Result = Store.register(user.uid(), AppId, Topic, Device, Transport, SubId,
				request.getServerName(), body.optString(PushWire.M_USER_AGENT, request.getHeader("User-Agent")), Address, vapidKey,
				Props.getFCMProjectID());
		// The region is looked up only after registering and is set for the user's device as a
		// whole. An address that cannot be located leaves the stored region as it was.
		final String Region = regionOf(Address);
		if (Region != null)
			Store.setRegion(user.uid(), Device, Region);
		// created is true only for a new registration and false for any other register result.
		return new JSONObject().put(PushWire.M_CREATED, Result == SubscriptionStore.RegisterResult.CREATED);
	}

	private String regionOf(String address) {
		try {
			// The remote address is an IP literal, which getByName parses without a name lookup;
			// an unparsable one gives no region rather than an error.
			return address != null ? engine.getResolver().regionOf(InetAddress.getByName(address)) : null;
		} catch (UnknownHostException e) {
			return null;
		}
	}

	private JSONObject unsubscribe(AuthUser user, JSONObject body, HttpServletRequest request) throws PushError, SQLException {
		final String Device = device(user, request);
		// appID and Topic are both required here, so removal is limited to one application and
		// Topic on the caller's own device.
		final int Removed = engine.getStore().unregister(user.uid(), appId(body), topic(body, true), Device);
		return new JSONObject().put(PushWire.M_REMOVED, Removed > 0);
	}

	private JSONObject reset(AuthUser user, JSONObject body, HttpServletRequest request) throws PushError, SQLException {
		// With neither device nor user given, all of the caller's registrations on its own device
		// are removed. That path needs only SUBSCRIBE through device(), while naming another
		// device or user needs ADMIN.
		final String OtherDevice = body.optString(PushWire.M_DEVICE, "").strip();
		final String OtherUser = body.optString(PushWire.M_USER, "").strip();
		final SubscriptionStore Store = engine.getStore();
		if (OtherDevice.isEmpty() && OtherUser.isEmpty())
			return new JSONObject().put(PushWire.M_REMOVED, Store.unregister(user.uid(), null, null, device(user, request), "reset"));
		require(user, PushPrivilege.ADMIN);
		int removed = 0;
		// Both members may be given, and their removal counts are added; for a user name, only the
		// first user the directory resolves is cleared.
		if (!OtherDevice.isEmpty())
			removed += Store.removeByDevice(OtherDevice);
		if (!OtherUser.isEmpty()) {
			final List<UserDirectory.UserRef> Users = engine.getUsers().resolve(List.of(OtherUser));
			if (Users.isEmpty())
				throw PushError.badRequest("no user '" + OtherUser + "'");
			removed += Store.removeByUser(Users.get(0).uid());
		}
		return new JSONObject().put(PushWire.M_REMOVED, removed);
	}

	private JSONObject subscriptions(AuthUser user, JSONObject body, HttpServletRequest request) throws PushError, SQLException {
		final String Device = device(user, request);
		final String Topic = topic(body, false);
		// The query spans every device of the caller for the application, with an optional Topic.
		// thisDevice keeps the entries on the header's device, and count is the total across
		// devices.
		final List<SubscriptionRecord> Records = engine.getStore().query(new long[] { user.uid() }, List.of(appId(body)),
				Topic != null ? List.of(Topic) : List.of(), List.of());
		final JSONArray Entries = new JSONArray(), ThisDevice = new JSONArray();
		for (SubscriptionRecord record : Records) {
			final JSONObject Entry = entry(record, user.userName(), false);
			Entries.put(Entry);
			if (Device.equals(record.deviceUuid()))
				ThisDevice.put(Entry);
		}
		return new JSONObject().put(PushWire.M_THIS_DEVICE, ThisDevice).put(PushWire.M_COUNT, Records.size())
				.put(PushWire.M_SUBSCRIPTIONS, Entries);
	}

	/**
	 * The users of the recipients member: null for every subscriber ({@value PushWire#BROADCAST}).
	 */
	private long[] recipients(JSONObject body) throws PushError, SQLException {
		// Returns null for the broadcast value. Otherwise each name or ID becomes a string in a
		// first-seen ordered set, so "bob" twice, or 42 and "42", collapse into one entry.
		final Object Recipients = body.opt(PushWire.M_RECIPIENTS);
		if (Recipients == null || Recipients == JSONObject.NULL)
			throw new PushError(400, PushWire.E_RECIPIENTS_MISSING, "'" + PushWire.M_RECIPIENTS + "' is missing");
		if (PushWire.BROADCAST.equals(Recipients))
			return null;
		if (!(Recipients instanceof JSONArray array))
			throw PushError.badRequest("'" + PushWire.M_RECIPIENTS + "' is neither \"" + PushWire.BROADCAST + "\" nor a list");
		if (array.isEmpty())
			throw new PushError(400, PushWire.E_RECIPIENTS_EMPTY, "'" + PushWire.M_RECIPIENTS + "' is empty");
		final Set<String> Names = new LinkedHashSet<>();
		for (Object recipient : array) {
			if (!(recipient instanceof String) && !(recipient instanceof Number))
				throw PushError.badRequest("a recipient is no user name or ID");
			Names.add(String.valueOf(recipient));
		}
		// The array holds one uid per user the directory resolves, so it can be shorter than the
		// names given, even empty.
		final List<UserDirectory.UserRef> Users = engine.getUsers().resolve(Names);
		final long[] Uids = new long[Users.size()];
		for (int i = 0; i < Uids.length; i++)
			Uids[i] = Users.get(i).uid();
		return Uids;
	}

	private JSONObject push(AuthUser user, JSONObject body)
			throws PushError, SQLException, InterruptedException, ExecutionException, TimeoutException {
		require(user, PushPrivilege.SEND);
		final String AppId = appId(body);
		final String Topic = topic(body, true);
		final long[] Uids = recipients(body);
		final JSONObject Notification = body.optJSONObject(PushWire.M_NOTIFICATION);
		if (Notification == null || Notification.optString(PushMessage.TITLE, "").isBlank())
			throw PushError.badRequest("'" + PushWire.M_NOTIFICATION + "' is no object with a title");
		// A ttl of -1 means none was given. A given value is checked in seconds and then turned
		// into milliseconds; for example, 3600 becomes 3,600,000. A non-number reads as -1 and is
		// refused as out of range.
		long ttl = -1;
		if (body.has(PushWire.M_TIME_TO_LIVE)) {
			ttl = body.optLong(PushWire.M_TIME_TO_LIVE, -1);
			if (ttl < TTL_MIN || ttl > TTL_MAX)
				throw PushError.badRequest("'" + PushWire.M_TIME_TO_LIVE + "' must be " + TTL_MIN + " to " + TTL_MAX + " seconds");
			ttl *= 1000L;
		}
		// A missing urgency counts as normal; high maps to FAST, low to DONT_CARE, and any other
		// string is a 400.
		final DeliveryUrgency Urgency = switch (body.optString(PushWire.M_URGENCY, PushWire.URGENCY_NORMAL)) {
		case PushWire.URGENCY_HIGH -> DeliveryUrgency.FAST;
		case PushWire.URGENCY_LOW -> DeliveryUrgency.DONT_CARE;
		case PushWire.URGENCY_NORMAL -> DeliveryUrgency.DEFAULT;
		default -> throw PushError.badRequest("'" + PushWire.M_URGENCY + "' is none of high, normal, low");
		};
		final String MessageId = UUID.randomUUID().toString();
		// recipients reports -1 for a broadcast, else the number of resolved users.
		final JSONObject Result = new JSONObject().put(PushWire.M_MESSAGE, MessageId).put(PushWire.M_RECIPIENTS,
				Uids != null ? Uids.length : -1);
		// Recipients that resolved to no user end the request with zero counts, before anything is
		// sent.
		if (Uids != null && Uids.length == 0)
			return Result.put(PushWire.M_MATCHED, 0).put(PushWire.M_DELIVERED, 0).put(PushWire.M_OUTCOMES, new JSONObject());
		// the reserved data member is the server's
		Object data = Notification.opt("data");
		if (data == null || data == JSONObject.NULL)
			data = new JSONObject();
		if (!(data instanceof JSONObject dataJson))
			throw PushError.badRequest("the notification's 'data' must be an object");
		// The reserved data member is refused if the client sets it. The server then writes it
		// with the message ID, application, Topic, current time and server ID, changing the
		// request's notification object in place.
		if (dataJson.has(PushWire.DATA_IIZI))
			throw PushError.badRequest("'data." + PushWire.DATA_IIZI + "' is reserved and written by the server");
		dataJson.put(PushWire.DATA_IIZI, PushWire.iiziMembers(MessageId, AppId, Topic, System.currentTimeMillis(), engine.getServerId()));
		Notification.put("data", dataJson);
		final PushMessage Message;
		try {
			// An invalid notification throws IllegalArgumentException and is answered 400 with its
			// message.
			Message = PushMessage.fromJSON(Notification, ttl);
		} catch (IllegalArgumentException e) {
			throw PushError.badRequest(e.getMessage());
		}
		// The filter always names the application and the Topic; users are added only for a named
		// recipient list, so a broadcast reaches every subscriber.
		final SubscriptionFilter Filter = new SubscriptionFilter().applications(AppId).topics(Topic);
		if (Uids != null)
			Filter.users(Uids);
		// The wait is capped at 120 seconds; the result is cast to PushResultImpl to read its
		// per-target outcomes.
		final PushResultImpl Sent = (PushResultImpl) engine.send(new PushSendRequest(Message, Filter, null, Urgency, null, null), null)
				.get(120, TimeUnit.SECONDS);
		final Map<DeliveryOutcome, Integer> Counts = Sent.getOutcomeCounts();
		final Map<String, JSONObject> Outcomes = new TreeMap<>();
		// Outcomes are grouped by route: in_session for in-session targets, else the lower-case
		// transport. For example, two delivered FCM targets and one in-session delivery give
		// {"fcm":{"delivered":2},"in_session":{"delivered_in_session":1}}, with routes sorted by
		// name.
		for (PushResultImpl.TargetOutcome outcome : Sent.getTargetOutcomes()) {
			final String Route = outcome.target().isInSession() ? "in_session"
					: String.valueOf(outcome.target().getTransport()).toLowerCase();
			final JSONObject PerRoute = Outcomes.computeIfAbsent(Route, k -> new JSONObject());
			PerRoute.put(outcome.outcome().name().toLowerCase(), PerRoute.optInt(outcome.outcome().name().toLowerCase()) + 1);
		}
		// matched counts every target of the plan, rejected ones included. delivered adds device
		// deliveries to in-session deliveries.
		return Result.put(PushWire.M_MATCHED, Sent.getMatchedCount())
				.put(PushWire.M_DELIVERED, Counts.getOrDefault(DeliveryOutcome.DELIVERED, 0)
						+ Counts.getOrDefault(DeliveryOutcome.DELIVERED_IN_SESSION, 0))
				.put(PushWire.M_OUTCOMES, new JSONObject(Outcomes));
	}

	/** The registrations a count or list selects. */
	private List<SubscriptionRecord> selected(AuthUser user, JSONObject body) throws PushError, SQLException {
		// Needs QUERY. Recipients are required here too, with broadcast meaning all users, and the
		// Topic is optional.
		require(user, PushPrivilege.QUERY);
		final String AppId = appId(body);
		final String Topic = topic(body, false);
		final long[] Uids = recipients(body);
		// Users that resolved to nobody select nothing, so the store is not queried.
		if (Uids != null && Uids.length == 0)
			return List.of();
		return engine.getStore().query(Uids, List.of(AppId), Topic != null ? List.of(Topic) : List.of(), List.of());
	}

	private JSONObject count(AuthUser user, JSONObject body) throws PushError, SQLException {
		return new JSONObject().put(PushWire.M_COUNT, selected(user, body).size());
	}

	private JSONObject list(AuthUser user, JSONObject body) throws PushError, SQLException {
		final int Offset = body.optInt(PushWire.M_OFFSET, 0);
		final int Limit = body.optInt(PushWire.M_LIMIT, PushWire.LIST_LIMIT_DEFAULT);
		// Paging is checked before the store is queried, so a bad offset or limit costs no query.
		if (Offset < 0 || Limit < 1 || Limit > PushWire.LIST_LIMIT_MAX)
			throw PushError.badRequest("'" + PushWire.M_OFFSET + "' must be 0 or more, '" + PushWire.M_LIMIT + "' 1 to "
					+ PushWire.LIST_LIMIT_MAX);
		final List<SubscriptionRecord> Records = selected(user, body);
		// Both bounds are clamped to the record count. For example, with 10 records, offset 8 and
		// limit 5 give records 8 and 9; offset 20 gives an empty page while count still reports
		// 10.
		final List<SubscriptionRecord> Page = Records.subList(Math.min(Offset, Records.size()),
				Math.min(Records.size(), Offset + Limit));
		final List<Long> Uids = new ArrayList<>();
		for (SubscriptionRecord record : Page)
			Uids.add(record.uid());
		// Names are fetched only for the page's users and not at all for an empty page; a uid
		// without a name is shown as the empty string.
		final Map<Long, String> Names = Uids.isEmpty() ? Map.of() : engine.getUsers().namesOf(Uids);
		final JSONArray Entries = new JSONArray();
		for (SubscriptionRecord record : Page)
			Entries.put(entry(record, Names.getOrDefault(record.uid(), ""), true));
		return new JSONObject().put(PushWire.M_COUNT, Records.size()).put(PushWire.M_SUBSCRIPTIONS, Entries);
	}

	/** One registration, with the members of {@link PushWire#entryMembers}. */
	private static JSONObject entry(SubscriptionRecord record, String userName, boolean withUserAgent) {
		// The list operation adds the user agent, while the caller's own subscriptions reply
		// leaves it out.
		final JSONObject Entry = new JSONObject().put(PushWire.M_USER, userName).put(PushWire.M_APP_ID, record.appId())
				.put(PushWire.M_TOPIC, record.topic()).put(PushWire.M_DEVICE, record.deviceUuid())
				.put(PushWire.M_TRANSPORT, record.transport() == PushTransport.FCM ? PushWire.TRANSPORT_FCM : PushWire.TRANSPORT_VAPID)
				.put(PushWire.M_CREATED, record.created()).put(PushWire.M_LAST_SEEN, record.lastSeen());
		if (withUserAgent)
			Entry.put(PushWire.M_USER_AGENT, record.userAgent());
		return Entry;
	}
}
