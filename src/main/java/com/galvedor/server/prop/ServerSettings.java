package com.galvedor.server.prop;

import co.normelin.ip2location.Database;
import co.normelin.ip2location.RecoveryConfig;

import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.app.AppFactory;
import com.galvedor.user.StrongAuthPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	/** The prefix of the strong-authentication settings of the server. */
	public static final String STRONG_PREFIX = "$signIn.strong.";

	/** The directory of the embedded database; a relative one is in the server directory. */
	public static final String DB_DIRECTORY = "$dbDirectory";
	/** The host of the database server, when it runs elsewhere. */
	public static final String DB_HOST = "$dbHost";
	/** The port of the database server. */
	public static final String DB_PORT = "$dbPort";
	/** Whether the database server is started with the server. */
	public static final String DB_AUTO_START = "$dbAutoStart";
	/** Whether the database and its tables are created when missing. */
	public static final String DB_AUTO_CREATE = "$dbAutoCreate";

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
	 * @param name The name of an environment, null for the default one.
	 * @return The server configuration environment of the name, null when there is none.
	 */
	public ServerConfigEnvProps getServerConfigEnvironment(String name) {
		if (name == null) {
			name = getDefaultServerConfigurationEnvironmentName();
		}
		return name != null ? getProp(name, ServerConfigEnvProps.class, false) : null;
	}

	/**
	 * @return The application definitions of all the environments.
	 */
	public ServerAppConfig[] getAllServerAppConfigs() {
		ArrayList<ServerAppConfig> all = new ArrayList<>();
		for (ServerConfigEnvProps env : getProps(ServerConfigEnvProps.class)) {
			all.addAll(Arrays.asList(env.getServerAppConfigs().getServerAppConfigs()));
		}
		return all.toArray(new ServerAppConfig[all.size()]);
	}

	/**
	 * @param id An application ID or alias.
	 * @return The application definition of the ID, else the first that has it as alias; null when
	 *         none has.
	 */
	public ServerAppConfig findServerAppConfig(String id) {
		ServerAppConfig[] all = getAllServerAppConfigs();
		for (ServerAppConfig ac : all) {
			if (ac.getAppID().equals(id)) {
				return ac;
			}
		}
		for (ServerAppConfig ac : all) {
			if (Arrays.asList(ac.getAliasNames()).contains(id)) {
				return ac;
			}
		}
		return null;
	}

	/**
	 * Checks that no application ID or alias is held twice by the application definitions: an
	 * application is one application on the whole server, whatever its environment.
	 *
	 * @param environment The environment whose definitions are checked against all the others, null
	 *            to check all of them.
	 * @return The problems found, empty when there is none.
	 */
	public List<String> checkApplicationDefinitions(ServerConfigEnvProps environment) {
		ArrayList<String> problems = new ArrayList<>();
		ServerAppConfig[] all = getAllServerAppConfigs();
		for (int i = 0; i < all.length; i++) {
			for (int j = i + 1; j < all.length; j++) {
				ServerAppConfig a = all[i], b = all[j];
				if (environment != null && a.getServerConfigEnvironment() != environment && b.getServerConfigEnvironment() != environment) {
					continue;
				}
				for (String name : names(a)) {
					if (names(b).contains(name)) {
						problems.add("The application ID or alias \"" + name + "\" is held by application \"" + a.getAppID() + "\" of environment \""
								+ a.getServerConfigEnvironment().getPropName() + "\" and by application \"" + b.getAppID() + "\" of environment \""
								+ b.getServerConfigEnvironment().getPropName() + "\"");
					}
				}
			}
		}
		return problems;
	}

	/**
	 * @return The ID and the aliases of an application definition.
	 */
	private static List<String> names(ServerAppConfig ac) {
		ArrayList<String> names = new ArrayList<>(Arrays.asList(ac.getAliasNames()));
		names.add(0, ac.getAppID());
		return names;
	}

	/**
	 * An application is loaded: the plug-ins of its environment set it up.
	 *
	 * @throws ServerApplicationSetupException when a plug-in refuses it.
	 */
	public void onApplicationLoad(AppFactory appFactory) throws ServerApplicationSetupException {
		ServerConfigEnvProps env = appFactory.getServerConfigEnvProps();
		if (env != null) {
			env.setupApplications(appFactory);
		}
	}

	/**
	 * An application is unloaded: the plug-ins of its environment release it.
	 */
	public void onApplicationUnload(AppFactory appFactory) {
		ServerConfigEnvProps env = appFactory.getServerConfigEnvProps();
		if (env != null) {
			env.releaseApplications(appFactory);
		}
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
	 * Proposes a secrets context for the settings of a configuration file: "server.", the name,
	 * a dot and the name of the file without its extension, e.g. "server.Test2.server".
	 *
	 * @param name The name of the server, null for the name of its directory: the parent of the
	 *            directory of the file.
	 * @param configFile The configuration file.
	 */
	public static String getProposedSecretsContext(String name, java.io.File configFile) {
		java.io.File file = configFile.getAbsoluteFile();
		if (name == null) {
			java.io.File dir = file.getParentFile() != null ? file.getParentFile().getParentFile() : null;
			name = dir != null && !dir.getName().isEmpty() ? dir.getName() : "local";
		}
		String base = file.getName();
		int dot = base.lastIndexOf('.');
		return "server." + name + "." + (dot > 0 ? base.substring(0, dot) : base);
	}

	/**
	 * Checks a new secrets context of the server: it names the secrets in the store, the part of
	 * their keys before the first slash.
	 *
	 * @return null when it is accepted, else why it is refused.
	 */
	public String checkSecretsContextChange(String context) {
		String c = nonEmpty(context);
		if (c == null || c.equals(getSecretsContext())) {
			return null;
		}
		for (int i = 0; i < c.length(); i++) {
			char ch = c.charAt(i);
			if (!(Character.isLetterOrDigit(ch) || ch == '.' || ch == '-' || ch == '_')) {
				return "A secrets context holds letters, digits, '.', '-' and '_' only: '" + ch + "' is refused";
			}
		}
		return null;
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

	/** Whether clients may upload files. */
	public static final String UPLOAD_ALLOW = "$upload.allow";
	/** The largest file that may be uploaded, in MB of 1,000,000 bytes. */
	public static final String UPLOAD_MAX_SIZE = "$upload.maxSize";
	/** The directory the uploads are staged in. */
	public static final String UPLOAD_DIRECTORY = "$upload.dir";
	/** The bytes all the uploads of the server may hold, in MB; 0 for no limit. */
	public static final String UPLOAD_SERVER_QUOTA = "$upload.quota.server";
	/** The bytes the uploads of one session may hold, in MB; 0 for no limit. */
	public static final String UPLOAD_SESSION_QUOTA = "$upload.quota.session";
	/** The number of files of one reservation. */
	public static final String UPLOAD_MAX_FILES = "$upload.maxFiles";
	/** The size of an upload chunk, in KB. */
	public static final String UPLOAD_CHUNK_SIZE = "$upload.chunkSize";
	/** The seconds a reservation may receive nothing. */
	public static final String UPLOAD_IDLE_TIMEOUT = "$upload.idleTimeout";
	/** The seconds until the first chunk of a reservation. */
	public static final String UPLOAD_START_TIMEOUT = "$upload.startTimeout";
	/** The seconds an upload may stay paused. */
	public static final String UPLOAD_MAX_PAUSE = "$upload.maxPause";
	/** The media types that may be uploaded, e.g. "image/*, application/pdf"; empty for all. */
	public static final String UPLOAD_TYPES = "$upload.types";

	public boolean isFileUploadEnabled() {
		return getBool(UPLOAD_ALLOW, false);
	}

	/**
	 * @return The directory the uploads are staged in, "upload" when none is set.
	 */
	public String getFileUploadStagingDirectory() {
		String dir = nonEmpty(getString(UPLOAD_DIRECTORY));
		return dir != null ? dir : "upload";
	}

	public int getMaximumUploadFileSize() {
		return getInt(UPLOAD_MAX_SIZE, 100);
	}

	public int getUploadServerQuotaMB() {
		return getInt(UPLOAD_SERVER_QUOTA, 4096);
	}

	public int getUploadSessionQuotaMB() {
		return getInt(UPLOAD_SESSION_QUOTA, 1024);
	}

	public int getUploadMaxFiles() {
		return getInt(UPLOAD_MAX_FILES, 100);
	}

	public int getUploadChunkSizeKB() {
		return getInt(UPLOAD_CHUNK_SIZE, 1024);
	}

	public int getUploadIdleTimeout() {
		return getInt(UPLOAD_IDLE_TIMEOUT, 600);
	}

	public int getUploadStartTimeout() {
		return getInt(UPLOAD_START_TIMEOUT, 60);
	}

	public int getUploadMaxPause() {
		return getInt(UPLOAD_MAX_PAUSE, 3600);
	}

	/**
	 * @return The media types that may be uploaded, empty when all may.
	 */
	public String getUploadPermittedTypes() {
		String types = getString(UPLOAD_TYPES);
		return types != null ? types.trim() : "";
	}

	/**
	 * Checks the strong-authentication settings of the server ({@value #STRONG_PREFIX}...).
	 *
	 * @return The problems found, null when they are valid or none is set.
	 */
	public String checkStrongAuthentication() {
		return StrongAuthPolicy.checkSource(STRONG_PREFIX, this::getString);
	}

	/** Whether the local IP2Location database service runs. */
	public static final String IP2LOCATION_ENABLED = "$ip2location.enabled";
	/** The token the IP2Location databases are downloaded with (kept as a secret). */
	public static final String IP2LOCATION_TOKEN = "$ip2location.token";
	/** The IP2Location database, by the name of its {@link Database} constant, e.g. DB11_LITE. */
	public static final String IP2LOCATION_DATABASE = "$ip2location.database";
	/** Whether the IPv6 database is downloaded and loaded too. */
	public static final String IP2LOCATION_IPV6 = "$ip2location.ipv6";
	/** Whether the databases are read through memory-mapped files. */
	public static final String IP2LOCATION_MEMORY_MAPPED = "$ip2location.memoryMapped";
	/** The directory of the databases; a relative one is in the server directory. */
	public static final String IP2LOCATION_DATABASE_PATH = "$ip2location.databasePath";
	/** The action on a failure of the service, by the name of its {@link RecoveryConfig.RecoveryAction}. */
	public static final String IP2LOCATION_RECOVERY_ACTION = "$ip2location.recoveryAction";
	/** The consecutive initialization failures before a recovery. */
	public static final String IP2LOCATION_INIT_FAILURE_THRESHOLD = "$ip2location.initFailureThreshold";
	/** The consecutive lookup errors before a recovery. */
	public static final String IP2LOCATION_LOOKUP_ERROR_THRESHOLD = "$ip2location.lookupErrorThreshold";
	/** The automatic recoveries before one must be triggered by hand. */
	public static final String IP2LOCATION_MAX_AUTO_RECOVERY_ATTEMPTS = "$ip2location.maxAutoRecoveryAttempts";
	/** The minutes between two recoveries. */
	public static final String IP2LOCATION_RECOVERY_COOLDOWN_MINUTES = "$ip2location.recoveryCooldownMinutes";
	/** Whether a failed download extraction calls for a recovery. */
	public static final String IP2LOCATION_RECOVER_ON_DOWNLOAD_FAILURE = "$ip2location.recoverOnDownloadFailure";
	/** Whether a corrupt database calls for a recovery. */
	public static final String IP2LOCATION_RECOVER_ON_CORRUPTION = "$ip2location.recoverOnCorruption";
	/** Whether transient download errors are reported too. */
	public static final String IP2LOCATION_NOTIFY_ON_TRANSIENT_ERRORS = "$ip2location.notifyOnTransientErrors";
	/** Whether the region location web providers are used. */
	public static final String GEO_WEB_PROVIDERS = "$geo.webProviders";
	/** Whether the region of the client sessions is logged. */
	public static final String GEO_SESSION_LOG = "$geo.sessionLog";
	/** The number of device positions kept per user. */
	public static final String MAX_LOCATION_HISTORY = "$maxLocationHistory";

	public boolean isIP2LocationEnabled() {
		return getBool(IP2LOCATION_ENABLED, false);
	}

	/**
	 * @return The download token of the IP2Location databases, empty when none is set.
	 */
	public String getIP2LocationToken() {
		String token = nonEmpty(getString(IP2LOCATION_TOKEN));
		return token != null ? token : "";
	}

	/**
	 * @return The IP2Location database, DB11_LITE when none or an unknown one is set.
	 */
	public Database getIP2LocationDatabase() {
		try {
			return Database.valueOf(getString(IP2LOCATION_DATABASE, Database.DB11_LITE.name()).trim());
		} catch (IllegalArgumentException e) {
			return Database.DB11_LITE;
		}
	}

	public boolean isIP2LocationIPv6Enabled() {
		return getBool(IP2LOCATION_IPV6, false);
	}

	public boolean isIP2LocationMemoryMapped() {
		return getBool(IP2LOCATION_MEMORY_MAPPED, false);
	}

	/**
	 * @return The directory of the IP2Location databases, "ip2location" when none is set.
	 */
	public String getIP2LocationDatabasePath() {
		String path = nonEmpty(getString(IP2LOCATION_DATABASE_PATH));
		return path != null ? path : "ip2location";
	}

	/**
	 * @return The action on a failure of the IP2Location service, NOTIFY_ONLY when none or an
	 *         unknown one is set.
	 */
	public RecoveryConfig.RecoveryAction getIP2LocationRecoveryAction() {
		try {
			return RecoveryConfig.RecoveryAction.valueOf(getString(IP2LOCATION_RECOVERY_ACTION, "").trim());
		} catch (IllegalArgumentException e) {
			return RecoveryConfig.RecoveryAction.NOTIFY_ONLY;
		}
	}

	public int getIP2LocationInitFailureThreshold() {
		return getInt(IP2LOCATION_INIT_FAILURE_THRESHOLD, RecoveryConfig.DEFAULT_INIT_FAILURE_THRESHOLD);
	}

	public int getIP2LocationLookupErrorThreshold() {
		return getInt(IP2LOCATION_LOOKUP_ERROR_THRESHOLD, RecoveryConfig.DEFAULT_LOOKUP_ERROR_THRESHOLD);
	}

	public int getIP2LocationMaxAutoRecoveryAttempts() {
		return getInt(IP2LOCATION_MAX_AUTO_RECOVERY_ATTEMPTS, RecoveryConfig.DEFAULT_MAX_AUTO_RECOVERY_ATTEMPTS);
	}

	public int getIP2LocationRecoveryCooldownMinutes() {
		return getInt(IP2LOCATION_RECOVERY_COOLDOWN_MINUTES, RecoveryConfig.DEFAULT_AUTO_RECOVERY_COOLDOWN_MINUTES);
	}

	public boolean isIP2LocationRecoverOnDownloadFailure() {
		return getBool(IP2LOCATION_RECOVER_ON_DOWNLOAD_FAILURE, false);
	}

	public boolean isIP2LocationRecoverOnCorruption() {
		return getBool(IP2LOCATION_RECOVER_ON_CORRUPTION, true);
	}

	public boolean isIP2LocationNotifyOnTransientErrors() {
		return getBool(IP2LOCATION_NOTIFY_ON_TRANSIENT_ERRORS, false);
	}

	public boolean isGeoWebProvidersEnabled() {
		return getBool(GEO_WEB_PROVIDERS, false);
	}

	public boolean isGeoSessionLogEnabled() {
		return getBool(GEO_SESSION_LOG, false);
	}

	/**
	 * @return The number of device positions kept per user.
	 */
	public int getMaximumGeolocationHistorySizePerUser() {
		return getInt(MAX_LOCATION_HISTORY, 100);
	}

	/** Whether a device may keep its user signed in. */
	public static final String STAY_SIGNED_IN = "$signIn.staySignedIn";
	/** The days a device keeps its user signed in from the last use. */
	public static final String STAY_SIGNED_IN_DAYS = "$signIn.staySignedInDays";
	/** The days the sign-in records, failed sign-ins and security events are kept. */
	public static final String SIGN_IN_RECORD_DAYS = "$signIn.recordDays";
	/** The minutes between two mails about failed sign-ins to an account. */
	public static final String FAILED_SIGN_IN_MAIL_MINUTES = "$signIn.failedMailMinutes";
	/** The warning mails about failed sign-ins to an account in an hour. */
	public static final String FAILED_SIGN_IN_WARNINGS_PER_HOUR = "$signIn.failedWarningsPerHour";
	/** The prefix of the password rules of the administrators: minLength, hasUpperLower, hasDigit, hasSymbol, history. */
	public static final String ADMIN_PASSWORD_PREFIX = "$signIn.adminPassword.";
	/** The prefix of the password rules of the other users. */
	public static final String USER_PASSWORD_PREFIX = "$signIn.userPassword.";

	/** The app ID of the SignIn module, the one module that may sign the users in. */
	public static final String SIGN_IN_MODULE = "$signIn.module";
	/** The app ID of the SignIn module when none is set. */
	public static final String DEFAULT_SIGN_IN_MODULE = "com.galvedor.signin";

	/**
	 * @return The app ID of the SignIn module ({@value #SIGN_IN_MODULE}), the SignIn module of the
	 *         server when none is set.
	 */
	public String getSignInModuleID() {
		String id = nonEmpty(getString(SIGN_IN_MODULE));
		return id != null ? id : DEFAULT_SIGN_IN_MODULE;
	}

	public boolean isStaySignedInEnabled() {
		return getBool(STAY_SIGNED_IN, true);
	}

	public int getStaySignedInDays() {
		return getInt(STAY_SIGNED_IN_DAYS, 30);
	}

	public int getSignInRecordDays() {
		return getInt(SIGN_IN_RECORD_DAYS, 90);
	}

	public int getFailedSignInMailMinutes() {
		return getInt(FAILED_SIGN_IN_MAIL_MINUTES, 15);
	}

	public int getFailedSignInWarningsPerHour() {
		return getInt(FAILED_SIGN_IN_WARNINGS_PER_HOUR, 3);
	}

	/**
	 * @return The password rules of the administrators: by default 12 characters mixing upper
	 *         case, lower case and digits, not one of the last 5.
	 */
	public PasswordPolicy getAdministratorPasswordPolicy() {
		return passwordPolicy(ADMIN_PASSWORD_PREFIX, 12, true, 5);
	}

	/**
	 * @return The password rules of the other users: by default 8 characters.
	 */
	public PasswordPolicy getUserPasswordPolicy() {
		return passwordPolicy(USER_PASSWORD_PREFIX, 8, false, 0);
	}

	/**
	 * Drops the password policies made from the settings, after a change of their rules: they are
	 * made from the settings at each call, so none is kept.
	 */
	public void dropPasswordPolicies() {
	}

	private PasswordPolicy passwordPolicy(String prefix, int minLength, boolean mixed, int history) {
		int kinds = 1 + (getBool(prefix + "hasUpperLower", mixed) ? 1 : 0) + (getBool(prefix + "hasDigit", mixed) ? 1 : 0)
				+ (getBool(prefix + "hasSymbol", false) ? 1 : 0);
		return new PasswordPolicy(getInt(prefix + "minLength", minLength), kinds, getInt(prefix + "history", history));
	}

	private static String nonEmpty(String s) {
		if (s != null) {
			s = s.trim();
		}
		return s == null || s.isEmpty() ? null : s;
	}
}
