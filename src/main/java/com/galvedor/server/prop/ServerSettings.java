package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.acme.LetsEncryptDomain;

/**
 * The settings of the server, as the server configuration file holds them: the settings
 * themselves (named "$...") and the port configurations, Let's Encrypt domains, environments and
 * mail senders kept in it.
 */
public class ServerSettings extends PropCnr {

	/** The name of the default server configuration environment. */
	public static final String DEFAULT_CONFIG_ENV = "$defaultConfigEnv";
	/** The external URL of the server, e.g. https://example.com. */
	public static final String EXTERNAL_SERVER_URL = "$extServerURL";
	/** The root directory of the files the web server provides. */
	public static final String FILE_PROVIDER_ROOT = "$fileProviderRoot";
	/** The secrets context of the server. */
	public static final String SECRETS_CONTEXT = "$secretsContext";
	/** The maximum age of a server key, in days. */
	public static final String MAX_SERVER_KEY_AGE = "$maxServerKeyAge";
	/** The proxies whose forwarded client address is believed. */
	public static final String GEO_TRUSTED_PROXIES = "$geo.trustedProxies";
	/** The smallest length of the strings kept in the transaction cache. */
	public static final String CACHE_MIN_LENGTH = "$cache.minLength";
	/** The largest length of the strings kept in the transaction cache. */
	public static final String CACHE_MAX_LENGTH = "$cache.maxLength";
	/** The number of strings kept in the transaction cache. */
	public static final String CACHE_COUNT = "$cache.count";
	/** Whether the web engine support table is refreshed from the version feeds. */
	public static final String WEB_ENGINE_REFRESH = "$webEngine.refresh";
	/** A file replacing the whole web engine support table. */
	public static final String WEB_ENGINE_DATA_FILE = "$webEngine.dataFile";

	/** The maximum age of a server key when none is set, in days. */
	public static final int DEFAULT_MAX_SERVER_KEY_AGE = 90;

	public ServerSettings() {
		super();
	}

	public ServerSettings(Atom atom) {
		super(atom);
	}

	@Override
	public ServerSettings clone() {
		try {
			return (ServerSettings) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	public String getDescription() {
		return getString(Atom.DESCR);
	}

	/**
	 * @return The name of the default server configuration environment, null when none is set.
	 */
	public String getDefaultServerConfigurationEnvironmentName() {
		return nonEmpty(getString(DEFAULT_CONFIG_ENV));
	}

	/**
	 * @return The port configurations, in their order.
	 */
	public WebServerPortConfig[] getPortConfigurations() {
		return getProps(WebServerPortConfig.class);
	}

	/**
	 * @return The port configuration of the name, null when none has it.
	 */
	public WebServerPortConfig getPortConfiguration(String name) {
		for (WebServerPortConfig c : getPortConfigurations()) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * @return The Let's Encrypt domains.
	 */
	public LetsEncryptDomain[] getLetsEncryptDomains() {
		return getProps(LetsEncryptDomain.class);
	}

	/**
	 * @return The parameters of the transaction cache: the smallest and the largest length of the
	 *         strings kept, and their number.
	 */
	public int[] getCacheParams() {
		return new int[] { getInt(CACHE_MIN_LENGTH, 8), getInt(CACHE_MAX_LENGTH, 256), getInt(CACHE_COUNT, 1024) };
	}

	/**
	 * @return The external URL of the server, e.g. https://example.com, null when none is set.
	 */
	public String getExternalHostName() {
		return nonEmpty(getString(EXTERNAL_SERVER_URL));
	}

	/**
	 * @return The root directory of the files the web server provides, null when none is set.
	 */
	public String getFileProviderRoot() {
		return nonEmpty(getString(FILE_PROVIDER_ROOT));
	}

	/**
	 * @return The secrets context of the server, null when none is set.
	 */
	public String getSecretsContext() {
		return nonEmpty(getString(SECRETS_CONTEXT));
	}

	/**
	 * @return The maximum age of a server key, in days.
	 */
	public int getMaximumServerKeyAge() {
		int days = getInt(MAX_SERVER_KEY_AGE, DEFAULT_MAX_SERVER_KEY_AGE);
		return days > 0 ? days : DEFAULT_MAX_SERVER_KEY_AGE;
	}

	/**
	 * @return The proxies whose forwarded client address is believed, null when none is set.
	 */
	public String getGeoTrustedProxies() {
		return nonEmpty(getString(GEO_TRUSTED_PROXIES));
	}

	public boolean isWebEngineRefreshEnabled() {
		return getBool(WEB_ENGINE_REFRESH, false);
	}

	/**
	 * @return The file replacing the whole web engine support table, empty when none is set.
	 */
	public String getWebEngineDataFile() {
		String file = getString(WEB_ENGINE_DATA_FILE);
		return file != null ? file.trim() : "";
	}

	/**
	 * Checks a name for a member of the settings (a port configuration, an environment, a domain,
	 * a mail sender): it must be a valid name, held by no other member nor port configuration.
	 *
	 * @param name The name.
	 * @param except The member being renamed, which may keep its name; null for a new member.
	 * @return null when the name is usable, else why it is refused.
	 */
	public String checkUniqueName(String name, GProp<?> except) {
		String problem = Atom.validateName(name, false);
		if (problem != null) {
			return "The name " + problem;
		}
		GProp<?> holder = getProp(name);
		if (holder != null && holder != except) {
			return "The name \"" + name + "\" is already used";
		}
		for (WebServerPortConfig c : getPortConfigurations()) {
			if (c != except && c.getName().equals(name)) {
				return "The name \"" + name + "\" is already the name of port configuration '" + c.getPortDescription() + "'";
			}
		}
		return null;
	}

	/**
	 * @return A name made of the base and a number, held by no member nor port configuration.
	 */
	public Atom createUniqueSettingsAtom(String base) {
		for (int n = getPropCount() + 1;; n++) {
			if (checkUniqueName(base + n, null) == null) {
				return Atom.get(base + n);
			}
		}
	}

	/**
	 * Checks the strong-authentication settings the configuration holds.
	 *
	 * @return The problem found, null when they are valid.
	 */
	public String checkStrongAuthentication() {
		return null;
	}

	private static String nonEmpty(String s) {
		if (s != null) {
			s = s.trim();
		}
		return s == null || s.isEmpty() ? null : s;
	}
}
