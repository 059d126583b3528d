package com.galvedor.signin;
import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSBaseEventWithTrigger;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.DeviceParameter;
import com.galvedor.device.SignInPermissions;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.StringMapProp;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AdministratorAccess;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.EmailVerificationState;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.PasskeyInfo;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.SignedInDevice;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserInfoBase;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@VS(ref = "SignIn:/vs/signin")
public class SignInHandler {

	private AppSessionGyro appGyro;
	private IUserAuthenticationUI auth;
	private SignInTexts texts;
	private SignInFlow flow;
	private RememberedAccounts accounts;
	/**
	 * Null while no answer is known. stayAnswerRead tells "not loaded yet" apart from "loaded and
	 * empty".
	 */
	private Boolean stayAnswer;
	private boolean stayAnswerRead;

	/*
	 * ------------------------------Passkeys------------------------------
	 */

	private static final int KEY_ROWS = 8;

	@OnVSAction(name = "security/passkeysOpen")
	public void onSecurityPasskeys(final VSActionEvent event)
	{
		if(!shown(event)) return;
		IClientSessionGyro clientGyro = client(event);
		if(signedInUser() == null) {
			enter(clientGyro);
		} else {
			showKeys(clientGyro, null);
		}
	}

	private void showKeys(final IClientSessionGyro clientGyro, final String status)
	{
		String lc = lc(clientGyro);
		List<PasskeyInfo> list = passkeys(clientGyro);
		// key(row) resolves rows against this list, so a row refers to the key shown at the time,
		// not to the current server list. The pending rename is reset because the rows may have
		// moved.
		flow.keys = list;
		flow.renaming = null;

		for(int ii = 1; ii <= KEY_ROWS; ii++) {
			PasskeyInfo key = ii <= list.size() ? list.get(ii - 1) : null;
			flow.set("keys/key" + ii, key == null ? "" : describe(clientGyro, key));
			flow.visible("keys/key" + ii, key != null);
			flow.visible("keys/rename" + ii, key != null);
			flow.visible("keys/remove" + ii, key != null);
		}

		// Only the first KEY_ROWS keys get a row. With 11 keys, rows 1 to 8 are filled and the
		// extra line reports 3.
		int more = list.size() - KEY_ROWS;
		flow.set("keys/more", more > 0 ? texts.get(lc, "signin.keys.more", "n", Integer.toString(more)) : "");

		// the name box is shown only while a key is being renamed
		flow.set("keys/name", "");
		flow.set("keys/nameLabel", "");
		flow.visible("keys/nameLabel", false);
		flow.visible("keys/name", false);
		flow.visible("keys/save", false);
		flow.visible("keys/cancel", false);
		flow.set("keys/status", status);

		// The last argument is true only when the keys screen is not the current one already.
		flow.show(clientGyro, "keys", null, !"keys".equals(flow.current));
	}

	private String describe(final IClientSessionGyro clientGyro, final PasskeyInfo key)
	{
		String lc = lc(clientGyro);
		String line = key.nickname + " \u00b7 "
				+ texts.get(lc, "signin.keys.created", "date", date(clientGyro, key.created));

		// A lastUsed of 0 or less is treated as never used, and the part is left out.
		if(key.lastUsed > 0L) {
			line += " \u00b7 " + texts.get(lc, "signin.keys.lastUsed", "date", date(clientGyro, key.lastUsed));
		}

		return line;
	}

	private PasskeyInfo key(final int ii)
	{
		// Rows outside the shown list give null, which the callers report as a key that is gone.
		return ii < 1 || ii > flow.keys.size() ? null : flow.keys.get(ii - 1);
	}

