package com.galvedor.server.user.mfa;

import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.prop.ServerAppConfig;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.StrongAuthPolicy;

import java.util.function.UnaryOperator;

/**
 * The sign-in rules of the applications. A rule is read from the custom values of the application's
 * module, else of its server configuration environment, else from the server setting of the same
 * key with a leading "$", else {@link SignInPolicy#DEFAULT} gives it.
 */
public final class SignInPolicies {

	/** Whether users need a second factor: the ordinal of {@link SignInPolicy.SecondFactor}. */
	public static final String SECOND_FACTOR = "signIn.secondFactor";
	/** Whether administrators need a second factor whatever the users need: 1 or 0. */
	public static final String SECOND_FACTOR_ADMINISTRATORS = "signIn.secondFactorAdministrators";
	/** The second-step methods, separated by commas. */
	public static final String METHODS = "signIn.methods";
	/** The days a device may skip the second step. */
	public static final String TRUST_DEVICE_DAYS = "signIn.trustDeviceDays";
	/** Whether visitors may create accounts: 1 or 0. */
	public static final String SELF_SIGN_UP = "signIn.selfSignUp";
	/** The support contact. */
	public static final String SUPPORT = "signIn.support";
	/** The prefix of the strong-authentication values of a module or an environment. */
	public static final String STRONG_PREFIX = "signIn.strong.";

	/**
	 * The strong authentication of an application.
	 *
	 * @param policy the policy, {@link StrongAuthPolicy#OFF} when it fails
	 * @param problem why the definition cannot be used, null when it can
	 */
	public record Strong(StrongAuthPolicy policy, String problem) {
		public boolean isFailed() {
			return problem != null;
		}
	}

	private SignInPolicies() {
	}

	/**
	 * @param app the application, null for the server's rules alone
	 * @return the sign-in rules of the application
	 */
	public static SignInPolicy of(AppFactory app) {
		return of(valuesOf(app));
	}

	/**
	 * @param value the values of the rules by their keys
	 * @return the sign-in rules of the values
	 */
	static SignInPolicy of(UnaryOperator<String> value) {
		SignInPolicy d = SignInPolicy.DEFAULT;
		int secondFactor = number(value.apply(SECOND_FACTOR), d.secondFactor().ordinal());
		String support = value.apply(SUPPORT);
		return new SignInPolicy(
				SignInPolicy.SecondFactor.values()[Math.clamp(secondFactor, 0, SignInPolicy.SecondFactor.values().length - 1)],
				number(value.apply(SECOND_FACTOR_ADMINISTRATORS), d.secondFactorAdministrators() ? 1 : 0) != 0,
				SignInPolicy.methodsOf(value.apply(METHODS)), Math.max(0, number(value.apply(TRUST_DEVICE_DAYS), d.trustDeviceDays())),
				number(value.apply(SELF_SIGN_UP), d.selfSignUp() ? 1 : 0) != 0,
				support != null && !support.isBlank() ? support.trim() : d.support());
	}

	/**
	 * The strong authentication an application would have: the server's settings, over them the
	 * values of the application's environment and module, over them its own definition.
	 *
	 * @param app the application
	 * @param settings the server settings to take instead of the stored ones, null for those
	 * @param candidate the application's definition to take instead of its stored one, null for that
	 * @return the policy, or why it cannot be had
	 */
	public static Strong strongCandidate(AppFactory app, UnaryOperator<String> settings, StrongAuthPolicy.Source candidate) {
		try {
			ServerSettings ss = ServerShell.getInstance().getServerSettings();
			StrongAuthPolicy.Source source = StrongAuthPolicy.Source.parse(ServerSettings.STRONG_PREFIX,
					settings != null ? settings : ss::getString);
			ServerConfigEnvProps env = app.getServerConfigEnvProps();
			if (env != null)
				source = source.combine(StrongAuthPolicy.Source.parse(STRONG_PREFIX, env::getCustomAppValue));
			ModuleProjectSettings module = app.getModuleSettings();
			if (module != null)
				source = source.combine(StrongAuthPolicy.Source.parse(STRONG_PREFIX, module::getCustomAppValue));
			if (candidate == null) {
				ServerAppConfig config = ServerAppConfig.of(app);
				candidate = config != null ? config.getStrongSource() : StrongAuthPolicy.Source.NONE;
			}
			return new Strong(StrongAuthPolicy.resolve(source.combine(candidate)), null);
		} catch (IllegalArgumentException e) {
			return new Strong(StrongAuthPolicy.OFF, e.getMessage());
		}
	}

	/** @return the sign-in values of an application: of its module and environment, then of the server settings */
	public static UnaryOperator<String> valuesOf(AppFactory app) {
		ServerShell shell = ServerShell.getInstance();
		return valuesOf(app, shell != null ? shell.getServerSettings() : null);
	}

	// The values of the application's module and environment, then of the server settings
	static UnaryOperator<String> valuesOf(AppFactory app, ServerSettings ss) {
		ModuleProjectSettings module = app != null ? app.getModuleSettings() : null;
		ServerConfigEnvProps env = app != null ? app.getServerConfigEnvProps() : null;
		return key -> {
			String v = module != null ? module.getCustomAppValue(key) : null;
			if (v == null && env != null)
				v = env.getCustomAppValue(key);
			if (v == null && ss != null)
				v = ss.getString("$" + key);
			return v;
		};
	}

	private static int number(String value, int otherwise) {
		try {
			return value != null && !value.isBlank() ? Integer.parseInt(value.trim()) : otherwise;
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
