package com.galvedor.signin;
import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSBaseEventWithTrigger;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.PasskeyInfo;
import com.galvedor.user.PasskeyRegistration;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserInfoBase;
import java.util.List;

/**
 * The Sign-in workflow: shows its screens, keeps the workflow state and calls the authentication functionality of
 * the client session.
 */
@VS(ref = "SignIn:/vs/signin")
public class SignInHandler {

	private IUserAuthenticationUI auth;
	private SignInTexts texts;
	private RememberedAccounts accounts;
	private SignInFlow flow;

	/**
	 * The user starts the passkey ceremony.
	 */
	@OnVSAction(name = "passkey/go")
	public void onPasskeyGo(VSActionEvent event) {
		if (!shown(event))
			return;
		IClientSessionGyro clientSessionGyro = (IClientSessionGyro) client((VSBaseEventWithTrigger) event);

		// As in the offer: armed starts the wait, answered does nothing, and a press on an unarmed
		// button only shows the screen again when a ceremony is known.
		if (flow.take("passkey", "go"))
			passkeyWaiting(clientSessionGyro, flow.ceremony);
		else if (!flow.wasAnswered("passkey", "go") && flow.ceremony != null)
			// Not armed and not answered: Show the passkey screen again.
			showPasskey(clientSessionGyro, flow.ceremony, null);
	}

	/**
	 * The other way from the passkey screen: Another way of the second step, the password of the known account, or
	 * the start.
	 */
	@OnVSAction(name = "passkey/other")
	public void onPasskeyOther(VSActionEvent event) {
		if (!shown(event))
			return;
		IClientSessionGyro clientSessionGyro = (IClientSessionGyro) client((VSBaseEventWithTrigger) event);
		// Dropped first, so a pending arming cannot answer after leaving the screen. A
		// second-factor ceremony stays set for the other way.
		flow.drop();

		if (flow.ceremony == SignInFlow.Ceremony.SECOND_FACTOR) {
			tryAnotherWay(clientSessionGyro);
			return;
		}
		flow.ceremony = null;
		// The user's account is known: The password way at the same account.
		if (flow.identifier != null && !flow.identifier.isEmpty()) {
			// A "forgot password" from this password screen leads back to it.
			flow.forgotReturn = "password";
			showPassword(clientSessionGyro, flow.identifier);
		} else
			showStart(clientSessionGyro, "", false);
	}

	/**
	 * The user cancels a passkey ceremony: Back to where it had started.
	 */
	@OnVSAction(name = "passkey/cancel")
	public void onPasskeyCancel(VSActionEvent event) {
		if (!shown(event))
			return;
		IClientSessionGyro clientSessionGyro = (IClientSessionGyro) client((VSBaseEventWithTrigger) event);
		// Captured before drop(), because the branches below decide by the ceremony that was
		// running, and several of them reset flow.ceremony.
		SignInFlow.Ceremony cancelled = flow.ceremony;
		flow.drop();

		// Cancelling in a step-up: The pending sign-in is cancelled and the step-up ends.
		if (flow.stepUp && (cancelled == SignInFlow.Ceremony.SECOND_FACTOR || (cancelled == SignInFlow.Ceremony.FACTOR
				&& flow.fromSecurity == false && flow.fromChoice == false))) {
			flow.ceremony = null;
			auth.cancelPendingSignIn(clientSessionGyro);
			stepUpDone(clientSessionGyro);
			return;
		}
		if (cancelled == SignInFlow.Ceremony.FACTOR && (flow.fromChoice || flow.fromSecurity == false)) {
			if (flow.fromChoice) {
				flow.ceremony = null;
				showProtect(clientSessionGyro);
			} else
				// Still the ceremony.
				showPasskey(clientSessionGyro, cancelled, null);
		} else if (cancelled == SignInFlow.Ceremony.PENDING || cancelled == SignInFlow.Ceremony.SECOND_FACTOR || cancelled == SignInFlow.Ceremony.ENROL)
			// Still the ceremony.
			showPasskey(clientSessionGyro, cancelled, null);
		else {
			if (cancelled == SignInFlow.Ceremony.FACTOR)
				flow.fromSecurity = false;
			flow.ceremony = null;
			// Back to the screen the ceremony was started from.
			String back = flow.passkeyReturn;
			// flow.passkeyReturn must not be null here, since a switch on a null String throws
			// NullPointerException; any other unmatched value goes to the start screen with the
			// identifier.
			switch (back) {
			case "choose":
				showChoose(clientSessionGyro, null);
				break;
			case "keys":
				showKeys(clientSessionGyro, null);
				break;
			case "security":
				showSecurity(clientSessionGyro, null);
				break;
			case "password":
				showPassword(clientSessionGyro, flow.identifier);
				break;
			default:
				showStart(clientSessionGyro, flow.identifier, false);
				break;
			}
		}
	}