	/**
	 * Opens the name box to rename the key on one row.
	 */
	private void rename(final VSActionEvent event, final int row)
	{
		if(!shown(event)) return;
		IClientSessionGyro clientGyro = client(event);
		PasskeyInfo key = key(row);

		if(key == null) {
			showKeys(clientGyro, texts.get(lc(clientGyro), "signin.keys.gone"));
			return;
		}

		flow.renaming = key.id;
		flow.set("keys/nameLabel", texts.get(lc(clientGyro), "signin.keys.name"));
		flow.set("keys/name", key.nickname);
		flow.visible("keys/nameLabel", true);
		flow.visible("keys/name", true);
		flow.visible("keys/save", true);
		flow.visible("keys/cancel", true);
		flow.show(clientGyro, "keys", "name", false);
	}

	@OnVSAction(name = "keys/save")
	public void onKeysSave(final VSActionEvent event)
	{
		if(!shown(event)) return;
		IClientSessionGyro clientGyro = client(event);
		String name = flow.get("keys/name").trim();

		// An empty name only sets the status. The name box stays open for another try.
		if(name.isEmpty()) {
			flow.set("keys/status", texts.get(lc(clientGyro), "signin.keys.error.empty"));
			return;
		}

		if(flow.renaming == null) {
			// no key is being renamed
			showKeys(clientGyro, null);
		} else {
			renameKey(clientGyro, flow.renaming, name);
		}
	}

	private void renameKey(final IClientSessionGyro clientGyro, final String id, final String name)
	{
		String lc = lc(clientGyro);
		SigninResult rc;
		try {
			rc = auth.renamePasskey(clientGyro, id, name);
		} catch(IllegalStateException ise) {
			enter(clientGyro);
			return;
		}

		if(rc == SigninResult.RECENT_SIGNIN_REQUIRED) {
			// After re-authentication, the same rename is retried with the same id and name.
			showReauth(clientGyro, "signin.reauth.action.passkeyRename",
					() -> renameKey(clientGyro, id, name));
		} else if(rc == SigninResult.SUCCESS) {
			showKeys(clientGyro, texts.get(lc, "signin.keys.renamed"));
		} else if(rc == SigninResult.INVALID_PASSKEY) {
			showKeys(clientGyro, texts.get(lc, "signin.keys.gone"));
		} else {
			showKeys(clientGyro, securityRefusal(clientGyro, rc));
		}
	}

	@OnVSAction(name = "keys/cancel")
	public void onKeysCancel(final VSActionEvent event)
	{
		if(!shown(event)) return;
		showKeys(client(event), null);
	}

	/**
	 * Removes the key on one row.
	 */
	private void removeRow(final VSActionEvent event, final int row)
	{
		if(!shown(event)) return;
		IClientSessionGyro clientGyro = client(event);
		PasskeyInfo key = key(row);

		if(key == null) {
			showKeys(clientGyro, texts.get(lc(clientGyro), "signin.keys.gone"));
		} else {
			// The nickname is passed along because the key no longer exists when the message is
			// built.
			removeKey(clientGyro, key.id, key.nickname);
		}
	}

	private void removeKey(final IClientSessionGyro clientGyro, final String id, final String name)
	{
		String lc = lc(clientGyro);
		SigninResult rc;
		try {
			rc = auth.removePasskey(clientGyro, id);
		} catch(IllegalStateException ise) {
			enter(clientGyro);
			return;
		}

		if(rc == SigninResult.RECENT_SIGNIN_REQUIRED) {
			// After re-authentication, the same removal is retried.
			showReauth(clientGyro, "signin.reauth.action.passkeyRemove",
					() -> removeKey(clientGyro, id, name));
		} else if(rc == SigninResult.SUCCESS) {
			showKeys(clientGyro, texts.get(lc, "signin.keys.removed", "name", name));
		} else if(rc == SigninResult.INVALID_PASSKEY) {
			showKeys(clientGyro, texts.get(lc, "signin.keys.gone"));
		} else {
			showKeys(clientGyro, securityRefusal(clientGyro, rc));
		}
	}

	@OnVSAction(name = "keys/back")
	public void onKeysBack(final VSActionEvent event)
	{
		if(!shown(event)) return;
		showSecurity(client(event), null);
	}

