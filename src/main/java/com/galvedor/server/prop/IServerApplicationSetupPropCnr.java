package com.galvedor.server.prop;

import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;

/**
 * The settings of a plug-in for the server applications of an environment: a container of a
 * {@link ServerPluginConfig} whose class, defined by the plug-in, sets up and releases the plug-in's
 * part of each application loaded in the environment, and follows its application sessions.
 */
public interface IServerApplicationSetupPropCnr {

	/**
	 * Sets up the plug-in's part of an application being loaded in the environment.
	 *
	 * @throws ServerApplicationSetupException when the application cannot run with the settings.
	 */
	void setupApplication(AppFactory appFactory) throws ServerApplicationSetupException;

	/**
	 * Releases the plug-in's part of an application being unloaded.
	 */
	void releaseApplication(AppFactory appFactory);

	/**
	 * An application session of the environment starts.
	 */
	default void onAppSessionStart(AppSessionGyro gyro) {
	}

	/**
	 * An application session of the environment ends.
	 */
	default void onAppSessionEnd(AppSessionGyro gyro) {
	}

	/**
	 * An end point of an application session of the environment is listed by the server monitor.
	 */
	default void onAppSessionEndPoint(EndPointPropCnr endPoint, AppSessionGyro gyro) {
	}
}
