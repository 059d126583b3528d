/*
 * Runs the server side of an application's SignIn screens: password, passkey and kept-device
 * sign-in, the second step and step-up, password resets and changes, self sign-up, e-mail
 * verification and changes, and the setup of authenticator apps, passkeys and trusted devices.
 * Each client session's progress lives in one private State, which state() stores in the client
 * session information under the class name. A password sign-in goes through afterPassword, which
 * either signs in at once through complete() or records a pending sign-in with pend(). The second
 * step, TOTP or passkey setup and the passkey ceremonies then finish that pending sign-in with
 * complete(). A passkey ceremony must start with startPasskeyAssertion or
 * startPasskeyRegistration, which store a one-use challenge that the matching finish method
 * consumes through expectation().
 */
package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.DeviceParameter;
import com.galvedor.device.SignInPermissions;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.AccountEmailChange;
import com.galvedor.server.user.AccountHold;
import com.galvedor.server.user.AccountMails;
import com.galvedor.server.user.AccountNotices;
import com.galvedor.server.user.AdministratorAccess;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.ClientDeviceName;
import com.galvedor.server.user.ClientPlace;
import com.galvedor.server.user.DeviceTokenStore;
import com.galvedor.server.user.FailedSignInMails;
import com.galvedor.server.user.FailedSignInRecorder;
import com.galvedor.server.user.LockEvents;
import com.galvedor.server.user.MailDelivery;
import com.galvedor.server.user.PasswordResetRequests;
import com.galvedor.server.user.SecurityEventLog;
import com.galvedor.server.user.SignInRecorder;
import com.galvedor.server.user.SourceThrottle;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserAuthenticationInfo;
import com.galvedor.server.user.mfa.SignInPolicies;
import com.galvedor.server.user.mfa.UserMFA;
import com.galvedor.server.user.passkey.CoseKey;
import com.galvedor.server.user.passkey.PasskeyException;
import com.galvedor.server.user.passkey.PasskeySettings;
import com.galvedor.server.user.passkey.PasskeyStore;
import com.galvedor.server.user.passkey.PasskeyVerifier;
import com.galvedor.server.user.passkey.StoredPasskey;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.EmailVerificationState;
import com.galvedor.user.FailedSignInInfo;
import com.galvedor.user.FailedSignInStep;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.MFAProof;
import com.galvedor.user.PasskeyInfo;
import com.galvedor.user.PasskeyRegistration;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.SignInRecordInfo;
import com.galvedor.user.SignedInDevice;
import com.galvedor.user.SigninResult;
import com.galvedor.user.StrongAuthPolicy;
import com.galvedor.user.StrongAuthState;
import com.galvedor.user.TotpEnrolment;
import com.galvedor.user.UserException;
import com.galvedor.user.UserIdentifier;
import com.galvedor.user.UserLocaleString;
import com.galvedor.user.UserProfileInfo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server side of the SignIn screens of an application: signing in by password, passkey or a
 * device kept signed in, the second step, password resets and changes, new accounts, e-mail
 * addresses, the second factors, passkeys and devices of the signed-in user. The state of each
 * client session's sign-in is kept in its session information.
 */
public final class AppAuthenticationUI implements IUserAuthenticationUI {

	/** A sign-in or a password confirmation counts as recent for this long. */
	public static final long RECENT_MS = 5 * 60_000L;

	/** A sign-in waiting for its further step expires after this long. */
	public static final long PENDING_MS = 10 * 60_000L;

	/** A passkey challenge is valid for this long. */
	public static final long CHALLENGE_MS = 120_000L;

	/** The wrong codes allowed to a pending sign-in or a setup. */
	public static final int MAXIMUM_CODES = 5;

	/** The user detail of the password reset link: the SHA-256 of its token and its time. */
	public static final String RESET_DETAIL = "IZS-PasswordReset";

	/** The client-local device parameter of the token that keeps the device signed in. */
	public static final String DEVICE_PARAMETER = "signin-device";

	/** The entry parameter of the link that completes an e-mail change. */
	public static final String EMAIL_CHANGE_PARAMETER = "emc";

	/** The entry parameter of the link that verifies an e-mail address. */
	public static final String EMAIL_VERIFICATION_PARAMETER = "vem";

	/**
	 * The COSE algorithm identifiers a passkey may use when it is verified;
	 * startPasskeyRegistration offers the same two values in pubKeyCredParams, so the two lists
	 * must be changed together.
	 */
	private static final Set<Integer> ALGORITHMS = Set.of(-7, -257);
	/**
	 * Key of the State in the client session's private data: one State exists per client session,
	 * whatever the number of calls.
	 */
	private static final String STATE = AppAuthenticationUI.class.getName();

	/** The sign-in of a client session. */
	private static final class State {
		/**
		 * The user who passed the first step and still owes a further one; null when nothing is
		 * pending. Set only by pend, cleared by clearPending, and dropped by pending() once
		 * PENDING_MS have passed.
		 */
		AuthenticatedUser pendingUser;
		/**
		 * What the pending user still has to do, such as SUCCESS_SECOND_FACTOR_REQUIRED or
		 * SUCCESS_PASSKEY_ENROLMENT_REQUIRED; getPendingSignIn returns it and enrollingUser uses
		 * it to decide whether setup is allowed.
		 */
		SigninResult pendingResult;
		/**
		 * True when the policy demands a second factor the pending user lacks, which lets
		 * enrollingUser accept the pending user for TOTP or passkey setup.
		 */
		boolean enrolmentRequired;
		/**
		 * Time pend was called; pending() compares it with PENDING_MS on each read, there is no
		 * timer.
		 */
		long pendingSince;
		/**
		 * Failed second-step attempts of the current pending sign-in or step-up; reaching
		 * MAXIMUM_CODES cancels it. Reset by pend, clearPending and requestStepUp.
		 */
		int wrongCodes;
		/**
		 * Set by requestStepUp so stepUser returns the signed-in user when nothing is pending;
		 * cleared by a successful step-up, cancelPendingSignIn and a new password sign-in.
		 */
		boolean stepUp;
		/**
		 * The methods proved in this client session, in the order proved; getSecondFactorProof
		 * reports the first one. Only a new password sign-in empties it, so proofs survive sign-in
		 * completion and step-ups.
		 */
		Set<String> verified = new LinkedHashSet<>();
		/**
		 * True once a recovery code succeeded in this client session; only a new password sign-in
		 * resets it. It is reported in StrongAuthState and stored with any passkey registered
		 * afterwards.
		 */
		boolean byRecovery;
		/**
		 * The secret of the authenticator-app setup under way, null when none; beginTotpEnrolment
		 * reuses it so the same QR code is shown again.
		 */
		String totpSecret;
		/**
		 * Wrong codes during the authenticator-app setup; reaching MAXIMUM_CODES drops the secret
		 * so setup must restart.
		 */
		int setupWrongCodes;
		/**
		 * The random bytes of the passkey challenge under way; null when none was started or it
		 * was consumed by expectation().
		 */
		byte[] challenge;
		/**
		 * Whether the challenge is for registration (true) or assertion (false); expectation() and
		 * renewPasskeyChallenge refuse a challenge of the other kind.
		 */
		boolean registration;
		/**
		 * Whether the assertion challenge was started for a second step; finishPasskeyAssertion
		 * then hands the response to verifySecondFactor instead of a usernameless sign-in.
		 */
		boolean challengeForPending;
		/**
		 * Epoch milliseconds after which the challenge is refused; set to now plus CHALLENGE_MS by
		 * newChallenge and renewPasskeyChallenge.
		 */
		long challengeExpires;
		/**
		 * The device token read from the device parameter, cached so the client is asked once;
		 * null when none is known yet.
		 */
		String deviceToken;
		/**
		 * The clock drift driftOf reports after a wrong TOTP code, 0 after a right one;
		 * getCodeClockOffset hands it to the client.
		 */
		int clockOffset;
	}

	/** A sign-in and its user. */
	private record Info(SigninResult result, AuthenticatedUser user) implements IUserAuthenticationInfo {
		/**
		 * Ties a sign-in result to its user for the IUserAuthenticationInfo the caller expects.
		 */
		@Override
		public SigninResult getSigninResult() {
			return result;
		}

		@Override
		public AuthenticatedUser getAuthenticatedUser() {
			return user;
		}
	}

	/**
	 * The application whose sign-in policy, passkey settings, module settings and ID every check
	 * here uses.
	 */
	private final AppFactory app;
	/**
	 * Source of the reset-link tokens and passkey challenges.
	 */
	private final SecureRandom random = new SecureRandom();

	/**
	 * @param app the application
	 */
	public AppAuthenticationUI(AppFactory app) {
		this.app = app;
	}

	// ------------------------------------------------------------------ the state of a client

	private State state(IClientSessionGyro gyro) {
		// Locks on the session information so that two concurrent first calls cannot each create a
		// State and lose the other's data.
		var info = gyro.getClientSessionInfo();
		State state;
		synchronized (info) {
			state = info.getPrivateData(STATE, State.class);
			if (state != null)
				return state;
			info.setPrivateData(STATE, state = new State());
		}
		// Reached only when this call created the State, so the e-mail links named by the entry
		// parameters are completed once per client session; it runs outside the lock because it
		// reads the database and may send mail.
		completeEmailLinks(gyro);
		return state;
	}

	private static AppSessionGyro appOf(IClientSessionGyro gyro) {
		return (AppSessionGyro) gyro.getAppSessionGyro();
	}

	/** The signed-in user of the client session, null for nobody. */
	private static AuthenticatedUser signedIn(IClientSessionGyro gyro) {
		AuthenticatedUser user = appOf(gyro).getAuthenticatedUser();
		// An undefined user or one without basic information counts as nobody, so every caller can
		// test only for null.
		return user != null && !user.isUndefined() && user.getBasicUserInfo() != null ? user : null;
	}

	private static AuthenticatedUser requireSignedIn(IClientSessionGyro gyro) {
		AuthenticatedUser user = signedIn(gyro);
		if (user == null)
			throw new IllegalStateException("Nobody is signed in");
		return user;
	}

	/** The user of the pending sign-in that has not expired, null for none. */
	private AuthenticatedUser pending(State state) {
		// Expiry is checked lazily: a sign-in pended at time t is still returned at t plus 10
		// minutes and cleared at the first read after that.
		if (state.pendingUser != null && System.currentTimeMillis() - state.pendingSince > PENDING_MS)
			clearPending(state);
		return state.pendingUser;
	}

	private static void clearPending(State state) {
		state.pendingUser = null;
		state.pendingResult = null;
		state.enrolmentRequired = false;
		state.wrongCodes = 0;
	}

	/** The user the second step is for: the pending one, else the signed-in one in a step-up. */
	private AuthenticatedUser stepUser(IClientSessionGyro gyro, State state) {
		AuthenticatedUser user = pending(state);
		// Example: with no pending user and stepUp set, the signed-in user is returned; with
		// neither, null, which callers map to PENDING_EXPIRED.
		return user != null ? user : state.stepUp ? signedIn(gyro) : null;
	}

	private static UserException refused(String userName, SigninResult result) {
		// A refusal without a user name carries an empty name so the UserIdentifier is never built
		// from null.
		return new UserException(new UserIdentifier(userName != null ? userName : "", null), result);
	}