	@OnVSAction(name = "keys/rename1")
	public void onKeyRename1(final VSActionEvent event) { rename(event, 1); }
	@OnVSAction(name = "keys/rename2")
	public void onKeyRename2(final VSActionEvent event) { rename(event, 2); }
	@OnVSAction(name = "keys/rename3")
	public void onKeyRename3(final VSActionEvent event) { rename(event, 3); }
	@OnVSAction(name = "keys/rename4")
	public void onKeyRename4(final VSActionEvent event) { rename(event, 4); }
	@OnVSAction(name = "keys/rename5")
	public void onKeyRename5(final VSActionEvent event) { rename(event, 5); }
	@OnVSAction(name = "keys/rename6")
	public void onKeyRename6(final VSActionEvent event) { rename(event, 6); }
	@OnVSAction(name = "keys/rename7")
	public void onKeyRename7(final VSActionEvent event) { rename(event, 7); }
	@OnVSAction(name = "keys/rename8")
	public void onKeyRename8(final VSActionEvent event) { rename(event, 8); }

	@OnVSAction(name = "keys/remove1")
	public void onKeyRemove1(final VSActionEvent event) { removeRow(event, 1); }
	@OnVSAction(name = "keys/remove2")
	public void onKeyRemove2(final VSActionEvent event) { removeRow(event, 2); }
	@OnVSAction(name = "keys/remove3")
	public void onKeyRemove3(final VSActionEvent event) { removeRow(event, 3); }
	@OnVSAction(name = "keys/remove4")
	public void onKeyRemove4(final VSActionEvent event) { removeRow(event, 4); }
	@OnVSAction(name = "keys/remove5")
	public void onKeyRemove5(final VSActionEvent event) { removeRow(event, 5); }
	@OnVSAction(name = "keys/remove6")
	public void onKeyRemove6(final VSActionEvent event) { removeRow(event, 6); }
	@OnVSAction(name = "keys/remove7")
	public void onKeyRemove7(final VSActionEvent event) { removeRow(event, 7); }
	@OnVSAction(name = "keys/remove8")
	public void onKeyRemove8(final VSActionEvent event) { removeRow(event, 8); }

	/*
	 * ------------------------ The blocking steps ------------------------
	 */

	/**
	 * Finishes the sign in unless an address gate or an offer is shown first.
	 */
	private void complete(final IClientSessionGyro clientGyro)
	{
		// The address gates come before any offer, and the stay question comes last. A gate that
		// is shown stops the sequence, and its own continue calls complete again.
		if(adminEmailGate(clientGyro) || verifyGate(clientGyro)) {
			return;
		}

		if(offer(clientGyro)) {
			return;
		}

		stayStep(clientGyro);
	}

	/**
	 * Asks "Stay signed in?" if needed, otherwise applies the answer and hands over.
	 */
	private void stayStep(final IClientSessionGyro clientGyro)
	{
		boolean iiziRun = isIiziRun(clientGyro);
		boolean server = serverLetsStay();
		// The installed application always counts as having answered "Yes", so it is never asked
		// and only the server setting decides.
		Boolean answer = iiziRun ? Boolean.TRUE : stayAnswer(clientGyro);

		if(SignInFlow.asksToStaySignedIn(iiziRun, server, answer)) {
			showStay(clientGyro);
			return;
		}

		// A "Yes" is applied only while the server allows staying signed in. Otherwise the
		// hand-over goes on without it.
		if(Boolean.TRUE.equals(answer) && server) {
			staySignedIn(clientGyro);
		}

		flow.handOver(clientGyro);
	}

	/*
	 * --------------------------------The gates--------------------------------
	 */

