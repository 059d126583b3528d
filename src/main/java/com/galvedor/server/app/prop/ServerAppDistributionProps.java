package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The distribution settings of an application, as the application file of its first module
 * project holds them: its name, its store links, its Google Maps key and the module projects of
 * other applications it includes.
 */
public class ServerAppDistributionProps extends PropCnr {

	/** The name of the container in a module project. */
	public static final Atom ATOM = Atom.get("$app"); //$NON-NLS-1$

	/** The Google Maps key the server sets for the application, which takes precedence over keyGoogleMaps. */
	private volatile String serverKeyGoogleMaps;

	public ServerAppDistributionProps() {
	}

	public ServerAppDistributionProps(Atom atom) {
		super(atom);
	}

	/**
	 * @return the name of the application, or null
	 */
	public String getName() {
		return getString("name"); //$NON-NLS-1$
	}

	/**
	 * @return the link of the application in the App Store, or null
	 */
	public String getAppStoreURL() {
		return getString("appStoreURL"); //$NON-NLS-1$
	}

	/**
	 * @return the link of the application in Google Play, or null
	 */
	public String getGooglePlayURL() {
		return getString("googlePlayURL"); //$NON-NLS-1$
	}

	/**
	 * @return the names of the module projects of other applications that the application includes
	 *         (otherModules, separated by commas)
	 */
	public String[] getOtherModules() {
		String modules = getString("otherModules"); //$NON-NLS-1$
		return modules == null || modules.isBlank() ? new String[0] : modules.split(","); //$NON-NLS-1$
	}

	/**
	 * Sets the Google Maps key of the application in the server's environment, null for none.
	 */
	public void setServerKeyGoogleMaps(String key) {
		this.serverKeyGoogleMaps = key;
	}
}
