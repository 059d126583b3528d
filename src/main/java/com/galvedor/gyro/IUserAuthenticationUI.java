package com.galvedor.gyro;

import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.SignInPermissions;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.user.EmailVerificationState;
import com.galvedor.user.FailedSignInInfo;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.MFAProof;
import com.galvedor.user.PasskeyInfo;
import com.galvedor.user.PasskeyRegistration;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.SignInRecordInfo;
import com.galvedor.user.SignedInDevice;
import com.galvedor.user.SigninResult;
import com.galvedor.user.StrongAuthState;
import com.galvedor.user.TotpEnrolment;
import com.galvedor.user.UserException;
import com.galvedor.user.UserProfileInfo;

import java.util.List;

/**
 * The sign-in of the users of an application, as its screens drive it for a client session.
 */
public interface IUserAuthenticationUI {

	/**
	 * Signs the user of the client session out.
	 *
	 * @param forget whether the device forgets the account
	 * @return false if no user is signed in
	 */
	boolean signOut(IClientSessionGyro clientSessionGyro, boolean forget);

	/**
	 * Drops a sign-in waiting for its second step.
	 */
	void cancelPendingSignIn(IClientSessionGyro clientSessionGyro);

	/**
	 * @return whether the user signed in, or confirmed the password, recently
	 */
	boolean isRecentlyAuthenticated(IClientSessionGyro clientSessionGyro);

	/**
	 * @return whether the client can use a passkey on the page it shows
	 */
	boolean isPasskeyUsableOnPage(IClientSessionGyro clientSessionGyro);

	/**
	 * @param registration whether the challenge is one of a registration, else of a sign-in
	 * @return the milliseconds the pending passkey challenge stays valid
	 */
	long getPasskeyChallengeValidity(IClientSessionGyro clientSessionGyro, boolean registration);

	/**
	 * Renews the pending passkey challenge before it expires.
	 *
	 * @return false if there is none to renew
	 */
	boolean renewPasskeyChallenge(IClientSessionGyro clientSessionGyro, boolean registration);

	/**
	 * @return the relying party ID passkeys are made for
	 */
	String getPasskeyRelyingPartyID(IClientSessionGyro clientSessionGyro);

	/**
	 * @return the seconds the clock of the user's authenticator app is off, as last seen
	 */
	int getCodeClockOffset(IClientSessionGyro clientSessionGyro);

	boolean isAccountNoticesWanted(IClientSessionGyro clientSessionGyro);

	boolean isFailedSignInMailWanted(IClientSessionGyro clientSessionGyro);

	boolean isFailedSignInAutoClear(IClientSessionGyro clientSessionGyro);

	/**
	 * @return the number of failed sign-ins cleared
	 */
	int clearFailedSignIns(IClientSessionGyro clientSessionGyro);

	/**
	 * Signs a user in by user name or e-mail address and password.
	 *
	 * @return the sign-in: done, or waiting for a further step
	 * @throws UserException with the result when the sign-in is refused
	 */
	IUserAuthenticationInfo performInternalLogin(IClientSessionGyro clientSessionGyro, String identifier, String password) throws UserException;

	/**
	 * Signs the user in again whom the device keeps signed in.
	 *
	 * @return the sign-in, null when the device keeps nobody signed in
	 * @throws UserException with the result when the sign-in is refused
	 */
	IUserAuthenticationInfo performDeviceSignIn(IClientSessionGyro clientSessionGyro, SignInPermissions permissions) throws UserException;

	/**
	 * Keeps the signed-in user signed in on the device, or, without a provider, stops keeping
	 * anybody signed in on it.
	 *
	 * @return false if it could not be done
	 */
	boolean rememberUser(IClientSessionGyro clientSessionGyro, AuthenticationProvider provider, boolean remember, boolean autoSignIn,
			SignInPermissions permissions);