	/**
	 * Checks whether the hand-over may go on.
	 *
	 * @param clientGyro the server side gyro
	 *
	 * @return true if nothing is in the way; false if the start or a gate is shown instead
	 */
	private boolean handOverGate(final IClientSessionGyro clientGyro)
	{
		AuthenticatedUser user = signedInUser();

		if(user == null) {
			ILog.INFO(getClass(), "SignIn was asked to hand over with nobody signed in: nothing is handed over, the start is shown");
			enter(clientGyro);
			return false;
		}

		return !gateShown(clientGyro, user, "to hand over");
	}

	/**
	 * Shows the first of the gates that applies to the signed in user, if any.
	 *
	 * @param clientGyro the server side gyro
	 * @param user       the signed in user
	 * @param asked      what asked for the gate, for the log
	 *
	 * @return true if a gate is shown
	 */
	private boolean gateShown(final IClientSessionGyro clientGyro, final AuthenticatedUser user,
							  final String asked)
	{
		UserInfoBase bui = user.getBasicUserInfo();

		// The gates are checked in a fixed order: password change, then the administrator address,
		// then verification. Only the first that applies is shown.
		if(bui != null && bui.mustChangePassword()) {
			ILog.INFO(getClass(), "SignIn was asked " + asked + " user \"" + user.userName
					+ "\", whose password must be changed: S08 is shown instead");
			// A null old password is passed here with true, as in the PASSWORD route of resume.
			flow.mustChangeOld = null;
			showChange(clientGyro, true);
			return true;
		}

		if(adminEmailGate(clientGyro)) {
			ILog.INFO(getClass(), "SignIn was asked " + asked + " administrator \"" + user.userName
					+ "\", who still has the placeholder address: S32 is shown instead");
			return true;
		}

		if(verifyGate(clientGyro)) {
			ILog.INFO(getClass(), "SignIn was asked " + asked + " user \"" + user.userName
					+ "\", whose address is to be verified by now: S10 is shown instead");
			return true;
		}

		return false;
	}

	/**
	 * The verify-email gate.
	 *
	 * @param clientGyro the server side gyro
	 *
	 * @return true if the gate is shown
	 */
	private boolean verifyGate(final IClientSessionGyro clientGyro)
	{
		if(signedInUser() != null && SignInFlow.asksToVerifyEmail(auth.getSignInMethods(clientGyro))) {
			EmailVerificationState state = auth.getEmailVerificationState(clientGyro);
			// A verification state without an address shows an empty field.
			showVerify(clientGyro, state.email() == null ? "" : state.email(), false);
			return true;
		}

		return false;
	}

	/*
	 * ------S32, the administrator on the placeholder address------
	 */

	/**
	 * Shows S32 if the signed in administrator still has the placeholder address.
	 *
	 * @param clientGyro the server side gyro
	 *
	 * @return true if the gate is shown
	 */
	private boolean adminEmailGate(final IClientSessionGyro clientGyro)
	{
		if(!AdministratorAccess.needsRealEmail(signedInUser())) {
			return false;
		}

		String lc = lc(clientGyro);
		AuthenticatedUser user = signedInUser();
		// The account name falls back to an empty string when no user is signed in.
		flow.set("adminEmail/text", texts.get(lc, "signin.adminEmail.text",
				"account", user != null ? user.userName : ""));
		flow.set("adminEmail/address", "");
		flow.set("adminEmail/message", "");
		flow.show(clientGyro, "adminEmail", "address", false);
		return true;
	}

