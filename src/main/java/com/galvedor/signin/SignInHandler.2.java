package com.galvedor.signin;

import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.EmailVerificationState;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserProfileInfo;

/**
 * The SignIn module's screens: signing in by password, resetting a forgotten password, changing
 * the password, creating an account, verifying the email address and the further sign-in steps.
 */
@VS(ref="SignIn:/vs/signin")
public class SignInHandler {
	private AppSessionGyro appGyro;
	private IUserAuthenticationUI auth;
	private SignInTexts texts;
	private SignInFlow flow;

	/**
	 * The identifier is stored both in the flow and in the screen fields, and any earlier password
	 * or message is cleared.
	 */
	private void showPassword(IClientSessionGyro clientGyro, String id) {
		flow.identifier = id;
		flow.set("password/identifier", id);
		flow.set("password/chip", id);
		flow.set("password/password", "");
		flow.set("password/message", "");
		flow.show(clientGyro, "password", "password", true);
		// Offer signing in by passkey instead, when the page can use one
		final boolean passkey = auth.isPasskeyUsableOnPage(clientGyro);
		flow.visible("password/passkey", passkey);
		if (passkey) {
			try {
				String options = auth.startPasskeyAssertion(clientGyro, false);
				// This records where the passkey ceremony returns to.
				flow.passkeyReturn = "password";
				flow.arm(clientGyro, "password", "passkey", false, options, (json, error) ->
						onPasskeyAnswer(clientGyro, SignInFlow.Ceremony.SIGN_IN, json, error));
			} catch(UserException e) {
				flow.visible("password/passkey", false);
			}
		}
	}
	
	@OnVSAction(name="password/passkey")
	public void onPasswordPasskey(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		clicked(client(event), "password", "passkey");
	}

	@OnVSAction(name="password/signIn")
	public void onPasswordSignIn(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		signIn(event, client(event), flow.identifier, "password/password", "password/message");
	}
	
	@OnVSAction(name="password/changeAccount")
	public void onChangeAccount(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		showStart(client(event), flow.identifier, true);
	}

	/**
	 * An empty password is rejected before auth is called. A refusal keeps the typed password,
	 * while every accepted route clears the password field.
	 */
	private void signIn(VSActionEvent event, IClientSessionGyro clientGyro, String id,
			String passwordField, String messageField) {
		String lc = lc(clientGyro);
		String password = flow.get(passwordField);
		if(password.isEmpty()) {
			flow.set(messageField, texts.get(lc, "signin.password.error.empty"));
			return;
		}
		IUserAuthenticationInfo info;
		try {
			info = auth.performInternalLogin(clientGyro, id, password);
		} catch(UserException e) {
			refused(clientGyro, e.getAuthenticationResult(), messageField);
			return;
		}
		flow.set(messageField, "");
		// Each route except CHANGE_PASSWORD calls signal here. On that route signal comes only
		// after the changed password is saved in onChangeSave.
		switch(SignInFlow.route(info)) {
		case SECOND_FACTOR:
			signal(event, clientGyro);
			flow.set(passwordField, "");
			// The identifier is kept for the second step because the sign-in is not complete yet.
			flow.pendingIdentifier = id;
			flow.byPassword = true;
			secondStep(clientGyro);
			return;
		case CHANGE_PASSWORD: // sign-in completed; change the password before the app
			// The current password is kept so that the change screen need not ask for it again
			flow.mustChangeOld = password;
			flow.set(passwordField, "");
			flow.byPassword = true;
			rememberAccount(clientGyro, id, info);
			showChange(clientGyro, true);
			return;
		case PASSKEY:
		case PASSKEY_SETUP:
			signal(event, clientGyro);
			flow.set(passwordField, "");
			flow.pendingIdentifier = id;
			passkeyPending(clientGyro, info.getSigninResult());
			return;
		default:
			signal(event, clientGyro);
			flow.set(passwordField, "");
			flow.byPassword = true;
			rememberAccount(clientGyro, id, info);
			complete(clientGyro);
			return;
		}
	}
	
	@OnVSActions({ @OnVSAction(name="password/forgot"), @OnVSAction(name="classic/forgot") })
	public void onForgot(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client(event);
		// The classic screen's own field is read only while that screen is current; otherwise the
		// identifier already chosen is used.
		String id = "classic".equals(flow.current) ? flow.get("classic/identifier").trim() : flow.identifier;
		// This records where forgot/back returns to.
		flow.forgotReturn = "classic".equals(flow.current) ? "classic" : "password";
		flow.set("forgot/identifier", id);
		flow.set("forgot/message", "");
		flow.show(clientGyro, "forgot", "identifier", true);
	}