	/**
	 * Creates an account and signs it in.
	 *
	 * @param verificationDays the days the e-mail address may stay unverified, 0 for the rule of the
	 *        application
	 * @throws UserException with the result when the account is refused or a further step is pending
	 * @throws PasswordPolicyException when the password is refused
	 */
	IUserAuthenticationInfo performInternalSignup(IClientSessionGyro clientSessionGyro, UserProfileInfo profile, String password,
			int verificationDays) throws UserException, PasswordPolicyException;

	/**
	 * Mails the password reset links of the accounts the identifier names.
	 *
	 * @param linkBase the address of the application the links lead to
	 */
	void requestPasswordReset(IClientSessionGyro clientSessionGyro, String identifier, String linkBase);

	/**
	 * Sets a new password with the token of a reset link.
	 *
	 * @throws PasswordPolicyException when the password is refused
	 */
	SigninResult completePasswordReset(IClientSessionGyro clientSessionGyro, String token, String password) throws PasswordPolicyException;

	/**
	 * Changes the password of the signed-in or pending user.
	 *
	 * @throws PasswordPolicyException when the password is refused
	 */
	SigninResult changePassword(IClientSessionGyro clientSessionGyro, String userName, String oldPassword, String newPassword)
			throws PasswordPolicyException;

	/**
	 * @return how the password policy of the user rates the password
	 */
	PasswordPolicyResult validatePassword(IClientSessionGyro clientSessionGyro, String userName, String password);

	/**
	 * Confirms the password of the signed-in user.
	 *
	 * @throws IllegalStateException if nobody is signed in
	 */
	SigninResult reauthenticate(IClientSessionGyro clientSessionGyro, String password);

	EmailVerificationState getEmailVerificationState(IClientSessionGyro clientSessionGyro);

	SigninResult resendVerificationMail(IClientSessionGyro clientSessionGyro);

	/**
	 * @return the address of the e-mail change waiting for its link, null for none
	 */
	String getPendingEmailChange(IClientSessionGyro clientSessionGyro);

	/**
	 * Mails the link that changes the e-mail address of the signed-in user.
	 *
	 * @throws IllegalStateException if nobody is signed in
	 */
	SigninResult requestEmailChange(IClientSessionGyro clientSessionGyro, String address, String password);

	/**
	 * @return the methods of the pending or signed-in user, null for nobody
	 */
	SignInMethods getSignInMethods(IClientSessionGyro clientSessionGyro);

	/**
	 * @return the result of the sign-in waiting for a further step, null for none
	 */
	SigninResult getPendingSignIn(IClientSessionGyro clientSessionGyro);

	/**
	 * Verifies the second step of the pending sign-in or of a step-up.
	 *
	 * @param method "totp", "recovery" or "passkey" (the code is the passkey's answer)
	 * @param trustDays the days the device may skip the second step, 0 for none
	 */
	SigninResult verifySecondFactor(IClientSessionGyro clientSessionGyro, String method, String code, int trustDays);

	/**
	 * Asks for a step-up of the signed-in user by a second factor.
	 *
	 * @param factors the factors wanted, null for those of the policy
	 */
	SigninResult requestStepUp(IClientSessionGyro clientSessionGyro, List<String> factors);

	StrongAuthState getStrongAuthState(IClientSessionGyro clientSessionGyro);

	/**
	 * @return the second step verified in the session
	 */
	MFAProof getSecondFactorProof(IClientSessionGyro clientSessionGyro);

	SignInPolicy getSignInPolicy(IClientSessionGyro clientSessionGyro);

	/**
	 * Proposes a setup of an authenticator app.
	 *
	 * @throws UserException with the result when it cannot be set up now
	 */
	TotpEnrolment beginTotpEnrolment(IClientSessionGyro clientSessionGyro) throws UserException;

	/**
	 * Proposes a setup of an authenticator app with a new key.
	 *
	 * @throws UserException with the result when it cannot be set up now
	 */
	TotpEnrolment restartTotpEnrolment(IClientSessionGyro clientSessionGyro) throws UserException;