	/**
	 * S32's continue; the screen stays until the address is accepted and the
	 * mail went.
	 *
	 * AdministratorAccess checks and writes, this screen shows the outcome.
	 */
	@OnVSAction(name = "adminEmail/save")
	public void onAdminEmailSave(final VSActionEvent event)
	{
		if(!shown(event)) return;
		IClientSessionGyro clientGyro = client(event);
		String lc = lc(clientGyro);
		AuthenticatedUser user = signedInUser();

		if(user == null) {
			enter(clientGyro);
			return;
		}

		String address = flow.get("adminEmail/address").trim();
		AdministratorAccess.EmailOutcome outcome = AdministratorAccess.setRealEmail(user, address);

		switch(outcome) {
			case SAVED:
				// The verification mail is sent to the address that was just saved. Only when it
				// was sent is the field cleared and the sign in finished.
				SigninResult rcMail = auth.resendVerificationMail(clientGyro);

				if(rcMail == SigninResult.SUCCESS) {
					flow.set("adminEmail/address", "");
					complete(clientGyro);
				} else {
					ILog.WARNING(getClass(), "SignIn could not mail the verification link to the new address of administrator \""
							+ user.userName + "\": " + rcMail);
					flow.set("adminEmail/message", texts.get(lc, "signin.adminEmail.notSent",
							"email", address, "why", notSentText(clientGyro, rcMail)));
				}

				break;

			case ALREADY_VERIFIED:
				// An address that is already verified needs no mail, so the sign in goes on.
				complete(clientGyro);
				break;

			case SYSTEM_FAILURE:
				flow.set("adminEmail/message", texts.get(lc, "signin.common.systemFailure"));
				break;

			default: // the address was not accepted
				flow.set("adminEmail/message", texts.get(lc, "signin.adminEmail.error.invalid"));
		}
	}

	/**
	 * Signs out from S32.
	 */
	@OnVSAction(name = "adminEmail/signOut")
	public void onAdminEmailSignOut(final VSActionEvent event)
	{
		if(!shown(event)) return;
		signOut(client(event), false);
	}

	/*
	 * --------------------------Stay signed in?--------------------
	 */

	private void answerStay(final IClientSessionGyro clientGyro, final boolean yes)
	{
		// A failed save is logged but does not stop the flow. The answer is still kept in the
		// fields below for the rest of this session.
		if(!RememberedAccounts.saveStayAnswer(clientGyro, yes)) {
			ILog.WARNING(getClass(), "SignIn could not keep the answer to \"Stay signed in?\" on the device; it is asked again next time");
		}

		stayAnswer = yes;
		// The answer is marked as read so stayAnswer does not load it again from the device.
		stayAnswerRead = true;

		if(yes) {
			staySignedIn(clientGyro);
			return;
		}

		// On "No", the device is told not to remember the user, and any remembered accounts are
		// dropped. They are saved only if there was something to clear.
		auth.rememberUser(clientGyro, null, false, false, permissions(clientGyro));

		// a ticked trust is still kept for two-step verification
		if(flow.trustTicked && signedInUser() != null && !auth.trustDeviceForMFA(clientGyro, true)) {
			ILog.WARNING(getClass(), "SignIn could not keep the trust of the device for "
					+ "two-step verification after \"No\"");
		}

		RememberedAccounts ra = accounts(clientGyro);

		if(!ra.isEmpty()) {
			ra.clear();
			ra.save(clientGyro);
		}
	}

	private void staySignedIn(final IClientSessionGyro clientGyro)
	{
		if(!auth.rememberUser(clientGyro, AuthenticationProvider.Internal, true, true, permissions(clientGyro))) {
			ILog.WARNING(getClass(), "SignIn could not keep the user signed in on the device");
		}
	}