	/**
	 * The reply of a passkey ceremony, mapped onto the next screen or action.
	 */
	private void onPasskeyAnswer(IClientSessionGyro clientSessionGyro, SignInFlow.Ceremony ceremony, String response, String failure) {
		String languageCode = lc(clientSessionGyro);
		// Set first, so that every screen below, including the error screen, works with the
		// ceremony of this answer.
		flow.ceremony = ceremony;
		if (failure != null) {
			showPasskey(clientSessionGyro, ceremony,
					texts.get(languageCode, passkeyErrorTextID(clientSessionGyro, failure), "host", pageHost(clientSessionGyro)));
			return;
		}
		switch (ceremony) {
		// A passkey used as a second factor only proves the second step, through the verification.
		case SECOND_FACTOR:
			verifyPasskey(clientSessionGyro, response);
			break;
		// The registration ceremonies, see registered().
		case ENROL:
		case REGISTER:
		case FACTOR:
			registered(clientSessionGyro, ceremony, response);
			break;
		// The direct sign-in with the registered passkey.
		default: {
			IUserAuthenticationInfo info;
			try {
				info = auth.finishPasskeyAssertion(clientSessionGyro, response);
			} catch (UserException denial) {
				passkeyRefused(clientSessionGyro, ceremony, denial.getAuthenticationResult());
				return;
			}
			signedInByPasskey(clientSessionGyro, info);
			break;
		}
		}
	}

	/**
	 * The text ID for a browser-side end of a passkey ceremony. A user's cancel is logged as fine only, any other
	 * refusal as a warning with the relying party ID and the page's host.
	 */
	private String passkeyErrorTextID(IClientSessionGyro clientSessionGyro, String errorCode) {
		// The WebAuthn error when the authenticator already holds a credential excluded by the
		// request.
		if ("InvalidStateError".equals(errorCode))
			return "signin.passkey.exists";
		if ("NotAllowedError".equals(errorCode) || "AbortError".equals(errorCode)) {
			ILog.FINE(getClass(), "A passkey ceremony of SignIn ended in the client: " + errorCode);
			return "signin.passkey.failed";
		}
		// Any other error: The browser refused the request; the relying party ID and the page's host go to the log.
		ILog.WARNING(getClass(), "A passkey ceremony of SignIn was refused by the Browser with " + errorCode
				+ " (not the user's cancel): the relying party ID is \"" + auth.getPasskeyRelyingPartyID(clientSessionGyro)
				+ "\" and the page's host \"" + pageHost(clientSessionGyro) + "\"; a relying party ID must be equal to the page's host or a domain suffix of it");
		return "signin.passkey.notPossible";
	}

	/**
	 * The page's host, to name it in a log entry and a user text; "?" when it is unknown.
	 */
	private static String pageHost(IClientSessionGyro clientSessionGyro) {
		String domain = (clientSessionGyro != null && clientSessionGyro.getClientSessionInfo() != null) ? clientSessionGyro.getClientSessionInfo().getDomain() : null;
		return (domain == null || domain.isEmpty()) ? "?" : domain;
	}

