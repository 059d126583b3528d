package com.galvedor.push;

/**
 * Holds the push notification engine of the process.
 */
public final class PushNotificationEngineProvider {

	private static volatile IPushNotificationEngine engine;

	private PushNotificationEngineProvider() {
	}

	/**
	 * Registers the engine, in place of any other.
	 */
	public static synchronized void register(IPushNotificationEngine pushEngine) {
		engine = pushEngine;
	}

	/**
	 * Unregisters the engine, if it is the one registered.
	 */
	public static synchronized void unregister(IPushNotificationEngine pushEngine) {
		if(engine == pushEngine)
			engine = null;
	}

	/**
	 * @return the registered engine, or null
	 */
	public static IPushNotificationEngine get() {
		return engine;
	}
}