	@OnVSAction(name="forgot/send")
	public void onForgotSend(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client(event);
		String id = flow.get("forgot/identifier").trim();
		if(!checkIdentifier(clientGyro, id, "forgot/message")) {
			return;
		}
		// Without an external base URL no reset link can be built
		String base = clientGyro.getClientSessionInfo().getExternalBaseURL();
		// The sent screen still follows when no request is made, showing the entered identifier.
		if(base == null) {
			ILog.SEVERE(getClass(), "SignIn did not request a password reset: the client session has "
					+ "no external base URL (no domain of its connection)");
		} else {
			try {
				// The reset link is built as base, then "/app/", the app ID and "/". For example,
				// base B and app ID A give "B/app/A/".
				auth.requestPasswordReset(clientGyro, id, base + "/app/" + appGyro.getAppID() + "/");
			} catch(NullPointerException e) {
				ILog.SEVERE(getClass(), "SignIn could not request a password reset: the external base"
						+ " URL is " + base, e);
				service(clientGyro, "signin.service.unavailable.title", "signin.common.systemFailure");
				return;
			}
		}
		flow.set("sent/text", texts.get(lc(clientGyro), "signin.forgot.sent.text", "identifier", id));
		flow.show(clientGyro, "sent", null, false);
	}

	@OnVSAction(name="forgot/back")
	public void onForgotBack(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client(event);
		if("classic".equals(flow.forgotReturn)) {
			flow.show(clientGyro, "classic", "identifier", false);
		} else {
			showPassword(clientGyro, flow.identifier);
		}
	}

	@OnVSAction(name="sent/back")
	public void onSentBack(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		showStart(client(event), flow.identifier, false);
	}

	@OnVSChange(name="reset/password")
	public void onResetPasswordChanged(VSChangeEvent event) {
		rules(client(null), null, "reset/password", "reset/rules");
		repeated(client(null), "reset", false);
	}

	@OnVSChange(name="reset/confirm")
	public void onResetConfirmChanged(VSChangeEvent event) {
		repeated(client(null), "reset", false);
	}

	@OnVSAction(name="reset/save")
	public void onResetSave(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client(event);
		String password = flow.get("reset/password");
		if(password.isEmpty()) {
			flow.set("reset/message", texts.get(lc(clientGyro), "signin.password.error.empty"));
			return;
		}
		if(!repeated(clientGyro, "reset", true)) {
			return;
		}
		// A save without a reset token cannot complete a reset, so the invalid screen is shown
		// without calling auth.
		if(flow.resetToken == null) { // no reset token
			flow.show(clientGyro, "resetInvalid", null, false);
			return;
		}
		SigninResult rc;
		try {
			rc = auth.completePasswordReset(clientGyro, flow.resetToken, password);
		} catch(PasswordPolicyException e) {
			policyRefused(clientGyro, e.getResult(), "reset/message");
			return;
		}
		// The passwords are cleared after any answer from auth. A policy refusal returns earlier,
		// keeping them so the user can edit them.
		flow.set("reset/password", "");
		flow.set("reset/confirm", "");
		if(rc == SigninResult.SUCCESS) {
			// The token is dropped once used, so a second save ends on the invalid screen.
			flow.resetToken = null;
			flow.show(clientGyro, "resetDone", null, false);
			return;
		}
		SignInTexts.Mapped m = SignInTexts.forResult(rc);
		if(m.screen() == 2) { // the reset token is no longer usable
			flow.resetToken = null;
			flow.show(clientGyro, "resetInvalid", null, false);
		} else {
			refused(clientGyro, rc, "reset/message");
		}
	}
	
	@OnVSAction(name="resetDone/signIn")
	public void onResetDoneSignIn(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		// The identifier is cleared so the start screen opens empty after a reset.
		flow.identifier = "";
		showStart(client(event), "", false);
	}

	@OnVSAction(name="resetInvalid/again")
	public void onResetAgain(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client(event);
		flow.forgotReturn = "password";
		flow.set("forgot/identifier", "");
		flow.set("forgot/message", "");
		flow.show(clientGyro, "forgot", "identifier", false);
	}