	/**
	 * A passkey ceremony was refused by the server: Shows the screen or message for the result.
	 */
	private void passkeyRefused(IClientSessionGyro clientSessionGyro, SignInFlow.Ceremony ceremony, SigninResult result) {
		String languageCode = lc(clientSessionGyro);
		// An exception without a result is handled as a system failure.
		if (result == null)
			result = SigninResult.SYSTEM_FAILURE;

		// The passkey itself was refused: Again, ready for the next passkey.
		if (result == SigninResult.INVALID_PASSKEY || result == SigninResult.PASSKEY_REQUEST_EXPIRED)
			showPasskey(clientSessionGyro, ceremony, texts.get(languageCode, "signin.passkey.failed"));
		else if (result == SigninResult.PENDING_EXPIRED)
			expired(clientSessionGyro);
		else if (result == SigninResult.APP_ACCESS_DENIED && (ceremony == SignInFlow.Ceremony.PENDING || ceremony == SignInFlow.Ceremony.SECOND_FACTOR))
			noAccess(clientSessionGyro);
		else {
			SignInTexts.Mapped mapped = SignInTexts.forResult(result);
			if (mapped.screen() == 4)
				needsAfterRefusal(clientSessionGyro);
			else if (mapped.screen() == 1)
				service(clientSessionGyro, mapped.titleID(), mapped.textID());
			else
				showPasskey(clientSessionGyro, ceremony, texts.get(languageCode, mapped.textID(), "minutes", "15", "app", appName(languageCode)));
		}
	}

	/**
	 * The user is in with the passkey.
	 */
	private void signedInByPasskey(IClientSessionGyro clientSessionGyro, IUserAuthenticationInfo info) {
		flow.byPassword = false;
		// By the position of the route in SignInFlow.Next.
		switch (SignInFlow.route(info).ordinal()) {
		case 0:
			flow.ceremony = null;
			secondStep(clientSessionGyro);
			return;
		case 2:
		case 3:
			passkeyPending(clientSessionGyro, info.getSigninResult());
			return;
		default:
			break;
		}
		// Signed in.
		IAuthenticatedUser authenticatedUser = info.getAuthenticatedUser();
		// When the answer carries no AuthenticatedUser, the session's signed-in user is used; with
		// neither, the user goes back to the entry.
		AuthenticatedUser user = (authenticatedUser instanceof AuthenticatedUser) ? (AuthenticatedUser) authenticatedUser : signedInUser();
		// Read before forgetPending(), so the values from before it are the ones used below.
		String identification = flow.signUpEmail;
		String rememberIdentifier = flow.pendingIdentifier;
		forgetPending();
		if (user == null) {
			enter(clientSessionGyro);
			return;
		}

		// Without a pending identifier the account is remembered with its e-mail, or else its username.
		if (rememberIdentifier == null || rememberIdentifier.isEmpty()) {
			UserInfoBase basicUserInfo = user.getBasicUserInfo();
			// The e-mail wins over the username; an empty e-mail counts as none.
			rememberIdentifier = basicUserInfo.email != null && !basicUserInfo.email.isEmpty() ? basicUserInfo.email : user.userName;
		}
		remember(clientSessionGyro, new RememberedAccounts.Account(rememberIdentifier, displayName(user, rememberIdentifier), "passkey"));

		// The password has to be changed.
		if (info.getSigninResult().mustChangePassword() || user.getBasicUserInfo().mustChangePassword()) {
			flow.mustChangeOld = null;
			showChange(clientSessionGyro, true);
		}
		// A freshly created account: Verify its e-mail.
		else if (identification != null)
			showVerify(clientSessionGyro, identification, true);
		else
			complete(clientSessionGyro);
	}