	private static String sourceOf(IClientSessionGyro gyro) {
		// Throttle key of the client's address, shared by sign-ins and password-reset requests
		// from the same place.
		return SourceThrottle.keyOf(ClientPlace.resolve(gyro).address());
	}

	private static boolean isAdministrator(BasicUserInfo info) {
		try {
			// An account is an administrator when AdministratorAccess finds no refusal for it; any
			// failure of that check counts as not an administrator.
			return AdministratorAccess.memberRefusal(info) == null;
		} catch (Exception e) {
			return false;
		}
	}

	private static MailSender mailSender() {
		// Null when the shell or its default sender cannot be reached; callers turn that into
		// MAIL_NOT_SENT_NO_RELAY or pass it on.
		try {
			return ServerShell.getInstance().getDefaultMailSender();
		} catch (Exception e) {
			return null;
		}
	}

	// ------------------------------------------------------------------------ signing in

	@Override
	public IUserAuthenticationInfo performInternalLogin(IClientSessionGyro gyro, String identifier, String password) throws UserException {
		// A new password sign-in drops any pending sign-in, step-up, earlier proofs and recovery
		// mark, so nothing proved before carries over to a possibly different user.
		State state = state(gyro);
		clearPending(state);
		state.stepUp = false;
		state.verified.clear();
		state.byRecovery = false;
		String source = sourceOf(gyro);
		SourceThrottle throttle = UserAuthentication.getInstance().getSourceThrottle();
		// A held-back source is refused before the password is checked, so it learns nothing about
		// the account.
		if (throttle.heldBack(source) > 0)
			throw refused(identifier, SigninResult.TOO_MANY_INVALID_LOGINS_RETRY_LATER);
		// The identifier may be an e-mail address; userNameOf resolves it to one user name or
		// refuses it.
		String userName = userNameOf(identifier);
		UserAuthenticationInfo info = UserAuthentication.getInstance().validateUser(new UserIdentifier(userName, password), app, null);
		AuthenticatedUser user = info.getAuthenticatedUser();
		// Null for an unknown user, so failure recording and lock events below are skipped when
		// there is no account.
		BasicUserInfo account = user != null && !user.isUndefined() ? user.getBasicUserInfo() : null;
		// Success cases return; every failure case records what it needs and then falls through to
		// the refusal after the switch.
		switch (info.result) {
			case SUCCESS, SUCCESS_CHANGE_PASSWORD -> {
				return afterPassword(gyro, state, user, info.result);
			}
			case SECOND_FACTOR_REQUIRED -> {
				// A device trusted for this user and application skips the second step; otherwise
				// the sign-in pends without enrolment, since the user already has a factor.
				if (isTrusted(gyro, state, account.id)) {
					SigninResult rc = complete(gyro, state, user, SigninResult.SUCCESS);
					return new Info(rc, user);
				}
				pend(state, user, SigninResult.SUCCESS_SECOND_FACTOR_REQUIRED, false);
				return new Info(SigninResult.SUCCESS_SECOND_FACTOR_REQUIRED, user);
			}
			case INVALID_PASSWORD -> {
				// A wrong password counts against the source and is recorded for the account;
				// LockEvents.start runs only when this failure is the one that began a lock.
				throttle.onFailure(source);
				if (account != null) {
					recordFailure(gyro, account, FailedSignInStep.PASSWORD, false);
					if (LockEvents.isStart(info))
						LockEvents.start("The sign-in to application ID \"" + app.getAppID() + "\"", info, SecurityEventLog.contextOf(gyro));
				}
			}
			// An unknown user name counts only against the source, as no account exists to record
			// it on.
			case INVALID_USER -> throttle.onFailure(source);
			case APP_ACCESS_DENIED -> {
				// Recorded with the password marked right, since the refusal comes from the
				// application's policy.
				if (account != null)
					recordFailure(gyro, account, FailedSignInStep.POLICY, true);
			}
			default -> {
			}
		}
		// Every result that did not return above becomes a UserException carrying that result.
		throw refused(userName, info.result);
	}

	/** The user name an identifier names: itself, or the user of the e-mail address it is. */
	private static String userNameOf(String identifier) throws UserException {
		String id = identifier.trim();
		if (id.indexOf('@') <= 0)
			return id;
		try {
			UserAuthentication.getInstance().getUser(id);
			return id;
		} catch (NotFoundException notAName) {
			List<AuthenticatedUser> users;
			try {
				users = UserAuthentication.getInstance().getUsersFromEmail(id);
			} catch (NotFoundException e) {
				// A failed address lookup is a system failure, not an unknown user, since
				// NotFoundException here comes from the address query.
				throw refused(id, SigninResult.SYSTEM_FAILURE);
			}
			if (users.size() > 1)
				throw refused(id, SigninResult.ADDRESS_SHARED);
			return users.isEmpty() ? id : users.get(0).userName;
		}
	}

