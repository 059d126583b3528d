package com.galvedor.server.push.engine;

import com.galvedor.prop.PushProps;
import com.galvedor.push.VAPIDKeys;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.push.engine.store.SubscriptionRecord;

import java.util.function.Function;

/**
 * Registry of the push credentials the enabled server applications declare in their config, keyed
 * by application ID.
 *
 * Properties are read on demand from the application's config each time {@link #get} is called;
 * no snapshot is kept.
 *
 * A provider that cannot see the applications (no server shell) makes {@link #get} return null,
 * which transports treat as "not configured".
 */
public final class AppPushConfigs
{
	/** Application ID meaning "every enabled application". */
	public static final String ALL_APPS = "*";

	private final Function<String, PushProps> provider;

	/**
	 * Registry backed by a custom provider taking an application ID ({@value #ALL_APPS} for all).
	 */
	public AppPushConfigs(Function<String, PushProps> provider)
	{
		this.provider = provider;
	}

	/**
	 * Registry reading the server's enabled applications: the server must be the server shell, which owns the app
	 * factories and their configs; any other server yields a registry where push credentials are never present.
	 */
	public static AppPushConfigs forServer(IServer server)
	{
		return new AppPushConfigs(appId ->
		{
			// The shell check runs on every lookup rather than once, so a non-shell server always
			// yields null and every transport reports the application as not configured.
			if (!(server instanceof ServerShell))
				return null;
			var shell = (ServerShell)server;

			// all applications: reads each app's push properties, but yields no single result
			if (ALL_APPS.equals(appId))
			{
				for (var app : shell.getApplications())
					app.getPushProps();
				return null;
			}

			var app = shell.getApplication(appId);
			// An ID with no loaded application yields null rather than throwing, so an application
			// unloaded after subscribing reads as "not configured".
			return app != null ? app.getPushProps() : null;
		});
	}

	/**
	 * Registry of the server's enabled applications and of the server's own configuration under
	 * {@value #ALL_APPS}: the server's VAPID pair and settings come from the server keys. The key
	 * file references of every configuration are resolved to their content.
	 */
	public static AppPushConfigs forServer(IServer server, ServerPushKeys serverKeys, PushKeyResolver resolver)
	{
		AppPushConfigs applications = forServer(server);
		return new AppPushConfigs(appId -> ALL_APPS.equals(appId)
				? resolver.resolve(ALL_APPS, serverKeys.get())
				: resolver.resolve(appId, applications.get(appId)));
	}

	/**
	 * Which configuration's VAPID key pair signs for a subscription: the one whose public key the
	 * subscription was made with, the application's own or the server's ({@value #ALL_APPS}). A
	 * subscription stored without its key's fingerprint is signed for by its application.
	 */
	public Signer signer(SubscriptionRecord record)
	{
		String made = record.vapidKey();
		if (made == null)
			return new Signer(record.appId(), record.appId(), null);
		boolean keyed = false;
		for (String appId : ALL_APPS.equals(record.appId()) ? new String[] { ALL_APPS } : new String[] { record.appId(), ALL_APPS })
		{
			PushProps props = get(appId);
			String key = props != null ? props.getPublicVAPIDKey() : null;
			if (key == null || key.isBlank())
				continue;
			keyed = true;
			if (made.equals(VAPIDKeys.fingerprint(key)))
				return new Signer(appId, record.appId(), null);
		}
		// No configuration has a key: the transport reports the application as not configured.
		return new Signer(record.appId(), record.appId(), keyed
				? "the subscription was made with a VAPID public key (fingerprint " + made + ") that is neither application '"
						+ record.appId() + "''s nor the server's current key; the device must subscribe again"
				: null);
	}

	/**
	 * The configuration that signs for a subscription.
	 *
	 * @param appId the application ID of the signing configuration
	 * @param subscriptionAppId the application ID of the subscription
	 * @param mismatch why no configuration may sign, or null
	 */
	public record Signer(String appId, String subscriptionAppId, String mismatch)
	{
		/** Whether no configuration holds the key the subscription was made with. */
		public boolean isMismatch()
		{
			return mismatch != null;
		}

		/** A reason about the signing configuration, saying when it is the server's for an application's subscription. */
		public String explain(String reason)
		{
			return appId.equals(subscriptionAppId) ? reason
					: reason + " (the subscription of application '" + subscriptionAppId + "' was made with the server's VAPID key)";
		}
	}

	/**
	 * Push credentials of the given application, or null when the application is not (any longer) loaded or has no
	 * push configuration ({@code .iiziPush}).
	 */
	public PushProps get(String appId)
	{
		// Nothing is cached here: a changed config is seen on the next call.
		return provider.apply(appId);
	}

	/** Called when the module is disposed; the server-backed registry keeps no state. */
	public void dispose()
	{
	}
}
