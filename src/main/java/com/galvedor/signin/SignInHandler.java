package com.galvedor.signin;

import com.galvedor.BaseModules;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSBaseEventWithTrigger;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.DeviceParameter;
import com.galvedor.device.SignInPermissions;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.user.AdministratorAccess;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.signin.SignInFlow.Ceremony;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.EmailVerificationState;
import com.galvedor.user.FailedSignInInfo;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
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
import com.galvedor.user.UserInfoBase;
import com.galvedor.user.UserProfileInfo;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.xml.sax.SAXException;

/**
 * The SignIn module's screens: signing in by password, resetting a forgotten password, changing
 * the password, creating an account, verifying the email address and the further sign-in steps.
 * <p>
 * The flow is a set of ordinary server event methods, one per button; the state of a sign-in in
 * progress is kept in a {@link SignInFlow}.
 */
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
	/** The user whose changes are being followed, and the listener put on it. */
	private AuthenticatedUser followedUser;
	private Runnable followListener;
	//The status last shown on the security page, shown again when the followed account changes
	private String securityStatus;
	/**
	 * Null while no answer is known. stayAnswerRead tells "not loaded yet" apart from "loaded and
	 * empty".
	 */
	private Boolean stayAnswer;
	private boolean stayAnswerRead;


	@com.galvedor.api.vs.OnVSCreate (name = "")
	public void onCreate(com.galvedor.api.vs.VSCreateEvent event) {
		vs = event.getVirtualSpace();
		appGyro = (AppSessionGyro) event.getAppSessionGyro();
		auth = appGyro.getUserAuthenticationUI();
		flow = new SignInFlow(vs, appGyro, this::handOverGate);

		String ref = vs.getNonVirtualized().getReferencePropName();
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
		enter(client(event));
	}


	@com.galvedor.api.vs.OnVSAction (name = "entry/create")
	public void onEntryCreate(com.galvedor.api.vs.VSActionEvent event) {
		// Set before anything else so the posted automatic entry from onCreate does nothing.
		entered = true;
		host(event);
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
			switch (rc) {
				case SUCCESS:
					returnToHost(clientGyro);
					return;
				case SECOND_FACTOR_REQUIRED:
					beginStepUp(clientGyro, what);
					return;
				case STRONG_AUTH_CLIENT_REQUIRED:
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		clicked(client(event), "start", "passkey");
	}


	@com.galvedor.api.vs.OnVSAction (name = "start/next")
	public void onStartNext(com.galvedor.api.vs.VSActionEvent event) {
		if (!shown(event)) {
			return;
		}
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		IClientSessionGyro clientGyro = client(event);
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
		showStart(client(event), "", true);
	}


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
		case PASSKEY_ENROLMENT:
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


	/** The pending sign-in is gone: end a step-up, or start again with a notice. */
	private void expired( IClientSessionGyro clientGyro )
	{
		// During a step-up, there is no sign-in to restart, so the step-up is ended instead.
		if( this.flow.stepUp ) { stepUpDone( clientGyro ); return; }
		startAgain( clientGyro, this.texts.get( lc( clientGyro ), "signin.common.sessionExpired" ));
	}

	/**
	 * Abandon whatever was being attempted and go back to the entry page, with a message (where that page
	 * has a message slot).
	 */
	private void startAgain( IClientSessionGyro clientGyro, String status )
	{
		forgetPending();
		if( needsGate( clientGyro )) return;
		// With remembered accounts, the choose page carries the status. Otherwise the start page
		// is shown, and the message goes into the page that is then current.
		if( !accounts( clientGyro ).isEmpty()) showChoose( clientGyro, status );
		else { showStart( clientGyro, this.flow.identifier, false ); this.flow.set( this.flow.current + "/message", status ); }
	}

	/** Signed in, but without access to this app. */
	private void noAccess( IClientSessionGyro clientGyro )
	{
		final String lc = lc( clientGyro );
		startAgain( clientGyro, this.texts.get( lc, "signin.password.error.noAccess", "app", appName( lc )));
	}

	/** Drop leftover state of an identifier being authenticated. */
	private void forgetPending()
	{
		// flow.identifier is kept, so the start page can show it again.
		this.flow.pendingIdentifier = null;
		this.flow.signUpEmail = null;
		this.flow.recoveryResult = null;
		this.flow.otpauth = null;
		this.flow.ceremony = null;
		this.flow.fromChoice = false;
		this.flow.stepUp = false;
		this.flow.stepUpFor = null;
		this.flow.appAfterCode = false;
		// drop comes last, after the pending fields are cleared.
		this.flow.drop();
	}

	/** "Use another account" from a second-factor page: drop everything pending and start fresh. */
	@OnVSActions({
		@OnVSAction( name = "totp/changeAccount" ),
		@OnVSAction( name = "other/changeAccount" ),
		@OnVSAction( name = "recovery/changeAccount" ),
		@OnVSAction( name = "protect/changeAccount" ),
		@OnVSAction( name = "passkey/changeAccount" )})
	public void onTwoStepChangeAccount( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		// The server-side pending sign-in is cancelled before the local state is cleared.
		this.auth.cancelPendingSignIn( clientGyro );
		forgetPending();
		showStart( clientGyro, this.flow.identifier, true );
	}

	/* ---- TOTP code ------------------------------------------------------------------------------- */

	/** The authenticator-code page. */
	private void showTotp( IClientSessionGyro clientGyro, String message )
	{
		final String lc = lc( clientGyro );
		final SignInPolicy policy = policy( clientGyro );
		final int days = policy.trustDeviceDays();
		final String account = twoStepAccount();

		this.flow.set( "totp/title", this.texts.get( lc, "signin.mfa.totp.title" ));
		final SignInMethods methods = this.auth.getSignInMethods( clientGyro );
		final SignInMethods.TotpEntry entry = methods != null ? methods.totp() : null;
		final String text;

		// A registered app entry names its issuer and account. Otherwise the text names the
		// account if known, or only the app.
		if( entry != null )
			text = this.texts.get( lc, entry.stored() ? "signin.mfa.totp.textEntry" : "signin.mfa.totp.textEntryOlder",
				"issuer", entry.issuer(), "account", entry.account());
		else if( account == null )
			text = this.texts.get( lc, "signin.mfa.totp.text", "app", appName( lc ));
		else
			text = this.texts.get( lc, "signin.mfa.totp.textAccount", "app", appName( lc ), "account", account );

		final StrongAuthState state = strong( clientGyro );

		// A step-up gets its own title
		if( this.flow.stepUp )
			this.flow.set( "totp/title", this.texts.get( lc, "signin.reauth.title" ));

		this.flow.set( "totp/text", strongText( clientGyro, state, text, false ));

		// Without a held strong-auth state, these two fields keep their current visibility.
		if( state.held())
		{
			this.flow.visible( "totp/changeAccount", !this.flow.stepUp );
			this.flow.visible( "totp/other", hasAnotherWay( clientGyro, state, methods, "totp" ));
		}

		this.flow.set( "totp/code", "" );
		this.flow.set( "totp/trust", "false" );
		// When the policy gives no trusted days, the trust box is hidden and its text is empty.
		this.flow.set( "totp/trustText", days > 0 ? this.texts.get( lc, "signin.mfa.trust", "days", Integer.toString( days )) : "" );
		this.flow.visible( "totp/trust", days > 0 );
		this.flow.set( "totp/message", message );

		this.flow.show( clientGyro, "totp", "code", false );
		// The tick stops at once unless flow.current is already "totp", so it has to come after
		// the page is shown.
		tick( clientGyro, "totp" );
	}

	/**
	 * The account this second step is for, if it can be named: the identifier being signed in with,
	 * otherwise the signed-in user's name. Null when neither is known.
	 */
	private String twoStepAccount()
	{
		// A blank identifier is treated as absent, and a usable one is trimmed.
		if( this.flow.pendingIdentifier != null && !this.flow.pendingIdentifier.isBlank())
			return this.flow.pendingIdentifier.trim();
		final AuthenticatedUser user = signedInUser();
		return user != null ? user.userName : null;
	}

	@OnVSAction( name = "totp/verify" )
	public void onTotpVerify( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		final String code = this.flow.get( "totp/code" ).trim();
		if( code.isEmpty())
		{
			this.flow.set( "totp/message", this.texts.get( lc( clientGyro ), "signin.mfa.error.empty" ));
			return;
		}

		final int days = policy( clientGyro ).trustDeviceDays();
		// Trust is only requested when the policy allows trusted days and the box was ticked.
		// Otherwise 0 days is passed.
		final boolean trust = days > 0 && "true".equals( this.flow.get( "totp/trust" ));
		final SigninResult rc = this.auth.verifySecondFactor( clientGyro, "totp", code, trust ? days : 0 );
		// The code field is cleared after every attempt, whatever the result.
		this.flow.set( "totp/code", "" );
		this.flow.trustTicked = trust;
		afterSecondFactor( clientGyro, rc, "totp/message", "signin.mfa.error.invalid" );
		// This runs after afterSecondFactor so that a drift message replaces the plain
		// invalid-code message set there.
		driftNamed( clientGyro, rc, "totp/message" );
	}

	/** After a rejected code, name the clock offset between the code and the server, if one was seen. */
	private void driftNamed( IClientSessionGyro clientGyro, SigninResult rc, String messageField )
	{
		// An offset is only looked up for a rejected code. Zero means none was seen, and the
		// invalid-code message then stays.
		final int seconds = rc == SigninResult.INVALID_CODE ? this.auth.getCodeClockOffset( clientGyro ) : 0;
		if( seconds != 0 )
			this.flow.set( messageField,
				this.texts.get( lc( clientGyro ), "signin.mfa.error.drift", "seconds", Integer.toString( Math.abs( seconds ))));
	}

	/** The server's time in its own zone, that zone's name, and the time in UTC. */
	private String serverTime( final String lc )
	{
		final Locale locale = Locale.forLanguageTag( lc );

		// Follow the locale's 12- or 24-hour clock
		final String localized = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
			null, FormatStyle.MEDIUM, IsoChronology.INSTANCE, locale );
		// Any hour-of-half-day 'h' or am/pm marker 'a' in the locale's medium time pattern selects
		// the 12-hour form. For example, "h:mm:ss a" gives "2024-05-01 03:07:09 PM" instead of
		// "15:07:09".
		final boolean twelve = localized.indexOf( 'h' ) >= 0 || localized.indexOf( 'a' ) >= 0;

		// The same formatter is used for the server-zone time and the UTC time, so both read
		// alike.
		final DateTimeFormatter f = DateTimeFormatter.ofPattern( twelve ? "yyyy-MM-dd hh:mm:ss a" : "yyyy-MM-dd HH:mm:ss", locale );

		final Instant now = Instant.now();
		final ZoneId zone = ZoneId.systemDefault();

		return this.texts.get( lc, "signin.mfa.serverTime",
			"local", f.format( now.atZone( zone )),
			"zone", DateTimeFormatter.ofPattern( "zzz", locale ).format( now.atZone( zone )),
			"utc", f.format( now.atOffset( ZoneOffset.UTC )));
	}

	/**
	 * Start the one second clock that keeps the displayed time current.
	 *
	 * Each tick sends the time and schedules the next; a tick stops once a newer clock was started or
	 * another page is current.
	 */
	private void tick( final IClientSessionGyro clientGyro, final String screen )
	{
		// Each new clock raises clockSerial, so any tick chain started earlier sees a different
		// serial and stops. At most one clock runs at a time.
		tick( clientGyro, screen, ++this.flow.clockSerial );
	}

	private void tick( final IClientSessionGyro clientGyro, final String screen, final int serial )
	{
		// The serial and the screen are checked before every tick. A superseded clock, or one
		// whose page is no longer current, ends without setting a field or scheduling another
		// tick.
		if( serial != this.flow.clockSerial || !screen.equals( this.flow.current ))
			return;

		this.flow.set( screen + "/clock", serverTime( lc( clientGyro )));
		// Each tick schedules the next with the same serial. The chain only ends through the check
		// above.
		this.flow.later( clientGyro, 1000L, () -> tick( clientGyro, screen, serial ));
	}

	/* ---- another way ----------------------------------------------------------------------------- */

	/** "Use another way" — shared by the challenge pages. */
	@OnVSActions({ @OnVSAction( name = "totp/other" ), @OnVSAction( name = "recovery/other" )})
	public void onTryAnotherWay( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		tryAnotherWay( client( p_event ));
	}

	private void tryAnotherWay( final IClientSessionGyro clientGyro )
	{
		final SignInMethods methods = this.auth.getSignInMethods( clientGyro );
		if( methods == null || !methods.pending())
		{
			// Nothing is pending any more
			expired( clientGyro );
			return;
		}

		final String lc = lc( clientGyro );
		final boolean hasPasskey = methods.get( "passkey" ) != null;
		boolean passkey = hasPasskey && this.auth.isPasskeyUsableOnPage( clientGyro );
		boolean totp = methods.get( "totp" ) != null;
		final StrongAuthState state = strong( clientGyro );
		String help = this.texts.get( lc, "signin.other.help", "support", support( clientGyro ));

		// Leave out factors already verified and mention the ones usable elsewhere
		if( state.held())
		{
			// When a strong-auth state is held, factors it already verified are not offered again.
			passkey = passkey && !state.verified().contains( "passkey" );
			totp = totp && !state.verified().contains( "totp" );

			if( state.elsewhere().contains( "biometric" ))
				help = this.texts.get( lc, "signin.other.elsewhere.biometric" ) + " " + help;

			if( state.elsewhere().contains( "passkey" ))
				help = this.texts.get( lc, "signin.other.elsewhere.passkey" ) + " " + help;

			this.flow.visible( "other/changeAccount", !this.flow.stepUp );
		}

		// A passkey this page cannot use is named in the help text
		if( hasPasskey && !this.auth.isPasskeyUsableOnPage( clientGyro )
			&& !(state.held() && state.elsewhere().contains( "passkey" )))
			help = this.texts.get( lc, "signin.other.elsewhere.passkey" ) + " " + help;

		// This is the page the method list was opened from, defaulting to "totp". onOtherBack
		// switches on it, and a switch on a null String throws.
		this.flow.otherReturn = ( this.flow.current == null ? "totp" : this.flow.current );

		// The way back is kept in otherReturn
		this.flow.drop();
		this.flow.visible( "other/passkey", passkey );
		this.flow.visible( "other/totp", totp );
		this.flow.visible( "other/recovery", methods.recoveryCodesLeft() > 0 );
		this.flow.visible( "other/setUpApp", offersAppAfterCode( clientGyro, methods ));
		this.flow.set( "other/help", help );
		// Focus goes to the first offered way, in the order passkey, app, recovery code.
		this.flow.show( clientGyro, "other", passkey ? "passkey" : totp ? "totp" : "recovery", true );
	}

	/** Whether a factor other than the one on this page can be offered. */
	private boolean hasAnotherWay( final IClientSessionGyro clientGyro, final StrongAuthState state,
		final SignInMethods methods, final String current )
	{
		if( methods == null ) return false;
		// The factor of the current page is excluded. Recovery codes and setting up an app after a
		// code also count as another way.
		for( String name : state.next())
			if( !name.equals( current ) && methods.get( name ) != null )
				return true;
		if( methods.recoveryCodesLeft() > 0 ) return true;
		if( offersAppAfterCode( clientGyro, methods )) return true;
		return false;
	}

	/**
	 * Whether a recovery code may be used to set up an authenticator app: only while a sign-in is pending,
	 * recovery codes are left, no passkey or app is registered and the policy allows an app.
	 */
	private boolean offersAppAfterCode( final IClientSessionGyro clientGyro, final SignInMethods methods )
	{
		return methods != null && methods.pending() && methods.recoveryCodesLeft() > 0
			&& methods.get( "passkey" ) == null && methods.get( "totp" ) == null
			&& policy( clientGyro ).allows( "totp" );
	}

	@OnVSActions({ @OnVSAction( name = "other/setUpApp" ), @OnVSAction( name = "recovery/setUpApp" )})
	public void onSetUpAppAfterCode( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		this.flow.appAfterCode = true;
		showRecovery( clientGyro );
	}

	@OnVSAction( name = "other/totp" )
	public void onOtherTotp( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		showTotp( client( p_event ), null );
	}

	@OnVSAction( name = "other/passkey" )
	public void onOtherPasskey( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		showPasskey( client( p_event ), SignInFlow.Ceremony.SECOND_FACTOR, null );
	}

	/* ---- back ------------------------------------------------------------------------------------ */

	/** Return from the method list to the challenge it was opened from. */
	@OnVSAction( name = "other/back" )
	public void onOtherBack( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		switch( this.flow.otherReturn )
		{
			case "passkey" -> showPasskey( clientGyro, SignInFlow.Ceremony.SECOND_FACTOR, null );
			case "recovery" -> showRecovery( clientGyro );
			default ->/* totp */ showTotp( clientGyro, null );
		}
	}

	/* ---- recovery codes -------------------------------------------------------------------------- */

	@OnVSAction( name = "other/recovery" )
	public void onOtherRecovery( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		showRecovery( client( p_event ));
	}

	/** The recovery-code page. */
	private void showRecovery( IClientSessionGyro clientGyro )
	{
		final StrongAuthState state = strong( clientGyro );
		final String lc = lc( clientGyro );
		String text = this.texts.get( lc, "signin.recovery.text" );

		if( this.flow.appAfterCode )
			text = this.texts.get( lc, "signin.recovery.appAfter" ) + " " + text;

		if( state.elsewhere().contains( "passkey" ))
			text = this.texts.get( lc, "signin.other.elsewhere.passkey" ) + " " + text;

		this.flow.set( "recovery/text", strongText( clientGyro, state, text, false ));

		if( state.held())
			this.flow.visible( "recovery/changeAccount", !this.flow.stepUp );

		this.flow.set( "recovery/code", "" );
		this.flow.set( "recovery/message", "" );
		// These are reset because the low-codes notice hides the code field and the verify button.
		this.flow.visible( "recovery/code", true );
		this.flow.visible( "recovery/verify", true );
		this.flow.visible( "recovery/continue", false );
		// Not offered again once app setup after a code was already asked for.
		this.flow.visible( "recovery/setUpApp",
			!this.flow.appAfterCode && offersAppAfterCode( clientGyro, this.auth.getSignInMethods( clientGyro )));

		this.flow.show( clientGyro, "recovery", "code", true );
	}

	/** Redeem a recovery code; when few codes remain, say so and wait for "continue" before going on. */
	@OnVSAction( name = "recovery/verify" )
	public void onRecoveryVerify( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		final String lc = lc( clientGyro );
		final String code = this.flow.get( "recovery/code" ).trim();
		if( code.isEmpty())
		{
			this.flow.set( "recovery/message", this.texts.get( lc, "signin.mfa.error.empty" ));
			return;
		}

		final SigninResult rc = this.auth.verifySecondFactor( clientGyro, "recovery", code, 0 );
		this.flow.set( "recovery/code", "" );
		this.flow.trustTicked = false;

		// With few codes left, the result is kept and afterSecondFactor is not called. Finishing
		// the sign-in waits for "recovery/continue".
		if( rc == SigninResult.SUCCESS || rc == SigninResult.SUCCESS_CHANGE_PASSWORD )
		{
			final SignInMethods methods = this.auth.getSignInMethods( clientGyro );
			if( methods != null && methods.hasFewRecoveryCodes())
			{
				this.flow.recoveryResult = rc;
				this.flow.set( "recovery/message",
					this.texts.get( lc, "signin.recovery.low", "n", Integer.toString( methods.recoveryCodesLeft())));
				this.flow.visible( "recovery/code", false );
				this.flow.visible( "recovery/verify", false );
				this.flow.visible( "recovery/other", false );
				this.flow.visible( "recovery/changeAccount", false );
				this.flow.visible( "recovery/continue", true );
				this.flow.show( clientGyro, "recovery", "continue", false );
				return;
			}
		}

		afterSecondFactor( clientGyro, rc, "recovery/message", "signin.recovery.error" );
	}

	@OnVSAction( name = "recovery/continue" )
	public void onRecoveryContinue( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		final SigninResult rc = this.flow.recoveryResult;
		this.flow.recoveryResult = null;
		// These were hidden while the low-codes notice was shown.
		this.flow.visible( "recovery/other", true );
		this.flow.visible( "recovery/changeAccount", true );

		// Without a stored result or a signed-in user, this goes back through enter instead of
		// finishing a sign-in.
		if( rc != null && signedInUser() != null )
			signedInBySecondStep( clientGyro, rc );
		else
			enter( clientGyro );
	}

	private void afterSecondFactor( IClientSessionGyro clientGyro, SigninResult rc, String messageField, String invalidID )
	{
		final String lc = lc( clientGyro );

		switch( rc )
		{
			case SUCCESS, SUCCESS_CHANGE_PASSWORD -> signedInBySecondStep( clientGyro, rc );

			case SECOND_FACTOR_REQUIRED -> {
				// Another factor is still needed
				this.flow.appAfterCode = false;
				secondStep( clientGyro );
			}

			case INVALID_CODE -> this.flow.set( messageField, this.texts.get( lc, invalidID ));

			case TOO_MANY_CODES -> this.flow.set( messageField,
				this.texts.get( lc, "signin.mfa.error.tooMany" ));

			// The pending sign-in is gone
			case PENDING_EXPIRED -> expired( clientGyro );

			// The person may not use this app
			case APP_ACCESS_DENIED -> noAccess( clientGyro );

			case SUCCESS_PASSKEY_REQUIRED, SUCCESS_PASSKEY_ENROLMENT_REQUIRED -> passkeyPending( clientGyro, rc );

			default -> refused( clientGyro, rc, messageField );
		}
	}

	/** Finish a sign-in after its second step. */
	private void signedInBySecondStep( IClientSessionGyro clientGyro, SigninResult rc )
	{
		// A step-up is not a new sign-in
		if( this.flow.stepUp )
		{
			stepUpDone( clientGyro );
			return;
		}

		final AuthenticatedUser user = signedInUser();
		final String id = this.flow.pendingIdentifier;
		final String email = this.flow.signUpEmail;
		final boolean appAfterCode = this.flow.appAfterCode;
		// The pending values are read into locals first because forgetPending clears them.
		forgetPending();

		if( user == null )
		{
			// A success should have set a current user; show the page rather than hang
			enter( clientGyro );
			return;
		}

		// An account is only remembered when an identifier was being signed in with.
		if( id != null )
			remember( clientGyro, new RememberedAccounts.Account( id, displayName( user, id ), "password" ));

		if( appAfterCode )
		{
			// Set up the authenticator app that was asked for before the code
			this.flow.setupAfterCode = true;
			this.flow.fromChoice = false;
			beginSetup( clientGyro, false, "recovery/message", false );
			return;
		}

		// Either the result or the stored user info can require a password change.
		if( rc.mustChangePassword() || user.getBasicUserInfo().mustChangePassword())
		{
			// A password that must be changed comes first
			this.flow.mustChangeOld = null;
			showChange( clientGyro, true );
		}
		else if( email != null )
			showVerify( clientGyro, email, true );
		else complete( clientGyro );
	}

	/* ---- protect --------------------------------------------------------------------------------- */

	private List<String> choices( IClientSessionGyro clientGyro )
	{
		final StrongAuthState state = strong( clientGyro );
		if( state.held())
			return strongChoices( clientGyro, state );

		return policy( clientGyro ).enrolmentChoices( this.auth.isPasskeyUsableOnPage( clientGyro ));
	}

	/** Factors of the strong-auth policy still to set up that this page can set up. */
	private List<String> strongChoices( final IClientSessionGyro clientGyro, final StrongAuthState state )
	{
		final SignInMethods methods = this.auth.getSignInMethods( clientGyro );
		final boolean passkey = this.auth.isPasskeyUsableOnPage( clientGyro );
		final List<String> list = new ArrayList<>();

		for( String name : state.next())
		{
			// An authenticator app can always be set up here. A passkey can only be set up where
			// this page can use one.
			final boolean can = "totp".equals( name )
				|| "passkey".equals( name ) && passkey;

			// In recovery an existing authenticator app may be set up again
			final boolean has = methods != null && methods.get( name ) != null && !(state.recovery() && "totp".equals( name ));
			if( can && !has )
				list.add( name );
		}

		return list;
	}

	/** Open {@code protect} (several ways offered) or go straight to one of them. */
	private void protect( IClientSessionGyro clientGyro, boolean fromSecurity )
	{
		final List<String> choices = choices( clientGyro );
		// When coming from the security page, strong-auth state is ignored, so no factor is
		// mandatory and the choice list decides.
		final StrongAuthState state = fromSecurity ? StrongAuthState.NONE : strong( clientGyro );

		// A mandatory factor that is still missing is set up directly, without a choice
		final String must = state.held() && !choices.isEmpty() && state.policy().mandatory().contains( choices.get( 0 ))
			? choices.get( 0 ) : null;

		this.flow.fromSecurity = fromSecurity;
		// The choice page only appears when nothing is mandatory and more than one way is offered.
		// With one choice or none, the branches below are taken. An empty list goes to beginSetup.
		this.flow.fromChoice = must == null && choices.size() > 1;

		if( this.flow.fromChoice )
			showProtect( clientGyro );
		else if( "passkey".equals( must ) || must == null && choices.contains( "passkey" ))
			factorPasskey( clientGyro );
		else
			beginSetup( clientGyro, fromSecurity,
				fromSecurity ? "security/status" : "protect/message", false );
	}

	private void showProtect( IClientSessionGyro clientGyro )
	{
		final String lc = lc( clientGyro );
		final List<String> choices = choices( clientGyro );
		final boolean passkey = choices.contains( "passkey" );

		// A passkey is recommended where the device has a built-in authenticator
		final boolean platform = this.flow.caps != null && this.flow.caps.platformAuthenticator();
		final StrongAuthState state = this.flow.fromSecurity ? StrongAuthState.NONE : strong( clientGyro );

		this.flow.set( "protect/text", strongText( clientGyro, state, this.texts.get( lc, "signin.protect.text", "app", appName( lc )), false ));
		this.flow.set( "protect/passkeyDescr", platform
			? this.texts.get( lc, "signin.protect.recommended" ) + " · " + this.texts.get( lc, "signin.protect.passkeyDescr" )
			: this.texts.get( lc, "signin.protect.passkeyDescr" ));
		this.flow.set( "protect/totpDescr", this.texts.get( lc, "signin.protect.totpDescr" ));
		this.flow.set( "protect/message", "" );

		this.flow.visible( "protect/passkey", passkey );
		this.flow.visible( "protect/passkeyDescr", passkey );
		this.flow.visible( "protect/totp", choices.contains( "totp" ));
		this.flow.visible( "protect/totpDescr", choices.contains( "totp" ));
		this.flow.visible( "protect/back", this.flow.fromSecurity );
		this.flow.visible( "protect/changeAccount", !this.flow.fromSecurity && !this.flow.stepUp );

		// Focus goes to the passkey when one is offered.
		this.flow.show( clientGyro, "protect", passkey ? "passkey" : "totp", this.flow.fromSecurity );
	}

	@OnVSAction( name = "protect/passkey" )
	public void onProtectPasskey( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		factorPasskey( client( p_event ));
	}

	/** Register a passkey as a factor, returning to the security or protect page afterwards. */
	private void factorPasskey( IClientSessionGyro clientGyro )
	{
		// Records where the passkey page returns to after registering.
		this.flow.passkeyReturn = ( this.flow.fromSecurity ? "security" : "protect" );
		showPasskey( clientGyro, SignInFlow.Ceremony.FACTOR, null );
	}

	@OnVSAction( name = "protect/totp" )
	public void onProtectTotp( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		beginSetup( client( p_event ), this.flow.fromSecurity, "protect/message", false );
	}

	@OnVSAction( name = "protect/back" )
	public void onProtectBack( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		// Clears the security origin before going back, so later pages do not treat the flow as
		// started from security.
		this.flow.fromSecurity = false;
		showSecurity( client( p_event ), null );
	}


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


	@OnVSActions ({
		@OnVSAction  (name="security/totpSetUp"),
	    @OnVSAction  (name="security/turnOn")})
	    public void onSecurityTotpSetUp (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		SignInMethods   methods=this.auth.getSignInMethods (sgyro);
		// A null method list counts as having no second factor, so protect runs.
		if ((methods!=null) && methods.hasSecondFactor ()) {
		    // Already protected: set up one more second factor instead.
		    this.flow.fromChoice=false;
	        this.beginSetup (sgyro, true, "security/status", false);
		} else
		    this.protect (sgyro, true);}

	@OnVSAction  (name="security/firstChange")
	    public void onSecurityFirst (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		// Changing the order needs a recent sign-in; without it, ask to
		// re-authenticate first.
		if (this.auth.isRecentlyAuthenticated (sgyro))
		    this.toggleFirst (sgyro);
		else
		    this.showReauth (sgyro, "signin.reauth.action.first", ()->this.toggleFirst (sgyro));}
	
	/** Alternates which way comes first when signing in. */
	private void toggleFirst (IClientSessionGyro sgyro) {
	    SignInMethods m=this.auth.getSignInMethods (sgyro);
	    // The kind of the first listed method, or null when there are none.
	    String          first=(m!=null) && !m.methods().isEmpty() ? m.methods().get(0).kind() : null;
	    // If a passkey comes first, TOTP is preferred next; in every other case, including no
	    // methods, a passkey is. A false return leaves the order as it was and shows the failure
	    // text.
	    String status=this.auth.setPreferredSecondFactor (sgyro,
	        "passkey".equals (first) ? "totp" : "passkey") ? null
	            : this.texts.get (this.lc (sgyro),"signin.security.firstFailed");
	    this.showSecurity (sgyro,status);}

	@OnVSAction  (name="security/totpRemove")
	    public void onSecurityTotpRemove (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		this.removeTotp (sgyro);}

	private void removeTotp (IClientSessionGyro sgyro) {
	    SigninResult rc=this.auth.removeSecondFactor (sgyro,"totp");
	    // The retry runs removeTotp from the start, so if the sign-in is still not recent enough
	    // it asks again.
	    if (rc==SigninResult.RECENT_SIGNIN_REQUIRED) {
	        // Re-authenticate first, then try the removal again.
	        this.showReauth (sgyro,"signin.reauth.action.twoStep",
	            ()->this.removeTotp (sgyro));
	        return;}
	    // With a passkey left there is still a second factor, and the
	    // message says so.
	    SignInMethods   left=(rc==SigninResult.SUCCESS) ? this.auth.getSignInMethods (sgyro) : null;
	    String                         msg=(left!=null) && left.hasSecondFactor () ? "signin.security.totpRemovedPasskey" : "signin.security.totpRemoved";
    	this.showSecurity (sgyro,(rc==SigninResult.SUCCESS) ? this.texts.get (this.lc (sgyro),msg) : this.securityRefusal (sgyro,rc));}

	@OnVSAction  (name="security/newCodes")
	    public void onSecurityNewCodes (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		this.newCodes (sgyro);}

	private void newCodes (IClientSessionGyro sgyro) {
        String[]    v;
        try
            {v=this.auth.regenerateRecoveryCodes (sgyro);}
    	catch(UserException ue) {
            // Regenerating the codes needs a recent sign-in.
            if (ue.getAuthenticationResult()==SigninResult.RECENT_SIGNIN_REQUIRED)
                this.showReauth (sgyro,"signin.reauth.action.twoStep", ()->this.newCodes (sgyro));
            else
                this.showSecurity (sgyro,this.securityRefusal (sgyro,ue.getAuthenticationResult()));
            return;}
        // The old codes are gone now; the codes screen says so from here on.
        this.flow.fromSecurity=true;
        this.flow.renewal=true;
        this.showCodes (sgyro,v);}

	@OnVSAction  (name="security/change")
	    public void onSecurityChange (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		this.flow.mustChangeOld=null;
	    this.showChange (this.client(ae),false);}

	@OnVSAction  (name="security/resend")
	    public void onSecurityResend (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    this.resend (this.client(ae),"security/status","security/message");}

	@OnVSAction  (name="security/emailChange")
	    public void onSecurityEmailChange (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
	    this.showEmail (sgyro);}
	
	private void showEmail (IClientSessionGyro sgyro) {
        AuthenticatedUser   su=this.signedInUser();
        String              lc=this.lc (sgyro);
		this.flow.set ("email/text"      ,this.texts.get (lc,"signin.email.text"));
		// Uses the signed-in user's name, or the flow's identifier when there is no user.
		this.flow.set ("email/identifier",(su!=null) ? su.userName : this.flow.identifier);
		// The entry fields are reset every time this screen opens.
		this.flow.set ("email/address"   ,"");
		this.flow.set ("email/password"  ,"");
		this.flow.set ("email/message"   ,"");
		this.flow.show (sgyro,"email","address",true);}

	@OnVSAction  (name="email/save")
	    public void onEmailSave (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro      sgyro=this.client(ae);
		String                  lc=this.lc (sgyro);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		// The address is trimmed, but the password is used exactly as typed.
		String                  address=this.flow.get ("email/address").trim();
		String                  password=this.flow.get ("email/password");
		// The checks run before any server call, and only the first problem found is shown,
		// address before password.
		if (!EmailAddressForm.isWellFormed (address)) {
            this.flow.set ("email/message",this.texts.get (lc,"signin.create.error.email"));
            return;}
		if (password.isEmpty()) {
            this.flow.set ("email/message",this.texts.get (lc,"signin.password.error.empty"));
            return;}
        SigninResult    rc;
    	try
    		{rc=this.auth.requestEmailChange (sgyro,address,password);}
    	catch(IllegalStateException ex) {
            this.enter (sgyro);
            return;}
		// Cleared after every server answer, so a retry needs the password typed again. The
		// address stays on failure so it can be corrected.
		this.flow.set ("email/password",""); // the password is done with
		if (rc==SigninResult.SUCCESS) {
		    this.flow.set ("email/address","");
    	    this.showSecurity (sgyro,this.texts.get (lc,"signin.email.sent","email",address));
    	    return;}
    	if (rc==SigninResult.SUCCESS_NOT_SIGNED_IN) {this.enter (sgyro); return;}
    	// A wrong password is shown with the change screen's "current password" text instead of
    	// the general one.
    	if (SignInTexts.forResult (rc).textID().equals ("signin.password.error.invalid")) {
            this.flow.set ("email/message",this.texts.get (lc,"signin.change.error.current"));
            return;}
    	this.refused (sgyro,rc,"email/message");}

	@OnVSAction  (name="email/cancel")
	    public void onEmailCancel (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    this.showSecurity (this.client(ae),null);}

	@OnVSAction  (name="security/devicesOpen")
	    public void onSecurityDevices (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    this.showDevices (this.client(ae),null);}

	@OnVSAction  (name="security/stayChange")
	    public void onSecurityStay (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		AuthenticatedUser   su=this.signedInUser();
		if (su==null) {this.enter (sgyro); return;}
		// Sign-in data, not security settings: no re-authentication needed.
	    boolean             on=!Boolean.TRUE.equals (this.stayAnswer (sgyro));
	    this.answerStay (sgyro,on);
	    // Turning it on also remembers the account on this device; turning
	    // it off leaves the remembered accounts alone.
	    if (on) {
	        // Falls back to the user name when the flow has no identifier or an empty one.
	        String identifier=(this.flow.identifier!=null) && !this.flow.identifier.isEmpty() ? this.flow.identifier : su.userName;
	        this.remember (sgyro,new RememberedAccounts.Account (identifier,this.displayName (su,identifier),"password"));}
	    this.showSecurity (sgyro,null);}
	
	@OnVSAction  (name="security/noticesChange")
	    public void onSecurityNotices (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
	    // Changing the account settings needs a recent sign-in.
		if (this.auth.isRecentlyAuthenticated (sgyro))
		    this.toggleNotices (sgyro);
		else
		    this.showReauth (sgyro,"signin.reauth.action.notices",()->this.toggleNotices (sgyro));}
	
	@OnVSAction  (name="security/failedShow")
	    public void onSecurityFailedShow (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		this.showFailed (sgyro,null);}
	
	@OnVSAction  (name="security/failedMailChange")
	    public void onSecurityFailedMail (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		// Changing the account settings needs a recent sign-in.
		if (this.auth.isRecentlyAuthenticated (sgyro))
		    this.toggleFailedMail (sgyro);
		else
		    this.showReauth (sgyro,"signin.reauth.action.failedMail",
		        ()->this.toggleFailedMail (sgyro));}
	
	private void toggleFailedMail (IClientSessionGyro sgyro) {
	    // Reads the current value and writes its opposite. The screen is drawn again either way,
	    // with a message only when the write returned false.
	    boolean on=!this.auth.isFailedSignInMailWanted (sgyro);
	    this.showSecurity (sgyro,
	        this.auth.setFailedSignInMailWanted (sgyro,on) ? null
	            : this.texts.get (this.lc (sgyro),"signin.security.failedFailed"));}
	
	@OnVSAction  (name="security/failedClearChange")
	    public void onSecurityFailedClear (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
    	// Changing the account settings needs a recent sign-in.
		if (this.auth.isRecentlyAuthenticated (sgyro))
		    this.toggleFailedClear (sgyro);
		else
		    this.showReauth (sgyro,"signin.reauth.action.failedClear",
		        ()->this.toggleFailedClear (sgyro));}
	
	private void toggleFailedClear (IClientSessionGyro sgyro) {
	    boolean on=!this.auth.isFailedSignInAutoClear (sgyro);
	    this.showSecurity (sgyro,
	        this.auth.setFailedSignInAutoClear (sgyro,on) ? null
	            : this.texts.get (this.lc (sgyro),"signin.security.failedFailed"));}
	
	/** The failed sign-ins from the server; when they cannot be read, an
	 *  empty list instead of an error. */
	private FailedSignInInfo[] failedSignIns (IClientSessionGyro sgyro) {
	    // Any Throwable is caught, so a read failure shows the screen with the "none" text instead
	    // of an error.
	    try
	        {return this.auth.getFailedSignIns (sgyro);}
	    catch(Throwable t)
	        {ILog.WARNING (this.getClass(),"The failed sign-ins could not be read: "+t);
	         return new FailedSignInInfo[0];}}
	
	/** The failed sign-ins: the first eight shown, the rest counted. */
	private void showFailed (IClientSessionGyro sgyro,String status) {
	    String                   lc=this.lc (sgyro);
	    FailedSignInInfo[]       all=this.failedSignIns (sgyro);
	    // Fields are numbered 1 to 8. Rows past the end are blanked and hidden, so text from an
	    // earlier showing does not stay on screen.
	    for (int ii=1;ii<=8;ii++) {
	    	FailedSignInInfo             a=(ii<=all.length) ? all[ii-1] : null;
			this.flow.set ("failed/attempt"+ii,(a==null) ? "" : this.describe (sgyro,a));
	        this.flow.visible ("failed/attempt"+ii,a!=null);}
	    // With 11 attempts, 8 are listed and "more" says 3. With exactly 8 the text is empty. With
	    // none, the "none" text is shown.
	    int                 hidden=all.length-8;
	    this.flow.set ("failed/more",(hidden>0) ? this.texts.get (lc,"signin.failed.more","n",Integer.toString (hidden))
	                                 : all.length==0 ? this.texts.get (lc,"signin.failed.none") : "");
	    // The clear button only appears when there is something to clear.
	    this.flow.visible ("failed/clear",all.length>0);
	    this.flow.set ("failed/notice",this.texts.get (lc,"signin.failed.notice"));
		this.flow.set ("failed/status",status);
		this.flow.show (sgyro,"failed",null,true);}
	
	private String describe (IClientSessionGyro sgyro,FailedSignInInfo a) {
	    String              lc=this.lc (sgyro),s;
	    // The default covers the password step and any step not listed above.
	    switch (a.step()) {
		    case PASSKEY  : s=this.texts.get (lc,"signin.failed.step.passkey" ); break;
		    case CODE     : s=this.texts.get (lc,"signin.failed.step.code"    ); break;
		    case RECOVERY : s=this.texts.get (lc,"signin.failed.step.recovery"); break;
		    case POLICY   : s=this.texts.get (lc,"signin.failed.step.policy"  ); break;
		    case LICENSE  : s=this.texts.get (lc,"signin.failed.step.license" ); break;
		    default       : s=this.texts.get (lc,"signin.failed.step.password");}
	    // Marks attempts that got past a right password.
	    if (a.afterPassword())
	        s=s+" \u00b7 "+this.texts.get (lc,"signin.failed.passwordRight");
	    // The place is only added next to a known address; without an address, the place is
	    // dropped too.
	    String              where=(a.address()!=null)
	        ? a.address()+((a.place()!=null) ? " ("+a.place()+")" : "")
	        : this.texts.get (lc,"signin.failed.unknownAddress");
	    if ((a.deviceName()!=null) && !a.deviceName().isBlank())
	        where=where+" \u00b7 "+a.deviceName();
	    // The line reads: time · step [· password right] · address (place) or unknown · [device
	    // name] [· mailed].
	    return this.dateTime (sgyro,a.time())+" \u00b7 "+s+" \u00b7 "+where+
	           (a.mailed() ? " \u00b7 "+this.texts.get (lc,"signin.failed.mailed") : "");}
	
	@OnVSAction  (name="failed/clear")
	    public void onFailedClear (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		// A negative result means the clearing failed; zero or more counts as cleared.
		int                 rc=this.auth.clearFailedSignIns (sgyro);
		this.showFailed (sgyro,this.texts.get (this.lc (sgyro),(rc>=0) ? "signin.failed.cleared"
		                         : "signin.failed.clearFailed"));}
	
	@OnVSAction  (name="failed/back")
	    public void onFailedBack (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    this.showSecurity (this.client(ae),null);}
	
	private void toggleNotices (IClientSessionGyro sgyro) {
	    boolean on=!this.auth.isAccountNoticesWanted (sgyro);
	    this.showSecurity (sgyro,
	        this.auth.setAccountNoticesWanted (sgyro,on) ? null
	            : this.texts.get (this.lc (sgyro),"signin.security.noticesFailed"));}

	@OnVSAction  (name="security/back")
	    public void onSecurityBack (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		this.flow.handOver (this.client(ae));}
	
	/** The sign-in is over: ask whether to keep it on this device. */
	private void showStay (IClientSessionGyro sgyro) {
	    String              lc=this.lc (sgyro);
	    this.flow.set ("stay/text",this.texts.get (lc,"signin.stay.text"));
	    this.flow.set ("stay/note",this.texts.get (lc,"signin.stay.note"));
	    AuthenticatedUser   su=this.signedInUser();
	    // Falls back to the user name, then to "". With a user, the line is "display name ·
	    // identifier"; without one, only the identifier is shown.
	    String              identifier=(this.flow.identifier!=null) && !this.flow.identifier.isEmpty() ? this.flow.identifier : ((su!=null) ? su.userName : "");
	    this.flow.set ("stay/account",(su==null) ? identifier : this.displayName (su,identifier)+" \u00b7 "+identifier);
		this.flow.show (sgyro,"stay",null,false);}

	/** "Yes": the sign-in stays on this device. */
	@OnVSAction  (name="stay/yes")
	    public void onStayYes (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    IClientSessionGyro  sgyro=this.client(ae);
	    this.answerStay (sgyro,true);
	    this.flow.handOver (sgyro);}

	/** "No": the sign-in is not kept on this device. */
	@OnVSAction  (name="stay/no")
	    public void onStayNo (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    IClientSessionGyro  sgyro=this.client(ae);
	    this.answerStay (sgyro,false);
	    this.flow.handOver (sgyro);}
	
	/** The signed-in devices: the first eight shown, each but the current
	 *  one with a sign-out button, the rest counted. */
	private void showDevices (IClientSessionGyro sgyro,String status) {
	    String                   lc=this.lc (sgyro);
	    List<SignedInDevice>     devices=this.devices (sgyro);
	    // Kept so that revoke resolves a row number against the same list these rows were drawn
	    // from, even if the server's list changes in between.
	    this.flow.devices=devices; // The sign-out buttons take their rows from here.
	    // One timestamp for the whole list, so every row's trust check uses the same moment.
	    long                     now=System.currentTimeMillis();
	    boolean                  others=false;
	    // A missing sign-in record leaves its line without the places.
	    Map<String,SignInRecordInfo>     records=this.signInRecords (sgyro);
	    for (int r=1;r<=DEVICE_ROWS;r++) {
	        SignedInDevice           d=(r<=devices.size()) ? devices.get (r-1) : null;
	        // The lookup key must be built exactly as in signInRecords: appID, a tab, then
	        // deviceID. For example, app "a" and device "d1" give "a\td1". A device with no record
	        // gets null and its line has no places.
	        this.flow.set ("devices/device"+r,(d==null) ? "" : this.describe (sgyro,d,now,records.get (d.appID()+"\t"+d.deviceID())));
	        this.flow.visible ("devices/device"+r,d!=null);
	        // The current device never gets a sign-out button; only other devices can be revoked
	        // from here.
	        this.flow.visible ("devices/signOut"+r,(d!=null) && !d.current());
	        others|=(d!=null) && !d.current();}
	    // With 11 devices, 8 are shown and "more" says 3. With exactly 8, hidden is 0 and the text
	    // is empty. With none, the "none" text is shown.
	    int                      hidden=devices.size()-DEVICE_ROWS;
	    this.flow.set ("devices/more",(hidden>0) ? this.texts.get (lc,"signin.devices.more","n",Integer.toString (hidden))
	                                  : devices.isEmpty() ? this.texts.get (lc,"signin.devices.none") : "");
	    // Shown when any other device is among the first eight, or when more than eight exist,
	    // since the hidden ones are not checked.
	    this.flow.visible ("devices/signOutAll",others || (hidden>0));
	    this.flow.set ("devices/notice",this.texts.get (lc,"signin.devices.notice"));
	    this.flow.set ("devices/status",status);
	    this.flow.show (sgyro,"devices",null,true);}
	
	/** The sign-in records by application and device; empty when they
	 *  cannot be read. */
	private Map<String,SignInRecordInfo> signInRecords (IClientSessionGyro sgyro) {
	    Map<String,SignInRecordInfo>     map=new HashMap<>();
	    try {
	        // A later record with the same application and device replaces the earlier one. If
	        // reading fails partway, the entries put so far are kept and only a warning is logged.
	        for (SignInRecordInfo r:this.appGyro.getUserAuthenticationUI().getSignInRecords (sgyro))
	            map.put (r.appID()+"\t"+r.deviceID(),r); }
	    catch(Throwable t) {
	        ILog.WARNING (this.getClass(),"The sign-in records could not be read for the devices list: "+t);}
	    return map;}
	
	/** One line of the devices list: name, foreign app, last use, trust and,
	 *  when there is a sign-in record, the places. */
	private String describe (IClientSessionGyro sgyro,SignedInDevice d,
	                         long now,SignInRecordInfo rec) {
	    String                  lc=this.lc (sgyro);
	    String                  name=((d.deviceName()!=null) && !d.deviceName().isBlank())
	        ? d.deviceName() : this.texts.get (lc,"signin.devices.unknown");
	    // A device of another app says which app it belongs to.
	    if ((d.appID()!=null) && !d.appID().equals (appGyro.getAppID()))
	        name=name+" \u00b7 "+d.appID();
	    String              s=name+" \u00b7 "+
	                          ((d.current()) ? this.texts.get (lc,"signin.devices.this")
	                           : this.texts.get (lc,"signin.devices.active","when",this.dateTime (sgyro,d.lastUsed())));
	    // The trust date is only shown while the device is still trusted at the list's timestamp.
	    if (d.isMfaTrusted (now))
	        s=s+" \u00b7 "+this.texts.get (lc,"signin.devices.trusted","date",this.date (sgyro,d.mfaTrustedUntil()));
	    // The places are summarized, never listed: the first one, and the
	    // last one only when it differs.
	    if (rec!=null) {
	        String          first=rec.firstPlace()!=null ? rec.firstPlace() : this.texts.get (lc,"signin.devices.placeUnknown");
	        s=s+" \u00b7 "+this.texts.get (lc,"signin.devices.since","date",this.date (sgyro,rec.firstTime()),"place",first);
	        // The last place is added only when it is known and differs from the first. An unknown
	        // first place uses the "unknown" text, and a known last place then follows it.
	        if ((rec.lastPlace()!=null) && !rec.lastPlace().equals (rec.firstPlace()))
	            s=s+" \u00b7 "+this.texts.get (lc,"signin.devices.now","place",rec.lastPlace());}
	    return s;}
	
	/** A row has to match the list the page was built from: one that is
	 *  gone in the meantime leaves the row with a message. */
	private void revoke (VSActionEvent ae,int row) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		String                     lc=this.lc (sgyro);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		// Row numbers are 1-based and index the list kept in flow.devices, not a fresh one. A row
		// past its end, the current device, or a false from revokeSignedInDevice all give the same
		// "gone" message, and the list is then drawn again.
		SignedInDevice              d=(row<=this.flow.devices.size()) ? this.flow.devices.get (row-1) : null;
		String                      status;
		if ((d==null) || d.current() || !this.auth.revokeSignedInDevice (sgyro,d))
		    status=this.texts.get (lc,"signin.devices.gone");
		else
		    status=this.texts.get (lc,"signin.devices.signedOut","name",
		                           ((d.deviceName()!=null) && !d.deviceName().isBlank()) ? d.deviceName()
		                           : this.texts.get (lc,"signin.devices.unknown"));
		this.showDevices (sgyro,status);}
	
	@OnVSAction (name="devices/signOut1") public void onDeviceSignOut1 (VSActionEvent ae) {this.revoke (ae,1);}
	@OnVSAction (name="devices/signOut2") public void onDeviceSignOut2 (VSActionEvent ae) {this.revoke (ae,2);}
	@OnVSAction (name="devices/signOut3") public void onDeviceSignOut3 (VSActionEvent ae) {this.revoke (ae,3);}
	@OnVSAction (name="devices/signOut4") public void onDeviceSignOut4 (VSActionEvent ae) {this.revoke (ae,4);}
	@OnVSAction (name="devices/signOut5") public void onDeviceSignOut5 (VSActionEvent ae) {this.revoke (ae,5);}
	@OnVSAction (name="devices/signOut6") public void onDeviceSignOut6 (VSActionEvent ae) {this.revoke (ae,6);}
	@OnVSAction (name="devices/signOut7") public void onDeviceSignOut7 (VSActionEvent ae) {this.revoke (ae,7);}


    @OnVSAction(name = "devices/signOut8")
    public void onDeviceSignOut8(VSActionEvent event) {
        revoke(event, 8);
    }

    @OnVSAction(name = "devices/signOutAll")
    public void onDevicesSignOutAll(VSActionEvent event) {
        if (!shown(event)) {
            return;
        }
        IClientSessionGyro cs = client(event);
        // With nobody signed in there are no devices to revoke, so the sign-in starts again.
        if (signedInUser() == null) {
            enter(cs);
            return;
        }
        int n = auth.revokeOtherSignedInDevices(cs);
        showDevices(cs, texts.get(lc(cs), "signin.devices.signedOutAll", "n", Integer.toString(n)));
    }

    @OnVSAction(name = "devices/back")
    public void onDevicesBack(VSActionEvent event) {
        if (!shown(event)) {
            return;
        }
        showSecurity(client(event), null);
    }

    /**
     * Switches to the chosen language and returns to the screen it was chosen from.
     */
    private void language(VSActionEvent event, String code) {
        if (!shown(event)) {
            return;
        }
        IClientSessionGyro cs = client(event);
        // The locale is set before the texts are refilled, so they come out in the new language.
        cs.setLocale(LocaleInfo.getLocaleInfo(code));
        fillTexts(cs);
        String back = flow.langReturn;
        if ("choose".equals(back)) {
            showChoose(cs, null);
        } else {
            flow.show(cs, back, "identifier", false);
        }
    }

    @OnVSAction(name = "lang/en")
    public void onLangEn(VSActionEvent event) {
        language(event, "en");
    }

    @OnVSAction(name = "lang/fr")
    public void onLangFr(VSActionEvent event) {
        language(event, "fr");
    }

    @OnVSAction(name = "lang/sv")
    public void onLangSv(VSActionEvent event) {
        language(event, "sv");
    }

    @OnVSAction(name = "lang/back")
    public void onLangBack(VSActionEvent event) {
        if (!shown(event)) {
            return;
        }
        IClientSessionGyro cs = client(event);
        if ("choose".equals(flow.langReturn)) {
            showChoose(cs, null);
        } else {
            flow.show(cs, flow.langReturn, "identifier", false);
        }
    }

    /**
     * The language's own name for itself; English when the code is none or unknown.
     */
    private static String languageName(String code) {
        // A null code is read as English, as is any code without a case.
        switch (code == null ? "en" : code) {
        case "fr": return "Français";
        case "sv": return "Svenska";
        default: return "English";
        }
    }

    /* Strong authentication, and the S33 gate for a client that cannot give the
       factors the policy needs. */

    /**
     * Never null: {@link StrongAuthState#NONE} when there is no client or no state.
     */
    private StrongAuthState strong(IClientSessionGyro cs) {
        StrongAuthState s = cs == null ? null : auth.getStrongAuthState(cs);
        return s == null ? StrongAuthState.NONE : s;
    }

    /**
     * The factors this client can complete: a passkey when the page can use one, and
     * always TOTP.
     */
    private java.util.Set<String> clientCan(IClientSessionGyro cs) {
        // Insertion order puts passkey before totp.
        java.util.Set<String> c = new java.util.LinkedHashSet<String>();
        if (auth.isPasskeyUsableOnPage(cs)) {
            c.add("passkey");
        }
        c.add("totp");
        return c;
    }

    /**
     * Shows S33 when a sign-in bound to strong authentication lacks factors this client
     * cannot give, and no user is signed in.
     *
     * @return {@code true} when S33 was shown
     */
    private boolean needsGate(IClientSessionGyro cs) {
        StrongAuthState s = strong(cs);
        // The gate applies only to a sign-in bound to strong authentication, not yet held, with
        // factors lacking, and with nobody signed in.
        if (!s.bound() || s.held() || s.lacking().isEmpty() || signedInUser() != null) {
            return false;
        }
        showNeeds(cs, s.lacking(), false);
        return true;
    }

    /**
     * After a refusal: shows what the client lacks, as the state says or else as the
     * policy says, and forgets the pending sign-in.
     */
    private void needsAfterRefusal(IClientSessionGyro cs) {
        StrongAuthState s = strong(cs);
        // With nothing lacking in the state, the policy decides against what this client can do.
        java.util.Set<String> lacking = s.lacking().isEmpty()
                ? s.policy().lacking(clientCan(cs)) : s.lacking();
        // The pending sign-in is forgotten before S33 is shown, so retrying starts afresh.
        forgetPending();
        showNeeds(cs, lacking, false);
    }

    /**
     * S33: names the factors the policy needs that this client cannot give; for a
     * step-up it also names the action being stepped up for.
     */
    private void showNeeds(IClientSessionGyro cs, java.util.Set<String> lacking, boolean stepUp) {
        String lc = lc(cs);
        String app = appName(lc);
        boolean biometric = lacking.contains("biometric");
        String factors = factorNames(lc, lacking, app);

        flow.set("needs/title", texts.get(lc, stepUp
                ? "signin.reauth.title" : "signin.needs.title"));
        flow.set("needs/text", stepUp
                ? texts.get(lc, "signin.needs.stepUp.text", "app", app, "factors", factors,
                        "action", flow.stepUpFor == null ? texts.get(lc, "signin.reauth.action.continue") : flow.stepUpFor)
                : texts.get(lc, "signin.needs.text", "app", app, "factors", factors));
        flow.set("needs/client", texts.get(lc, biometric
                ? "signin.needs.client.biometric" : "signin.needs.client.passkey", "app", app));
        // The stores text is filled and shown only when a biometric factor is lacking.
        flow.set("needs/stores", biometric ? texts.get(lc, "signin.needs.stores", "app", app) : "");
        flow.visible("needs/stores", biometric);
        // Retry is offered for a sign-in and back for a step-up, never both.
        flow.visible("needs/retry", !stepUp);
        flow.visible("needs/back", stepUp);
        flow.show(cs, "needs", stepUp ? "back" : "retry", false);
        ILog.INFO(getClass(), "SignIn shows S33: the strong authentication policy needs "
                + lacking + ", which this client cannot do" + (stepUp ? " (a step-up)" : ""));
    }

    private String factorNames(String lc, java.util.Set<String> factors, String app) {
        StringBuilder sb = new StringBuilder();
        for (String m : factors) {
            // The translated "and" goes between factors, so passkey and totp read "<passkey name>
            // <and> <totp name>".
            if (sb.length() > 0) {
                sb.append(' ').append(texts.get(lc, "signin.strong.and")).append(' ');
            }
            sb.append(texts.get(lc, "signin.strong.factor." + m, "app", app));
        }
        return sb.toString();
    }

    @OnVSAction(name = "needs/retry")
    public void onNeedsRetry(VSActionEvent event) {
        if (!shown(event)) {
            return;
        }
        enter(client(event));
    }

    @OnVSAction(name = "needs/back")
    public void onNeedsBack(VSActionEvent event) {
        if (!shown(event)) {
            return;
        }
        stepUpDone(client(event));
    }

    /**
     * While a strong authentication is held, puts the step-up reason and the progress
     * among the factors needed before the text; otherwise the text as it is.
     */
    private String strongText(IClientSessionGyro cs, StrongAuthState s, String text, boolean counted) {
        if (!s.held()) {
            return text;
        }
        String lc = lc(cs);
        StringBuilder sb = new StringBuilder();
        if (flow.stepUp) {
            sb.append(texts.get(lc, "signin.reauth.text", "action",
                    flow.stepUpFor == null ? texts.get(lc, "signin.reauth.action.continue") : flow.stepUpFor));
        }
        // A progress count is shown only when the policy needs two or more factors.
        if (s.target() >= 2) {
            // Counted shows the factors already verified, never below 1; otherwise it shows the
            // step being asked for, capped at the target. With a target of 3 and one factor
            // verified, counted gives "1 of 3" and uncounted "2 of 3"; with all 3 verified,
            // uncounted stays at 3.
            int n = counted ? Math.max(1, s.verified().size()) : Math.min(s.verified().size() + 1, s.target());
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(texts.get(lc, "signin.strong.progress", "n", Integer.toString(n), "total", Integer.toString(s.target())));
        }
        if (text != null && !text.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(text);
        }
        return sb.toString();
    }

    /* ------------------------------------------------------------------ */
    /* Shared behaviour                                                   */
    /* ------------------------------------------------------------------ */

    private void fillTexts(IClientSessionGyro cs) {
        String lc = lc(cs);
        String app = appName(lc);
        flow.set("app/name", app);
        flow.set("start/subtitle", texts.get(lc, "signin.start.subtitle", "app", app));
        flow.set("classic/subtitle", texts.get(lc, "signin.start.subtitle", "app", app));
        flow.set("choose/subtitle", texts.get(lc, "signin.choose.subtitle", "app", app));
        flow.set("start/newHere", texts.get(lc, "signin.start.newHere", "app", app));
        flow.set("classic/newHere", texts.get(lc, "signin.start.newHere", "app", app));
    }

    /**
     * @return {@code true} when the identifier may be submitted
     */
    private boolean checkIdentifier(IClientSessionGyro cs, String id, String messageField) {
        String lc = lc(cs);
        // The identifier must not be null. Empty is tested before length, and a valid identifier
        // clears any earlier message.
        if (id.isEmpty()) {
            flow.set(messageField, texts.get(lc, "signin.start.error.empty"));
            return false;
        }
        // At most 254 characters; the same number is passed as the text's limit.
        if (id.length() > MAXIMUM_IDENTIFIER_LENGTH) {
            flow.set(messageField, texts.get(lc, "signin.start.error.tooLong",
                    "max", Integer.toString(MAXIMUM_IDENTIFIER_LENGTH)));
            return false;
        }
        flow.set(messageField, "");
        return true;
    }

    /**
     * Shows a refused sign-in: S33, a service screen, or the message under the field
     * that submitted.
     */
    private void refused(IClientSessionGyro cs, SigninResult rc, String messageField) {
        String lc = lc(cs);
        // A missing result is shown as a system failure.
        if (rc == null) {
            rc = SigninResult.SYSTEM_FAILURE;
        }
        SignInTexts.Mapped m = SignInTexts.forResult(rc);
        // Screen 4 is S33, screen 1 a service screen
        if (m.screen() == 4) {
            needsAfterRefusal(cs);
        } else if (m.screen() == 1) {
            service(cs, m.titleID(), m.textID());
        } else {
            flow.set(messageField, texts.get(lc, m.textID(),
                    "minutes", "15",
                    "app", appName(lc)));
        }
    }

    private void policyRefused(IClientSessionGyro cs, PasswordPolicyResult result, String messageField) {
        flow.set(messageField, policyText(cs, result));
    }

    /**
     * The translated sentence for a password policy result; the server's own text for
     * the results without a translation.
     */
    private String policyText(IClientSessionGyro cs, PasswordPolicyResult result) {
        String lc = lc(cs);
        // Cases by the declaration order of PasswordPolicyResult.ReturnCode
        switch (result.returnCode.ordinal()) {
            case 0: return "";
            case 1: return texts.get(lc, "signin.policy.error.tooShort", "n", Integer.toString(result.value));
            case 5: return texts.get(lc, "signin.policy.error.history");
            case 6:
            case 7:
            case 8: return texts.get(lc, "signin.policy.error.weak");
            default: return result.getLocalizedText(cs.getClientSessionInfo(), null);
        }
    }

    /**
     * Shows what the password policy says of the password being typed.
     */
    private void rules(IClientSessionGyro cs, String user, String passwordField, String rulesField) {
        String password = flow.get(passwordField);
        // Without a client or a password, the rules field is cleared and the server is not asked.
        // flow.get must not return null here.
        if (cs == null || password.isEmpty()) {
            flow.set(rulesField, "");
            return;
        }
        PasswordPolicyResult result = auth.validatePassword(cs, user, password);
        flow.set(rulesField, result == null ? "" : policyText(cs, result));
    }

    /**
     * Tells the client that the credentials of the container that triggered the action
     * were accepted, so the password manager may save them.
     */
    private static void signal(VSBaseEventWithTrigger<?> event, IClientSessionGyro cs) {
        UIContainer form = event == null ? null : SignInFlow.containerOf(event.getTriggerUIComp());
        if (form != null && cs != null) {
            // A refused save-password signal is only logged; the sign-in goes on.
            try {
                cs.credentialsAccepted(form);
            } catch (IllegalArgumentException ex) {
                ILog.WARNING(SignInHandler.class, "SignIn could not send the save-password signal", ex);
            }
        } else {
            ILog.FINE(SignInHandler.class, "SignIn sends no save-password signal: no screen container triggered the action");
        }
    }

    /**
     * Remembers the account signed in with a password, under the user's display name
     * when the user is known.
     */
    private void rememberAccount(IClientSessionGyro cs, String id, IUserAuthenticationInfo info) {
        IAuthenticatedUser au = info.getAuthenticatedUser();
        AuthenticatedUser u = au instanceof AuthenticatedUser
                ? (AuthenticatedUser) au : signedInUser();
        // The identifier stands in for the display name when no user is known.
        remember(cs, new RememberedAccounts.Account(id,
                u == null ? id : displayName(u, id), "password"));
    }

    /**
     * Remembers an account, unless, outside IiziRun, the user answered no to staying.
     */
    private void remember(IClientSessionGyro cs, RememberedAccounts.Account account) {
        // Under IiziRun the account is always remembered; elsewhere only an explicit no skips it,
        // and no answer at all still remembers.
        if (!isIiziRun(cs) && Boolean.FALSE.equals(stayAnswer(cs))) {
            return;
        }
        RememberedAccounts ra = accounts(cs);
        ra.remember(account);
        ra.save(cs);
    }

    /**
     * Arms the passkey button of the first screen when this client can use a passkey
     * here, and starts the passkey autofill when the client supports it.
     */
    private void armStart(IClientSessionGyro cs) {
        if (!auth.isPasskeyUsableOnPage(cs)) {
            flow.visible("start/passkey", false);
            return;
        }
        String options;
        try {
            options = auth.startPasskeyAssertion(cs, true);
        } catch (UserException problem) {
            ILog.FINE(getClass(), "SignIn offers no passkey on S01: "
                    + problem.getAuthenticationResult());
            flow.visible("start/passkey", false);
            return;
        }
        flow.visible("start/passkey", true);
        flow.passkeyReturn = "start";
        flow.arm(cs, "start", "passkey", false, options, (r, e) -> onPasskeyAnswer(cs, Ceremony.SIGN_IN, r, e));

        // The autofill: the first request takes the options armed above, later ones a
        // new challenge, also armed on the button while the first screen is shown
        EnvProps env = cs.getEnvironment();
        if (env != null && flow.caps != null && flow.caps.conditionalMediation()) {
            // Arrays, because the lambdas must change or read these values after they are created.
            // The first request reuses the options already armed, so the first challenge is not
            // replaced.
            boolean[] first = { true };
            int[] r = new int[1];
            try {
                r[0] = env.startPasskeyAutofill(() -> {
                    if (first[0]) {
                        first[0] = false;
                        return options;
                    }
                    String renewed = auth.startPasskeyAssertion(cs, true);
                    // The renewed challenge is armed on the button only while the first screen is
                    // still shown.
                    if ("start".equals(flow.current)) {
                        flow.arm(cs, "start", "passkey", false, renewed,
                                (r2, e2) -> onPasskeyAnswer(cs, Ceremony.SIGN_IN, r2, e2));
                    }
                    return renewed;
                }, (rb, ex) -> {
                    // The answer is used only while its autofill id is the current one, so an
                    // autofill replaced since it started cannot complete a sign-in.
                    if (flow.autofill != r[0]) {
                        return; // An autofill that is no longer the current one
                    }
                    // Cleared before the answer is handled, so the same autofill cannot be handled
                    // twice.
                    flow.autofill = 0;
                    if (ex != null) {
                        ILog.FINE(SignInHandler.class, "The passkey autofill of S01 ended: " + ex);
                    } else {
                        onPasskeyAnswer(cs, Ceremony.SIGN_IN, rb, null);
                    }
                });
                // The id is known only once startPasskeyAutofill returns, and the answer callback
                // compares against it.
                flow.autofill = r[0];
            } catch (Exception ex) {
                ILog.FINE(getClass(), "SignIn could not start the passkey autofill of S01", ex);
            }
        }
    }

    /**
     * A click on an armed passkey button: waits for the ceremony when it was taken,
     * otherwise shows the passkey screen unless the button was already answered.
     */
    private void clicked(IClientSessionGyro cs, String screen, String name) {
        // A taken ceremony is already running, so only its waiting state is shown. A button that
        // was already answered does nothing.
        if (flow.take(screen, name)) {
            passkeyWaiting(cs, Ceremony.SIGN_IN);
        } else if (!flow.wasAnswered(screen, name)) {
            flow.passkeyReturn = screen;
            showPasskey(cs, Ceremony.SIGN_IN, null);
        }
    }

    /**
     * Asks for the passkey the pending sign-in requires, or else for creating one.
     */
    private void passkeyPending(IClientSessionGyro cs, SigninResult rc) {
        showPasskey(cs, rc == SigninResult.SUCCESS_PASSKEY_REQUIRED
                ? Ceremony.PENDING : Ceremony.ENROL, null);
    }

    /**
     * The passkey screen for every ceremony: signing in with a passkey, or creating one;
     * the copy and the actions shown follow the ceremony.
     */
    private void showPasskey(IClientSessionGyro cs, Ceremony ceremony, String message) {
        String lc = lc(cs);
        boolean create = ceremony == Ceremony.ENROL || ceremony == Ceremony.REGISTER
                || ceremony == Ceremony.FACTOR;
        String options;
        try {
            options = create
                    ? auth.startPasskeyRegistration(cs)
                    : auth.startPasskeyAssertion(cs, false);
        } catch (UserException problem) {
            passkeyUnavailable(cs, ceremony, problem.getAuthenticationResult());
            return;
        }
        boolean factor = ceremony == Ceremony.FACTOR;
        // && binds tighter than ||, so only a FACTOR ceremony depends on fromSecurity.
        boolean pending = ceremony == Ceremony.PENDING
                || ceremony == Ceremony.SECOND_FACTOR || ceremony == Ceremony.ENROL
                || factor && !flow.fromSecurity;
        // The strong state is read only for a pending sign-in outside the security page. NONE
        // makes strongText return the text unchanged.
        StrongAuthState s = pending && !flow.fromSecurity ? strong(cs) : StrongAuthState.NONE;
        // Under a step-up the same screen asks for the user's own authentication
        boolean stepUp = flow.stepUp && pending;
        flow.ceremony = ceremony;
        // Earlier arming is dropped before the screen is rebuilt and armed again below.
        flow.drop();
        flow.set("passkey/title", texts.get(lc, create ? "signin.passkey.create.title"
                : stepUp ? "signin.reauth.title" : "signin.passkey.title"));
        flow.set("passkey/text", strongText(cs, s, ceremony == Ceremony.ENROL
                ? texts.get(lc, "signin.passkey.create.text", "app", appName(lc))
                : factor
                ? texts.get(lc, "signin.passkey.factor.text", "app", appName(lc)) : "", false));
        flow.set("passkey/message", message);
        flow.set("passkey/goText", texts.get(lc, message != null ? "signin.passkey.retry"
                : create ? "signin.offer.create" : "signin.other.passkey"));
        flow.visible("passkey/go", true);
        // SIGN_IN always offers another way. SECOND_FACTOR offers one when no strong state is
        // held, or when another method beside the passkey remains.
        flow.visible("passkey/other", ceremony == Ceremony.SIGN_IN
                || ceremony == Ceremony.SECOND_FACTOR
                        && (!s.held() || hasAnotherWay(cs, s, auth.getSignInMethods(cs), "passkey")));
        flow.visible("passkey/cancel", ceremony == Ceremony.SIGN_IN
                || ceremony == Ceremony.REGISTER
                || factor && (flow.fromSecurity || flow.fromChoice) || stepUp);
        // Changing account only while a sign-in is pending, not under a step-up
        flow.visible("passkey/changeAccount", pending && !stepUp);
        flow.show(cs, "passkey", "go", false);
        flow.arm(cs, "passkey", "go", create, options, (r, e) -> onPasskeyAnswer(cs, ceremony, r, e));
    }

    private void passkeyWaiting(IClientSessionGyro cs, Ceremony ceremony) {
        String lc = lc(cs);
        boolean create = ceremony == Ceremony.ENROL || ceremony == Ceremony.REGISTER
                || ceremony == Ceremony.FACTOR;
        flow.ceremony = ceremony;
        flow.set("passkey/title", texts.get(lc, create ? "signin.passkey.create.title" : "signin.passkey.title"));
        flow.set("passkey/text", texts.get(lc, "signin.passkey.text"));
        flow.set("passkey/message", "");
        flow.visible("passkey/go", false);
        flow.visible("passkey/other", false);
        flow.visible("passkey/cancel", true);
        flow.visible("passkey/changeAccount", false);
        flow.show(cs, "passkey", "cancel", false);
    }

    /**
     * The passkey ceremony could not be started: where to go next depends on the
     * ceremony and on the server's refusal.
     */
    private void passkeyUnavailable(IClientSessionGyro cs, Ceremony ceremony, SigninResult rc) {
        String lc = lc(cs);
        // An expired pending sign-in goes to the expiry screen whatever the ceremony, so it is
        // tested first.
        if (rc == SigninResult.PENDING_EXPIRED) {
            expired(cs);
        } else if (ceremony == Ceremony.FACTOR) {
            factorUnavailable(cs, rc);
        } else if (ceremony == Ceremony.REGISTER && rc == SigninResult.RECENT_SIGNIN_REQUIRED) {
            // A fresh authentication first, then the registration again
            showReauth(cs, "signin.reauth.action.passkey",
                    () -> showPasskey(cs, Ceremony.REGISTER, null));
        } else if (ceremony == Ceremony.REGISTER) {
            passkeyDone(cs, rc == SigninResult.PASSKEYS_NOT_AVAILABLE
                    ? texts.get(lc, "signin.keys.unavailable") : securityRefusal(cs, rc));
        } else if (ceremony == Ceremony.SECOND_FACTOR) {
            tryAnotherWay(cs);
        } else if (ceremony == Ceremony.SIGN_IN) {
            startAgain(cs, texts.get(lc, "signin.passkey.failed"));
        } else if (rc == SigninResult.RECENT_SIGNIN_REQUIRED) {
            expired(cs);
        } else {
            SignInTexts.Mapped m = SignInTexts.forResult(rc == null ? SigninResult.SYSTEM_FAILURE : rc);
            // Screen 4 is S33, screen 1 a service screen
            if (m.screen() == 4) {
                needsAfterRefusal(cs);
            } else if (m.screen() == 1) {
                service(cs, m.titleID(), m.textID());
            } else {
                cancelPending(cs);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* Adding a passkey                                                   */
    /* ------------------------------------------------------------------ */

    /**
     * A passkey factor could not be created: back to the security page, to the TOTP
     * offer, or to the start, with the reason.
     */
    private void factorUnavailable(IClientSessionGyro cs, SigninResult rc) {
        String lc = lc(cs);
        String reason = rc == SigninResult.PASSKEYS_NOT_AVAILABLE
                ? texts.get(lc, "signin.keys.unavailable") : securityRefusal(cs, rc);
        flow.ceremony = null;
        flow.drop();
        // fromSecurity is kept here, so the registration repeated after the reauthentication still
        // returns to the security page.
        if (flow.fromSecurity && rc == SigninResult.RECENT_SIGNIN_REQUIRED) {
            showReauth(cs, "signin.reauth.action.passkey",
                    () -> showPasskey(cs, Ceremony.FACTOR, null));
        } else if (flow.fromSecurity) {
            // Both origins are cleared before returning to the security page, so a later ceremony
            // is not taken as coming from it.
            flow.fromSecurity = false;
            flow.fromChoice = false;
            showSecurity(cs, reason);
        } else if (rc != SigninResult.PENDING_EXPIRED && rc != SigninResult.RECENT_SIGNIN_REQUIRED) {
            if (choices(cs).contains("totp")) {
                showProtect(cs);
                // Set after showProtect, so any message that screen sets is replaced by the
                // reason.
                flow.set("protect/message", reason != null ? reason : texts.get(lc, "signin.keys.unavailable"));
            } else {
                startAgain(cs, reason != null ? reason : texts.get(lc, "signin.keys.unavailable"));
            }
        } else {
            expired(cs);
        }
    }


	/**
	 * The user starts the passkey ceremony.
	 */
	@OnVSAction(name = "passkey/go")
	public void onPasskeyGo(VSActionEvent event) {
		if (!shown(event))
			return;
		IClientSessionGyro clientSessionGyro = client(event);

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
		IClientSessionGyro clientSessionGyro = client(event);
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
		IClientSessionGyro clientSessionGyro = client(event);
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
		IClientSessionGyro clientSessionGyro = client(event);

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
		IClientSessionGyro clientSessionGyro = client(event);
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
		stayStep(client(event));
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
		IClientSessionGyro clientSessionGyro = client(event);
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
		IClientSessionGyro clientSessionGyro = client(event);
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
		IClientSessionGyro clientSessionGyro = client(event);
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
		IClientSessionGyro clientSessionGyro = client(event);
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
			showReauth(clientSessionGyro, "signin.reauth.action.passkey", () -> showPasskey(clientSessionGyro, SignInFlow.Ceremony.REGISTER, null));
	}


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
			case SET:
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

			case NOT_REQUIRED:
				// An address that is already verified needs no mail, so the sign in goes on.
				complete(clientGyro);
				break;

			case FAILED:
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
			case SECOND_FACTOR:
				fillTexts(clientGyro);
				secondStep(clientGyro);
				return true;
			case CHANGE_PASSWORD:
				flow.mustChangeOld = null;
				showChange(clientGyro, true);
				return true;
			case PASSKEY:
			case PASSKEY_ENROLMENT:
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


    /**
     * Formats a time (epoch milliseconds) as date and time, in the user's language and
     * the server's time zone.
     */
    private static String dateTime(IClientSessionGyro clientGyro, long millis) {
        Locale locale = Locale.forLanguageTag(lc(clientGyro));
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(locale)
                // Display the time in the server's time zone.
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(millis));
    }

    private static String lc(IClientSessionGyro clientGyro) {
        String lc = clientGyro == null ? null : clientGyro.getLanguageCode();
        // A missing or empty language code falls back to "en".
        return lc == null || lc.isEmpty() ? "en" : lc;
    }

    /**
     * A null event is allowed and skips straight to the fallbacks.
     */
    private IClientSessionGyro client(VSBaseEventWithTrigger<?> e) {
        // Falls back in order: the triggering client, the client of the current session, then the
        // first client of the app session. The result is null when none is found.
        Object clientGyro = e == null ? null : e.getTriggerClientSessionGyro();
        if (clientGyro == null) {
            clientGyro = IClientSessionGyro.getSessionInstance();
        }
        if (clientGyro == null && appGyro != null) {
            ClientSessionGyro[] clientGyros = appGyro.getClientSessionGyros();
            if (clientGyros.length > 0) {
                clientGyro = clientGyros[0];
            }
        }
        return (IClientSessionGyro) clientGyro;
    }

    /**
     * Whether the action is visible and belongs to the screen that is currently shown.
     * Otherwise the trigger is logged and ignored.
     */
    private boolean shown(VSActionEvent e) {
        VSAction action = e.getSource();
        PropCnr group = action.getParent();
        // An action without a parent has no screen, so it never matches and is always ignored.
        String screen = group == null ? null : group.getPropName();
        // Before any screen is set, the flow counts as being on "start".
        String current = flow.current == null ? "start" : flow.current;
        boolean visible = action.isVisible();
        if (visible && current.equals(screen)) {
            return true;
        }
        ILog.INFO(getClass(), "SignIn's action " + screen + "/" + action.getPropName()
                + " was triggered on the screen " + current
                + (visible ? "" : ", where it is hidden") + ": ignored");
        return false;
    }


}