	/**
	 * Signs in again from what the device remembers.
	 *
	 * @param clientGyro the server side gyro
	 *
	 * @return true if a screen was shown or the user was handed over; false lets the caller decide
	 */
	private boolean resume(final IClientSessionGyro clientGyro)
	{
		IUserAuthenticationInfo uai;
		try {
			uai = auth.performDeviceSignIn(clientGyro, permissions(clientGyro));
		} catch(UserException ue) {
			SigninResult rcFail = ue.getAuthenticationResult();
			// A UserException without a result is handled as a system failure.
			SignInTexts.Mapped m = SignInTexts.forResult(
					rcFail == null ? SigninResult.SYSTEM_FAILURE : rcFail);

			// Only results mapped to screen 1 are shown here as a service screen. Any other result
			// returns false and leaves the choice to the caller.
			if(m.screen() != 1) {
				return false;
			}

			service(clientGyro, m.titleID(), m.textID());
			return true;
		}

		// A null result means nothing usable was remembered, and the caller decides.
		if(uai == null) {
			return false;
		}

		SignInFlow.Next next = SignInFlow.route(uai);

		switch(next) {
			case TWO_STEP:
				fillTexts(clientGyro);
				secondStep(clientGyro);
				return true;
			case PASSWORD:
				flow.mustChangeOld = null;
				showChange(clientGyro, true);
				return true;
			case REENTER:
			case FAILED:
				fillTexts(clientGyro);
				passkeyPending(clientGyro, uai.getSigninResult());
				return true;

			default:
				// Unlike complete, this path shows no offer and no stay question. It checks only
				// the address gates before the hand-over.
				if(adminEmailGate(clientGyro) || verifyGate(clientGyro)) {
					return true;
				}

				flow.handOver(clientGyro);
				return true;
		}
	}

	private Boolean stayAnswer(final IClientSessionGyro clientGyro)
	{
		// With no client gyro, nothing is read and the flag stays false, so a later call with a
		// gyro still loads the stored answer.
		if(!stayAnswerRead && clientGyro != null) {
			stayAnswer = RememberedAccounts.loadStayAnswer(clientGyro);
			stayAnswerRead = true;
		}

		return stayAnswer;
	}

	/*
	 * --------------------------------Devices--------------------------------
	 */

	/**
	 * The devices the user is signed in on.
	 *
	 * @param clientGyro the server side gyro
	 *
	 * @return the signed-in devices, the current one first
	 */
	private List<SignedInDevice> devices(final IClientSessionGyro clientGyro)
	{
		List<SignedInDevice> ret = new ArrayList<>();

		// With nobody signed in, or when the call throws IllegalStateException, the list is empty.
		if(signedInUser() == null) {
			return ret;
		}

		SignedInDevice[] all;
		try {
			all = auth.getSignedInDevices(clientGyro);
		} catch(IllegalStateException ise) {
			return ret;
		}

		for(SignedInDevice d: all) {
			// The current device is moved to the front. The others keep the order in which they
			// were returned.
			if(d.current()) {
				ret.add(0, d);
			} else {
				ret.add(d);
			}
		}

		return ret;
	}

	/**
	 * Whether the client is the installed application.
	 *
	 * @param clientGyro the server side gyro
	 *
	 * @return true if the client environment marks the installed application
	 */
	private static boolean isIiziRun(final IClientSessionGyro clientGyro)
	{
		EnvProps ep = clientGyro == null ? null : clientGyro.getEnvironment();
		StringMapProp smp = ep == null ? null : ep.getClientEnv();
		// Only the exact string "true" in the client environment counts. A missing environment
		// counts as the browser.
		return smp != null && "true".equals(smp.getValue("izr.device"));
	}

	private static boolean isPhone(final IClientSessionGyro clientGyro)
	{
		EnvProps ep = clientGyro == null ? null : clientGyro.getEnvironment();

		if(ep == null) {
			return false;
		}

		try {
			return DeviceMatch.match(ep, "dev-isPhone");
		} catch(RuntimeException re) {
			ILog.FINE(SignInHandler.class, "SignIn could not tell whether the client is a phone: the QR code is shown", re);
			return false;
		}
	}

	/*
	 * ---------------------------Server settings---------------------------
	 */

	private static boolean serverLetsStay()
	{
		ServerShell ss = ServerShell.getInstance();
		// Without a server shell, staying signed in is not allowed.
		return ss != null && ss.getServerSettings().isStaySignedInEnabled();
	}

	private static SignInPermissions permissions(final IClientSessionGyro clientGyro)
	{
		SignInPermissions permissions = SignInPermissions
				.builder()
				.withAllowed()
				.withRememberUserAllowed()
				.withAutoSignInUserPasswordAllowed()
				.withAutoSignInProviderAllowed();

		// the installed application requires biometrics
		return isIiziRun(clientGyro) ? permissions.withBiometricsRequired() : permissions;
	}

