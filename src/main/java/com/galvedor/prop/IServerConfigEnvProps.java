package com.galvedor.prop;

/**
 * A server configuration environment, as the code outside the server reaches it.
 */
public interface IServerConfigEnvProps {

	/**
	 * @return The Google Maps key of the environment, null when none is set.
	 */
	String getKeyGoogleMaps();
}