	/**
	 * When must is set, this is a required change after sign-in: the back button is hidden and the
	 * current-password field is shown only if no password was kept.
	 */
	private void showChange(IClientSessionGyro clientGyro, boolean must) {
		String lc = lc(clientGyro);
		AuthenticatedUser user = signedInUser();
		// The current password is asked for unless it was kept from the sign-in
		boolean askCurrent = !must || flow.mustChangeOld == null;
		flow.mustChange = must;
		flow.set("change/title", texts.get(lc, must ? "signin.change.mustTitle" : "signin.change.title"));
		flow.set("change/text", must ? texts.get(lc, "signin.change.mustText") : "");
		flow.set("change/identifier", user != null ? user.userName : flow.identifier);
		flow.set("change/current", "");
		flow.set("change/password", "");
		flow.set("change/confirm", "");
		flow.set("change/rules", "");
		flow.set("change/message", "");
		// No way back when the change is required
		flow.visible("change/current", askCurrent);
		flow.visible("change/back", !must);
		flow.show(clientGyro, "change", askCurrent ? "current" : "password", !must);
	}
	
	@OnVSChange(name="change/password")
	public void onChangePasswordChanged(VSChangeEvent event) {
		AuthenticatedUser user = signedInUser();
		rules(client(null), user != null ? user.userName : null, "change/password", "change/rules");
		repeated(client(null), "change", false);
	}
	
	@OnVSChange(name="change/confirm")
	public void onChangeConfirmChanged(VSChangeEvent event) {
		repeated(client(null), "change", false);
	}

	/**
	 * True only when the new password is non-empty and the confirmation equals it. While typing
	 * (onClick false), the mismatch message appears only once the confirmation has text, so an
	 * empty confirmation stays quiet until the save click. For example, "abc" with an empty
	 * confirmation shows nothing while typing but shows the mismatch on save.
	 */
	private boolean repeated(IClientSessionGyro clientGyro, String screen, boolean onClick) {
		String password = flow.get(screen + "/password");
		String confirm = flow.get(screen + "/confirm");
		boolean same = !password.isEmpty() && password.equals(confirm);
		String mismatch = texts.get(lc(clientGyro), "signin.password.error.mismatch");
		String message = flow.get(screen + "/message");
		if(!same && (onClick || !confirm.isEmpty())) {
			flow.set(screen + "/message", mismatch);
		} else if(message.equals(mismatch)) { // clear only the mismatch message
			flow.set(screen + "/message", "");
		}
		return same;
	}
	
	@OnVSAction(name="change/save")
	public void onChangeSave(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client(event);
		String lc = lc(clientGyro);
		boolean must = flow.mustChange;
		// The kept sign-in password takes precedence over the current-password field.
		String old = flow.mustChangeOld != null ? flow.mustChangeOld : flow.get("change/current");
		String password = flow.get("change/password");
		if(old.isEmpty() || password.isEmpty()) {
			flow.set("change/message", texts.get(lc, "signin.password.error.empty"));
			return;
		}
		if(!repeated(clientGyro, "change", true)) {
			return;
		}
		AuthenticatedUser user = signedInUser();
		String userName = user != null ? user.userName : flow.identifier;
		SigninResult rc;
		try {
			rc = auth.changePassword(clientGyro, userName, old, password);
		} catch(PasswordPolicyException e) {
			policyRefused(clientGyro, e.getResult(), "change/message");
			return;
		}
		// A pending result means the change went through but the sign-in needs a second factor or
		// a passkey first.
		if(rc.isPending()) { // a further sign-in step is needed
			if(SignInFlow.route(rc) == SignInFlow.Next.SECOND_FACTOR) {
				secondStep(clientGyro);
			} else {
				passkeyPending(clientGyro, rc);
			}
			return;
		}
		if(rc != SigninResult.SUCCESS) {
			// A wrong password here can only be the current one, so the change screen gets its own
			// message for it.
			if(SignInTexts.forResult(rc).textID().equals("signin.password.error.invalid")) {
				flow.set("change/message", texts.get(lc, "signin.change.error.current"));
			} else {
				refused(clientGyro, rc, "change/message");
			}
			return;
		}
		signal(event, clientGyro);
		flow.mustChangeOld = null; // the kept password is no longer needed
		flow.mustChange = false;
		flow.set("change/current", "");
		flow.set("change/password", "");
		flow.set("change/confirm", "");
		// The must flag was read before it was reset above, so this still reflects how the screen
		// was opened.
		if(must) { // the required change is done: finish the sign-in
			complete(clientGyro);
		} else {
			showSecurity(clientGyro, texts.get(lc, "signin.change.done"));
		}
	}
	
	@OnVSAction(name="change/back")
	public void onChangeBack(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		showSecurity(client(event), null);
	}