	/**
	 * The verification of a passkey as a second factor at the server.
	 */
	private void verifyPasskey(IClientSessionGyro clientSessionGyro, String response) {
		String languageCode = lc(clientSessionGyro);
		SigninResult result = auth.verifySecondFactor(clientSessionGyro, "passkey", response, 0);
		// Reset after every verification, whatever the result.
		flow.trustTicked = false;

		// By the position of the result in SigninResult.
		switch (result.ordinal()) {
		case 0:
		case 2:
			flow.ceremony = null;
			signedInBySecondStep(clientSessionGyro, result);
			break;
		case 23:
			flow.ceremony = null;
			secondStep(clientSessionGyro);
			break;
		case 24:
		case 25:
			passkeyPending(clientSessionGyro, result);
			break;
		case 34:
			startAgain(clientSessionGyro, texts.get(languageCode, "signin.passkey.refused"));
			break;
		default:
			passkeyRefused(clientSessionGyro, SignInFlow.Ceremony.SECOND_FACTOR, result);
			break;
		}
	}

	/**
	 * Finishes the registration of a passkey and continues by the ceremony it was registered in.
	 */
	private void registered(IClientSessionGyro clientSessionGyro, SignInFlow.Ceremony ceremony, String response) {
		String languageCode = lc(clientSessionGyro);
		PasskeyRegistration registration;
		try {
			registration = auth.finishPasskeyRegistration(clientSessionGyro, response, null);
		} catch (UserException denial) {
			SigninResult result = denial.getAuthenticationResult();
			// Only an enrolment treats a required recent sign-in as expired; for the other
			// ceremonies this result goes through the usual refusal handling.
			if (ceremony == SignInFlow.Ceremony.ENROL && result == SigninResult.RECENT_SIGNIN_REQUIRED)
				expired(clientSessionGyro);
			else
				passkeyRefused(clientSessionGyro, ceremony, result);
			return;
		}
		// A passkey added in the settings: Back to the same place.
		if (ceremony == SignInFlow.Ceremony.REGISTER)
			passkeyDone(clientSessionGyro, texts.get(languageCode, "signin.offer.done"));
		// The new passkey becomes the second factor.
		else if (ceremony == SignInFlow.Ceremony.FACTOR)
			factorEnrolled(clientSessionGyro);
		else if (registration.signedIn == null)
			enter(clientSessionGyro);
		else
			signedInByPasskey(clientSessionGyro, registration.signedIn);
	}

	/**
	 * Enrols the new passkey as the second factor and shows the backup codes.
	 */
	private void factorEnrolled(IClientSessionGyro clientSessionGyro) {
		String[] backupCodes;
		try {
			backupCodes = auth.enrolPasskeySecondFactor(clientSessionGyro);
		} catch (UserException denial) {
			factorUnavailable(clientSessionGyro, denial.getAuthenticationResult());
			return;
		}
		// The ceremony is reset and the arming dropped only after the enrolment succeeded; on a
		// denial the flow keeps its state.
		flow.ceremony = null;
		flow.drop();
		flow.renewal = false;
		// The passkey counts as the factor of "Security" only when the enrolment started there.
		flow.passkeyFactor = flow.fromSecurity;
		showCodes(clientSessionGyro, backupCodes);
	}

	/**
	 * Back from the passkey ceremony with a note: To "Keys" or to "Security".
	 */
	private void passkeyDone(IClientSessionGyro clientSessionGyro, String status) {
		flow.ceremony = null;
		flow.drop();
		if ("keys".equals(flow.passkeyReturn))
			showKeys(clientSessionGyro, status);
		else
			showSecurity(clientSessionGyro, status);
	}

	/**
	 * The account's passkeys; empty when they cannot be listed.
	 */
	private List<PasskeyInfo> passkeys(IClientSessionGyro clientSessionGyro) {
		try {
			return auth.listPasskeys(clientSessionGyro);
		} catch (IllegalStateException e) {
			// The listing failing counts as no passkey: the offer may then be shown and the
			// re-authentication hides its passkey button.
			return List.of();
		}
	}

