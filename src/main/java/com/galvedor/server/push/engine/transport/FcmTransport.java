package com.galvedor.server.push.engine.transport;

import com.galvedor.ILog;
import com.galvedor.prop.PushProps;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.DeliveryUrgency;
import com.galvedor.push.PushTransport;
import com.galvedor.server.push.engine.AppPushConfigs;
import com.galvedor.server.push.engine.PushMessage;
import com.galvedor.server.push.engine.store.SubscriptionRecord;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FCM transport: the Firebase HTTP v1 API with the configured service account. The recipient is the
 * subscription's device token.
 *
 * OAuth2 access tokens come from a token source kept per application, replaced when the configured
 * service account changes.
 */
public final class FcmTransport implements IPushTransport
{
	/** The send URL of the Firebase HTTP v1 API; {@code %s} stands for the project ID. */
	public static final String SEND_URL = "https://fcm.googleapis.com/v1/projects/%s/messages:send";

	/** The system property that sets another send URL, such as a stand-in on this machine. */
	public static final String SEND_URL_PROPERTY = "push.fcm.sendURL";

	private final HttpClient httpClient;
	private final AppPushConfigs configs;

	// application id -> token source and the service account it was created from; a changed service account
	// replaces the cached token source
	private final Map<String, FcmTokenSource> tokenSources = new ConcurrentHashMap<>();
	/**
	 * Holds the service account text each cached token source was built from, so that a change can
	 * be detected.
	 */
	private final Map<String, String> serviceAccounts = new ConcurrentHashMap<>();

	/** Creates the transport. */
	public FcmTransport(HttpClient httpClient, AppPushConfigs configs)
	{
		this.httpClient = httpClient;
		this.configs = configs;
	}

	@Override
	public PushTransport getKind()
	{
		return PushTransport.FCM;
	}

	@Override
	public TransportState getState(String appID)
	{
		// Read fresh on every call, so config edits take effect without restarting the transport.
		var props = this.configs.get(appID);
		if (props == null)
			return TransportState.notConfigured("application '" + appID + "' has no push configuration (.iiziPush)");

		var project = props.getFCMProjectID();
		var serviceAccount = props.getFCMServiceAccount();
		if (project == null || project.isBlank())
			return TransportState.notConfigured("application '" + appID + "' has no Firebase project ID (fcmProject)");
		if (serviceAccount == null || serviceAccount.isBlank())
			return TransportState.notConfigured("application '" + appID + "' has no Firebase service account (fcmServiceAccount)");

		try
		{
			// creating the token source validates the service account
			tokenFor(appID, serviceAccount);
		}
		catch (IllegalArgumentException e)
		{
			return TransportState.notConfigured("application '" + appID + "' Firebase service account is invalid: " + e.getMessage());
		}
		return TransportState.CONFIGURED;
	}

	/** Token source for the application; a changed service account replaces the cached source. */
	private FcmTokenSource tokenFor(String appID, String serviceAccount)
	{
		var current = this.tokenSources.get(appID);
		// A change is detected by string equality, so identical service account text keeps the
		// cached source and its tokens.
		if (current == null || !serviceAccount.equals(this.serviceAccounts.get(appID)))
		{
			current = new FcmTokenSource(this.httpClient, serviceAccount);
			this.tokenSources.put(appID, current);
			this.serviceAccounts.put(appID, serviceAccount);
		}
		return current;
	}

	@Override
	public TransportResult send(SubscriptionRecord subscription, PushMessage message, long ttlMillis, DeliveryUrgency urgency)
	{
		// Checking the state also creates or refreshes the token source, so the tokenFor call
		// below returns that cached instance.
		var state = getState(subscription.appId());
		if (!state.configured())
			return TransportResult.of(DeliveryOutcome.TRANSPORT_NOT_CONFIGURED, 0, state.reason());

		// Fetched again because getState returns only the state, not the properties.
		var props = this.configs.get(subscription.appId());
		var tokenSource = tokenFor(subscription.appId(), props.getFCMServiceAccount());

		String accessToken;
		try
		{
			accessToken = tokenSource.getToken();
		}
		catch (FcmTokenSource.TokenRefusedException e)
		{
			// the token grant was refused: permanent, the spool does not help
			return TransportResult.of(DeliveryOutcome.TRANSPORT_REJECTED, 0, e.getMessage());
		}
		catch (Exception e)
		{
			// the OAuth2 token endpoint is unreachable: transient, the message is spooled
			return new TransportResult(DeliveryOutcome.SPOOLED, 0, "token endpoint unreachable: " + e, 0);
		}

		// The subscription ID goes into the FCM "token" field as the device token.
		var body = buildPayload(subscription.subId(), message, ttlMillis, urgency).toString();

		try
		{
			var url = String.format(System.getProperty(SEND_URL_PROPERTY, SEND_URL), props.getFCMProjectID());
			ContentResponse response = this.httpClient.newRequest(url).method(HttpMethod.POST)
					.headers(headers -> headers.put("Authorization", "Bearer " + accessToken))
					.body(new StringRequestContent("application/json", body, StandardCharsets.UTF_8))
					.timeout(30, TimeUnit.SECONDS)
					.send();
			// The Retry-After header is used only for the retryable statuses in resultOf.
			var result = resultOf(response.getStatus(), response.getHeaders().get("Retry-After"), response.getContentAsString());

			// a rejected access token is dropped from the token source
			if (result.status() == 401 || result.status() == 403)
				tokenSource.dropToken();

			return result;
		}
		catch (Exception e)
		{
			// network failures are transient: the message is spooled
			return new TransportResult(DeliveryOutcome.SPOOLED, 0, "FCM unreachable: " + e, 0);
		}
	}

