package com.galvedor.signin;
import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSBaseEventWithTrigger;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.signin.SignInFlow.Ceremony;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SigninResult;
import com.galvedor.user.StrongAuthState;
import com.galvedor.user.UserException;

/**
 * The handlers of the sign-in screens, driving the states of {@link SignInFlow}.
 */
@VS(ref = "SignIn:/vs/signin")
public class SignInHandler {

    private IUserAuthenticationUI auth;

    private SignInTexts texts;

    private SignInFlow flow;

    private RememberedAccounts accounts;

    private Boolean stayAnswer;

    @OnVSAction(name = "devices/signOut8")
    public void onDeviceSignOut8(VSActionEvent event) {
        revoke(event, 8);
    }

    @OnVSAction(name = "devices/signOutAll")
    public void onDevicesSignOutAll(VSActionEvent event) {
        if (!shown(event)) {
            return;
        }
        IClientSessionGyro cs = client((VSBaseEventWithTrigger<?>) event);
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
        showSecurity(client((VSBaseEventWithTrigger<?>) event), null);
    }

    /**
     * Switches to the chosen language and returns to the screen it was chosen from.
     */
    private void language(VSActionEvent event, String code) {
        if (!shown(event)) {
            return;
        }
        IClientSessionGyro cs = client((VSBaseEventWithTrigger<?>) event);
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
        IClientSessionGyro cs = client((VSBaseEventWithTrigger<?>) event);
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
        enter(client((VSBaseEventWithTrigger<?>) event));
    }

    @OnVSAction(name = "needs/back")
    public void onNeedsBack(VSActionEvent event) {
        if (!shown(event)) {
            return;
        }
        stepUpDone(client((VSBaseEventWithTrigger<?>) event));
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
        if (id.length() > 254) {
            flow.set(messageField, texts.get(lc, "signin.start.error.tooLong",
                    "max", Integer.toString(254)));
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
}