	/**
	 * Offers creating a passkey right after a sign-in. Returns true, if the offer is shown instead of reaching the
	 * next screen.
	 */
	private boolean offer(IClientSessionGyro clientSessionGyro) {
		if (flow.offered || signedInUser() == null)
			return false;
		boolean byPlatform = flow.caps != null && flow.caps.platformAuthenticator();
		boolean byPassword = flow.byPassword && byPlatform && auth.isPasskeyUsableOnPage(clientSessionGyro);
		// The short-circuit on byPassword keeps the passkey listing and the snooze lookup from
		// running unless the offer can apply.
		boolean hasOne = byPassword && !passkeys(clientSessionGyro).isEmpty();
		boolean snoozed = byPassword && !hasOne && RememberedAccounts.isOfferSnoozed(clientSessionGyro, System.currentTimeMillis());
		if (!SignInFlow.offersPasskey(flow.byPassword, byPlatform, byPassword, hasOne, snoozed))
			return false;

		String creationOptions;
		try {
			creationOptions = auth.startPasskeyRegistration(clientSessionGyro);
		} catch (UserException denial) {
			ILog.FINE(getClass(), "SignIn offers no passkey after the sign-in: " + denial.getAuthenticationResult());
			return false;
		}
		// Set only once options were obtained, so a failed start leaves the offer open for a later
		// sign-in.
		flow.offered = true;
		String languageCode = lc(clientSessionGyro);
		flow.set("offer/text", texts.get(languageCode, "signin.offer.text"));
		flow.set("offer/status", "");
		flow.visible("offer/create", true);
		flow.visible("offer/notNow", true);
		flow.visible("offer/continue", false);
		flow.show(clientSessionGyro, "offer", "create", false);
		flow.arm(clientSessionGyro, "offer", "create", true, creationOptions,
				((response, failure) -> onOfferAnswer(clientSessionGyro, response, failure)));
		return true;
	}

	/**
	 * Arms the "Create passkey" button again with a fresh set of options.
	 */
	private void armOffer(IClientSessionGyro clientSessionGyro) {
		try {
			String creationOptions = auth.startPasskeyRegistration(clientSessionGyro);
			flow.visible("offer/create", true);
			flow.arm(clientSessionGyro, "offer", "create", true, creationOptions,
					((response, failure) -> onOfferAnswer(clientSessionGyro, response, failure)));
		} catch (UserException denial) {
			// Without options there is no arming: The button goes away.
			flow.visible("offer/create", false);
		}
	}

	@OnVSAction(name = "offer/create")
	public void onOfferCreate(VSActionEvent event) {
		if (!shown(event))
			return;
		IClientSessionGyro clientSessionGyro = (IClientSessionGyro) client((VSBaseEventWithTrigger) event);

		// take() is true only for an armed button. The button is hidden so a second ceremony
		// cannot start. An answered button does nothing, because onOfferAnswer() already handled
		// it. Otherwise the button is armed again.
		if (flow.take("offer", "create")) {
			// The ceremony is ongoing.
			flow.set("offer/status", texts.get(lc(clientSessionGyro), "signin.passkey.text"));
			flow.visible("offer/create", false);
		} else if (!flow.wasAnswered("offer", "create"))
			armOffer(clientSessionGyro);
	}

	private void onOfferAnswer(IClientSessionGyro clientSessionGyro, String response, String failure) {
		String languageCode = lc(clientSessionGyro);
		if (failure != null) {
			flow.set("offer/status", texts.get(languageCode, passkeyErrorTextID(clientSessionGyro, failure), "host", pageHost(clientSessionGyro)));
			armOffer(clientSessionGyro);
			return;
		}
		try {
			auth.finishPasskeyRegistration(clientSessionGyro, response, null);
		} catch (UserException denial) {
			SigninResult result = denial.getAuthenticationResult();
			// A result mapped to screen 1 would leave the offer; here it only becomes the generic
			// failure text, and the button is armed again.
			SignInTexts.Mapped mapped = SignInTexts.forResult((result == null) ? SigninResult.SYSTEM_FAILURE : result);
			flow.set("offer/status", texts.get(languageCode, (mapped.screen() == 1) ? "signin.passkey.failed" : mapped.textID(), "minutes", "15", "app", appName(languageCode)));
			armOffer(clientSessionGyro);
			return;
		}
		// The passkey is registered: Only "Continue" is left.
		flow.set("offer/status", texts.get(languageCode, "signin.offer.done"));
		flow.visible("offer/create", false);
		flow.visible("offer/notNow", false);
		flow.visible("offer/continue", true);
		flow.show(clientSessionGyro, "offer", "continue", false);
	}

