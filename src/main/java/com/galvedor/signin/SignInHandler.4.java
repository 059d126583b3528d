package com.galvedor.signin;

import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.EmailVerificationState;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.SigninResult;
import com.galvedor.user.StrongAuthState;
import com.galvedor.user.TotpEnrolment;
import com.galvedor.user.UserException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.xml.sax.SAXException;

@VS(ref = "SignIn:/vs/signin")
public class SignInHandler {

	private AppSessionGyro appGyro;
	private IUserAuthenticationUI auth;
	private SignInTexts texts;
	private SignInFlow flow;
	private RememberedAccounts accounts;
	private Boolean stayAnswer;

	/**
	 * Shows the authenticator setup screen with a new (or restarted) enrollment.
	 *
	 * @param clientGyro The client
	 * @param fromSecurity True when started from the security page
	 * @param messageField The field for a refusal message
	 * @param startOver True to restart the enrollment with a fresh key
	 */
	private void beginSetup(IClientSessionGyro clientGyro, boolean fromSecurity, String messageField, boolean startOver) {
		String lc = lc(clientGyro);
		final TotpEnrolment enrolment;
		try {
			enrolment = startOver ? this.auth.restartTotpEnrolment(clientGyro) : this.auth.beginTotpEnrolment(clientGyro);
		} catch (UserException e) {
			SigninResult rc = e.getAuthenticationResult();
			// From the security page, a needed recent sign-in asks for it first, then runs this
			// same setup again with the same arguments.
			if (fromSecurity && rc == SigninResult.RECENT_SIGNIN_REQUIRED) {
				showReauth(clientGyro, "signin.reauth.action.twoStep", () -> beginSetup(clientGyro, true, messageField, startOver));
			} else if (fromSecurity) showSecurity(clientGyro, securityRefusal(clientGyro, rc));
			else if (rc == SigninResult.PENDING_EXPIRED || rc == SigninResult.RECENT_SIGNIN_REQUIRED) expired(clientGyro);
			else refused(clientGyro, rc, messageField);
			return;
		}
		boolean phone = isPhone(clientGyro);
		int days = this.policy(clientGyro).trustDeviceDays();
		this.flow.fromSecurity = fromSecurity;
		this.flow.renewal = false;
		this.flow.otpauth = enrolment.uri();
		// The strong-authentication state is only shown in the texts when the setup is part of a
		// sign-in, never from the security page.
		StrongAuthState state = fromSecurity ? StrongAuthState.NONE : strong(clientGyro);
		//On a phone the app is opened by a link, elsewhere the QR code is scanned
		this.flow.set("setup/phoneText", phone ? strongText(clientGyro, state, this.texts.get(lc, "signin.totp.phoneText", "issuer", enrolment.issuer(), "account", enrolment.account()), false) : "");
		this.flow.set("setup/qrText", phone ? "" : strongText(clientGyro, state, this.texts.get(lc, "signin.totp.qrText", "issuer", enrolment.issuer(), "account", enrolment.account()), false));
		this.flow.set("setup/keyText", this.texts.get(lc, phone ? "signin.totp.keyLabel" : "signin.totp.cantScan"));
		this.flow.set("setup/key", grouped(enrolment.setupKey()));
		this.flow.set("setup/code", "");
		this.flow.set("setup/message", startOver ? this.texts.get(lc, "signin.totp.restarted") : "");
		this.flow.set("setup/trust", "false");
		this.flow.set("setup/trustText", days > 0 ? this.texts.get(lc, "signin.mfa.trust", "days", Integer.toString(days)) : "");
		this.flow.visible("setup/trust", days > 0);
		this.flow.visible("setup/phoneText", phone);
		this.flow.visible("setup/open", phone);
		this.flow.visible("setup/qrText", !phone);
		this.flow.show(clientGyro, "setup", "code", true);
		// On a phone no QR code is set; null clears one left on the screen by an earlier setup.
		this.flow.image(clientGyro, "setup", "qr", phone ? null : qrImage(enrolment));
		tick(clientGyro, "setup");
	}

	@OnVSAction(name = "setup/startOver")
	public void onSetupStartOver(VSActionEvent event) {
		if (!shown(event)) return;
		//Restart the enrollment with a fresh key on this screen
		this.beginSetup(client(event), this.flow.fromSecurity, this.flow.fromSecurity ? "security/status" : "protect/message", true);
	}

