package com.galvedor.signin;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.SigninResult;
import com.galvedor.user.StrongAuthState;
import com.galvedor.user.UserException;
import com.galvedor.user.UserInfoBase;

@com.galvedor.api.vs.VS(ref = "SignIn:/vs/signin")
public class SignInHandler {
	private static final int MAXIMUM_IDENTIFIER_LENGTH = 254;
	private static final String THROTTLE_MINUTES = "15";
	private static final String BASE_TEXT_TABLE_NAME = "texts-en";
	static final String STATUS_PARAMETER = "signin-status";
	static final int DEVICE_ROWS = 8;
	static final int PASSKEY_ROWS = 8;
	private VirtualSpace vs;
	private AppSessionGyro appGyro;
	private IUserAuthenticationUI auth;
	private SignInTexts texts;
	private SignInFlow flow;
	private RememberedAccounts accounts;
	private boolean entered;
	private String module;
	private AuthenticatedUser followedUser;
	private Runnable followListener;
	private String securityStatus;
	private Boolean stayAnswer;
	private boolean stayAnswerRead;


	@com.galvedor.api.vs.OnVSCreate (name = "")
	public void onCreate(com.galvedor.api.vs.VSCreateEvent event) {
		vs = event.getVirtualSpace();
		appGyro = (AppSessionGyro) event.getAppSessionGyro();
		auth = appGyro.getUserAuthenticationUI();
		flow = new SignInFlow(vs, appGyro, this::handOverGate);

		String ref = vs.getReferencePropName();
		// Keeps the reference up to and including the character after the first colon:
		// "SignIn:/vs/signin" has its colon at index 6, so the module is "SignIn:/". Every
		// in-module reference, like the text table below and the panel test in host(), is built on
		// this prefix. A reference without a colon yields only its first character.
		this.module = ref.substring(0, ref.indexOf(':') + 2);
		TextTable table = (TextTable) vs.getPropFromReference(module
				+ BaseModules.TEXT.getModuleDirectory() + "/" + BASE_TEXT_TABLE_NAME);

		// A null event is passed here, and a missing client gyro leaves the texts without a string
		// info provider.
		IClientSessionGyro clientGyro = client(null);
		texts = new SignInTexts(table, clientGyro == null ? null : clientGyro.getKStringInfoProvider());

		flow.hidden("password/identifier");
		flow.hidden("change/identifier");
		flow.hidden("reauth/identifier");
		flow.hidden("email/identifier");

		if (isApplication()) {
			appGyro.post(() -> {
				if (!entered) {
					enter(client(null));
				}
			});
		}
	}


	private boolean isApplication() {
		ModuleProjectPropCnr[] modules = appGyro.getAppFactory().getModuleProjects();
		// The conversation is the application's own entry only when this virtual space belongs to
		// the first module project.
		if ((modules.length > 0) && modules[0].getPropName()
				.equals(vs.getRootParent().getPropName()))
		{
			return true;
		}
		return false;
	}


