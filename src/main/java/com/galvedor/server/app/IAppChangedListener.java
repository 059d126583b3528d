package com.galvedor.server.app;

/**
 * Listens to the loads of an application: its first load and its reloads, and its disposal.
 */
@FunctionalInterface
public interface IAppChangedListener {

	/**
	 * The application was loaded.
	 *
	 * @param appDefinition The application.
	 * @param prevAppFactory The factory it ran with before, null at its first load.
	 * @param nextAppFactory The factory it runs with now.
	 */
	void onAppLoaded(AppDefinition appDefinition, AppFactory prevAppFactory, AppFactory nextAppFactory);

	/**
	 * The application definition is disposed of.
	 *
	 * @param appDefinition The application.
	 * @param appFactory The factory it last ran with, or null.
	 */
	default void onAppDisposed(AppDefinition appDefinition, AppFactory appFactory) {
		// nothing to release
	}
}