	/**
	 * With self sign-up off the form stays visible but disabled, with no submit button and a
	 * message explaining why.
	 */
	private void showCreate(IClientSessionGyro clientGyro, String email) {
		String lc = lc(clientGyro);
		boolean on = policy(clientGyro).selfSignUp();
		flow.set("create/name", "");
		flow.set("create/email", email);
		flow.set("create/password", "");
		flow.set("create/confirm", "");
		flow.set("create/rules", "");
		flow.set("create/message", on ? "" : texts.get(lc, "signin.create.disabled", "app", appName(lc)));
		flow.visible("create/submit", on);
		flow.enabled("create/name", on);
		flow.enabled("create/email", on);
		flow.enabled("create/password", on);
		flow.enabled("create/confirm", on);
		flow.show(clientGyro, "create", "name", true);
	}
	
	@OnVSChange(name="create/password")
	public void onCreatePasswordChanged(VSChangeEvent event) {
		rules(client(null), null, "create/password", "create/rules");
		repeated(client(null), "create", false);
	}
	
	@OnVSChange(name="create/confirm")
	public void onCreateConfirmChanged(VSChangeEvent event) {
		repeated(client(null), "create", false);
	}
	
	@OnVSAction(name="create/submit")
	public void onCreateSubmit(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client(event);
		String lc = lc(clientGyro);
		String name = flow.get("create/name").trim();
		String email = flow.get("create/email").trim();
		String password = flow.get("create/password");
		// The email address is checked before the password, so only one message is shown at a
		// time.
		if(!EmailAddressForm.isWellFormed(email)) {
			flow.set("create/message", texts.get(lc, "signin.create.error.email"));
			return;
		}
		if(password.isEmpty()) {
			flow.set("create/message", texts.get(lc, "signin.password.error.empty"));
			return;
		}
		if(!repeated(clientGyro, "create", true)) {
			return;
		}
		// An empty name is passed as null.
		UserProfileInfo profile = new UserProfileInfo(
				email, null,
				name.isEmpty() ? null : name, null, null,
				null,
				email, null, null,
				lc, null);
		try {
			auth.performInternalSignup(clientGyro, profile, password, 0);
		} catch(UserException e) {
			// A sign-up needing a further step arrives as a UserException carrying a pending
			// result. The second factor is tested before other pending results.
			SigninResult rc = e.getAuthenticationResult();
			if(rc != null && SignInFlow.route(rc) == SignInFlow.Next.SECOND_FACTOR) {
				signal(event, clientGyro);
				flow.set("create/password", "");
				flow.set("create/confirm", "");
				flow.identifier = email;
				flow.pendingIdentifier = email;
				flow.signUpEmail = email;
				secondStep(clientGyro);
			} else if(rc != null && rc.isPending()) {
				signal(event, clientGyro);
				flow.set("create/password", "");
				flow.set("create/confirm", "");
				flow.identifier = email;
				flow.pendingIdentifier = email;
				flow.signUpEmail = email;
				passkeyPending(clientGyro, rc);
			} else if(rc == SigninResult.SIGNUP_DISABLED) {
				flow.set("create/message", texts.get(lc, "signin.create.disabled", "app", appName(lc)));
			} else {
				refused(clientGyro, rc, "create/message");
			}
			return;
		} catch(PasswordPolicyException e) {
			policyRefused(clientGyro, e.getResult(), "create/message");
			return;
		}
		signal(event, clientGyro);
		flow.identifier = email;
		flow.set("create/password", "");
		flow.set("create/confirm", "");
		// Remember the new account on this device
		remember(clientGyro, new RememberedAccounts.Account(email, name.isEmpty() ? email : name, "password"));
		showVerify(clientGyro, email, true);
	}

	@OnVSAction(name="create/signIn")
	public void onCreateSignIn(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		showStart(client(event), "", false);
	}

	/**
	 * Outside a sign-up, verification is always required. After a sign-up, it is required only
	 * when the sign-in methods ask for it. When required, sign-out replaces the later button.
	 */
	private void showVerify(IClientSessionGyro clientGyro, String email, boolean afterSignUp) {
		String lc = lc(clientGyro);
		boolean required = !afterSignUp ||
				SignInFlow.asksToVerifyEmail(auth.getSignInMethods(clientGyro));
		flow.set("verify/title", texts.get(lc, afterSignUp ? "signin.verify.title" : "signin.verify.required.title"));
		flow.set("verify/text", afterSignUp ?
				texts.get(lc, "signin.verify.text", "email", email) :
				texts.get(lc, "signin.verify.required.text", "email", email, "app", appName(lc)));
		flow.set("verify/status", "");
		flow.visible("verify/later", !required);
		flow.visible("verify/signOut", required);
		flow.show(clientGyro, "verify", null, false);
	}

