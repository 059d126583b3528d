package com.galvedor.server.push.engine;

import com.galvedor.prop.PushProps;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;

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
