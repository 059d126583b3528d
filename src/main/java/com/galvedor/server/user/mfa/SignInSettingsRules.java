package com.galvedor.server.user.mfa;

import com.galvedor.SystemConfig;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringMapProp;
import com.galvedor.security.SecurityEventKind;
import com.galvedor.security.SecuritySeverity;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.user.SecurityEventLog;
import com.galvedor.server.user.passkey.PasskeySettings;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.StrongAuthPolicy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * The sign-in settings an administrator changes: where each is kept, its default, its check,
 * whether a change lowers the protection or has a consequence to confirm, and the value in
 * effect for an application. The server-wide settings are kept in the server settings under
 * "$" and their key, the password rules under the prefixes of {@link ServerSettings}, and the
 * passkey settings in the custom application values of an environment.
 */
public final class SignInSettingsRules {

	/** The type of the value of a setting. */
	public enum Kind {
		/** A whole number. */
		INT,
		/** A number out of a few choices. */
		CHOICE,
		/** true or false. */
		BOOL,
		/** true or false, or not set for the default. */
		FLAG,
		/** A text. */
		TEXT
	}

	/** Where a setting is kept. */
	public enum Level {
		SERVER, STRONG, ADMIN_POLICY, USER_POLICY, ENVIRONMENT
	}

	/** What a change makes happen, which the administrator confirms first. */
	public enum Consequence {
		/** The passkeys registered for the old relying party can no longer be used. */
		RP_ID_CHANGED,
		/** No device is trusted any more: every sign-in takes the second step. */
		TRUST_NONE,
		/** No device keeps its user signed in any more. */
		STAY_SIGNED_IN_OFF
	}

	// A higher value protects more (1), less (-1), or the order does not matter (0); for a list,
	// -1 means an added entry protects less.
	private static final int UP = 1, DOWN = -1, NONE = 0;