	@com.galvedor.api.vs.OnVSAction (name = "entry/open")
	public void onEntryOpen(com.galvedor.api.vs.VSActionEvent event) {
		host(event);
		enter(client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event));
	}


	@com.galvedor.api.vs.OnVSAction (name = "entry/create")
	public void onEntryCreate(com.galvedor.api.vs.VSActionEvent event) {
		// Set before anything else so the posted automatic entry from onCreate does nothing.
		entered = true;
		host(event);
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		fillTexts(clientGyro);
		// With self sign-up off, the create screen is never shown.
		if (!policy(clientGyro).selfSignUp()) {
			// Creating accounts is off here: the start is shown instead.
			ILog.INFO(getClass(),
					"SignIn's entry/create was triggered while self sign-up is off: the"
					+ " start is shown instead");
			enter(clientGyro);
			return;
		}
		showCreate(clientGyro, "");
	}


	@com.galvedor.api.vs.OnVSAction (name = "entry/security")
	public void onEntrySecurity(com.galvedor.api.vs.VSActionEvent event) {
		entered = true;
		host(event);
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		fillTexts(clientGyro);
		AuthenticatedUser user = signedInUser();
		if (user == null) {
			// Signed out in the meantime: back to the start.
			enter(clientGyro);
		} else if (!gateShown(clientGyro, user, "for entry/security by")) {
			// A fresh open: no status line from an earlier visit.
			showSecurity(clientGyro, null);
		}
	}


	@com.galvedor.api.vs.OnVSAction (name = "entry/account")
	public void onEntryAccount(com.galvedor.api.vs.VSActionEvent event) {
		entered = true;
		host(event);
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		fillTexts(clientGyro);
		AuthenticatedUser user = signedInUser();
		if (user == null) {
			enter(clientGyro);
			return;
		}
		if (gateShown(clientGyro, user, "for entry/account by")) {
			return;
		}
		UserInfoBase bui = user.getBasicUserInfo();
		flow.set("account/name", displayName(user, user.userName));
		flow.set("account/email",
				(bui.email != null && !bui.email.isEmpty()) ? bui.email : user.userName);
		flow.show(clientGyro, "account", null, false);
	}


	@com.galvedor.api.vs.OnVSAction (name = "entry/reauth")
	public void onEntryReauth(com.galvedor.api.vs.VSActionEvent event) {
		entered = true;
		host(event);
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		fillTexts(clientGyro);
		AuthenticatedUser user = signedInUser();
		if (user == null) {
			// Signed out in the meantime: nothing to confirm anymore.
			enter(clientGyro);
			return;
		}
		if (gateShown(clientGyro, user, "for entry/reauth by")) {
			return;
		}
		String ref = flow.get("entry/reauthReturn");
		// An empty return reference becomes null, so a later step-up ends on the security screen
		// instead of returning to the host.
		flow.hostReturn = ref.isEmpty() ? null : ref;
		String what = flow.get("entry/reauthFor");
		if (what.isEmpty()) {
			what = texts.get(lc(clientGyro), "signin.reauth.action.continue");
		}
		// A step-up is tried first; the password confirmation is the fallback.
		StrongAuthState state = strong(clientGyro);
		// A held state that allows a step-up goes straight to the second step. Only a bound state
		// asks the authentication UI first.
		if (state.held() && state.stepUp()) {
			beginStepUp(clientGyro, what);
			return;
		}
		if (state.bound()) {
			SigninResult rc = auth.requestStepUp(clientGyro, null);
			switch ($SWITCH_TABLE$com$galvedor$user$SigninResult()[rc.ordinal()]) {
				case 1:
					returnToHost(clientGyro);
					return;
				case 24:
					beginStepUp(clientGyro, what);
					return;
				case 34:
					// Show what the client still lacks for the policy.
					flow.stepUpFor = what;
					showNeeds(clientGyro,
							strong(clientGyro).policy().lacking(clientCan(clientGyro)), true);
					return;
				default:
					// Any other answer must not block the confirmation: the password confirms instead.
					ILog.WARNING(getClass(),
							"SignIn asked a step-up for the host and was answered " + rc
							+ ": the password confirms instead");
			}
		}
		// Checked only after the step-up paths, so a recent sign-in skips the password screen but
		// never a requested step-up.
		if (auth.isRecentlyAuthenticated(clientGyro)) {
			// Recently authenticated: the host may run without a further confirmation.
			returnToHost(clientGyro);
			return;
		}
		showReauthFor(clientGyro, what, () -> returnToHost(clientGyro));
	}


	/**
	 * Starts the second step of a step-up for the given action.
	 */
	private void beginStepUp(IClientSessionGyro clientGyro, String what) {
		flow.stepUp = true;
		flow.stepUpFor = what;
		flow.pendingIdentifier = null;
		secondStep(clientGyro);
	}


	/**
	 * Ends a step-up: back to the host when a confirmation asked for it, to the security
	 * screen otherwise.
	 */
	private void stepUpDone(IClientSessionGyro clientGyro) {
		forgetPending();
		if (flow.hostReturn != null) {
			returnToHost(clientGyro);
		} else {
			showSecurity(clientGyro, null);
		}
	}


	/**
	 * Shows the service notice set by the host: a retry when nobody is signed in, a
	 * sign-out otherwise.
	 */
	@com.galvedor.api.vs.OnVSAction (name = "entry/notice")
	public void onEntryNotice(com.galvedor.api.vs.VSActionEvent event) {
		entered = true;
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		fillTexts(clientGyro);
		boolean signedIn = signedInUser() != null;
		flow.set("service/title", flow.get("entry/noticeTitle"));
		flow.set("service/text", flow.get("entry/noticeText"));
		flow.visible("service/retry", !signedIn);
		flow.visible("service/signOut", signedIn);
		flow.show(clientGyro, "service", signedIn ? "signOut" : "retry", false);
	}


	/**
	 * Runs the host action that asked for the confirmation, or hands over when the
	 * reference names none.
	 */
	private void returnToHost(IClientSessionGyro clientGyro) {
		// The return reference and the pending action are cleared before the host action runs, so
		// a later confirmation cannot replay them.
		String ref = flow.hostReturn;
		flow.hostReturn = null;
		flow.reauthAction = null;
		com.galvedor.prop.GProp runtimePropFromReference;
		if ((ref != null) && ((runtimePropFromReference =
				appGyro.getRuntimePropFromReference(ref, true))
				instanceof com.galvedor.prop.vs.VSAction))
		{
			com.galvedor.prop.vs.VSAction action =
					(com.galvedor.prop.vs.VSAction) runtimePropFromReference;
			// The leave must come before the invoke; otherwise the host action would start while
			// this virtual space still holds the focus.
			flow.leave(clientGyro);   // focus off the virtual space before the host takes over
			((com.galvedor.prop.vs.VSAction) appGyro.getVirtualizedVSComponent(action))
					.invokeExecute(clientGyro);
			return;
		}
		ILog.WARNING(getClass(),
				"SignIn has no host action to return to after the confirmation: the reference "
				+ ref + " names no VS action");
		// With no resolvable action, the conversation hands over instead of staying on the
		// confirmation.
		flow.handOver(clientGyro);
	}


	/**
	 * Remembers from where the conversation was asked for: on demand from a host panel
	 * or as the application's entry gate, together with the VS component in focus.
	 */
	private void host(com.galvedor.api.vs.VSActionEvent event) {
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		UIComp focus = (clientGyro == null ? null : clientGyro.getCurrentFocus());
		UIPanelBase panel = (focus == null ? null : focus.getUIPanel());
		// A panel whose reference lies outside this module means a host asked for the
		// conversation. A missing focus or panel counts as the entry gate.
		boolean demand = (panel != null) && !panel.getReferencePropName().startsWith(module);
		IVSComponent vsFocus = appGyro.getCurrentFocus();
		// When an action has the focus, the nearest enclosing VS component that is not itself an
		// action is remembered instead. Any other focus is kept as it is.
		PropCnr p = ((vsFocus instanceof com.galvedor.prop.vs.VSAction)
				? ((com.galvedor.prop.vs.VSAction) vsFocus).getParent() : null);
		for (; p != null; p = p.getParent()) {
			if ((p instanceof com.galvedor.prop.vs.VSComponent)
					&& !(p instanceof com.galvedor.prop.vs.VSAction))
			{
				vsFocus = (com.galvedor.prop.vs.VSComponent) p;
				break;
			}
		}
		flow.hostEntered(demand, demand ? focus.getReferencePropName() : null,
				vsFocus, flow.get("entry/return"));
		ILog.INFO(getClass(), demand
				? "SignIn entered on demand from the host's " + focus.getReferencePropName()
						+ " (VS focus " + (vsFocus == null ? "none" : vsFocus.getReferencePropName())
						+ ")"
				: "SignIn entered as the application's entry gate");
	}


	/** Leaves the built-in conversation without anybody being signed in by it. */
	@com.galvedor.api.vs.OnVSAction (name = "host/cancel")
	public void onHostCancel(com.galvedor.api.vs.VSActionEvent event) {
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		// Cancel on a screen that does not offer it must change nothing, not even the pending
		// ceremony.
		if (!flow.cancellable(flow.current)) {
			// Cancel is not offered on this screen: the conversation stays where it is.
			ILog.INFO(getClass(), "SignIn's Cancel was triggered on the screen " + flow.current
					+ ", where it is not offered: ignored");
			return;
		}
		// A cancelled step-up keeps the session signed in. It ends through stepUpDone, not through
		// the full reset below.
		if (flow.stepUp) {
			// The session stays signed in and the host's action runs; the pending step-up
			// is withdrawn.
			auth.cancelPendingSignIn(clientGyro);
			ILog.INFO(getClass(), "SignIn's step-up was cancelled on the screen " + flow.current
							+ ": the session stays signed in, the host's action runs");
			stepUpDone(clientGyro);
			return;
		}
		// A pending ceremony must not outlive the cancelled conversation.
		auth.cancelPendingSignIn(clientGyro);
		forgetPending();
		// The identifier is blanked together with every field below, so a later entry starts
		// empty.
		flow.identifier = "";
		// The identifiers and secrets entered so far are cleared.
		for (String f : new String[] {
					"start/identifier", "start/message",
					"classic/identifier", "classic/password", "classic/message",
					"password/password", "password/message",
					"forgot/identifier", "forgot/message",
					"reset/password", "reset/confirm", "reset/rules", "reset/message",
					"create/name", "create/email", "create/password", "create/confirm",
					"create/rules", "create/message",
					"totp/code", "totp/message", "recovery/code", "recovery/message",
					"setup/code", "setup/message" })
		{
			flow.set(f, "");
		}
		ILog.INFO(getClass(), "SignIn was cancelled on the screen " + flow.current
				+ ": nobody is signed in by it, the focus returns to the host");
		flow.cancel(clientGyro);
	}


	/** Enters the conversation and routes to its first screen. */
	void enter(IClientSessionGyro clientGyro) {
		entered = true;
		// Marks the conversation entered even without a client, so the automatic entry is not
		// repeated.
		if (clientGyro == null) {
			return;
		}
		fillTexts(clientGyro);
		// A password reset link ("prt") leads straight to the new-password screen.
		boolean reset = routeReset(clientGyro);
		flow.byPassword = false;
		// Routes once the client has reported its passkey capabilities, or at once when
		// it cannot report them.
		EnvProps env = clientGyro.getEnvironment();
		// A return of 0 means no capability report will arrive, so the routing is done here.
		// Otherwise only the callback routes, once the report has set flow.caps.
		if ((env == null) || (env.requestPasskeyCapabilities(caps -> {
				flow.caps = caps;
				// a reset keeps the user on its own screen
				if (!reset) {
					route(clientGyro);
				}
			}) == 0)) {
			if (!reset) {
				route(clientGyro);
			}
		}
	}


	/**
	 * A password reset link carries the reset token in the entry parameter "prt": the
	 * conversation then starts with the new-password screen.
	 */
	private boolean routeReset(IClientSessionGyro clientGyro) {
		// The entry parameters are read once per conversation. Later calls, including the one from
		// route(), return false and never show the reset screen again.
		if (flow.entryRead) {
			return false;
		}
		flow.entryRead = true;
		String prt = clientGyro.getEntryParameter("prt");
		if ((prt != null) && !prt.isEmpty()) {
			flow.resetToken = prt;
			flow.set("reset/password", "");
			flow.set("reset/confirm", "");
			flow.set("reset/rules", "");
			flow.set("reset/message", "");
			flow.show(clientGyro, "reset", "password", false);
			return true;
		}
		return false;
	}


	private void route(IClientSessionGyro clientGyro) {
		if (routeReset(clientGyro)) {
			return;
		}
		boolean refused = false;
		// The resume is tried only once and only while nobody is signed in. "refused" is true only
		// when that attempt was made now and failed.
		if (!flow.resumeTried && (signedInUser() == null)) {
			// A remembered sign-in is resumed once before any screen is shown.
			flow.resumeTried = true;
			if (resume(clientGyro)) {
				return;
			}
			refused = true;
		}
		String status = readStatus(clientGyro);
		if (status == null) {
			// The resume was refused although the user had chosen to stay signed in: say so.
			if (refused && (isIiziRun(clientGyro) || Boolean.TRUE.equals(stayAnswer(clientGyro)))) {
				status = texts.get(lc(clientGyro), "signin.choose.deviceGone");
			}
		}
		if (needsGate(clientGyro)) {
			// A gate screen has been shown instead.
			return;
		}
		if (!accounts(clientGyro).isEmpty()) {
			showChoose(clientGyro, status);
		} else {
			showStart(clientGyro, "", false);
		}
	}


	/** The start stage: one identifier; the screen follows the passkey capabilities. */
	private void showStart(IClientSessionGyro clientGyro, String identifier, boolean history) {
		SignInPolicy policy = policy(clientGyro);
		// The classic screen, with identifier and password together, is used whenever passkeys
		// cannot be used on this page.
		boolean classic = !auth.isPasskeyUsableOnPage(clientGyro);
		String screen = (classic ? "classic" : "start");
		flow.set(screen + "/identifier", identifier);
		flow.set(screen + "/message", "");
		if (classic) {
			flow.set("classic/password", "");
		}
		flow.visible(screen + "/createAccount", policy.selfSignUp());
		flow.visible(screen + "/newHere", policy.selfSignUp());
		flow.show(clientGyro, screen, "identifier", history);
		if (!classic) {
			// Only the passkey start is armed; the classic screen is not.
			armStart(clientGyro);
		}
	}


	@com.galvedor.api.vs.OnVSAction (name = "start/passkey")
	public void onStartPasskey(com.galvedor.api.vs.VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		clicked(client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event), "start", "passkey");
	}


	@com.galvedor.api.vs.OnVSAction (name = "start/next")
	public void onStartNext(com.galvedor.api.vs.VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		// Surrounding spaces are dropped before the identifier is checked and passed on.
		String id = flow.get("start/identifier").trim();
		if (!checkIdentifier(clientGyro, id, "start/message")) {
			return;
		}
		// The password screen follows for the entered identifier.
		flow.forgotReturn = "password";
		showPassword(clientGyro, id);
	}


	@com.galvedor.api.vs.OnVSAction (name = "classic/signIn")
	public void onClassicSignIn(com.galvedor.api.vs.VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		String id = flow.get("classic/identifier").trim();
		if (!checkIdentifier(clientGyro, id, "classic/message")) {
			return;
		}
		flow.identifier = id;
		// Here the forgot-password path returns to the classic screen rather than the password
		// screen.
		flow.forgotReturn = "classic";
		signIn(event, clientGyro, id, "classic/password", "classic/message");
	}


	@com.galvedor.api.vs.OnVSActions ({
		@com.galvedor.api.vs.OnVSAction (name = "start/createAccount"),
		@com.galvedor.api.vs.OnVSAction (name = "classic/createAccount")
	})
	public void onCreateAccount(com.galvedor.api.vs.VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		// With no current screen, the start screen's identifier is used. It is carried over only
		// when it is a well-formed email address.
		String id = flow.get((flow.current == null ? "start" : flow.current) + "/identifier").trim();
		showCreate(clientGyro, EmailAddressForm.isWellFormed(id) ? id : "");
	}


	@com.galvedor.api.vs.OnVSActions ({
		@com.galvedor.api.vs.OnVSAction (name = "start/language"),
		@com.galvedor.api.vs.OnVSAction (name = "classic/language"),
		@com.galvedor.api.vs.OnVSAction (name = "choose/language"),
	})
	public void onLanguage(com.galvedor.api.vs.VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		// The language screen goes back to the screen it was opened from, or to the start screen
		// when there is none.
		flow.langReturn = (flow.current == null ? "start" : flow.current);
		flow.set("lang/current", texts.get(lc(clientGyro), "signin.lang.current",
				"language", languageName(lc((clientGyro)))));
		flow.show(clientGyro, "lang", null, true);
	}


	// Saved accounts --------------------------------------------------------------------

	private void showChoose(IClientSessionGyro clientGyro, String status) {
		String lc = lc(clientGyro);
		java.util.List<RememberedAccounts.Account> list = accounts(clientGyro).list();
		// Five fixed slots matching pick1..pick5 and remove1..remove5. Accounts past the fifth are
		// not shown, and unused slots are emptied and hidden.
		for (int ii = 0; ii < 5; ii++)
		{
			int n = ii + 1;
			boolean present = (ii < list.size());
			flow.set("choose/account" + n, present ? describe(lc, list.get(ii)) : "");
			flow.visible("choose/pick" + n, present);
			flow.visible("choose/remove" + n, present);
		}
		flow.set("choose/status", status);
		flow.show(clientGyro, "choose", null, false);
		// A passkey account may be signed into with one click; password accounts still
		// go through the password screen.
		armChoose(clientGyro, list);
	}


	private void armChoose(IClientSessionGyro clientGyro, java.util.List<RememberedAccounts.Account> list) {
		// Nothing is armed unless at least one saved account uses a passkey and passkeys work on
		// this page. A failed assertion start leaves the screen unarmed.
		if (list.stream().noneMatch(a -> "passkey".equals(a.method()))
				|| !auth.isPasskeyUsableOnPage(clientGyro))
		{
			return;
		}
		String options;
		try {
			options = auth.startPasskeyAssertion(clientGyro, false);
		} catch (UserException e) {
			ILog.FINE(getClass(), "SignIn signs in no account of S03 with a passkey: "
					+ e.getAuthenticationResult());
			return;
		}
		flow.passkeyReturn = "choose";
		// One set of assertion options serves every passkey slot. Slot n is armed for list index n
		// - 1, the same numbering pick() uses.
		for (int ii = 0; ii < list.size(); ii++) {
			if ("passkey".equals(list.get(ii).method())) {
				flow.arm(clientGyro, "choose", "pick" + (ii + 1), false, options,
						(json, error) -> onPasskeyAnswer(
								clientGyro, SignInFlow.Ceremony.SIGN_IN, json, error));
			}
		}
	}


	/** A saved account in the sentence of the choice screen. */
	private String describe(String lc, RememberedAccounts.Account a) {
		String method = "password".equals(a.method())
				? texts.get(lc, "signin.choose.last.password")
				: ("passkey".equals(a.method())
						? texts.get(lc, "signin.choose.last.passkey")
						: texts.get(lc, "signin.choose.last.provider", "provider", a.method()));
		String name = a.displayName();
		// The display name is shown only when it is present and differs from the identifier,
		// ignoring case.
		return ((name == null) || name.isEmpty() || name.equalsIgnoreCase(a.identifier()))
				? a.identifier() + " · " + method
				: name + " · " + a.identifier() + " · " + method;
	}


	private void pick(com.galvedor.api.vs.VSActionEvent event, int n) {
		if (!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		java.util.List<RememberedAccounts.Account> list = accounts(clientGyro).list();
		// Slots are numbered from 1. A slot past the current list size, such as one whose account
		// is no longer there, is ignored.
		if (n > list.size()) {
			return;
		}
		RememberedAccounts.Account a = list.get(n - 1);
		// Only a passkey account on a page that supports passkeys takes the one-click path. Every
		// other account goes to the pre-filled password screen.
		if ("passkey".equals(a.method()) && auth.isPasskeyUsableOnPage(clientGyro)) {
			flow.identifier = a.identifier();
			clicked(clientGyro, "choose", "pick" + n);
			return;
		}
		// A password account is like a typed identifier: the password screen pre-filled.
		flow.forgotReturn = "password";
		showPassword(clientGyro, a.identifier());
	}


	private void remove(com.galvedor.api.vs.VSActionEvent event, int n) {
		if (!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event);
		RememberedAccounts ra = accounts(clientGyro);
		java.util.List<RememberedAccounts.Account> list = ra.list();
		if (n > list.size()) {
			return;
		}
		RememberedAccounts.Account a = list.get(n - 1);
		// Saved at once so the removal outlasts the session. Removing the last account falls back
		// to the start screen.
		ra.remove(a.identifier());
		ra.save(clientGyro);
		String name = ((a.displayName() == null) || a.displayName().isEmpty())
				? a.identifier() : a.displayName();
		if (ra.isEmpty()) {
			showStart(clientGyro, "", false);
		} else {
			showChoose(clientGyro, texts.get(
					lc(clientGyro), "signin.choose.removed", "name", name));
		}
	}


	@com.galvedor.api.vs.OnVSAction (name = "choose/pick1")
	public void onPick1(com.galvedor.api.vs.VSActionEvent event) { pick(event, 1); }


	@com.galvedor.api.vs.OnVSAction (name = "choose/pick2")
	public void onPick2(com.galvedor.api.vs.VSActionEvent event) { pick(event, 2); }


	@com.galvedor.api.vs.OnVSAction (name = "choose/pick3")
	public void onPick3(com.galvedor.api.vs.VSActionEvent event) { pick(event, 3); }


	@com.galvedor.api.vs.OnVSAction (name = "choose/pick4")
	public void onPick4(com.galvedor.api.vs.VSActionEvent event) { pick(event, 4); }


	@com.galvedor.api.vs.OnVSAction (name = "choose/pick5")
	public void onPick5(com.galvedor.api.vs.VSActionEvent event) { pick(event, 5); }


	@com.galvedor.api.vs.OnVSAction (name = "choose/remove1")
	public void onRemove1(com.galvedor.api.vs.VSActionEvent event) { remove(event, 1); }


	@com.galvedor.api.vs.OnVSAction (name = "choose/remove2")
	public void onRemove2(com.galvedor.api.vs.VSActionEvent event) { remove(event, 2); }


	@com.galvedor.api.vs.OnVSAction (name = "choose/remove3")
	public void onRemove3(com.galvedor.api.vs.VSActionEvent event) { remove(event, 3); }


	@com.galvedor.api.vs.OnVSAction (name = "choose/remove4")
	public void onRemove4(com.galvedor.api.vs.VSActionEvent event) { remove(event, 4); }


	@com.galvedor.api.vs.OnVSAction (name = "choose/remove5")
	public void onRemove5(com.galvedor.api.vs.VSActionEvent event) { remove(event, 5); }


	@com.galvedor.api.vs.OnVSAction (name = "choose/useAnother")
	public void onUseAnother(com.galvedor.api.vs.VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		showStart(client((com.galvedor.api.vs.VSBaseEventWithTrigger<?>) event), "", true);
	}


}