	@OnVSAction(name = "offer/notNow")
	public void onOfferNotNow(VSActionEvent event) {
		if (!shown(event))
			return;
		IClientSessionGyro clientSessionGyro = (IClientSessionGyro) client((VSBaseEventWithTrigger) event);
		// Failing to store the snooze is logged only; the flow goes on to the next step.
		if (!RememberedAccounts.snoozeOffer(clientSessionGyro, System.currentTimeMillis()))
			ILog.WARNING(getClass(), "SignIn could not keep \"Not now\" of the passkey offer on the device; it is offered again next time");
		flow.drop();
		stayStep(clientSessionGyro);
	}

	@OnVSAction(name = "offer/continue")
	public void onOfferContinue(VSActionEvent event) {
		if (!shown(event))
			return;
		stayStep(client((VSBaseEventWithTrigger) event));
	}

	/**
	 * The re-authentication before a sensitive action, named by the text ID of the action.
	 */
	private void showReauth(IClientSessionGyro clientSessionGyro, String actionID, Runnable action) {
		showReauthFor(clientSessionGyro, texts.get(lc(clientSessionGyro), actionID), action);
	}

	/**
	 * The re-authentication: The user confirms the identity with the password, or with a registered passkey when one
	 * is usable on the page. The action runs once confirmed.
	 */
	private void showReauthFor(IClientSessionGyro clientSessionGyro, String what, Runnable action) {
		AuthenticatedUser user = signedInUser();
		if (user == null) {
			enter(clientSessionGyro);
			return;
		}
		String languageCode = lc(clientSessionGyro);
		String identifier = identifierOf(accounts(clientSessionGyro), user);
		// Stored before the screen is shown, so that both the password way and the passkey way
		// find it in confirmed().
		flow.reauthAction = action;
		flow.set("reauth/text", texts.get(languageCode, "signin.reauth.text", "action", what));
		flow.set("reauth/chip", displayName(user, identifier) + " \u00b7 " + identifier);
		// The field holds the username, while the chip shows the remembered identifier.
		flow.set("reauth/identifier", user.userName);
		flow.set("reauth/password", "");
		flow.set("reauth/message", "");
		// The passkey way is offered only when passkeys are usable on the page and at least one is
		// registered.
		boolean passkey = auth.isPasskeyUsableOnPage(clientSessionGyro) && !passkeys(clientSessionGyro).isEmpty();
		flow.visible("reauth/passkey", passkey);
		flow.show(clientSessionGyro, "reauth", "password", true);
		// Armed after the screen is shown. A failure to get options hides the button again.
		if (passkey)
			armReauth(clientSessionGyro);
	}

	private void armReauth(IClientSessionGyro clientSessionGyro) {
		try {
			String requestOptions = auth.startPasskeyAssertion(clientSessionGyro, false);
			flow.arm(clientSessionGyro, "reauth", "passkey", false, requestOptions,
					((response, failure) -> onReauthAnswer(clientSessionGyro, response, failure)));
		} catch (UserException denial) {
			flow.visible("reauth/passkey", false);
		}
	}

	@OnVSAction(name = "reauth/passkey")
	public void onReauthPasskey(VSActionEvent event) {
		if (!shown(event))
			return;
		IClientSessionGyro clientSessionGyro = (IClientSessionGyro) client((VSBaseEventWithTrigger) event);
		if (!flow.take("reauth", "passkey") && !flow.wasAnswered("reauth", "passkey"))
			armReauth(clientSessionGyro);
	}