	/** The sign-in settings. */
	public enum Setting {
		SECOND_FACTOR(Level.SERVER, SignInPolicies.SECOND_FACTOR, Kind.CHOICE,
				String.valueOf(SignInPolicy.DEFAULT.secondFactor().ordinal()), 0, 2, UP),
		SECOND_FACTOR_ADMINISTRATORS(Level.SERVER, SignInPolicies.SECOND_FACTOR_ADMINISTRATORS, Kind.CHOICE,
				SignInPolicy.DEFAULT.secondFactorAdministrators() ? "1" : "0", 0, 1, UP),
		METHODS(Level.SERVER, SignInPolicies.METHODS, Kind.TEXT, String.join(", ", SignInPolicy.DEFAULT_METHODS), 0, 0, DOWN),
		TRUST_DEVICE_DAYS(Level.SERVER, SignInPolicies.TRUST_DEVICE_DAYS, Kind.INT,
				String.valueOf(SignInPolicy.DEFAULT.trustDeviceDays()), 0, 3650, DOWN),
		// The defaults of ServerSettings.isStaySignedInEnabled and getStaySignedInDays
		STAY_SIGNED_IN(Level.SERVER, ServerSettings.STAY_SIGNED_IN.substring(1), Kind.BOOL, "true", 0, 0, DOWN),
		STAY_SIGNED_IN_DAYS(Level.SERVER, ServerSettings.STAY_SIGNED_IN_DAYS.substring(1), Kind.INT, "30", 1, 3650, DOWN),
		SELF_SIGN_UP(Level.SERVER, SignInPolicies.SELF_SIGN_UP, Kind.BOOL, String.valueOf(SignInPolicy.DEFAULT.selfSignUp()), 0, 0, DOWN),
		/** -1 never, 0 at once, else after that many days. */
		EMAIL_VERIFICATION_DAYS(Level.SERVER, "signIn.emailVerificationDays", Kind.INT, "-1", -1, 3650, NONE),
		PRIVACY_URL(Level.SERVER, "signIn.privacyURL", Kind.TEXT, null, 0, 0, NONE),
		TERMS_URL(Level.SERVER, "signIn.termsURL", Kind.TEXT, null, 0, 0, NONE),
		SUPPORT(Level.SERVER, SignInPolicies.SUPPORT, Kind.TEXT, null, 0, 0, NONE),
		STRONG_COUNT(Level.STRONG, "count", Kind.INT, null, 0, StrongAuthPolicy.FACTORS.size(), UP),
		STRONG_FACTORS(Level.STRONG, "factors", Kind.TEXT, null, 0, 0, NONE),
		STRONG_MANDATORY(Level.STRONG, "mandatory", Kind.TEXT, null, 0, 0, NONE),
		STRONG_DEVICE(Level.STRONG, "device", Kind.TEXT, null, 0, 0, NONE),
		STRONG_FLOOR(Level.STRONG, "floor", Kind.INT, null, 0, StrongAuthPolicy.FACTORS.size(), UP),
		STRONG_WHO(Level.STRONG, "who", Kind.TEXT, null, 0, 0, NONE),
		// The defaults of ServerSettings.getAdministratorPasswordPolicy and getUserPasswordPolicy
		ADMIN_MIN_LENGTH(Level.ADMIN_POLICY, "minLength", Kind.INT, "12", 1, 256, UP),
		ADMIN_HAS_DIGIT(Level.ADMIN_POLICY, "hasDigit", Kind.BOOL, "true", 0, 0, UP),
		ADMIN_HAS_SYMBOL(Level.ADMIN_POLICY, "hasSymbol", Kind.BOOL, "false", 0, 0, UP),
		ADMIN_HAS_UPPER_LOWER(Level.ADMIN_POLICY, "hasUpperLower", Kind.BOOL, "true", 0, 0, UP),
		ADMIN_ADVANCED(Level.ADMIN_POLICY, "advanced", Kind.BOOL, "false", 0, 0, UP),
		ADMIN_HISTORY(Level.ADMIN_POLICY, "history", Kind.INT, "5", 0, 100, UP),
		ADMIN_NO_CHANGES(Level.ADMIN_POLICY, "noChanges", Kind.BOOL, "false", 0, 0, UP),
		USER_MIN_LENGTH(Level.USER_POLICY, "minLength", Kind.INT, "8", 1, 256, UP),
		USER_HAS_DIGIT(Level.USER_POLICY, "hasDigit", Kind.BOOL, "false", 0, 0, UP),
		USER_HAS_SYMBOL(Level.USER_POLICY, "hasSymbol", Kind.BOOL, "false", 0, 0, UP),
		USER_HAS_UPPER_LOWER(Level.USER_POLICY, "hasUpperLower", Kind.BOOL, "false", 0, 0, UP),
		USER_ADVANCED(Level.USER_POLICY, "advanced", Kind.BOOL, "false", 0, 0, UP),
		USER_HISTORY(Level.USER_POLICY, "history", Kind.INT, "0", 0, 100, UP),
		USER_NO_CHANGES(Level.USER_POLICY, "noChanges", Kind.BOOL, "false", 0, 0, UP),
		PASSKEYS(Level.ENVIRONMENT, PasskeySettings.KEY_ENABLED, Kind.FLAG, "true", 0, 0, UP),
		RP_ID(Level.ENVIRONMENT, PasskeySettings.KEY_RP_ID, Kind.TEXT, null, 0, 0, NONE),
		RP_NAME(Level.ENVIRONMENT, PasskeySettings.KEY_RP_NAME, Kind.TEXT, null, 0, 0, NONE),
		ORIGINS(Level.ENVIRONMENT, PasskeySettings.KEY_ORIGINS, Kind.TEXT, null, 0, 0, DOWN),
		RELATED_ORIGINS(Level.ENVIRONMENT, PasskeySettings.KEY_RELATED, Kind.TEXT, null, 0, 0, DOWN),
		REQUIRE_PASSKEY(Level.ENVIRONMENT, PasskeySettings.KEY_REQUIRE, Kind.FLAG, "false", 0, 0, UP),
		IOS_APPS(Level.ENVIRONMENT, PasskeySettings.KEY_IOS_APPS, Kind.TEXT, null, 0, 0, DOWN),
		ANDROID_APPS(Level.ENVIRONMENT, PasskeySettings.KEY_ANDROID_APPS, Kind.TEXT, null, 0, 0, DOWN);