	private RememberedAccounts accounts(final IClientSessionGyro clientGyro)
	{
		// The accounts are loaded once per handler and reused after that, including after they are
		// cleared.
		if(accounts == null) {
			accounts = RememberedAccounts.load(clientGyro);
		}

		return accounts;
	}

	/*
	 * ------The status left on the device for the next visit------
	 *
	 * The parameter is cleared when it is read.
	 */

	private String readStatus(final IClientSessionGyro clientGyro)
	{
		DeviceParameter dp = new DeviceParameter("signin-status");

		if(!clientGyro.getDeviceParameters(new DeviceParameter[]{dp})
				|| dp.getState() != DeviceParameter.State.SUCCESS || dp.getValue() == null) {
			return null;
		}

		// The parameter is cleared before the text is built, so the status shows on one visit
		// only. A failed read or a null value leaves it as it is and returns null.
		clientGyro.saveDeviceParameters(new DeviceParameter[]{
				new DeviceParameter("signin-status", null)
		});

		String value = dp.getValue();
		String lc = lc(clientGyro);

		// The prefix "removed:" is 8 characters, so the substring is the removed account's name:
		// "removed:Ann" gives "Ann". Any other stored value shows the signed-out text.
		if(value.startsWith("removed:")) {
			return texts.get(lc, "signin.choose.removed",
					"name", value.substring(8));
		}

		return texts.get(lc, "signin.choose.signedOut");
	}

	private static void writeStatus(final IClientSessionGyro clientGyro, final String value)
	{
		clientGyro.saveDeviceParameters(new DeviceParameter[]{
				new DeviceParameter("signin-status", value)
		});
	}

	/*
	 * ---------------------------------Session---------------------------------
	 */

	private AuthenticatedUser signedInUser()
	{
		AuthenticatedUser aum = appGyro.getAuthenticatedUser();
		// A user that is undefined or has no basic info counts as nobody signed in.
		return aum != null && !aum.isUndefined() && aum.getBasicUserInfo() != null ? aum : null;
	}

	private static String displayName(final AuthenticatedUser user, final String fallback)
	{
		String ret = null;

		try {
			// A missing detail, one that is not a string, or any other failure gives the fallback,
			// as does a blank name.
			ret = (String)user.getBasicUserInfo().getDetails().get("IZS-FullName");
		} catch(RuntimeException re) {
			// the fallback is used
		}

		return ret == null || ret.isBlank() ? fallback : ret;
	}

	private SignInPolicy policy(final IClientSessionGyro clientGyro)
	{
		SignInPolicy ret = clientGyro == null ? null : auth.getSignInPolicy(clientGyro);
		// Without a gyro, or when the provider returns null, the default policy applies.
		return ret == null ? SignInPolicy.DEFAULT : ret;
	}

	/**
	 * The name of the application.
	 *
	 * @param lc the language to give the name in
	 *
	 * @return the application's own name if there is one, otherwise its ID
	 */
	private String appName(final String lc)
	{
		try {
			// The name comes from the first module project. An empty name or any failure shows the
			// application ID instead.
			String ret = appGyro.getAppFactory().getModuleProjects()[0]
					.getSettings().getModuleApp().getName(lc);

			if(ret != null && !ret.isEmpty()) {
				return ret;
			}
		} catch(RuntimeException re) {
			// there is always an ID to show instead of the name
			ILog.FINE(getClass(), "SignIn has no application name, the ID is shown", re);
		}
		return appGyro.getAppID();
	}

	private static String date(final IClientSessionGyro clientGyro, final long millis)
	{
		// The date uses the client's language and the server's default time zone.
		Locale locale = Locale.forLanguageTag(lc(clientGyro));
		return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
				.withLocale(locale)
				.withZone(ZoneId.systemDefault())
				.format(Instant.ofEpochMilli(millis));
	}

}