	/**
	 * The {@code messages:send} JSON body: the notification (title, body, image), a data map with the
	 * app data entries as strings plus the actions as one JSON string, and per-platform TTL and urgency:
	 * Android {@code ttl} + message priority (FAST = HIGH) with the tag and icon as Android notification
	 * options, APNs {@code apns-expiration} (now + TTL) + {@code apns-priority} (10 = FAST, 5 otherwise).
	 */
	static JSONObject buildPayload(String token, PushMessage message, long ttlMillis, DeliveryUrgency urgency)
	{
		// Integer division truncates and negatives clamp to 0; for example, 1,500 ms gives 1 s,
		// 999 ms gives 0, and -5,000 ms gives 0.
		var ttlSeconds = Math.max(0, ttlMillis / 1000);
		var fast = urgency == DeliveryUrgency.FAST;

		var notification = new JSONObject();
		notification.put("title", message.getTitle());
		notification.putOpt("body", message.getBody());
		notification.putOpt("image", message.getOptionString("image"));

		var data = new JSONObject();
		// the opaque app data, each entry as string (null entries as empty string)
		var appData = message.getOptions().get("data");
		if (appData instanceof JSONObject)
			for (String key : ((JSONObject)appData).keySet())
			{
				// FCM data values must be strings; for example, 42 becomes "42", and a nested
				// object becomes its JSON text.
				var entry = ((JSONObject)appData).isNull(key) ? "" : String.valueOf(((JSONObject)appData).get(key));
				data.put(key, entry);
			}
		// the actions travel in the data map as one JSON string
		var actions = new JSONArray(message.getActions());
		if (actions.length() > 0)
			data.put("actions", actions.toString());

		var androidNotification = new JSONObject();
		androidNotification.putOpt("tag", message.getOptionString("tag"));
		androidNotification.putOpt("icon", message.getOptionString("icon"));

		var android = new JSONObject();
		// For example, a TTL of 3,600,000 ms gives "3600s".
		android.put("ttl", ttlSeconds + "s");
		android.put("priority", fast ? "HIGH" : "NORMAL");
		if (androidNotification.length() > 0)
			android.put("notification", androidNotification);

		var apnsHeaders = new JSONObject();
		// An absolute time in epoch seconds, for example now + 3600 for a one-hour TTL; a zero TTL
		// gives the current second.
		apnsHeaders.put("apns-expiration", Long.toString(System.currentTimeMillis() / 1000 + ttlSeconds));
		apnsHeaders.put("apns-priority", fast ? "10" : "5");
		var apns = new JSONObject();
		apns.put("headers", apnsHeaders);

		var fcmMessage = new JSONObject();
		fcmMessage.put("token", token);
		fcmMessage.put("notification", notification);
		// An empty data map is left out of the message entirely.
		if (data.length() > 0)
			fcmMessage.put("data", data);
		fcmMessage.put("android", android);
		fcmMessage.put("apns", apns);

		return new JSONObject().put("message", fcmMessage);
	}

	/**
	 * Maps an FCM reply to the resulting status: {@code 200} delivered, {@code 404} or the
	 * {@code UNREGISTERED} error code a stale token, a 400 about the registration token stale as well,
	 * retryable 429/500/502/503/504 spooled, anything else rejected.
	 */
	static TransportResult resultOf(int status, String retryAfter, String body)
	{
		// For example, a blank body gives "503", and a JSON body gives "400 {...}" with the body
		// stripped.
		var reason = body == null || body.isBlank() ? Integer.toString(status) : status + " " + body.strip();
		if (status == 200)
			return TransportResult.of(DeliveryOutcome.DELIVERED, status, "");

		var errorCode = errorCodeOf(body);
		// An UNREGISTERED code counts as stale whatever the HTTP status, even one that would
		// otherwise be spooled.
		if (status == 404 || "UNREGISTERED".equals(errorCode))
			return TransportResult.of(DeliveryOutcome.ENDPOINT_STALE, status, reason);

		// A plain substring match on the raw body, so it also applies to non-JSON bodies.
		if (status == 400 && body != null && body.contains("registration token"))
			// an invalid registration token: the endpoint is stale
			return TransportResult.of(DeliveryOutcome.ENDPOINT_STALE, status, reason);

		if (status == 429 || status == 500 || status == 503 || status == 502 || status == 504)
			return new TransportResult(DeliveryOutcome.SPOOLED, status, reason, VapidTransport.parseRetryAfterMillis(retryAfter));

		// 400, 401, 403, ...: fail fast, (re)spooling cannot turn these around
		return TransportResult.of(DeliveryOutcome.TRANSPORT_REJECTED, status, reason);
	}

	/** The FCM error code of the error body: the {@code errorCode} detail when present, the status otherwise. */
	static String errorCodeOf(String body)
	{
		if (body == null || body.isBlank())
			return null;
		try
		{
			var error = new JSONObject(body).optJSONObject("error");
			if (error == null)
				return null;

			var details = error.optJSONArray("details");
			if (details != null)
				for (int i = 0; i < details.length(); i++)
				{
					var detail = details.optJSONObject(i);
					var errorCode = detail != null ? detail.optString("errorCode", null) : null;
					if (errorCode != null)
						return errorCode;
				}
			return error.optString("status", null);
		}
		catch (Exception e)
		{
			// a non-JSON error body carries no code: the status mapping decides
			ILog.FINE(FcmTransport.class, "FCM reply is not JSON: " + body);
			return null;
		}
	}

	@Override
	public void dispose()
	{
		// Only the caches are cleared, so a later send recreates the token sources.
		this.tokenSources.clear();
		this.serviceAccounts.clear();
	}
}