	/**
	 * The authenticator set-up QR code, to show as an SVG image, decoded from the base64 SVG data URI of the enrollment.
	 *
	 * @param enrolment The proposed enrollment carrying the QR code
	 * @return The QR code image, or null to show the setup key alone
	 */
	private IImageTarget qrImage(TotpEnrolment enrolment) {
		String url = enrolment.qrCode();
		final String prefix = "data:image/svg+xml;base64,";
		// Only a base64 SVG data URI is shown; any other value, or none, leaves the setup key
		// alone on the screen.
		if (url == null || !url.startsWith(prefix)) return null;
		try {
			String svg = new String(Base64.getDecoder().decode(url.substring(prefix.length())), StandardCharsets.UTF_8);
			return new RuntimeImageDefinition("SignIn-totp-qr", new ClientImageData(SVGInfo.fromString(svg)));
		} catch (IOException | SAXException | IllegalArgumentException e) {
			ILog.WARNING(this.getClass(), "SignIn could not show the QR code of the authenticator app; the setup key is shown alone", e);
			return null;
		}
	}

	/** The setup key in groups of four, separated by spaces. */
	static String grouped(String key) {
		StringBuilder sb = new StringBuilder();
		// Null gives an empty string, and the last group may be shorter: "ABCDEFGHIJ" becomes
		// "ABCD EFGH IJ"; Math.min keeps the last group inside the key.
		for (int ii = 0; key != null && ii < key.length(); ii += 4) {
			if (ii > 0) sb.append(' ');
			sb.append(key, ii, Math.min(key.length(), ii + 4));
		}
		return sb.toString();
	}

	@OnVSAction(name = "setup/open")
	public void onSetupOpen(VSActionEvent event) {
		if (!shown(event)) return;
		//Open the otpauth link of the enrollment in the authenticator app, in the same window
		IClientSessionGyro clientGyro = client(event);
		// The link is null once the setup is cleared, so nothing is opened after that; a false
		// return only logs a warning.
		if (this.flow.otpauth != null && !clientGyro.triggerRemoteOpenWindow(this.flow.otpauth, "_self")) {
			ILog.WARNING(this.getClass(), "SignIn could not open the authenticator app on the client");
		}
	}

	@OnVSAction(name = "setup/turnOn")
	public void onSetupTurnOn(VSActionEvent event) {
		if (!shown(event)) return;
		IClientSessionGyro clientGyro = client(event);
		String lc = lc(clientGyro);
		String code = this.flow.get("setup/code").trim();
		// A code that is blank after trimming is refused here without calling the authentication.
		if (code.isEmpty()) {
			this.flow.set("setup/message", this.texts.get(lc, "signin.mfa.error.empty"));
			return;
		}
		final String[] codes;
		try {
			codes = this.auth.confirmTotpEnrolment(clientGyro, code);
		} catch (UserException e) {
			SigninResult rc = e.getAuthenticationResult();
			// The typed code is cleared after every refusal, so it is never sent twice.
			this.flow.set("setup/code", "");
			if (rc == SigninResult.INVALID_CODE) {
				this.flow.set("setup/message", this.texts.get(lc, "signin.totp.error"));
				// The message is set first so that the drift note can go into the same field.
				driftNamed(clientGyro, rc, "setup/message");
			} else if (rc == SigninResult.TOO_MANY_CODES) {
				//Too many wrong codes: the setup has to be started over
				clearSetup(clientGyro);
				this.flow.set("setup/message", this.texts.get(lc, "signin.totp.tooMany"));
				this.flow.show(clientGyro, "setup", "startOver", false);
			} else if (rc == SigninResult.SECOND_FACTOR_NOT_ENROLLED || rc == SigninResult.PENDING_EXPIRED) {
				//No enrollment is left to confirm
				clearSetup(clientGyro);
				if (this.flow.setupAfterCode) {
					//The setup interrupted a sign-in, which now completes
					this.flow.setupAfterCode = false;
					signedInBySecondStep(clientGyro, SigninResult.SUCCESS);
				} else if (this.flow.fromSecurity) showSecurity(clientGyro, this.texts.get(lc, "signin.totp.expired"));
				else expired(clientGyro);
			} else refused(clientGyro, rc, "setup/message");
			return;
		}
		//The device can only be trusted once a user is signed in
		boolean trust = this.policy(clientGyro).trustDeviceDays() > 0 && "true".equals(this.flow.get("setup/trust"));
		// The tick is reset whatever happens next, so a later setup starts unticked.
		this.flow.set("setup/trust", "false");
		if (trust) {
			// The tick is recorded even when no user is signed in yet and the device is not
			// trusted now.
			this.flow.trustTicked = true;
			if (this.signedInUser() == null) {
				ILog.INFO(this.getClass(), "SignIn does not trust the device at the enrollment: the sign-in waits for its passkey");
			} else if (!this.auth.trustDeviceForMFA(clientGyro, true)) {
				ILog.WARNING(this.getClass(), "SignIn could not trust the device for two-step verification at the enrollment");
			}
		}
		// The key and the link are cleared before the recovery codes are shown, so they are not
		// left on the setup screen.
		clearSetup(clientGyro);
		showCodes(clientGyro, codes);
	}