	@OnVSAction(name="verify/signOut")
	public void onVerifySignOut(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		signOut(client(event), false);
	}

	@OnVSAction(name="verify/checked")
	public void onVerifyChecked(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client(event);
		EmailVerificationState state = auth.getEmailVerificationState(clientGyro);
		if(state.isVerified()) {
			complete(clientGyro);
		} else {
			flow.set("verify/status", texts.get(lc(clientGyro), "signin.verify.notYet"));
		}
	}

	@OnVSAction(name="verify/later")
	public void onVerifyLater(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		complete(client(event));
	}

	@OnVSAction(name="verify/resend")
	public void onVerifyResend(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		resend(client(event), "verify/status", "verify/message");
	}

	/**
	 * Status and message are exclusive: a success clears the message and a failure clears the
	 * status.
	 */
	private void resend(IClientSessionGyro clientGyro, String statusField, String messageField) {
		String lc = lc(clientGyro);
		SigninResult rc = auth.resendVerificationMail(clientGyro);
		if(rc == SigninResult.SUCCESS) {
			flow.set(messageField, "");
			flow.set(statusField, texts.get(lc, "signin.verify.resent"));
			return;
		}
		flow.set(statusField, "");
		flow.set(messageField, notSentText(clientGyro, rc));
	}

	// The message for a verification mail that was not sent
	private String notSentText(IClientSessionGyro clientGyro, SigninResult rc) {
		String lc = lc(clientGyro);
		SignInTexts.Mapped m = SignInTexts.forResult(rc);
		return texts.get(lc, m.textID(), "minutes", "15", "app", appName(lc));
	}

	// Shows the service page for a failure the user cannot resolve on the current screen
	private void service(IClientSessionGyro clientGyro, String titleID, String textID) {
		String lc = lc(clientGyro);
		flow.set("service/title", texts.get(lc, titleID));
		flow.set("service/text", texts.get(lc, textID,
				"app", appName(lc), "support", support(clientGyro), "minutes", "15"));
		flow.visible("service/retry", true);
		flow.visible("service/signOut", false);
		flow.show(clientGyro, "service", null, false);
	}

	// The support contact of the policy, or the default text when none is set
	private String support(IClientSessionGyro clientGyro) {
		String lc = lc(clientGyro);
		String support = policy(clientGyro).support();
		// A "-" support contact is treated as unset, like null or an empty string.
		if(support == null || support.isEmpty() || "-".equals(support)) {
			support = texts.get(lc, "signin.service.support", "app", appName(lc));
		}
		return support;
	}

	@OnVSAction(name="service/retry")
	public void onServiceRetry(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		enter(client(event));
	}

	@OnVSAction(name="service/signOut")
	public void onServiceSignOut(VSActionEvent event) {
		if(!shown(event)) {
			return;
		}
		signOut(client(event), false);
	}

	// Abandons a pending sign-in step that cannot be completed and shows the service page
	private void cancelPending(IClientSessionGyro clientGyro) {
		auth.cancelPendingSignIn(clientGyro);
		forgetPending();
		service(clientGyro, "signin.service.unavailable.title", "signin.service.stepMissing.text");
	}

	/**
	 * When the methods are null or nothing is pending, the step has run out and the expired
	 * handling applies instead of any screen.
	 */
	private void secondStep(IClientSessionGyro clientGyro) {
		SignInMethods methods = auth.getSignInMethods(clientGyro);
		if(methods != null && methods.pending()) {
			String screen = SignInFlow.secondStep(methods, strong(clientGyro));
			// A passkey screen cannot work on a page without passkey support, so the user is
			// routed away before the screen is shown.
			if("passkey".equals(screen) && !auth.isPasskeyUsableOnPage(clientGyro)) {
				// No passkey on this page: TOTP if set up, otherwise the other ways
				if(methods.get("totp") != null) {
					showTotp(clientGyro, null);
				} else {
					tryAnotherWay(clientGyro);
				}
				return;
			}
			// A "protect" screen with no choices falls through the branches below to
			// cancelPending.
			if("protect".equals(screen) && !choices(clientGyro).isEmpty()) {
				protect(clientGyro, false);
			} else if("passkey".equals(screen)) {
				showPasskey(clientGyro, SignInFlow.Ceremony.SECOND_FACTOR, null);
			} else if("totp".equals(screen)) {
				showTotp(clientGyro, null);
			} else if("recovery".equals(screen)) {
				showRecovery(clientGyro);
			} else { // the step cannot be completed
				cancelPending(clientGyro);
			}
		} else {
			expired(clientGyro);
		}
	}
}