		/** The key: of the server settings without its "$" or prefix, of the custom values of an environment. */
		public final String key;
		public final Kind kind;
		public final Level level;
		private final String defaultValue;
		private final int min, max, order;

		Setting(Level level, String key, Kind kind, String defaultValue, int min, int max, int order) {
			this.level = level;
			this.key = key;
			this.kind = kind;
			this.defaultValue = defaultValue;
			this.min = min;
			this.max = max;
			this.order = order;
		}

		/**
		 * @return the name the setting is kept under: in the server settings with its "$" or
		 *         prefix, in an environment its key
		 */
		public String fullKey() {
			return switch (level) {
				case SERVER -> "$" + key;
				case STRONG -> ServerSettings.STRONG_PREFIX + key;
				case ADMIN_POLICY -> ServerSettings.ADMIN_PASSWORD_PREFIX + key;
				case USER_POLICY -> ServerSettings.USER_PASSWORD_PREFIX + key;
				case ENVIRONMENT -> key;
			};
		}

		/**
		 * @return whether the setting is a passkey setting of an environment
		 */
		public boolean isPasskey() {
			return level == Level.ENVIRONMENT;
		}
	}

	/** The effective value of a setting for an application, and where it comes from. */
	public record Effective(String value, String source) {
	}

	/** The settings of the whole server, of the password rules, and of each environment. */
	public static final List<Setting> SERVER_SETTINGS = of(Level.SERVER), ADMIN_POLICY_SETTINGS = of(Level.ADMIN_POLICY),
			USER_POLICY_SETTINGS = of(Level.USER_POLICY), ENVIRONMENT_SETTINGS = of(Level.ENVIRONMENT);

	private static final List<Setting> STRONG_SETTINGS = of(Level.STRONG);

	/** The second-step methods a user can be offered. */
	private static final Set<String> METHOD_NAMES = Set.of("passkey", "totp", "recovery");

	private SignInSettingsRules() {
	}

	/**
	 * @return whether the server runs from its sources rather than from a built product
	 */
	public static boolean isDevelopmentMode() {
		return SystemConfig.isDevelopmentMode;
	}

	/**
	 * @return the value of a setting as it is kept, null when it is not set
	 * @param env the environment of a passkey setting, else not used
	 */
	public static String current(ServerSettings ss, ServerConfigEnvProps env, Setting s) {
		String v;
		if (s.isPasskey())
			v = env != null ? env.getCustomAppValue(s.key) : null;
		else
			v = ss.getString(s.fullKey());
		if (v == null || v.isBlank())
			return null;
		// Self sign-up is kept as 1 or 0, as SignInPolicies reads it
		if (s == Setting.SELF_SIGN_UP)
			return String.valueOf(!v.trim().equals("0"));
		return v;
	}

	/**
	 * Writes a setting; null removes it, so that its default applies.
	 *
	 * @param env the environment of a passkey setting, else not used
	 */
	public static void write(ServerSettings ss, ServerConfigEnvProps env, Setting s, String value) throws PropException {
		if (s == Setting.SELF_SIGN_UP && value != null)
			value = Boolean.parseBoolean(value) ? "1" : "0";
		if (!s.isPasskey()) {
			if (value == null)
				ss.removeProp(s.fullKey());
			else
				ss.setString(s.fullKey(), value);
			return;
		}
		StringMapProp custom = env.getProp(ServerConfigEnvProps.CUSTOM_APP_SETTINGS, StringMapProp.class);
		if (custom == null) {
			if (value == null)
				return;
			custom = new StringMapProp(Atom.get(ServerConfigEnvProps.CUSTOM_APP_SETTINGS));
			env.addProp(custom);
		}
		custom.put(s.key, value);
	}