	/**
	 * Sets up the proposed authenticator app with one of its codes.
	 *
	 * @return the new recovery codes
	 * @throws UserException with the result when the code or the setup is refused
	 */
	String[] confirmTotpEnrolment(IClientSessionGyro clientSessionGyro, String code) throws UserException;

	/**
	 * Makes the passkeys of the signed-in user a second factor.
	 *
	 * @return the new recovery codes, empty when some were left
	 * @throws UserException with the result when it cannot be done
	 */
	String[] enrolPasskeySecondFactor(IClientSessionGyro clientSessionGyro) throws UserException;

	/**
	 * @return the new recovery codes of the signed-in user
	 * @throws UserException with the result when it cannot be done
	 */
	String[] regenerateRecoveryCodes(IClientSessionGyro clientSessionGyro) throws UserException;

	SigninResult removeSecondFactor(IClientSessionGyro clientSessionGyro, String method);

	/**
	 * @return false if it could not be done
	 */
	boolean setPreferredSecondFactor(IClientSessionGyro clientSessionGyro, String method);

	/**
	 * Lets the device skip the second step for the days of the policy, or not.
	 *
	 * @return false if it could not be done
	 */
	boolean trustDeviceForMFA(IClientSessionGyro clientSessionGyro, boolean trust);

	/**
	 * @throws IllegalStateException if nobody is signed in
	 */
	SignedInDevice[] getSignedInDevices(IClientSessionGyro clientSessionGyro);

	boolean revokeSignedInDevice(IClientSessionGyro clientSessionGyro, SignedInDevice device);

	/**
	 * @return the devices signed out
	 */
	int revokeOtherSignedInDevices(IClientSessionGyro clientSessionGyro);

	boolean setAccountNoticesWanted(IClientSessionGyro clientSessionGyro, boolean wanted);

	boolean setFailedSignInMailWanted(IClientSessionGyro clientSessionGyro, boolean wanted);

	boolean setFailedSignInAutoClear(IClientSessionGyro clientSessionGyro, boolean autoClear);

	FailedSignInInfo[] getFailedSignIns(IClientSessionGyro clientSessionGyro);

	List<SignInRecordInfo> getSignInRecords(IClientSessionGyro clientSessionGyro);

	/**
	 * @param pending whether the passkey completes the pending sign-in, else it signs anybody in
	 * @return the options of the assertion for the client, JSON
	 * @throws UserException with the result when passkeys cannot be used
	 */
	String startPasskeyAssertion(IClientSessionGyro clientSessionGyro, boolean pending) throws UserException;

	/**
	 * @return the options of the registration for the client, JSON
	 * @throws UserException with the result when no passkey can be registered
	 */
	String startPasskeyRegistration(IClientSessionGyro clientSessionGyro) throws UserException;

	/**
	 * Signs in with the client's answer to the assertion.
	 *
	 * @throws UserException with the result when the passkey is refused
	 */
	IUserAuthenticationInfo finishPasskeyAssertion(IClientSessionGyro clientSessionGyro, String response) throws UserException;

	/**
	 * Stores the passkey of the client's answer to the registration.
	 *
	 * @param nickname the name of the passkey, null for a default
	 * @throws UserException with the result when the passkey is refused
	 */
	PasskeyRegistration finishPasskeyRegistration(IClientSessionGyro clientSessionGyro, String response, String nickname)
			throws UserException;

	/**
	 * @throws IllegalStateException if nobody is signed in
	 */
	List<PasskeyInfo> listPasskeys(IClientSessionGyro clientSessionGyro);

	/**
	 * @throws IllegalStateException if nobody is signed in
	 */
	SigninResult renamePasskey(IClientSessionGyro clientSessionGyro, String id, String name);

	/**
	 * @throws IllegalStateException if nobody is signed in
	 */
	SigninResult removePasskey(IClientSessionGyro clientSessionGyro, String id);
}
