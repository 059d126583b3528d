package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;

/**
 * The configuration of a server plug-in in an environment, named after the plug-in: it holds the
 * plug-in's settings for the server applications ({@link IServerApplicationSetupPropCnr}), which
 * it passes the loading and unloading of the applications and their sessions.
 */
public class ServerPluginConfig extends PropCnr {

	public ServerPluginConfig() {
		super();
	}

	public ServerPluginConfig(Atom atom) {
		super(atom);
	}

	@Override
	public ServerPluginConfig clone() {
		try {
			return (ServerPluginConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * @return The plug-in's settings for the server applications, in their order.
	 */
	public IServerApplicationSetupPropCnr[] getServerApplicationSetup() {
		return getProps(IServerApplicationSetupPropCnr.class);
	}

	/**
	 * Sets up the plug-in's part of an application, setting by setting.
	 */
	void setupApplications(AppFactory appFactory) throws ServerApplicationSetupException {
		for (IServerApplicationSetupPropCnr setup : getServerApplicationSetup()) {
			setup.setupApplication(appFactory);
		}
	}

	void releaseApplications(AppFactory appFactory) {
		for (IServerApplicationSetupPropCnr setup : getServerApplicationSetup()) {
			setup.releaseApplication(appFactory);
		}
	}

	void onAppSessionStart(AppSessionGyro gyro) {
		for (IServerApplicationSetupPropCnr setup : getServerApplicationSetup()) {
			setup.onAppSessionStart(gyro);
		}
	}

	void onAppSessionEnd(AppSessionGyro gyro) {
		for (IServerApplicationSetupPropCnr setup : getServerApplicationSetup()) {
			setup.onAppSessionEnd(gyro);
		}
	}

	void onAppSessionEndPoint(EndPointPropCnr endPoint, AppSessionGyro gyro) {
		for (IServerApplicationSetupPropCnr setup : getServerApplicationSetup()) {
			setup.onAppSessionEndPoint(endPoint, gyro);
		}
	}
}