	@OnVSAction(name = "setup/back")
	public void onSetupBack(VSActionEvent event) {
		if (!shown(event)) return;
		IClientSessionGyro clientGyro = client(event);
		clearSetup(clientGyro);
		if (this.flow.setupAfterCode) {
			//Leaving a setup that interrupted a sign-in completes that sign-in
			this.flow.setupAfterCode = false;
			signedInBySecondStep(clientGyro, SigninResult.SUCCESS);
		} else if (this.flow.fromSecurity && !this.flow.fromChoice) showSecurity(clientGyro, null);
		else showProtect(clientGyro);
	}

	private void clearSetup(IClientSessionGyro clientGyro) {
		//Clear the key, the code typed, the authenticator link and the QR code
		this.flow.set("setup/key", "");
		this.flow.set("setup/code", "");
		this.flow.otpauth = null;
		this.flow.image(clientGyro, "setup", "qr", null);
	}

	private void showCodes(IClientSessionGyro clientGyro, String[] codes) {
		// With no recovery codes the codes screen is skipped.
		if (codes.length == 0) {
			afterCodes(clientGyro);
			return;
		}
		this.flow.set("codes/text", strongText(clientGyro, this.flow.fromSecurity ? StrongAuthState.NONE : strong(clientGyro), this.texts.get(lc(clientGyro), "signin.codes.text"), true));
		this.flow.set("codes/list", String.join("\n", codes));
		this.flow.set("codes/saved", "false");
		// Continue stays off until the saved box is ticked; onCodesSaved turns it on and off with
		// the box.
		this.flow.enabled("codes/continue", false);
		this.flow.show(clientGyro, "codes", "saved", false);
	}

	@OnVSChange(name = "codes/saved")
	public void onCodesSaved(VSChangeEvent event) {
		this.flow.enabled("codes/continue", "true".equals(this.flow.get("codes/saved")));
	}

	@OnVSAction(name = "codes/continue")
	public void onCodesContinue(VSActionEvent event) {
		if (!shown(event)) return;
		IClientSessionGyro clientGyro = client(event);
		//Only continue once the codes are ticked as saved
		if (!"true".equals(this.flow.get("codes/saved"))) return;
		// The codes are cleared once confirmed so they are not kept on the screen.
		this.flow.set("codes/list", "");
		this.flow.set("codes/saved", "false");
		afterCodes(clientGyro);
	}

	/**
	 * Where the flow goes once the recovery codes are confirmed: back to the security page, on to the second step or the pending passkey,
	 * or else into the signed-in app.
	 * @param clientGyro
	 */
	private void afterCodes(IClientSessionGyro clientGyro) {
		// Both flags are reset on every path, so a later setup starts from neither a choice nor an
		// interrupted sign-in.
		this.flow.fromChoice = false;
		this.flow.setupAfterCode = false;
		if (this.flow.fromSecurity) {
			this.flow.fromSecurity = false;
			// The renewal text wins over the passkey text, which wins over the authenticator text;
			// the flags are reset only after the text is chosen.
			showSecurity(clientGyro, this.texts.get(lc(clientGyro), this.flow.renewal ? "signin.security.codesSaved" : this.flow.passkeyFactor ? "signin.passkey.factorDone" : "signin.totp.done"));
			this.flow.renewal = false;
			this.flow.passkeyFactor = false;
		} else if (this.auth.getPendingSignIn(clientGyro) == SigninResult.SUCCESS_SECOND_FACTOR_REQUIRED) {
			secondStep(clientGyro);
		} else if (this.auth.getPendingSignIn(clientGyro) != null) {
			passkeyPending(clientGyro, this.auth.getPendingSignIn(clientGyro));
		} else signedInBySecondStep(clientGyro, SigninResult.SUCCESS);
	}