	private void onReauthAnswer(IClientSessionGyro clientSessionGyro, String response, String failure) {
		String languageCode = lc(clientSessionGyro);
		if (failure != null) {
			flow.set("reauth/message", texts.get(languageCode, passkeyErrorTextID(clientSessionGyro, failure), "host", pageHost(clientSessionGyro)));
			armReauth(clientSessionGyro);
			return;
		}
		try {
			auth.finishPasskeyAssertion(clientSessionGyro, response);
		} catch (UserException denial) {
			SigninResult result = denial.getAuthenticationResult();
			SignInTexts.Mapped mapped = SignInTexts.forResult((result == null) ? SigninResult.SYSTEM_FAILURE : result);
			// As in the offer, the user stays on the re-authentication with a message and a
			// re-armed passkey button.
			flow.set("reauth/message", texts.get(languageCode, (mapped.screen() == 1) ? "signin.passkey.failed" : mapped.textID(), "minutes", "15", "app", appName(languageCode)));
			armReauth(clientSessionGyro);
			return;
		}
		confirmed(clientSessionGyro);
	}

	@OnVSAction(name = "reauth/confirm")
	public void onReauthConfirm(VSActionEvent event) {
		if (!shown(event))
			return;
		IClientSessionGyro clientSessionGyro = (IClientSessionGyro) client((VSBaseEventWithTrigger) event);
		String languageCode = lc(clientSessionGyro);
		String password = flow.get("reauth/password");
		// An empty password never reaches the server.
		if (password.isEmpty()) {
			flow.set("reauth/message", texts.get(languageCode, "signin.password.error.empty"));
			return;
		}
		SigninResult result;
		try {
			result = auth.reauthenticate(clientSessionGyro, password);
		} catch (IllegalStateException e) {
			enter(clientSessionGyro);
			return;
		}
		// The field is cleared after every server attempt, whatever the result.
		flow.set("reauth/password", "");
		if (result == SigninResult.SUCCESS)
			confirmed(clientSessionGyro);
		// A wrong password is named as the wrong current password.
		else if (SignInTexts.forResult(result).textID().equals("signin.password.error.invalid"))
			flow.set("reauth/message", texts.get(languageCode, "signin.change.error.current"));
		else
			refused(clientSessionGyro, result, "reauth/message");
	}

	/**
	 * The identity is confirmed: Runs the pending action, or goes to "Security" without one.
	 */
	private void confirmed(IClientSessionGyro clientSessionGyro) {
		// Cleared before it runs, so the action runs once only, and an action that asks for a
		// re-authentication again can store its own.
		Runnable action = flow.reauthAction;
		flow.reauthAction = null;
		if (action != null)
			action.run();
		else
			showSecurity(clientSessionGyro, null);
	}

	@OnVSAction(name = "reauth/cancel")
	public void onReauthCancel(VSActionEvent event) {
		if (!shown(event))
			return;
		flow.reauthAction = null;
		IClientSessionGyro clientSessionGyro = (IClientSessionGyro) client((VSBaseEventWithTrigger) event);
		// When a host page is waiting, a cancel returns there instead of to "Security".
		if (flow.hostReturn != null)
			returnToHost(clientSessionGyro);
		else
			showSecurity(clientSessionGyro, null);
	}

	/**
	 * Adds a passkey from "Security" or "Keys", after a re-authentication when the last one is not recent.
	 */
	@OnVSActions({@OnVSAction(name = "security/passkeyAdd"), @OnVSAction(name = "keys/add")})
	public void onSecurityPasskeyAdd(VSActionEvent event) {
		if (!shown(event))
			return;
		IClientSessionGyro clientSessionGyro = (IClientSessionGyro) client((VSBaseEventWithTrigger) event);
		if (signedInUser() == null) {
			enter(clientSessionGyro);
			return;
		}
		// Back to the "Keys" (or the "Security" root).
		flow.passkeyReturn = "keys".equals(flow.current) ? "keys" : "security";
		// passkeyReturn is set before either path, so the direct way and the way through the
		// re-authentication return to the same screen.
		if (auth.isRecentlyAuthenticated(clientSessionGyro))
			showPasskey(clientSessionGyro, SignInFlow.Ceremony.REGISTER, null);
		else
			showReauth(clientSessionGyro, "signin.reauth.action.passkey", ((Runnable) () -> showPasskey(clientSessionGyro, SignInFlow.Ceremony.REGISTER, null)));
	}

}