	/**
	 * @return the default of a setting, null for a setting that has none
	 */
	public static String defaultOf(Setting s) {
		return s.defaultValue;
	}

	/**
	 * @return the value, or the default when it is null
	 */
	public static String effective(Setting s, String value) {
		return value != null ? value : s.defaultValue;
	}

	/**
	 * Checks a value of a setting.
	 *
	 * @param value the value, null for the default
	 * @return why the value is refused, null when it is not
	 */
	public static String check(Setting s, String value) {
		if (value == null)
			return null;
		switch (s.kind) {
			case INT, CHOICE:
				int n;
				try {
					n = Integer.parseInt(value.trim());
				} catch (NumberFormatException e) {
					return "\"" + value + "\" is not a number";
				}
				return n < s.min || n > s.max ? n + " is not from " + s.min + " to " + s.max : null;
			case BOOL:
				return value.equals("true") || value.equals("false") ? null : "\"" + value + "\" is neither true nor false";
			default:
				break;
		}
		if (s.isPasskey()) {
			// The value is read alone; its problems are those that name its key
			UnaryOperator<String> alone = k -> k.equals(s.key) ? value : null;
			// The related origins are read only with a relying party; any will do, as they
			// belong to other domains
			if (s == Setting.RELATED_ORIGINS)
				alone = k -> k.equals(s.key) ? value : k.equals(PasskeySettings.KEY_RP_ID) ? "localhost" : null;
			return passkeyProblems(alone, k -> null, null, null).get(s.key);
		}
		return switch (s) {
			case METHODS -> {
				for (String m : SignInPolicy.methodsOf(value))
					if (!METHOD_NAMES.contains(m))
						yield "\"" + m + "\" is not one of " + METHOD_NAMES;
				yield null;
			}
			case PRIVACY_URL, TERMS_URL -> {
				try {
					URI uri = new URI(value.trim());
					yield (("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null)
							? null : "\"" + value + "\" is not an http or https address";
				} catch (URISyntaxException e) {
					yield "\"" + value + "\" is not an address: " + e.getReason();
				}
			}
			default -> null;
		};
	}

	/**
	 * Whether a change lowers the protection, judged against the second-step settings in effect:
	 * the methods and the trusted devices matter only where a second step is taken, and the second
	 * step of the administrators only where the users do not need it anyway.
	 *
	 * @param oldValue the value kept, null for the default
	 * @param newValue the new value, null for the default
	 * @param secondFactor the value kept of {@link Setting#SECOND_FACTOR}
	 * @param secondFactorAdministrators the value kept of {@link Setting#SECOND_FACTOR_ADMINISTRATORS}
	 */
	public static boolean lowersProtection(Setting s, String oldValue, String newValue, String secondFactor,
			String secondFactorAdministrators) {
		String o = effective(s, oldValue), n = effective(s, newValue);
		if (s.order == NONE && s != Setting.EMAIL_VERIFICATION_DAYS || same(o, n))
			return false;
		String users = effective(Setting.SECOND_FACTOR, secondFactor);
		switch (s) {
			case SECOND_FACTOR_ADMINISTRATORS:
				if (String.valueOf(SignInPolicy.SecondFactor.REQUIRED.ordinal()).equals(users))
					return false;
				break;
			case METHODS, TRUST_DEVICE_DAYS:
				if (String.valueOf(SignInPolicy.SecondFactor.OFF.ordinal()).equals(users)
						&& !"1".equals(effective(Setting.SECOND_FACTOR_ADMINISTRATORS, secondFactorAdministrators)))
					return false;
				break;
			case EMAIL_VERIFICATION_DAYS:
				// Never (-1) is the latest
				return later(n) > later(o);
			default:
				break;
		}
		switch (s.kind) {
			case INT, CHOICE:
				try {
					int a = Integer.parseInt(o.trim()), b = Integer.parseInt(n.trim());
					return s.order == UP ? b < a : b > a;
				} catch (NumberFormatException | NullPointerException e) {
					return false;
				}
			case BOOL, FLAG:
				boolean a = Boolean.parseBoolean(o), b = Boolean.parseBoolean(n);
				return s.order == UP ? a && !b : !a && b;
			default:
				// A list: an added entry protects less
				Set<String> before = entries(s, o);
				for (String e : entries(s, n))
					if (!before.contains(e))
						return true;
				return false;
		}
	}

	/**
	 * The consequence of a change of the value in effect, to be confirmed before it applies.
	 *
	 * @return the consequence, null when there is none
	 */
	public static Consequence consequence(Setting s, String oldEffective, String newEffective) {
		if (same(oldEffective, newEffective))
			return null;
		return switch (s) {
			case RP_ID -> oldEffective != null && !oldEffective.isEmpty() ? Consequence.RP_ID_CHANGED : null;
			case TRUST_DEVICE_DAYS -> "0".equals(newEffective) ? Consequence.TRUST_NONE : null;
			case STAY_SIGNED_IN -> "false".equals(newEffective) ? Consequence.STAY_SIGNED_IN_OFF : null;
			default -> null;
		};
	}

	/**
	 * Whether the administrators would be locked out of an application: they must take a second
	 * step, and none of its methods can be set up there.
	 *
	 * @param serverValues the server-wide values by their keys
	 * @param envValues the custom values of the application's environment
	 * @param appValues the values of the application's module
	 * @param externalUrl the external URL of the server, may be null
	 * @param appId the application
	 * @return why they would be locked out, null when they would not
	 */
	public static String lockOut(UnaryOperator<String> serverValues, UnaryOperator<String> envValues,
			UnaryOperator<String> appValues, String externalUrl, String appId) {
		// The order of SignInPolicies: the module, the environment, then the server
		UnaryOperator<String> values = k -> {
			String v = appValues.apply(k);
			if (v == null)
				v = envValues.apply(k);
			return v != null ? v : serverValues.apply(k);
		};
		SignInPolicy policy = SignInPolicies.of(values);
		if (policy.secondFactor() != SignInPolicy.SecondFactor.REQUIRED && !policy.secondFactorAdministrators())
			return null;
		PasskeySettings passkeys = PasskeySettings.resolve(appValues, envValues, externalUrl, appId);
		if (!policy.enrolmentChoices(passkeys.enabled).isEmpty())
			return null;
		return "The administrators of " + (appId != null ? appId : "the server") + " must take a second step, but none of its methods ("
				+ String.join(", ", policy.methods()) + ") can be set up" + (passkeys.enabled ? "" : " while passkeys are off");
	}

	/**
	 * The default of a passkey setting: its value when it is not set, the others as they are.
	 *
	 * @param values the custom values of the application's module or environment
	 * @param fallback the values read when those are not set
	 * @param externalUrl the external URL of the server, may be null
	 * @param appName the name of the application, may be null
	 * @return the default, empty when there is none
	 */
	public static String passkeyDefault(Setting s, UnaryOperator<String> values, UnaryOperator<String> fallback,
			String externalUrl, String appName) {
		if (s.kind == Kind.FLAG)
			return s.defaultValue;
		PasskeySettings p = PasskeySettings.resolve(k -> k.equals(s.key) ? null : values.apply(k),
				k -> k.equals(s.key) ? null : fallback.apply(k), externalUrl, appName);
		return switch (s) {
			case RP_ID -> p.rpId != null ? p.rpId : "";
			case RP_NAME -> p.rpName;
			case ORIGINS -> {
				Set<String> origins = new LinkedHashSet<>(p.origins);
				origins.removeAll(p.relatedOrigins);
				yield String.join(", ", origins);
			}
			default -> "";
		};
	}

	/**
	 * The problems of passkey settings read together.
	 *
	 * @return the problems by the keys of the settings that have them
	 */
	public static Map<String, String> passkeyProblems(UnaryOperator<String> values, UnaryOperator<String> fallback,
			String externalUrl, String appName) {
		Map<String, String> problems = new LinkedHashMap<>();
		for (String problem : PasskeySettings.resolve(values, fallback, externalUrl, appName).problems)
			for (Setting s : ENVIRONMENT_SETTINGS)
				// A problem starts with the key of its setting
				if (problem.startsWith(s.key + " ") || problem.startsWith(s.key + ":")) {
					problems.merge(s.key, problem, (a, b) -> a + "; " + b);
					break;
				}
		return problems;
	}

	/**
	 * @return the value in effect of a sign-in setting for an application, and where it comes
	 *         from: "application", "environment", "server" or "default"
	 */
	public static Effective effectiveOf(Setting s, ServerSettings ss, AppFactory app) {
		UnaryOperator<String> values = SignInPolicies.valuesOf(app, ss);
		SignInPolicy policy = SignInPolicies.of(values);
		String value = switch (s) {
			case SECOND_FACTOR -> String.valueOf(policy.secondFactor().ordinal());
			case SECOND_FACTOR_ADMINISTRATORS -> policy.secondFactorAdministrators() ? "1" : "0";
			case METHODS -> String.join(", ", policy.methods());
			case TRUST_DEVICE_DAYS -> String.valueOf(policy.trustDeviceDays());
			case SELF_SIGN_UP -> String.valueOf(policy.selfSignUp());
			default -> {
				String v = values.apply(s.key);
				yield v != null && !v.isBlank() ? v.trim() : s.defaultValue != null ? s.defaultValue : "";
			}
		};
		return new Effective(value, sourceOf(s.key, app, current(ss, null, s) != null));
	}

	/**
	 * @return the relying-party id of the passkeys of an application, empty when it has none, and
	 *         where it comes from
	 */
	public static Effective effectiveRpId(AppFactory app) {
		PasskeySettings passkeys = PasskeySettings.of(app);
		return new Effective(passkeys.rpId != null ? passkeys.rpId : "", sourceOf(Setting.RP_ID.key, app, passkeys.rpId != null));
	}

	/**
	 * @return the strong authentication of the server settings
	 * @throws IllegalArgumentException for a setting that is not valid
	 */
	public static StrongAuthPolicy.Source strongSource(ServerSettings ss) {
		return StrongAuthPolicy.Source.parse(ServerSettings.STRONG_PREFIX, ss::getString);
	}

	/**
	 * @return the server settings of a strong authentication, by their names, as
	 *         {@link SignInPolicies#strongCandidate} reads them
	 */
	public static UnaryOperator<String> strongValues(StrongAuthPolicy.Source source) {
		Map<String, String> values = new LinkedHashMap<>();
		for (Setting s : STRONG_SETTINGS) {
			String v = switch (s) {
				case STRONG_COUNT -> source.count() != null ? source.count().toString() : null;
				case STRONG_FACTORS -> source.factors() != null && !source.factors().isEmpty() ? String.join(",", source.factors()) : null;
				// An empty set of mandatory factors is "-"
				case STRONG_MANDATORY -> source.mandatory() == null ? null : source.mandatory().isEmpty() ? "-" : String.join(",", source.mandatory());
				case STRONG_DEVICE -> source.device() != null ? source.device().name().toLowerCase(Locale.ROOT) : null;
				case STRONG_FLOOR -> source.floor() != null ? source.floor().toString() : null;
				default -> source.who() != null ? source.who().name().toLowerCase(Locale.ROOT) : null;
			};
			if (v != null)
				values.put(s.fullKey(), v);
		}
		return values::get;
	}

	/**
	 * Writes the strong authentication of the server; a part not set is removed.
	 *
	 * @return the values kept before, of each of its settings
	 */
	public static Map<Setting, String> writeStrong(ServerSettings ss, StrongAuthPolicy.Source source) throws PropException {
		Map<Setting, String> before = new LinkedHashMap<>();
		UnaryOperator<String> values = strongValues(source);
		for (Setting s : STRONG_SETTINGS) {
			before.put(s, current(ss, null, s));
			write(ss, null, s, values.apply(s.fullKey()));
		}
		return before;
	}

	/**
	 * Whether a strong authentication protects less than another: it needs fewer factors, fewer
	 * on a client that cannot give all, fewer mandatory ones, counts more factors, or applies to
	 * fewer users.
	 */
	public static boolean strongLowers(StrongAuthPolicy.Source before, StrongAuthPolicy.Source after) {
		StrongAuthPolicy b = StrongAuthPolicy.unchecked(before), a = StrongAuthPolicy.unchecked(after);
		if (b.isOff())
			return false;
		if (a.isOff())
			return true;
		return a.count() < b.count() || least(a) < least(b) || !a.mandatory().containsAll(b.mandatory())
				|| !b.factors().containsAll(a.factors())
				|| b.who() == StrongAuthPolicy.Who.ALL && a.who() == StrongAuthPolicy.Who.ADMINISTRATORS;
	}

	/**
	 * Keeps a change of a setting in the security event log.
	 *
	 * @param envName the environment of a passkey setting, else null
	 * @param who the administrator who made it
	 * @param lowers whether it lowers the protection
	 */
	public static void audit(Setting s, String envName, String oldValue, String newValue, String who, boolean lowers) {
		SecurityEventLog.getInstance().log(lowers ? SecuritySeverity.WARNING : SecuritySeverity.INFO,
				SecurityEventKind.SIGN_IN_SETTING_CHANGED,
				s.fullKey() + (envName != null ? " of the environment \"" + envName + "\"" : "") + ": " + shown(oldValue) + " -> "
						+ shown(newValue) + (lowers ? ", which lowers the protection" : ""),
				new SecurityEventLog.Context(null, who, null, null, null, null));
	}

	// The number of factors that suffice on any client
	private static int least(StrongAuthPolicy p) {
		return p.device() == StrongAuthPolicy.Device.STRICT ? p.count() : p.floor();
	}

	// Where the value of a key for an application comes from
	private static String sourceOf(String key, AppFactory app, boolean server) {
		ModuleProjectSettings module = app.getModuleSettings();
		ServerConfigEnvProps env = app.getServerConfigEnvProps();
		if (module != null && !blank(module.getCustomAppValue(key)))
			return "application";
		if (env != null && !blank(env.getCustomAppValue(key)))
			return "environment";
		return server ? "server" : "default";
	}

	// The days until the e-mail address must be verified; never is the latest
	private static int later(String days) {
		try {
			int n = Integer.parseInt(days.trim());
			return n < 0 ? Integer.MAX_VALUE : n;
		} catch (NumberFormatException | NullPointerException e) {
			return Integer.MAX_VALUE;
		}
	}

	// The entries of a list setting
	private static Set<String> entries(Setting s, String value) {
		if (s == Setting.METHODS)
			return SignInPolicy.methodsOf(value);
		Set<String> entries = new LinkedHashSet<>();
		if (value != null)
			for (String e : value.split("[\\s,]+"))
				if (!e.isEmpty())
					entries.add(e);
		return entries;
	}

	private static List<Setting> of(Level level) {
		List<Setting> settings = new ArrayList<>();
		for (Setting s : Setting.values())
			if (s.level == level)
				settings.add(s);
		return List.copyOf(settings);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static boolean blank(String s) {
		return s == null || s.isBlank();
	}

	private static String shown(String value) {
		return value != null ? value : "(default)";
	}
}