	/**
	 * The message for the security page when a change there is refused.
	 *
	 * @param clientGyro
	 * @param rc
	 * @return The sentence to put on the page or null when it has none
	 */
	private String securityRefusal(IClientSessionGyro clientGyro, SigninResult rc) {
		String lc = lc(clientGyro);
		// These two results ask the user to sign in again instead of showing a refusal.
		if (rc == SigninResult.SECOND_FACTOR_REQUIRED || rc == SigninResult.RECENT_SIGNIN_REQUIRED) return this.texts.get(lc, "signin.security.signInAgain");
		// An already or not enrolled factor has no message, so the page shows no status.
		if (rc == SigninResult.SECOND_FACTOR_ALREADY_ENROLLED || rc == SigninResult.SECOND_FACTOR_NOT_ENROLLED) return null;
		// A null result counts as a system failure; results mapped to screen 1 all show the
		// general system failure text, always with 15 as the minutes.
		SignInTexts.Mapped m = SignInTexts.forResult(rc == null ? SigninResult.SYSTEM_FAILURE : rc);
		return this.texts.get(lc, m.screen() == 1 ? "signin.common.systemFailure" : m.textID(), "minutes", "15", "app", appName(lc));
	}

	@OnVSAction(name = "account/security")
	public void onAccountSecurity(VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		showSecurity(client(event), null);
	}

	@OnVSAction(name = "account/signOut")
	public void onSignOut(VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		signOut(client(event), false);
	}

	@OnVSAction(name = "account/signOutForget")
	public void onSignOutForget(VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		signOut(client(event), true);
	}

	@OnVSAction(name = "account/close")
	public void onAccountClose(VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		this.flow.handOver(client(event));
	}

	private void signOut(IClientSessionGyro clientGyro, boolean forget) {
		AuthenticatedUser user = this.signedInUser();
		String status = "signedOut";
		// Forgetting only applies to a signed-in user; otherwise only the plain sign-out is done.
		if (forget && user != null) {
			RememberedAccounts ra = this.accounts(clientGyro);
			String id = identifierOf(ra, user);
			ra.remove(id);
			ra.save(clientGyro);
			this.auth.rememberUser(clientGyro, null, false, false, permissions(clientGyro));
			// The status names the removed account, shown by the sign-in screen that follows.
			status = "removed:" + displayName(user, id);
		}
		writeStatus(clientGyro, status);
		// The status and the cleared history are set before the sign-out, which can leave the app.
		this.appGyro.clearAppHistory();
		//When the sign-out is not done, enter the sign-in again
		if (!this.auth.signOut(clientGyro, false)) {
			this.enter(clientGyro);
		}
	}

	/** The identifier under which the account is remembered: the one matching its user name or e-mail, else the user name. */
	private static String identifierOf(RememberedAccounts ra, AuthenticatedUser user) {
		String email = user.getBasicUserInfo().email;
		for (RememberedAccounts.Account a : ra.list()) {
			// The match ignores case and tries the user name, then the e-mail when there is one.
			if (a.identifier().equalsIgnoreCase(user.userName) || (email != null && a.identifier().equalsIgnoreCase(email))) return a.identifier();
		}
		// With no match the user name is returned, even though it is not in the list.
		return user.userName;
	}

	/** The user whose changes are being followed, and the listener put on it. */
	private AuthenticatedUser followedUser;
	private Runnable followListener;

	//The status last shown on the security page, shown again when the followed account changes
	private String securityStatus;

	private void follow(AuthenticatedUser user) {
		// Following the same user again adds no second listener.
		if (user == this.followedUser) return;
		if (this.followedUser != null && this.followListener != null) this.followedUser.removeInfoListener(this.followListener);
		this.followedUser = user;
		if (user == null) return;
		// The listener is made once and reused for every user; the dispose listener is therefore
		// added only once.
		if (this.followListener == null) {
			this.followListener = () -> this.appGyro.post(() -> {
				// The rewrite runs on the app, and is dropped when the app is gone, another page
				// is shown or a different user is signed in.
				if (this.appGyro.isDisposed() || !"security".equals(this.flow.current)) return;
				AuthenticatedUser current = this.signedInUser();
				if (current == this.followedUser) showSecurity(client(null), this.securityStatus);
			});
			//Stop following when the app is disposed
			this.appGyro.addDisposeListener(gyro -> follow(null));
		}
		user.addInfoListener(this.followListener);
	}