	/** After a right password: the second factor or passkey the rules want, else the sign-in. */
	private IUserAuthenticationInfo afterPassword(IClientSessionGyro gyro, State state, AuthenticatedUser user, SigninResult result)
			throws UserException {
		// Checks run in order: a required second factor the user lacks comes first, then a passkey
		// demand where the page can use passkeys, and only when neither applies is the user signed
		// in with the original result, such as SUCCESS_CHANGE_PASSWORD.
		BasicUserInfo info = user.getBasicUserInfo();
		SignInPolicy policy = SignInPolicies.of(app);
		try {
			// A second factor is required for everyone by the policy, or for administrators only
			// when secondFactorAdministrators is set; the pend marks enrolment because the user
			// must set one up.
			if ((policy.secondFactor() == SignInPolicy.SecondFactor.REQUIRED || policy.secondFactorAdministrators() && isAdministrator(info))
					&& !UserMFA.getInstance().hasSecondFactor(info.id)) {
				pend(state, user, SigninResult.SUCCESS_SECOND_FACTOR_REQUIRED, true);
				return new Info(SigninResult.SUCCESS_SECOND_FACTOR_REQUIRED, user);
			}
			PasskeySettings passkeys = PasskeySettings.of(app);
			if (passkeys.enabled && passkeys.requireWhereAvailable && isPasskeyUsableOnPage(gyro)) {
				// With no passkey for this relying party the user must register one, else use one;
				// both pend without the enrolment flag, and enrollingUser tells them apart by
				// pendingResult.
				SigninResult next = PasskeyStore.list(info.id, passkeys.rpId).isEmpty() ? SigninResult.SUCCESS_PASSKEY_ENROLMENT_REQUIRED
						: SigninResult.SUCCESS_PASSKEY_REQUIRED;
				pend(state, user, next, false);
				return new Info(next, user);
			}
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed reading the second factors of user \"" + user.userName + "\"", e);
			throw refused(user.userName, SigninResult.SYSTEM_FAILURE);
		}
		return new Info(complete(gyro, state, user, result), user);
	}

	/**
	 * Starts the PENDING_MS period from now and gives the new pending sign-in a fresh count of
	 * wrong codes.
	 */
	private void pend(State state, AuthenticatedUser user, SigninResult result, boolean enrolment) {
		state.pendingUser = user;
		state.pendingResult = result;
		state.enrolmentRequired = enrolment;
		state.pendingSince = System.currentTimeMillis();
		state.wrongCodes = 0;
	}

	/** Signs the user in to the application session. */
	private SigninResult complete(IClientSessionGyro gyro, State state, AuthenticatedUser user, SigninResult result) throws UserException {
		// The pending sign-in is cleared first, so even a refused sign-in leaves nothing pending
		// to retry.
		clearPending(state);
		SigninResult rc = appOf(gyro).signInAuthenticatedUser(user);
		if (!rc.isSuccessful()) {
			// Only a licence refusal is recorded as a failed sign-in; other refusals are just
			// thrown.
			if (rc == SigninResult.LICENSE_REFUSED)
				recordFailure(gyro, user.getBasicUserInfo(), FailedSignInStep.LICENSE, true);
			throw refused(user.userName, rc);
		}
		FailedSignInRecorder.getInstance().onSignedIn(user.getBasicUserInfo());
		// Example: a plain SUCCESS for an account that must change its password becomes
		// SUCCESS_CHANGE_PASSWORD; any other result is returned unchanged.
		return result == SigninResult.SUCCESS && user.getBasicUserInfo().mustChangePassword() ? SigninResult.SUCCESS_CHANGE_PASSWORD : result;
	}

	private static void recordFailure(IClientSessionGyro gyro, BasicUserInfo account, FailedSignInStep step, boolean passwordOk) {
		FailedSignInRecorder.getInstance().onFailure(gyro, account, step, passwordOk, isAdministrator(account), null);
	}

	@Override
	public SigninResult getPendingSignIn(IClientSessionGyro gyro) {
		State state = state(gyro);
		// Reading through pending() lets an expired sign-in report null rather than its stale
		// result.
		return pending(state) != null ? state.pendingResult : null;
	}

	@Override
	public void cancelPendingSignIn(IClientSessionGyro gyro) {
		State state = state(gyro);
		// Also ends a step-up and drops an authenticator setup and passkey challenge under way;
		// the proofs in verified stay.
		clearPending(state);
		state.stepUp = false;
		state.totpSecret = null;
		state.challenge = null;
	}

	@Override
	public boolean signOut(IClientSessionGyro gyro, boolean forget) {
		AuthenticatedUser user = signedIn(gyro);
		if (user == null)
			return false;
		// Forgetting calls rememberUser with a null provider, which always takes its branch that
		// revokes this device and clears the stored token.
		if (forget)
			rememberUser(gyro, null, false, false, null);
		cancelPendingSignIn(gyro);
		ILog.INFO(getClass(), "User \"" + user.userName + "\" signed out of application ID \"" + app.getAppID() + "\"");
		// The application session ends; the client starts a new one without a user.
		appOf(gyro).dispose();
		return true;
	}

	@Override
	public boolean isRecentlyAuthenticated(IClientSessionGyro gyro) {
		long time = appOf(gyro).getAuthenticationTime();
		// An authentication time of 0 means none was recorded; example: a sign-in 4 minutes ago is
		// recent, one 5 minutes ago is not.
		return time != 0 && System.currentTimeMillis() - time < RECENT_MS;
	}

	@Override
	public SigninResult reauthenticate(IClientSessionGyro gyro, String password) {
		// Throws IllegalStateException when nobody is signed in; the password is checked for the
		// signed-in user only, never for a name the client gives.
		AuthenticatedUser user = requireSignedIn(gyro);
		UserAuthenticationInfo info;
		try (Connection con = DBUtilities.getPooledConnection()) {
			info = UserAuthentication.getInstance().validatePasswordSignIn(con, user.userName, password);
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed confirming the password of user \"" + user.userName + "\"", e);
			return SigninResult.SYSTEM_FAILURE;
		}
		if (info.result == SigninResult.SUCCESS) {
			appOf(gyro).confirmAuthenticatedUser(user);
			return SigninResult.SUCCESS;
		}
		// A wrong password is handed to LockEvents on the reauthentication path; other refusals
		// are only returned.
		if (info.result == SigninResult.INVALID_PASSWORD)
			LockEvents.startWithoutAttempt(FailedSignInMails.LockPath.REAUTHENTICATE, info, gyro);
		return info.result;
	}

	@Override
	public MFAProof getSecondFactorProof(IClientSessionGyro gyro) {
		State state = state(gyro);
		// A proof exists only for a signed-in user who proved at least one method; the first
		// method proved is reported.
		if (signedIn(gyro) == null || state.verified.isEmpty())
			return MFAProof.NONE;
		return new MFAProof(true, state.verified.iterator().next());
	}

	@Override
	public SignInPolicy getSignInPolicy(IClientSessionGyro gyro) {
		return SignInPolicies.of(app);
	}

	// ------------------------------------------------------------------- the devices

	/** The token the device keeps, null for none. */
	private static String deviceToken(IClientSessionGyro gyro, State state) {
		// Reads the client-local parameter only while nothing is cached; a failed read or an empty
		// value leaves null, so the next call asks the client again.
		if (state.deviceToken == null) {
			DeviceParameter parameter = new DeviceParameter(DEVICE_PARAMETER, true);
			if (gyro.getDeviceParameters(parameter) && parameter.getState() == DeviceParameter.State.SUCCESS
					&& parameter.getValue() != null && !parameter.getValue().isEmpty())
				state.deviceToken = parameter.getValue();
		}
		return state.deviceToken;
	}

	private static String deviceIdOf(IClientSessionGyro gyro) {
		// Null when the client session has no environment, which makes the callers refuse to issue
		// or revoke by device.
		return gyro.getEnvironment() != null ? gyro.getEnvironment().getDeviceUUID(true) : null;
	}

	/** Whether the device skips the second step of the user. */
	private boolean isTrusted(IClientSessionGyro gyro, State state, long uid) {
		// The device's token is hashed and matched against the user's stored tokens for this
		// application; the first match decides by its trust expiry, so an expiry of 0 or one in
		// the past means the second step is asked.
		String token = deviceToken(gyro, state);
		if (token == null)
			return false;
		try {
			String hash = DeviceTokenStore.hashOf(token);
			for (DeviceTokenStore.Entry e : UserAuthentication.getInstance().getDeviceTokenStore().list(uid))
				if (e.tokenHash().equals(hash) && e.appID().equals(app.getAppID()))
					return e.mfaTrustedUntil() > System.currentTimeMillis();
		} catch (SQLException e) {
			ILog.WARNING(getClass(), "Failed reading the devices of a user: the second step is asked", e);
		}
		return false;
	}

	@Override
	public IUserAuthenticationInfo performDeviceSignIn(IClientSessionGyro gyro, SignInPermissions permissions) throws UserException {
		State state = state(gyro);
		String token = deviceToken(gyro, state);
		// Null, not a refusal, when the device keeps no token or the permissions forbid it, so the
		// client shows the normal SignIn screens.
		if (token == null || permissions != null && !permissions.allowed())
			return null;
		DeviceTokenStore.Entry entry;
		try {
			entry = UserAuthentication.getInstance().getDeviceTokenStore().use(token, app.getAppID());
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed reading the token of a device", e);
			throw refused(null, SigninResult.SYSTEM_FAILURE);
		}
		// A token the store no longer accepts is forgotten here and on the device, so it is not
		// offered again.
		if (entry == null) {
			state.deviceToken = null;
			gyro.saveDeviceParameters(new DeviceParameter(DEVICE_PARAMETER, null, true));
			return null;
		}
		AuthenticatedUser user;
		try {
			user = UserAuthentication.getInstance().getUser(entry.uid());
		} catch (NotFoundException e) {
			return null;
		}
		BasicUserInfo info = user.getBasicUserInfo();
		String refusal;
		try {
			// The text "disabled" only marks that a refusal exists; the result chosen below reads
			// the disabled reason again to pick USER_DISABLED over APP_ACCESS_DENIED.
			refusal = info.getDisabledReasonText() != null ? "disabled" : UserAuthentication.getInstance().applicationRefusal(info, app);
		} catch (SQLException e) {
			throw refused(user.userName, SigninResult.SYSTEM_FAILURE);
		}
		if (refusal != null)
			throw refused(user.userName, info.getDisabledReasonText() != null ? SigninResult.USER_DISABLED : SigninResult.APP_ACCESS_DENIED);
		// Records which device signed in, so the session knows the device behind this sign-in;
		// only a ClientSessionGyro takes it.
		if (gyro instanceof ClientSessionGyro client)
			client.setSignInDeviceID(entry.deviceID());
		return new Info(complete(gyro, state, user, SigninResult.SUCCESS), user);
	}

	@Override
	public boolean rememberUser(IClientSessionGyro gyro, AuthenticationProvider provider, boolean remember, boolean autoSignIn,
			SignInPermissions permissions) {
		State state = state(gyro);
		DeviceTokenStore store = UserAuthentication.getInstance().getDeviceTokenStore();
		AuthenticatedUser user = signedIn(gyro);
		try {
			// Any of these conditions means the device keeps nobody signed in: the stored token is
			// revoked when a user and a device ID are known, and the device parameter is cleared
			// in every case.
			if (provider == null || !remember || !autoSignIn || permissions != null && !permissions.rememberUserAllowed()) {
				// The device stops keeping anybody signed in.
				String deviceID = deviceIdOf(gyro);
				if (user != null && deviceID != null)
					store.revoke(user.getBasicUserInfo().id, app.getAppID(), deviceID);
				state.deviceToken = null;
				return gyro.saveDeviceParameters(new DeviceParameter(DEVICE_PARAMETER, null, true));
			}
			// Issuing needs a signed-in user and a device ID; without either nothing is stored and
			// false is returned.
			if (user == null)
				return false;
			String deviceID = deviceIdOf(gyro);
			if (deviceID == null)
				return false;
			// A new token replaces the cached one and is written to the device; the result of that
			// write is the method's result.
			state.deviceToken = store.issue(user.getBasicUserInfo().id, app.getAppID(), deviceID, ClientDeviceName.of(gyro));
			if (gyro instanceof ClientSessionGyro client)
				client.setSignInDeviceID(deviceID);
			return gyro.saveDeviceParameters(new DeviceParameter(DEVICE_PARAMETER, state.deviceToken, true));
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed keeping the device signed in", e);
			return false;
		}
	}

	@Override
	public boolean trustDeviceForMFA(IClientSessionGyro gyro, boolean trust) {
		State state = state(gyro);
		AuthenticatedUser user = signedIn(gyro);
		if (user == null)
			return false;
		// Example: 30 days gives an expiry of now plus 2,592,000,000 ms; the long factor keeps
		// that product from overflowing an int. With trust false or days of 0 or less the expiry
		// is 0, which isTrusted treats as not trusted.
		int days = SignInPolicies.of(app).trustDeviceDays();
		try {
			String token = deviceToken(gyro, state);
			if (token == null) {
				// With no token and trust not wanted there is nothing to withdraw, so this counts
				// as done.
				if (!trust)
					return true;
				String deviceID = deviceIdOf(gyro);
				if (deviceID == null)
					return false;
				// Trusting a device that keeps no token first issues one and stores it on the
				// device, so later sign-ins can find the trust.
				token = state.deviceToken = UserAuthentication.getInstance().getDeviceTokenStore().issue(user.getBasicUserInfo().id,
						app.getAppID(), deviceID, ClientDeviceName.of(gyro));
				gyro.saveDeviceParameters(new DeviceParameter(DEVICE_PARAMETER, token, true));
			}
			return UserAuthentication.getInstance().getDeviceTokenStore().trust(token,
					trust && days > 0 ? System.currentTimeMillis() + days * 86_400_000L : 0);
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed trusting a device of user \"" + user.userName + "\"", e);
			return false;
		}
	}

	@Override
	public SignedInDevice[] getSignedInDevices(IClientSessionGyro gyro) {
		AuthenticatedUser user = requireSignedIn(gyro);
		String token = deviceToken(gyro, state(gyro));
		// The current device is the entry whose hash equals the hash of this device's token; with
		// no token no entry is current.
		String hash = token != null ? DeviceTokenStore.hashOf(token) : null;
		try {
			List<SignedInDevice> list = new ArrayList<>();
			for (DeviceTokenStore.Entry e : UserAuthentication.getInstance().getDeviceTokenStore().list(user.getBasicUserInfo().id))
				list.add(new SignedInDevice(e.appID(), e.deviceID(), e.deviceName(), e.tokenHash().equals(hash), e.lastUsed(),
						e.mfaTrustedUntil()));
			return list.toArray(new SignedInDevice[list.size()]);
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed listing the devices of user \"" + user.userName + "\"", e);
			// A database failure lists no devices rather than failing the screen.
			return new SignedInDevice[0];
		}
	}

	@Override
	public boolean revokeSignedInDevice(IClientSessionGyro gyro, SignedInDevice device) {
		AuthenticatedUser user = requireSignedIn(gyro);
		try {
			if (!UserAuthentication.getInstance().getDeviceTokenStore().revoke(user.getBasicUserInfo().id, device.appID(), device.deviceID()))
				return false;
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed signing a device of user \"" + user.userName + "\" out", e);
			return false;
		}
		// The security event is logged only when the store reports that a token was revoked.
		SecurityEventLog.getInstance().log(com.galvedor.security.SecuritySeverity.INFO, com.galvedor.security.SecurityEventKind.SIGN_OUT,
				"Device " + DeviceTokenStore.abbreviate(device.deviceID()) + " signed out of application \"" + device.appID()
						+ "\" by the user",
				gyro);
		return true;
	}

	@Override
	public int revokeOtherSignedInDevices(IClientSessionGyro gyro) {
		int n = 0;
		// Revokes every listed device except the current one and counts only the revocations that
		// succeeded.
		for (SignedInDevice d : getSignedInDevices(gyro))
			if (!d.current() && revokeSignedInDevice(gyro, d))
				n++;
		return n;
	}

	// -------------------------------------------------------------------- the passwords

	private static PasswordPolicy policyOf(BasicUserInfo info) {
		// The info may be null for an account not yet created, as validatePassword and
		// performInternalSignup pass.
		return AdministratorAccess.passwordPolicyFor(ServerShell.getInstance().getServerSettings(), info);
	}

	/** Checks a new password against the policy and the history of the account. */
	private static void checkPolicy(BasicUserInfo info, String userName, String password) throws PasswordPolicyException {
		// A failed policy check throws at once; the history check runs only for an existing
		// account with a history length above 0.
		PasswordPolicy policy = policyOf(info);
		PasswordPolicyResult result = policy.validate(userName, password);
		if (result.returnCode != PasswordPolicyResult.ReturnCode.OK)
			throw new PasswordPolicyException(result);
		try {
			if (info != null && policy.getMemory() > 0 && info.isPasswordInHistory(password, policy.getMemory()))
				throw new PasswordPolicyException(new PasswordPolicyResult(PasswordPolicyResult.ReturnCode.REUSED, policy.getMemory()));
		} catch (SQLException e) {
			// A failure to read the history is logged and the password is accepted, since the
			// policy check itself passed.
			ILog.WARNING(AppAuthenticationUI.class, "Failed reading the password history of user \"" + userName + "\"", e);
		}
	}

	@Override
	public PasswordPolicyResult validatePassword(IClientSessionGyro gyro, String userName, String password) {
		BasicUserInfo info = null;
		// A name with no account is checked with a null info, as for a new account.
		if (userName != null)
			try {
				info = UserAuthentication.getInstance().getUser(userName).getBasicUserInfo();
			} catch (NotFoundException e) {
				// a new account: the users' policy
			}
		return policyOf(info).validate(userName, password);
	}

	@Override
	public void requestPasswordReset(IClientSessionGyro gyro, String identifier, String linkBase) {
		SourceThrottle throttle = UserAuthentication.getInstance().getSourceThrottle();
		String source = sourceOf(gyro);
		// A held-back source gets no answer that differs from a normal request, since the method
		// returns nothing either way.
		if (throttle.heldBack(source) > 0) {
			ILog.WARNING(getClass(), "Dropped a password reset request from " + source + ": too many requests");
			return;
		}
		// Every accepted request counts against the source like a failed sign-in, so repeated
		// requests from one place are soon held back.
		throttle.onFailure(source);
		List<BasicUserInfo> accounts;
		try {
			accounts = PasswordResetRequests.accountsOf(identifier);
		} catch (NotFoundException e) {
			ILog.SEVERE(getClass(), "Failed finding the accounts of a password reset request", e);
			return;
		}
		// Example: a link made 10 minutes ago gives 600,000 ms, below the 900,000 ms window, so
		// the predicate returns false for that account; a link 15 minutes old or none at all gives
		// true.
		long window = 15 * 60_000L;
		long now = System.currentTimeMillis();
		PasswordResetRequests.mailLinks(accounts, info -> {
			String[] detail = resetDetail(info);
			return detail == null || now - Long.parseLong(detail[1]) >= window;
		}, window, info -> resetLink(info, linkBase, now), mailSender(), MailDelivery.SEND_NOW, source);
	}

	/** The hash and the time of the reset link of the account, null for none. */
	private static String[] resetDetail(BasicUserInfo info) {
		try {
			// The detail holds "hash,time"; any value not splitting into exactly two parts counts
			// as no link.
			String value = info.getDetails(true).get(RESET_DETAIL);
			String[] parts = value != null ? value.split(",") : null;
			return parts != null && parts.length == 2 ? parts : null;
		} catch (SQLException e) {
			return null;
		}
	}

	/** A new reset link of the account; the earlier one is no longer valid. */
	private String resetLink(BasicUserInfo info, String linkBase, long now) {
		// 24 random bytes give 32 base64url characters; the token is "id.random" so
		// completePasswordReset can find the account from the id before the dot.
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String token = info.id + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		try (Connection con = DBUtilities.getPooledConnection()) {
			// Only the SHA-256 of the token is stored, with the time; writing it replaces the
			// earlier value, which is why an older link stops matching.
			info.setUserDetail(con, RESET_DETAIL, sha256(token) + "," + now);
			con.commit();
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed keeping the password reset link of user \"" + info.userName + "\"", e);
			// Null when the hash cannot be stored, so no link is handed out for a token the server
			// cannot check.
			return null;
		}
		// The token goes in the prt parameter, joined with '&' when the base already has a query
		// and with '?' otherwise.
		return linkBase + (linkBase.contains("?") ? "&" : "?") + "prt=" + token;
	}

	@Override
	public SigninResult completePasswordReset(IClientSessionGyro gyro, String token, String password) throws PasswordPolicyException {
		int dot = token.indexOf('.');
		BasicUserInfo info;
		try {
			// Example: a token without a dot gives an empty id, which fails to parse and reports
			// INVALID_RESET_LINK, as does an id with no user.
			info = UserAuthentication.getInstance().getUser(Long.parseLong(token.substring(0, Math.max(0, dot)))).getBasicUserInfo();
		} catch (NotFoundException | NumberFormatException e) {
			return SigninResult.INVALID_RESET_LINK;
		}
		String[] detail = resetDetail(info);
		// The hashes are compared with MessageDigest.isEqual; a link older than LINK_MINUTES, or a
		// different token, is refused without saying which.
		if (detail == null || !MessageDigest.isEqual(detail[0].getBytes(StandardCharsets.US_ASCII),
				sha256(token).getBytes(StandardCharsets.US_ASCII))
				|| System.currentTimeMillis() - Long.parseLong(detail[1]) > com.galvedor.server.user.PasswordResetMail.LINK_MINUTES * 60_000L)
			return SigninResult.INVALID_RESET_LINK;
		// A password refused by the policy or history throws PasswordPolicyException to the
		// caller, and the link stays usable.
		checkPolicy(info, info.userName, password);
		long now = System.currentTimeMillis();
		// The lock state and failure count are read before the reset, because clearing the
		// failures changes them and LockEvents needs the earlier values.
		boolean wasLocked = AccountHold.isHeld(info, now);
		int failCount = info.getFailCount();
		try {
			UserLocaleString error = info.resetPasswordTo(password, policyOf(info).getMemory());
			if (error != null)
				return SigninResult.PASSWORD_CHANGE_NOT_ALLOWED;
			try (Connection con = DBUtilities.getPooledConnection()) {
				// Removing the stored hash makes the link usable once only.
				info.setUserDetail(con, RESET_DETAIL, null);
				if (failCount != 0)
					info.clearFailedLogins(con);
				con.commit();
			}
		} catch (SQLException | NotFoundException e) {
			ILog.SEVERE(getClass(), "Failed the password reset of user \"" + info.userName + "\"", e);
			return SigninResult.SYSTEM_FAILURE;
		}
		ILog.INFO(getClass(), "User \"" + info.userName + "\" set a new password with a reset link");
		LockEvents.endByReset(info, wasLocked, failCount, SecurityEventLog.contextOf(gyro));
		return SigninResult.SUCCESS;
	}

	@Override
	public SigninResult changePassword(IClientSessionGyro gyro, String userName, String oldPassword, String newPassword)
			throws PasswordPolicyException {
		AuthenticatedUser user = signedIn(gyro);
		if (user == null)
			user = pending(state(gyro));
		// The password may be changed by the signed-in user or a pending one, and only when the
		// given name matches it ignoring case and surrounding blanks; otherwise PENDING_EXPIRED.
		if (user == null || !user.userName.equalsIgnoreCase(userName.trim()))
			return SigninResult.PENDING_EXPIRED;
		BasicUserInfo info = user.getBasicUserInfo();
		checkPolicy(info, info.userName, newPassword);
		UserLocaleString error;
		try {
			int failCount = info.getFailCount();
			error = info.changePassword(oldPassword, newPassword, policyOf(info).getMemory());
			// A wrong old password is checked again as a sign-in so LockEvents can count it on the
			// password-change path; the change itself reports INVALID_PASSWORD.
			if (error == UserLocaleString.HashedPasswordMismatch) {
				try (Connection con = DBUtilities.getPooledConnection()) {
					UserAuthenticationInfo check = UserAuthentication.getInstance().validatePasswordSignIn(con, info.userName, oldPassword);
					LockEvents.startWithoutAttempt(FailedSignInMails.LockPath.CHANGE_PASSWORD, check, gyro);
				}
				return SigninResult.INVALID_PASSWORD;
			}
			if (error != null)
				return SigninResult.PASSWORD_CHANGE_NOT_ALLOWED;
			if (failCount != 0)
				try (Connection con = DBUtilities.getPooledConnection()) {
					info.clearFailedLogins(con);
					con.commit();
				}
			// The user's cached information is replaced by a fresh read, so later checks see the
			// new password hash.
			user.updateBasicUserInfo(refreshed(info.id));
		} catch (SQLException | NotFoundException e) {
			ILog.SEVERE(getClass(), "Failed changing the password of user \"" + info.userName + "\"", e);
			return SigninResult.SYSTEM_FAILURE;
		}
		ILog.INFO(getClass(), "User \"" + info.userName + "\" changed the password");
		State state = state(gyro);
		// A pending user gets the pending result back, so the client goes on with the step still
		// owed; a signed-in user gets SUCCESS.
		return signedIn(gyro) == null && state.pendingResult != null ? state.pendingResult : SigninResult.SUCCESS;
	}

	private static BasicUserInfo refreshed(long uid) throws SQLException, NotFoundException {
		try (Connection con = DBUtilities.getPooledConnection()) {
			BasicUserInfo info = BasicUserInfo.newBasicUserInfo(con, uid);
			// The commit ends the read transaction before the pooled connection is returned.
			con.commit();
			return info;
		}
	}

	@Override
	public IUserAuthenticationInfo performInternalSignup(IClientSessionGyro gyro, UserProfileInfo profile, String password, int verificationDays)
			throws UserException, PasswordPolicyException {
		// Checks run in order: sign-up allowed, e-mail well formed, name free, password accepted;
		// the account is created only after all pass.
		if (!SignInPolicies.of(app).selfSignUp())
			throw refused(profile.userName(), SigninResult.SIGNUP_DISABLED);
		String email = profile.email();
		if (email != null && !EmailAddressForm.isWellFormed(email))
			throw refused(profile.userName(), SigninResult.INVALID_EMAIL);
		try {
			if (!UserAuthentication.getInstance().isUserNameFree(profile.userName()))
				throw refused(profile.userName(), SigninResult.USER_NAME_TAKEN);
		} catch (UserException e) {
			// A UserException without a result becomes SYSTEM_FAILURE, so the caller always gets a
			// result to show.
			throw e.getAuthenticationResult() != null ? e : refused(profile.userName(), SigninResult.SYSTEM_FAILURE);
		}
		checkPolicy(null, profile.userName(), password);
		Map<String, String> details = new HashMap<>();
		if (profile.fullName() != null)
			details.put("IZS-FullName", profile.fullName());
		BasicUserInfo info;
		try {
			info = BasicUserInfo.createNewUser(profile.userName(), UserAuthentication.getInstance().createNewPasswordHash(profile.userName(), password),
					false, email, profile.languageCode(), true, details);
		} catch (SQLException | NotFoundException e) {
			ILog.SEVERE(getClass(), "Failed creating the account \"" + profile.userName() + "\"", e);
			throw refused(profile.userName(), SigninResult.SYSTEM_FAILURE);
		}
		ILog.INFO(getClass(), "Created the account \"" + info.userName + "\" by sign-up in application ID \"" + app.getAppID() + "\"");
		// The verification mail goes out before the sign-in, and its result is not checked, so a
		// failed mail does not stop the sign-up.
		if (email != null)
			resendVerificationMail(info, gyro);
		IUserAuthenticationInfo signedIn = performInternalLogin(gyro, info.userName, password);
		// When the new account must take a further step, such as setting up a second factor, the
		// sign-up is reported as refused with that result, though the account stays created.
		if (signedIn.getSigninResult().isPending())
			throw refused(info.userName, signedIn.getSigninResult());
		return signedIn;
	}

	// ------------------------------------------------------------------ the e-mail addresses

	@Override
	public EmailVerificationState getEmailVerificationState(IClientSessionGyro gyro) {
		AuthenticatedUser user = signedIn(gyro);
		if (user == null)
			user = pending(state(gyro));
		if (user == null)
			return new EmailVerificationState(null, false, false);
		BasicUserInfo info;
		try {
			// A fresh read shows a verification done through a link in another session; on failure
			// the cached information is used.
			info = refreshed(user.getBasicUserInfo().id);
		} catch (SQLException | NotFoundException e) {
			info = user.getBasicUserInfo();
		}
		boolean verified = AccountEmailChange.isVerified(info);
		// The third value is true only for an account with a non-blank address that is not yet
		// verified.
		return new EmailVerificationState(info.email, verified, !verified && info.email != null && !info.email.isBlank());
	}

	@Override
	public SigninResult resendVerificationMail(IClientSessionGyro gyro) {
		AuthenticatedUser user = signedIn(gyro);
		if (user == null)
			user = pending(state(gyro));
		return user == null ? SigninResult.PENDING_EXPIRED : resendVerificationMail(user.getBasicUserInfo(), gyro);
	}

	private SigninResult resendVerificationMail(BasicUserInfo info, IClientSessionGyro gyro) {
		// Each missing prerequisite has its own result: no address, no mail relay, or no external
		// base URL to build the link from.
		if (info.email == null || info.email.isBlank())
			return SigninResult.MAIL_NOT_SENT_NO_ADDRESS;
		MailSender sender = mailSender();
		if (sender == null)
			return SigninResult.MAIL_NOT_SENT_NO_RELAY;
		String base = gyro.getClientSessionInfo().getExternalBaseURL();
		if (base == null)
			return SigninResult.MAIL_NOT_SENT_NO_LINK;
		try {
			// The link points at the application's path under the external base URL; the texts
			// carry ${email} and ${url} placeholders, and no mail sent counts as no address.
			int sent = info.sendMailsToUnverifiedMailAddresses(null, sender, "Verify your e-mail address ${email}",
					sender.getDefaultSender() != null ? sender.getDefaultSender().toString() : null, null,
					"Dear " + info.userName + ",\n\nTo verify your e-mail address ${email}, open this link:\n\n${url}\n\nBest regards",
					base + "/app/" + app.getAppID() + "/");
			return sent > 0 ? SigninResult.SUCCESS : SigninResult.MAIL_NOT_SENT_NO_ADDRESS;
		} catch (Exception e) {
			ILog.WARNING(getClass(), "The verification mail of user \"" + info.userName + "\" could not be sent", e);
			return SigninResult.MAIL_NOT_SENT_REFUSED;
		}
	}

	@Override
	public String getPendingEmailChange(IClientSessionGyro gyro) {
		AuthenticatedUser user = signedIn(gyro);
		try {
			// Null when nobody is signed in, no change is pending or the change cannot be read.
			return user != null ? AccountEmailChange.pendingAddress(user.getBasicUserInfo(), true, System.currentTimeMillis()) : null;
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public SigninResult requestEmailChange(IClientSessionGyro gyro, String address, String password) {
		AuthenticatedUser user = requireSignedIn(gyro);
		BasicUserInfo info = user.getBasicUserInfo();
		String newEmail = address.trim();
		long now = System.currentTimeMillis();
		try (Connection con = DBUtilities.getPooledConnection()) {
			// The new address is checked before the password, and a refusal is mapped to
			// EMAIL_CHANGE_NOT_ALLOWED for external accounts or accounts named by their address,
			// else INVALID_EMAIL.
			if (AccountEmailChange.refusal(con, info, newEmail) != null)
				return AccountEmailChange.isExternal(info) || AccountEmailChange.isNameTheAddress(info) ? SigninResult.EMAIL_CHANGE_NOT_ALLOWED
						: SigninResult.INVALID_EMAIL;
			// The password is confirmed through reauthenticate, so a wrong one counts toward a
			// lock like any reauthentication.
			SigninResult confirmed = reauthenticate(gyro, password);
			if (confirmed != SigninResult.SUCCESS)
				return confirmed;
			MailSender sender = mailSender();
			if (sender == null)
				return SigninResult.MAIL_NOT_SENT_NO_RELAY;
			String base = gyro.getClientSessionInfo().getExternalBaseURL();
			if (base == null)
				return SigninResult.MAIL_NOT_SENT_NO_LINK;
			// The pending change is committed before the mail is sent, so a failed mail still
			// leaves a pending change that getPendingEmailChange reports.
			AccountEmailChange.writePending(con, info, newEmail, now);
			con.commit();
			// The link carries "id.token" in the emc parameter; completeEmailChange rebuilds the
			// token from the stored address and time to check it.
			String link = base + "/app/" + app.getAppID() + "/?" + EMAIL_CHANGE_PARAMETER + "=" + info.id + "."
					+ emailChangeToken(info, newEmail, now);
			Mail mail = AccountMails.accountNotice(sender, newEmail, "Confirm your new e-mail address",
					"Dear " + info.userName + ",\n\nTo make " + newEmail + " the e-mail address of your account, open this link within 72 hours:\n\n"
							+ link + "\n\nIf you did not ask for it, ignore this mail: your address is unchanged.\n\nBest regards");
			if (!MailDelivery.SEND_NOW.deliver(mail))
				return SigninResult.MAIL_NOT_SENT_REFUSED;
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed the e-mail address change of user \"" + info.userName + "\"", e);
			return SigninResult.SYSTEM_FAILURE;
		} catch (Exception e) {
			ILog.WARNING(getClass(), "The e-mail address change mail of user \"" + info.userName + "\" could not be sent", e);
			return SigninResult.MAIL_NOT_SENT_REFUSED;
		}
		ILog.INFO(getClass(), "User \"" + info.userName + "\" asked to change the e-mail address to " + EmailAddressForm.masked(newEmail));
		return SigninResult.SUCCESS;
	}

	/** The token of the link of a pending e-mail change: it changes with the address, its time and the password. */
	private static String emailChangeToken(BasicUserInfo info, String address, long time) {
		// Example: a later request for the same address gets a different time and so a different
		// token, and a password change alters the hash; either makes older links fail.
		// Lower-casing lets a differently cased address still match.
		return sha256("email-change\n" + info.id + "\n" + address.toLowerCase(java.util.Locale.ROOT) + "\n" + time + "\n" + info.getPasswordHash());
	}

	/**
	 * The token of the link that verifies an address of an account: it changes with the address and
	 * the password.
	 */
	public static String emailVerificationToken(BasicUserInfo info, String address) {
		// The leading "email-verify" label keeps these tokens distinct from change tokens built
		// from the same account and address; with no time in it, the token stays the same until
		// the address or password changes.
		return sha256("email-verify\n" + info.id + "\n" + address.toLowerCase(java.util.Locale.ROOT) + "\n" + info.getPasswordHash());
	}

	/** Completes what the entry parameters of the client's link name: an e-mail change, or the verification of an address. */
	private void completeEmailLinks(IClientSessionGyro gyro) {
		String verify = gyro.getEntryParameter(EMAIL_VERIFICATION_PARAMETER);
		// The value is "id.token"; the dot must follow at least one character, so a missing or
		// empty id is skipped.
		int dot = verify != null ? verify.indexOf('.') : -1;
		if (dot > 0)
			try {
				BasicUserInfo info = UserAuthentication.getInstance().getUser(Long.parseLong(verify.substring(0, dot))).getBasicUserInfo();
				// Each address awaiting verification is tested against the token; only a match
				// that the account also marks verified is logged.
				for (String address : info.getMailsToVerify())
					if (emailVerificationToken(info, address).equals(verify.substring(dot + 1)) && info.setEmailVerified(address) > 0)
						ILog.INFO(getClass(), "User \"" + info.userName + "\" verified the e-mail address " + EmailAddressForm.masked(address));
			} catch (NotFoundException | NumberFormatException e) {
				ILog.WARNING(getClass(), "An e-mail verification link could not be completed: " + e.getMessage());
			}
		completeEmailChange(gyro);
	}

	/** Completes the pending e-mail change named by the entry parameter of the client's link. */
	private void completeEmailChange(IClientSessionGyro gyro) {
		String parameter = gyro.getEntryParameter(EMAIL_CHANGE_PARAMETER);
		int dot = parameter != null ? parameter.indexOf('.') : -1;
		// A missing parameter or one without an id before the dot means there is no change to
		// complete.
		if (dot <= 0)
			return;
		try {
			BasicUserInfo info = UserAuthentication.getInstance().getUser(Long.parseLong(parameter.substring(0, dot))).getBasicUserInfo();
			String value = info.getDetails(true).get("IZS-EmailChange");
			// The stored change detail ends with ",time"; that time and the pending address
			// rebuild the token the link must carry.
			int comma = value != null ? value.lastIndexOf(',') : -1;
			long now = System.currentTimeMillis();
			String address = AccountEmailChange.pendingAddress(info, false, now);
			// An expired change, a detail without a time or a token that does not match is logged
			// and ignored, and the address stays unchanged.
			if (address == null || comma <= 0 || !emailChangeToken(info, address, Long.parseLong(value.substring(comma + 1).trim()))
					.equals(parameter.substring(dot + 1))) {
				ILog.WARNING(getClass(), "An e-mail change link of user \"" + info.userName + "\" is invalid or expired");
				return;
			}
			AccountEmailChange.completePending(info, address, mailSender(), MailDelivery.SEND_NOW, now);
		} catch (NotFoundException | NumberFormatException | SQLException e) {
			ILog.WARNING(getClass(), "An e-mail change link could not be completed: " + e.getMessage());
		}
	}

	// ------------------------------------------------------------ the wishes and records

	private boolean setDetail(IClientSessionGyro gyro, String detail, String value) {
		// Throws IllegalStateException when nobody is signed in, like the setters that call it.
		AuthenticatedUser user = requireSignedIn(gyro);
		try (Connection con = DBUtilities.getPooledConnection()) {
			user.getBasicUserInfo().setUserDetail(con, detail, value);
			con.commit();
			return true;
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed setting " + detail + " of user \"" + user.userName + "\"", e);
			return false;
		}
	}

	@Override
	public boolean isAccountNoticesWanted(IClientSessionGyro gyro) {
		AuthenticatedUser user = signedIn(gyro);
		return user != null && AccountNotices.isWanted(user.getBasicUserInfo());
	}

	@Override
	public boolean setAccountNoticesWanted(IClientSessionGyro gyro, boolean wanted) {
		// Wanting notices removes the detail, so the absence of the detail means wanted; not
		// wanting stores "off".
		return setDetail(gyro, AccountNotices.DETAIL, wanted ? null : "off");
	}

	@Override
	public boolean isFailedSignInMailWanted(IClientSessionGyro gyro) {
		AuthenticatedUser user = signedIn(gyro);
		// The administrator flag is passed along, as the recorder's default may differ for
		// administrators.
		return user != null && FailedSignInRecorder.isMailWanted(user.getBasicUserInfo(), isAdministrator(user.getBasicUserInfo()));
	}

	@Override
	public boolean setFailedSignInMailWanted(IClientSessionGyro gyro, boolean wanted) {
		AuthenticatedUser user = requireSignedIn(gyro);
		try (Connection con = DBUtilities.getPooledConnection()) {
			FailedSignInRecorder.setMailWanted(con, user.getBasicUserInfo(), wanted);
			con.commit();
			return true;
		} catch (SQLException e) {
			// A database failure reports false without logging.
			return false;
		}
	}

	@Override
	public boolean isFailedSignInAutoClear(IClientSessionGyro gyro) {
		AuthenticatedUser user = signedIn(gyro);
		return user != null && FailedSignInRecorder.isAutoClear(user.getBasicUserInfo());
	}

	@Override
	public boolean setFailedSignInAutoClear(IClientSessionGyro gyro, boolean autoClear) {
		AuthenticatedUser user = requireSignedIn(gyro);
		try (Connection con = DBUtilities.getPooledConnection()) {
			FailedSignInRecorder.setAutoClear(con, user.getBasicUserInfo(), autoClear);
			con.commit();
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public FailedSignInInfo[] getFailedSignIns(IClientSessionGyro gyro) {
		return FailedSignInRecorder.getInstance().infos(requireSignedIn(gyro).getBasicUserInfo().id);
	}

	@Override
	public int clearFailedSignIns(IClientSessionGyro gyro) {
		return FailedSignInRecorder.getInstance().clear(requireSignedIn(gyro).getBasicUserInfo().id);
	}

	@Override
	public List<SignInRecordInfo> getSignInRecords(IClientSessionGyro gyro) {
		return SignInRecorder.getInstance().firstAndLastPerDevice(requireSignedIn(gyro).getBasicUserInfo().id);
	}

	private static String sha256(String text) {
		try {
			// Example: the 32-byte digest gives 43 base64url characters without padding; every
			// Java platform must provide SHA-256, so the exception is treated as an internal
			// error.
			return Base64.getUrlEncoder().withoutPadding()
					.encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError(e);
		}
	}

	// ------------------------------------------------------------------ the second step

	@Override
	public SignInMethods getSignInMethods(IClientSessionGyro gyro) {
		State state = state(gyro);
		AuthenticatedUser pendingUser = pending(state);
		// The pending user is preferred, so the second-step screen shows that user's methods even
		// if someone is still signed in.
		AuthenticatedUser user = pendingUser != null ? pendingUser : signedIn(gyro);
		if (user == null)
			return null;
		BasicUserInfo info = user.getBasicUserInfo();
		try {
			UserMFA.Factors f = UserMFA.getInstance().get(info.id);
			PasskeySettings passkeys = PasskeySettings.of(app);
			// Passkeys count only when enabled, with a relying party ID, and at least one is
			// stored for that ID.
			boolean hasPasskeys = passkeys.enabled && passkeys.rpId != null && !PasskeyStore.list(info.id, passkeys.rpId).isEmpty();
			List<SignInMethods.Method> methods = new ArrayList<>();
			if (f.passkey() && hasPasskeys)
				methods.add(new SignInMethods.Method("passkey"));
			if (f.totp())
				methods.add("passkey".equals(f.preferred()) || methods.isEmpty() ? methods.size() : 0, new SignInMethods.Method("totp"));
			if (f.recoveryCodes() > 0)
				methods.add(new SignInMethods.Method("recovery"));
			// Enrolment is reported only for a pending sign-in, and verification due only for an
			// unverified address whose rule has come due.
			return new SignInMethods(pendingUser != null, pendingUser != null && state.enrolmentRequired, !AccountEmailChange.isVerified(info)
					&& emailVerificationDue(info), methods, f.recoveryCodes(), 0,
					f.totp() ? new SignInMethods.TotpEntry(f.issuer() != null ? f.issuer() : issuer(), f.account() != null ? f.account() : info.userName,
							f.issuer() != null) : null);
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed reading the sign-in methods of user \"" + user.userName + "\"", e);
			return null;
		}
	}

	/** Whether the e-mail address must be verified now, by the rule "signIn.emailVerificationDays" of the application or the server. */
	private boolean emailVerificationDue(BasicUserInfo info) {
		// A missing or unparsable rule gives -1, so verification is never due; 0 makes it due at
		// once. Example: 7 is due once the account is 604,800,000 ms old, the long factor avoiding
		// int overflow.
		String value = SignInPolicies.valuesOf(app).apply("signIn.emailVerificationDays");
		int days;
		try {
			days = value != null ? Integer.parseInt(value.trim()) : -1;
		} catch (NumberFormatException e) {
			days = -1;
		}
		return days >= 0 && System.currentTimeMillis() - info.created >= days * 86_400_000L;
	}

	private String issuer() {
		var module = app.getModuleSettings();
		String name = module != null ? module.getDescription() : null;
		// The module description names the authenticator entry; a missing or blank one falls back
		// to the application ID.
		return name != null && !name.isBlank() ? name : app.getAppID();
	}

	@Override
	public SigninResult verifySecondFactor(IClientSessionGyro gyro, String method, String code, int trustDays) {
		State state = state(gyro);
		// The user is the pending one, or the signed-in one during a step-up; with neither the
		// attempt reports PENDING_EXPIRED.
		AuthenticatedUser user = stepUser(gyro, state);
		if (user == null)
			return SigninResult.PENDING_EXPIRED;
		if (!SignInPolicies.of(app).allows(method))
			return SigninResult.SECOND_FACTOR_METHOD_NOT_ALLOWED;
		BasicUserInfo info = user.getBasicUserInfo();
		long now = System.currentTimeMillis();
		boolean ok;
		FailedSignInStep step;
		try {
			switch (method) {
				case "totp" -> {
					ok = UserMFA.getInstance().acceptCode(info.id, code, now);
					// A right code clears the drift; a wrong one stores the drift the code would
					// fit, for getCodeClockOffset.
					state.clockOffset = ok ? 0 : UserMFA.getInstance().driftOf(info.id, code, now);
					step = FailedSignInStep.CODE;
				}
				case "recovery" -> {
					ok = UserMFA.getInstance().useRecoveryCode(info.id, code);
					// The recovery mark is sticky: a later TOTP or passkey proof does not clear
					// it.
					state.byRecovery |= ok;
					step = FailedSignInStep.RECOVERY;
				}
				case "passkey" -> {
					// The passkey response is checked against this user's passkeys and consumes
					// the current challenge, right or wrong.
					ok = verifyAssertionOf(gyro, state, user, code) != null;
					step = FailedSignInStep.PASSKEY;
				}
				default -> {
					return SigninResult.SECOND_FACTOR_METHOD_NOT_ALLOWED;
				}
			}
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed checking the second step of user \"" + user.userName + "\"", e);
			return SigninResult.SYSTEM_FAILURE;
		}
		if (!ok) {
			recordFailure(gyro, info, step, true);
			// Example: the first four failures return INVALID_CODE or INVALID_PASSKEY; the fifth
			// cancels the pending sign-in and step-up and returns TOO_MANY_CODES.
			if (++state.wrongCodes >= MAXIMUM_CODES) {
				cancelPendingSignIn(gyro);
				return SigninResult.TOO_MANY_CODES;
			}
			return "passkey".equals(method) ? SigninResult.INVALID_PASSKEY : SigninResult.INVALID_CODE;
		}
		state.verified.add(method);
		// A step-up with nothing pending only confirms the signed-in user and keeps the session; a
		// pending sign-in is completed instead.
		if (state.stepUp && pending(state) == null) {
			state.stepUp = false;
			appOf(gyro).confirmAuthenticatedUser(user);
			return SigninResult.SUCCESS;
		}
		try {
			SigninResult rc = complete(gyro, state, user, SigninResult.SUCCESS);
			// Only the sign of trustDays matters here; the trust period comes from the policy
			// inside trustDeviceForMFA.
			if (trustDays > 0)
				trustDeviceForMFA(gyro, true);
			return rc;
		} catch (UserException e) {
			// A refusal while completing is returned as a result, since this method reports
			// results and does not throw.
			return e.getAuthenticationResult();
		}
	}

	@Override
	public int getCodeClockOffset(IClientSessionGyro gyro) {
		return state(gyro).clockOffset;
	}

	@Override
	public SigninResult requestStepUp(IClientSessionGyro gyro, List<String> factors) {
		State state = state(gyro);
		AuthenticatedUser user = signedIn(gyro);
		if (user == null)
			return SigninResult.PENDING_EXPIRED;
		StrongAuthState strong = getStrongAuthState(gyro);
		// Without explicit factors the next ones the strong-authentication state proposes are
		// used.
		List<String> wanted = factors != null ? factors : strong.next();
		// When the policy needs factors this client cannot use at all, the step-up cannot succeed
		// here.
		if (!strong.lacking().isEmpty())
			return SigninResult.STRONG_AUTH_CLIENT_REQUIRED;
		// Nothing to prove, or all wanted factors already proved within a recent sign-in, needs no
		// further step.
		if (wanted.isEmpty() || state.verified.containsAll(wanted) && isRecentlyAuthenticated(gyro))
			return SigninResult.SUCCESS;
		state.stepUp = true;
		// Entering step-up resets the wrong-code count, so earlier failures do not shorten the new
		// attempt.
		state.wrongCodes = 0;
		return SigninResult.SECOND_FACTOR_REQUIRED;
	}

	@Override
	public StrongAuthState getStrongAuthState(IClientSessionGyro gyro) {
		State state = state(gyro);
		AuthenticatedUser pendingUser = pending(state);
		AuthenticatedUser user = pendingUser != null ? pendingUser : signedIn(gyro);
		StrongAuthPolicy policy = SignInPolicies.strongCandidate(app, null, null).policy();
		// No state applies without a user, with the policy off, or when the policy is for
		// administrators and the user is not one.
		if (user == null || policy.isOff()
				|| policy.who() == StrongAuthPolicy.Who.ADMINISTRATORS && !isAdministrator(user.getBasicUserInfo()))
			return StrongAuthState.NONE;
		Set<String> can = new LinkedHashSet<>();
		// TOTP can be used on every client; passkeys only where the page's host fits the relying
		// party ID.
		can.add("totp");
		if (isPasskeyUsableOnPage(gyro))
			can.add("passkey");
		Set<String> enrolled = new LinkedHashSet<>();
		try {
			UserMFA.Factors f = UserMFA.getInstance().get(user.getBasicUserInfo().id);
			PasskeySettings passkeys = PasskeySettings.of(app);
			if (passkeys.enabled && passkeys.rpId != null && !PasskeyStore.list(user.getBasicUserInfo().id, passkeys.rpId).isEmpty())
				enrolled.add("passkey");
			if (f.totp())
				enrolled.add("totp");
		} catch (SQLException e) {
			// A read failure is logged and leaves the enrolled set as far as it got, so fewer
			// factors are proposed.
			ILog.SEVERE(getClass(), "Failed reading the factors of user \"" + user.userName + "\"", e);
		}
		List<String> next = new ArrayList<>();
		Set<String> elsewhere = new LinkedHashSet<>();
		// Enrolled factors not yet proved are split into those usable here (next) and those only
		// usable on another client (elsewhere).
		for (String factor : policy.factors())
			if (enrolled.contains(factor) && !state.verified.contains(factor))
				if (can.contains(factor))
					next.add(factor);
				else
					elsewhere.add(factor);
		// The full count applies when this client can use every policy factor or the policy is
		// strict about devices; otherwise the floor. Example: factors passkey and TOTP, count 2,
		// floor 1, passkeys unusable here, not strict: target 1.
		int target = can.containsAll(policy.factors()) || policy.device() == StrongAuthPolicy.Device.STRICT ? policy.count() : policy.floor();
		// Only a pending sign-in is held back, and only while fewer methods are proved than the
		// target.
		boolean held = pendingUser != null && state.verified.size() < target;
		return new StrongAuthState(held, true, pendingUser == null && !next.isEmpty(), state.byRecovery, policy, Set.copyOf(state.verified),
				policy.lacking(can), elsewhere, next, target);
	}

	@Override
	public TotpEnrolment beginTotpEnrolment(IClientSessionGyro gyro) throws UserException {
		State state = state(gyro);
		// An existing secret is shown again, so reopening the setup screen keeps the code the user
		// may already have scanned.
		return state.totpSecret != null ? enrolment(gyro, state) : restartTotpEnrolment(gyro);
	}

	@Override
	public TotpEnrolment restartTotpEnrolment(IClientSessionGyro gyro) throws UserException {
		State state = state(gyro);
		// The user check comes first, so an unauthorized caller is refused before the policy is
		// consulted.
		AuthenticatedUser user = enrollingUser(gyro, state);
		if (!SignInPolicies.of(app).allows("totp"))
			throw refused(user.userName, SigninResult.SECOND_FACTOR_METHOD_NOT_ALLOWED);
		state.totpSecret = UserMFA.getInstance().newSecret();
		// A new secret gives a fresh count of wrong setup codes.
		state.setupWrongCodes = 0;
		return enrolment(gyro, state);
	}

	/** The user who may set up a second factor now: the pending one, or the recently signed-in one. */
	private AuthenticatedUser enrollingUser(IClientSessionGyro gyro, State state) throws UserException {
		AuthenticatedUser user = pending(state);
		if (user != null) {
			// A pending user may set up a factor only while the pending step is an enrolment;
			// otherwise the refusal carries the step still owed.
			if (!state.enrolmentRequired && state.pendingResult != SigninResult.SUCCESS_PASSKEY_ENROLMENT_REQUIRED)
				throw refused(user.userName, state.pendingResult);
			return user;
		}
		user = signedIn(gyro);
		if (user == null)
			throw refused(null, SigninResult.PENDING_EXPIRED);
		// A signed-in user must have authenticated within RECENT_MS to change factors.
		if (!isRecentlyAuthenticated(gyro))
			throw refused(user.userName, SigninResult.RECENT_SIGNIN_REQUIRED);
		return user;
	}

	private TotpEnrolment enrolment(IClientSessionGyro gyro, State state) throws UserException {
		AuthenticatedUser user = enrollingUser(gyro, state);
		String issuer = issuer();
		// The account label in the authenticator is the e-mail address when there is one, else the
		// user name, matching what confirmTotpEnrolment stores.
		String account = user.getBasicUserInfo().email != null ? user.getBasicUserInfo().email : user.userName;
		String uri = UserMFA.uri(state.totpSecret, issuer, account);
		return new TotpEnrolment(uri, issuer, account, state.totpSecret, qrCode(uri));
	}

	/** The QR code of a text as an SVG data URI, null if it cannot be made. */
	static String qrCode(String text) {
		try {
			// Width and height of 0 leave the matrix at the size the encoder needs, so one SVG
			// unit is one module.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
			StringBuilder path = new StringBuilder();
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					if (m.get(x, y))
						path.append('M').append(x).append(',').append(y).append("h1v1h-1z");
			String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + m.getWidth() + " " + m.getHeight()
					+ "\" shape-rendering=\"crispEdges\"><rect width=\"100%\" height=\"100%\" fill=\"#fff\"/><path d=\"" + path + "\"/></svg>";
			// The SVG is Base64-encoded into a data URI the client can show as an image without
			// another request.
			return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
		} catch (WriterException e) {
			// Null when the text cannot be encoded, so the enrolment still offers the secret and
			// URI.
			return null;
		}
	}

	@Override
	public String[] confirmTotpEnrolment(IClientSessionGyro gyro, String code) throws UserException {
		State state = state(gyro);
		AuthenticatedUser user = enrollingUser(gyro, state);
		// Confirming without a started setup reports SECOND_FACTOR_NOT_ENROLLED.
		if (state.totpSecret == null)
			throw refused(user.userName, SigninResult.SECOND_FACTOR_NOT_ENROLLED);
		long now = System.currentTimeMillis();
		// A negative step means the code fits no time step of the secret; a valid step is passed
		// on to setTotp.
		long step = UserMFA.stepOf(state.totpSecret, code, now);
		if (step < 0) {
			// The fifth wrong code drops the secret, so the user must scan a new one from
			// restartTotpEnrolment.
			if (++state.setupWrongCodes >= MAXIMUM_CODES) {
				state.totpSecret = null;
				throw refused(user.userName, SigninResult.TOO_MANY_CODES);
			}
			throw refused(user.userName, SigninResult.INVALID_CODE);
		}
		BasicUserInfo info = user.getBasicUserInfo();
		String[] codes;
		try {
			codes = UserMFA.getInstance().setTotp(info.id, state.totpSecret, issuer(), info.email != null ? info.email : info.userName, step);
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed setting up the authenticator app of user \"" + user.userName + "\"", e);
			throw refused(user.userName, SigninResult.SYSTEM_FAILURE);
		}
		// The secret is dropped once stored, and TOTP counts as proved for this session.
		state.totpSecret = null;
		state.verified.add("totp");
		ILog.INFO(getClass(), "User \"" + user.userName + "\" set up an authenticator app");
		// A pending sign-in that required this setup is completed at once; the recovery codes are
		// returned either way.
		if (pending(state) != null)
			complete(gyro, state, user, SigninResult.SUCCESS);
		return codes;
	}

	@Override
	public String[] enrolPasskeySecondFactor(IClientSessionGyro gyro) throws UserException {
		State state = state(gyro);
		AuthenticatedUser user = enrollingUser(gyro, state);
		// A pending user must already have proved a passkey in this session before passkeys become
		// the second factor.
		if (pending(state) != null && !state.verified.contains("passkey"))
			throw refused(user.userName, state.pendingResult);
		try {
			String[] codes = UserMFA.getInstance().setPasskeyFactor(user.getBasicUserInfo().id, true);
			// Completes the pending sign-in after the factor is stored; a signed-in user just gets
			// the recovery codes.
			if (pending(state) != null)
				complete(gyro, state, user, SigninResult.SUCCESS);
			return codes;
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed making the passkeys of user \"" + user.userName + "\" a second factor", e);
			throw refused(user.userName, SigninResult.SYSTEM_FAILURE);
		}
	}

	@Override
	public String[] regenerateRecoveryCodes(IClientSessionGyro gyro) throws UserException {
		AuthenticatedUser user = signedIn(gyro);
		if (user == null)
			throw refused(null, SigninResult.PENDING_EXPIRED);
		// New recovery codes need a recent sign-in and an existing second factor.
		if (!isRecentlyAuthenticated(gyro))
			throw refused(user.userName, SigninResult.RECENT_SIGNIN_REQUIRED);
		try {
			if (!UserMFA.getInstance().hasSecondFactor(user.getBasicUserInfo().id))
				throw refused(user.userName, SigninResult.SECOND_FACTOR_NOT_ENROLLED);
			return UserMFA.getInstance().newRecoveryCodes(user.getBasicUserInfo().id);
		} catch (SQLException e) {
			throw refused(user.userName, SigninResult.SYSTEM_FAILURE);
		}
	}

	@Override
	public SigninResult removeSecondFactor(IClientSessionGyro gyro, String method) {
		AuthenticatedUser user = requireSignedIn(gyro);
		if (!isRecentlyAuthenticated(gyro))
			return SigninResult.RECENT_SIGNIN_REQUIRED;
		try {
			long uid = user.getBasicUserInfo().id;
			// Only totp and passkey can be removed; passkeys are switched off as a factor through
			// setPasskeyFactor and are not deleted from PasskeyStore.
			if ("totp".equals(method))
				UserMFA.getInstance().removeTotp(uid);
			else if ("passkey".equals(method))
				UserMFA.getInstance().setPasskeyFactor(uid, false);
			else
				return SigninResult.SECOND_FACTOR_METHOD_NOT_ALLOWED;
		} catch (SQLException e) {
			return SigninResult.SYSTEM_FAILURE;
		}
		ILog.INFO(getClass(), "User \"" + user.userName + "\" removed the second factor " + method);
		return SigninResult.SUCCESS;
	}

	@Override
	public boolean setPreferredSecondFactor(IClientSessionGyro gyro, String method) {
		AuthenticatedUser user = requireSignedIn(gyro);
		try {
			// The method is passed to UserMFA without a check here.
			UserMFA.getInstance().setPreferred(user.getBasicUserInfo().id, method);
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	// ------------------------------------------------------------------------ the passkeys

	@Override
	public boolean isPasskeyUsableOnPage(IClientSessionGyro gyro) {
		PasskeySettings passkeys = PasskeySettings.of(app);
		// The client's domain is used when known, else its host name; passkeys are usable only
		// when the relying party ID is valid for that host.
		String host = gyro.getClientSessionInfo().getDomain();
		if (host == null)
			host = gyro.getClientSessionInfo().getHostName();
		return passkeys.enabled && passkeys.rpId != null && host != null && PasskeySettings.isRpIdValidFor(passkeys.rpId, host);
	}

	@Override
	public String getPasskeyRelyingPartyID(IClientSessionGyro gyro) {
		return PasskeySettings.of(app).rpId;
	}

	@Override
	public long getPasskeyChallengeValidity(IClientSessionGyro gyro, boolean registration) {
		// Assertion and registration challenges share the same validity.
		return CHALLENGE_MS;
	}

	@Override
	public boolean renewPasskeyChallenge(IClientSessionGyro gyro, boolean registration) {
		State state = state(gyro);
		// Only an existing challenge of the same kind is extended; its bytes stay, so the client's
		// ceremony can go on.
		if (state.challenge == null || state.registration != registration)
			return false;
		state.challengeExpires = System.currentTimeMillis() + CHALLENGE_MS;
		return true;
	}

	private PasskeySettings usablePasskeys(IClientSessionGyro gyro, String userName) throws UserException {
		PasskeySettings passkeys = PasskeySettings.of(app);
		// Passkeys are unavailable while disabled or without a relying party ID.
		if (!passkeys.enabled || passkeys.rpId == null)
			throw refused(userName, SigninResult.PASSKEYS_NOT_AVAILABLE);
		return passkeys;
	}

	private byte[] newChallenge(State state, boolean registration, boolean forPending) {
		// A new challenge replaces any earlier one, so only the latest ceremony can finish.
		byte[] challenge = new byte[32];
		random.nextBytes(challenge);
		state.challenge = challenge;
		state.registration = registration;
		state.challengeForPending = forPending;
		state.challengeExpires = System.currentTimeMillis() + CHALLENGE_MS;
		return challenge;
	}

	private static String b64(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static JSONArray descriptors(List<StoredPasskey> passkeys) {
		JSONArray list = new JSONArray();
		for (StoredPasskey p : passkeys) {
			JSONObject d = new JSONObject().put("type", "public-key").put("id", b64(p.getCredentialId()));
			// Transports are stored as one comma-separated string and sent as a list of names.
			if (p.transports != null && !p.transports.isBlank())
				d.put("transports", new JSONArray(List.of(p.transports.split(","))));
			list.put(d);
		}
		return list;
	}

	@Override
	public String startPasskeyAssertion(IClientSessionGyro gyro, boolean pending) throws UserException {
		State state = state(gyro);
		// A second-step assertion is bound to the pending or step-up user and lists only that
		// user's passkeys; a usernameless one lists none and requires user verification.
		AuthenticatedUser user = pending ? stepUser(gyro, state) : null;
		if (pending && user == null)
			throw refused(null, SigninResult.PENDING_EXPIRED);
		PasskeySettings passkeys = usablePasskeys(gyro, user != null ? user.userName : null);
		JSONObject options = new JSONObject().put("challenge", b64(newChallenge(state, false, pending))).put("rpId", passkeys.rpId)
				.put("timeout", CHALLENGE_MS).put("userVerification", pending ? "preferred" : "required");
		if (user != null)
			try {
				options.put("allowCredentials", descriptors(PasskeyStore.list(user.getBasicUserInfo().id, passkeys.rpId)));
			} catch (SQLException e) {
				throw refused(user.userName, SigninResult.SYSTEM_FAILURE);
			}
		return options.toString();
	}

	@Override
	public String startPasskeyRegistration(IClientSessionGyro gyro) throws UserException {
		State state = state(gyro);
		AuthenticatedUser user = enrollingUser(gyro, state);
		PasskeySettings passkeys = usablePasskeys(gyro, user.userName);
		BasicUserInfo info = user.getBasicUserInfo();
		// The challenge is marked for a pending sign-in when the enrolling user is pending, so
		// finishPasskeyRegistration knows to complete it.
		JSONObject options = new JSONObject().put("challenge", b64(newChallenge(state, true, pending(state) != null)))
				.put("rp", new JSONObject().put("id", passkeys.rpId).put("name", passkeys.rpName)).put("timeout", CHALLENGE_MS)
				.put("attestation", "none")
				.put("authenticatorSelection", new JSONObject().put("residentKey", "required").put("userVerification", "preferred"))
				.put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7))
						.put(new JSONObject().put("type", "public-key").put("alg", -257)));
		try {
			// The user handle identifies the account to the authenticator; excludeCredentials
			// lists the passkeys already registered for this relying party so the same one is not
			// registered twice.
			options.put("user", new JSONObject().put("id", b64(PasskeyStore.getUserHandle(info.id))).put("name", info.userName)
					.put("displayName", info.email != null ? info.email : info.userName));
			options.put("excludeCredentials", descriptors(PasskeyStore.list(info.id, passkeys.rpId)));
		} catch (SQLException e) {
			throw refused(user.userName, SigninResult.SYSTEM_FAILURE);
		}
		return options.toString();
	}

	/** The expectation of the pending challenge, which is used up. */
	private PasskeyVerifier.Expectation expectation(State state, boolean registration, boolean userVerification, String userName)
			throws UserException {
		byte[] challenge = state.challenge;
		// A missing, expired or other-kind challenge reports PASSKEY_REQUEST_EXPIRED.
		if (challenge == null || state.registration != registration || System.currentTimeMillis() > state.challengeExpires)
			throw refused(userName, SigninResult.PASSKEY_REQUEST_EXPIRED);
		// The challenge is used up before the remaining checks, so any later failure still
		// requires a new ceremony.
		state.challenge = null;
		PasskeySettings passkeys = PasskeySettings.of(app);
		if (!passkeys.enabled || passkeys.rpId == null)
			throw refused(userName, SigninResult.PASSKEYS_NOT_AVAILABLE);
		return new PasskeyVerifier.Expectation(challenge, passkeys.rpId, passkeys.origins, userVerification, ALGORITHMS);
	}

	/**
	 * Verifies an assertion of a passkey of the user, or of any user when none is given, and records
	 * its use.
	 *
	 * @return the passkey's user, null when it is refused
	 */
	private AuthenticatedUser verifyAssertionOf(IClientSessionGyro gyro, State state, AuthenticatedUser expected, String response)
			throws SQLException {
		try {
			// User verification is demanded only for a usernameless sign-in, when no user is
			// expected.
			PasskeyVerifier.Expectation expectation = expectation(state, false, expected == null, expected != null ? expected.userName : null);
			PasskeyVerifier.AssertionResponse answer = PasskeyVerifier.parseAssertion(response);
			StoredPasskey passkey = PasskeyStore.find(answer.getCredentialId());
			// The passkey must exist, belong to the current relying party ID and, when a user is
			// expected, to that user; otherwise it is refused without verifying the signature.
			if (passkey == null || !passkey.rpId.equals(expectation.rpId)
					|| expected != null && passkey.userID != expected.getBasicUserInfo().id)
				return null;
			PasskeyVerifier.Assertion assertion = PasskeyVerifier.verifyAssertion(expectation, answer, CoseKey.decode(passkey.getPublicKey()),
					passkey.signCount, passkey.backupEligible, PasskeyStore.getUserHandle(passkey.userID), expected == null);
			// The use is recorded with the new sign count; a refused recording refuses the
			// passkey.
			if (!PasskeyStore.recordUse(passkey, assertion.signCount, assertion.backedUp, System.currentTimeMillis()))
				return null;
			return expected != null ? expected : UserAuthentication.getInstance().getUser(passkey.userID);
		} catch (UserException | PasskeyException | NotFoundException e) {
			ILog.WARNING(getClass(), "Refused a passkey in application ID \"" + app.getAppID() + "\": " + e.getMessage());
			return null;
		}
	}

	@Override
	public IUserAuthenticationInfo finishPasskeyAssertion(IClientSessionGyro gyro, String response) throws UserException {
		State state = state(gyro);
		// A challenge started for a second step is finished as one, and the result names the user
		// now signed in.
		if (state.challengeForPending) {
			SigninResult rc = verifySecondFactorByPasskey(gyro, response);
			if (!rc.isSuccessful())
				throw refused(null, rc);
			return new Info(rc, signedIn(gyro));
		}
		AuthenticatedUser user;
		try {
			// The expiry is checked here first because verifyAssertionOf would turn it into
			// INVALID_PASSKEY.
			if (state.challenge == null || System.currentTimeMillis() > state.challengeExpires)
				throw refused(null, SigninResult.PASSKEY_REQUEST_EXPIRED);
			user = verifyAssertionOf(gyro, state, null, response);
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed reading a passkey", e);
			throw refused(null, SigninResult.SYSTEM_FAILURE);
		}
		if (user == null)
			throw refused(null, SigninResult.INVALID_PASSKEY);
		BasicUserInfo info = user.getBasicUserInfo();
		// A disabled account or one the application refuses is stopped after the passkey is
		// proved; only the policy refusal is recorded as a failed sign-in.
		if (info.getDisabledReasonText() != null)
			throw refused(user.userName, SigninResult.USER_DISABLED);
		try {
			if (UserAuthentication.getInstance().applicationRefusal(info, app) != null) {
				recordFailure(gyro, info, FailedSignInStep.POLICY, true);
				throw refused(user.userName, SigninResult.APP_ACCESS_DENIED);
			}
		} catch (SQLException e) {
			throw refused(user.userName, SigninResult.SYSTEM_FAILURE);
		}
		// The passkey counts as proved, then the user is signed in directly.
		state.verified.add("passkey");
		return new Info(complete(gyro, state, user, SigninResult.SUCCESS), user);
	}

	private SigninResult verifySecondFactorByPasskey(IClientSessionGyro gyro, String response) {
		return verifySecondFactor(gyro, "passkey", response, 0);
	}

	@Override
	public PasskeyRegistration finishPasskeyRegistration(IClientSessionGyro gyro, String response, String nickname) throws UserException {
		State state = state(gyro);
		AuthenticatedUser user = enrollingUser(gyro, state);
		// Read before the challenge is consumed and the sign-in completed, since completing clears
		// the pending user.
		boolean forPending = pending(state) != null;
		// Registration uses up the challenge and does not itself demand user verification.
		PasskeyVerifier.Expectation expectation = expectation(state, true, false, user.userName);
		PasskeyVerifier.Registration registration;
		try {
			registration = PasskeyVerifier.verifyRegistration(expectation, response);
		} catch (PasskeyException e) {
			ILog.WARNING(getClass(), "Refused the passkey registration of user \"" + user.userName + "\": " + e.getMessage());
			throw refused(user.userName, SigninResult.INVALID_PASSKEY);
		}
		long now = System.currentTimeMillis();
		// The nickname is the trimmed given one, else the device name; the recovery mark is stored
		// with the passkey.
		StoredPasskey passkey = new StoredPasskey(registration.getCredentialId(), user.getBasicUserInfo().id, expectation.rpId,
				registration.publicKey.algorithm, registration.publicKey.getEncoded(), registration.signCount, registration.aaguid,
				registration.transports, registration.backupEligible, registration.backedUp, registration.attestationFormat, now, 0,
				nickname != null && !nickname.isBlank() ? nickname.trim() : ClientDeviceName.of(gyro), state.byRecovery);
		try {
			// A passkey the store does not accept is refused as invalid.
			if (!PasskeyStore.insert(passkey))
				throw refused(user.userName, SigninResult.INVALID_PASSKEY);
		} catch (SQLException e) {
			ILog.SEVERE(getClass(), "Failed storing a passkey of user \"" + user.userName + "\"", e);
			throw refused(user.userName, SigninResult.SYSTEM_FAILURE);
		}
		ILog.INFO(getClass(), "User \"" + user.userName + "\" registered a passkey for " + expectation.rpId);
		// A registration without a pending sign-in returns no sign-in information; one for a
		// pending sign-in proves the passkey and completes it.
		if (!forPending)
			return new PasskeyRegistration(null);
		state.verified.add("passkey");
		return new PasskeyRegistration(new Info(complete(gyro, state, user, SigninResult.SUCCESS), user));
	}

	@Override
	public List<PasskeyInfo> listPasskeys(IClientSessionGyro gyro) {
		AuthenticatedUser user = requireSignedIn(gyro);
		PasskeySettings passkeys = PasskeySettings.of(app);
		List<PasskeyInfo> list = new ArrayList<>();
		// An empty list when passkeys are off, so the screen shows none.
		if (!passkeys.enabled || passkeys.rpId == null)
			return list;
		try {
			for (StoredPasskey p : PasskeyStore.list(user.getBasicUserInfo().id, passkeys.rpId))
				list.add(new PasskeyInfo(p.key, p.nickname, p.created, p.lastUsed));
		} catch (SQLException e) {
			// Unlike the other readers, a database failure here throws, so the screen does not
			// show an empty list as if no passkey existed.
			throw new IllegalStateException("The passkeys cannot be read", e);
		}
		return list;
	}

	@Override
	public SigninResult renamePasskey(IClientSessionGyro gyro, String id, String name) {
		AuthenticatedUser user = requireSignedIn(gyro);
		try {
			// The name is trimmed; a passkey not found for this user reports INVALID_PASSKEY.
			return PasskeyStore.rename(user.getBasicUserInfo().id, id, name.trim()) ? SigninResult.SUCCESS : SigninResult.INVALID_PASSKEY;
		} catch (SQLException e) {
			return SigninResult.SYSTEM_FAILURE;
		}
	}

	@Override
	public SigninResult removePasskey(IClientSessionGyro gyro, String id) {
		AuthenticatedUser user = requireSignedIn(gyro);
		// Removing a passkey needs a recent sign-in, like removing a second factor.
		if (!isRecentlyAuthenticated(gyro))
			return SigninResult.RECENT_SIGNIN_REQUIRED;
		try {
			return PasskeyStore.remove(user.getBasicUserInfo().id, id) ? SigninResult.SUCCESS : SigninResult.INVALID_PASSKEY;
		} catch (SQLException e) {
			return SigninResult.SYSTEM_FAILURE;
		}
	}
}