	private void showSecurity(IClientSessionGyro clientGyro, String status) {
		// Kept so that a rewrite caused by an account change shows the same status again.
		this.securityStatus = status;
		//The account is followed while its security page is shown, so the page is rewritten as the account changes
		follow(this.signedInUser());
		String lc = lc(clientGyro);
		SignInMethods methods = this.auth.getSignInMethods(clientGyro);
		// Without sign-in methods, or with no known change, the password shows as dots.
		long changed = methods == null ? 0 : methods.lastPasswordChange();
		this.flow.set("security/password", changed > 0 ? this.texts.get(lc, "signin.security.passwordChanged", "date", date(clientGyro, changed)) : "••••••••");
		EmailVerificationState state = this.auth.getEmailVerificationState(clientGyro);
		String email = state.email() == null || state.email().isEmpty() ? this.texts.get(lc, "signin.security.emailNone") : state.email() + " · " + this.texts.get(lc, state.isVerified() ? "signin.security.verified" : "signin.security.unverified");
		//An address change waiting for its verification is shown after the current address
		String pending = this.auth.getPendingEmailChange(clientGyro);
		if (pending != null) email = email + " · " + this.texts.get(lc, "signin.security.emailChanging", "email", pending);
		this.flow.set("security/email", email);
		this.flow.visible("security/resend", state.isPending());
		//The address cannot be changed here when it is the user name or the account is external
		AuthenticatedUser signedIn = this.signedInUser();
		// Both sides are trimmed and compared without case.
		boolean nameIsEmail = signedIn != null && state.email() != null && signedIn.userName.trim().equalsIgnoreCase(state.email().trim());
		boolean external = signedIn != null && signedIn.getBasicUserInfo().getPasswordHash().startsWith("EXT:");
		this.flow.visible("security/emailChange", signedIn != null && !nameIsEmail && !external);
		this.flow.set("security/emailNote", nameIsEmail ? this.texts.get(lc, "signin.security.emailIsName") : "");
		this.flow.visible("security/emailNote", nameIsEmail);
		int n = this.devices(clientGyro).size();
		// Zero devices use the count text, only one uses the single text.
		this.flow.set("security/devices", n == 1 ? this.texts.get(lc, "signin.security.devicesOne") : this.texts.get(lc, "signin.security.devicesCount", "n", Integer.toString(n)));
		//The stay-signed-in row is shown only outside iiziRun and when the server allows it
		boolean stayRow = !isIiziRun(clientGyro) && serverLetsStay();
		this.flow.set("security/stayTitle", this.texts.get(lc, "signin.security.stay"));
		this.flow.set("security/stay", this.texts.get(lc, Boolean.TRUE.equals(stayAnswer(clientGyro)) ? "signin.security.on" : "signin.security.off"));
		this.flow.visible("security/stayTitle", stayRow);
		this.flow.visible("security/stay", stayRow);
		this.flow.visible("security/stayChange", stayRow);
		//Two-step verification rows, following the sign-in policy
		SignInPolicy policy = this.policy(clientGyro);
		boolean on = methods != null && methods.get("totp") != null;
		boolean factor = methods != null && methods.hasSecondFactor();
		boolean second = policy.secondFactor() != SignInPolicy.SecondFactor.OFF;
		boolean offered = second && policy.allows("totp");
		// A choice exists only with no second factor yet and more than one method to pick from.
		boolean choice = second && !factor && this.choices(clientGyro).size() > 1;
		boolean required = policy.secondFactor() == SignInPolicy.SecondFactor.REQUIRED;
		String app = this.appName(lc);
		// The off note shows only while a second factor is allowed, none is set, and something can
		// be set up.
		boolean none = second && !factor && (offered || choice);
		this.flow.set("security/twoStep", this.texts.get(lc, "signin.security.twoStep") + (none ? " · " + this.texts.get(lc, "signin.security.off") + (required ? " · " + this.texts.get(lc, "signin.security.required", "app", app) : "") : ""));
		this.flow.set("security/totp", this.texts.get(lc, "signin.security.totp") + " · " + this.texts.get(lc, on ? "signin.security.on" : "signin.security.off") + (required ? " · " + this.texts.get(lc, "signin.security.required", "app", app) : ""));
		this.flow.visible("security/twoStep", on || offered || factor);
		this.flow.visible("security/totp", (on || offered) && factor);
		this.flow.visible("security/totpSetUp", factor && !on && offered);
		this.flow.visible("security/turnOn", none);
		this.flow.visible("security/totpRemove", on);
		boolean codes = methods != null && methods.get("recovery") != null;
		int left = methods == null ? 0 : methods.recoveryCodesLeft();
		this.flow.set("security/recovery", this.texts.get(lc, "signin.security.recovery") + " · " + this.texts.get(lc, "signin.security.recoveryLeft", "n", Integer.toString(left)));
		this.flow.visible("security/recovery", codes);
		this.flow.visible("security/newCodes", codes);
		//With both an authenticator app and a passkey, the row shows which one is asked first
		boolean both = on && methods.get("passkey") != null;
		String first = both ? methods.methods().get(0).kind() : null;
		this.flow.set("security/firstTitle", this.texts.get(lc, "signin.security.first"));
		this.flow.set("security/first", both ? this.texts.get(lc, "passkey".equals(first) ? "signin.protect.passkey" : "signin.protect.totp") : "");
		this.flow.visible("security/firstTitle", both);
		this.flow.visible("security/first", both);
		this.flow.visible("security/firstChange", both);
		//Passkey rows only where passkeys are usable on the page
		boolean pk = this.auth.isPasskeyUsableOnPage(clientGyro);
		// Passkeys are not counted where they cannot be used, so the open button stays hidden
		// there.
		int keys = pk ? this.passkeys(clientGyro).size() : 0;
		this.flow.set("security/passkeysTitle", this.texts.get(lc, "signin.security.passkeys"));
		this.flow.set("security/passkeys", keys == 0 ? this.texts.get(lc, "signin.security.passkeysNone") : keys == 1 ? this.texts.get(lc, "signin.security.passkeysOne") : this.texts.get(lc, "signin.security.passkeysCount", "n", Integer.toString(keys)));
		this.flow.visible("security/passkeysTitle", pk);
		this.flow.visible("security/passkeys", pk);
		this.flow.visible("security/passkeyAdd", pk);
		this.flow.visible("security/passkeysOpen", keys > 0);
		boolean notices = signedIn != null && this.auth.isAccountNoticesWanted(clientGyro);
		this.flow.set("security/noticesTitle", this.texts.get(lc, "signin.security.notices"));
		this.flow.set("security/notices", this.texts.get(lc, notices ? "signin.security.on" : "signin.security.off") + " · " + this.texts.get(lc, "signin.security.noticesAlways"));
		//Failed sign-ins are only counted for a signed-in user
		int failed = signedIn != null ? this.failedSignIns(clientGyro).length : 0;
		this.flow.set("security/failedTitle", this.texts.get(lc, "signin.security.failed"));
		this.flow.set("security/failed", failed == 0 ? this.texts.get(lc, "signin.security.failedNone") : failed == 1 ? this.texts.get(lc, "signin.security.failedOne") : this.texts.get(lc, "signin.security.failedCount", "n", Integer.toString(failed)));
		this.flow.visible("security/failedShow", failed > 0);
		boolean failedMail = signedIn != null && this.auth.isFailedSignInMailWanted(clientGyro);
		this.flow.set("security/failedMailTitle", this.texts.get(lc, "signin.security.failedMail"));
		this.flow.set("security/failedMail", this.texts.get(lc, failedMail ? "signin.security.on" : "signin.security.off") + " · " + this.texts.get(lc, "signin.security.failedMailAlways"));
		boolean failedClear = signedIn != null && this.auth.isFailedSignInAutoClear(clientGyro);
		this.flow.set("security/failedClearTitle", this.texts.get(lc, "signin.security.failedClear"));
		this.flow.set("security/failedClear", this.texts.get(lc, failedClear ? "signin.security.on" : "signin.security.off"));
		// The message is cleared on every rewrite, while the status is kept.
		this.flow.set("security/status", status);
		this.flow.set("security/message", "");
		this.flow.show(clientGyro, "security", null, false);
	}
}
