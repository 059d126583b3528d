package com.galvedor.signin;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.ui.IUISelectionListener;
import com.galvedor.prop.ui.UIButton;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.UISwapContainer;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.PasskeyInfo;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SignedInDevice;
import com.galvedor.user.SigninResult;
import com.galvedor.user.StrongAuthState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The sign-in flow. It shows one screen at a time in the shell's swap container, arms the passkey
 * ceremonies on the screens' buttons and decides the next step of a sign-in.
 */
public class SignInFlow {

   public static final String START = "start", CLASSIC = "classic", CHOOSE = "choose", PASSWORD = "password",
         FORGOT = "forgot", SENT = "sent", RESET = "reset", RESET_DONE = "resetDone", RESET_INVALID = "resetInvalid",
         CHANGE = "change", CREATE = "create", VERIFY = "verify", SERVICE = "service", ACCOUNT = "account",
         SECURITY = "security", LANG = "lang", STAY = "stay", DEVICES = "devices", TOTP = "totp", OTHER = "other",
         RECOVERY = "recovery", PROTECT = "protect", SETUP = "setup", CODES = "codes", PASSKEY = "passkey",
         OFFER = "offer", REAUTH = "reauth", KEYS = "keys", EMAIL = "email", ADMIN_EMAIL = "adminEmail",
         NEEDS = "needs", FAILED = "failed";

   /** Where an accepted sign-in leads. */
   public enum Next {
      SECOND_FACTOR, CHANGE_PASSWORD, PASSKEY, PASSKEY_ENROLMENT, APPLICATION
   }

   /** Why the passkey ceremony has been armed. */
   public enum Ceremony {
      SIGN_IN, PENDING, SECOND_FACTOR, ENROL, REGISTER, FACTOR
   }

   private final VirtualSpace vs;
   private final AppSessionGyro appGyro;
   private final Predicate<IClientSessionGyro> gate;
   String identifier = "";
   String mustChangeOld;
   boolean mustChange, resumeTried;
   List<SignedInDevice> devices = List.of();
   String pendingIdentifier, signUpEmail;
   boolean trustTicked, fromSecurity, fromChoice;
   boolean passkeyFactor, renewal;
   int clockSerial;
   boolean appAfterCode, setupAfterCode;
   String otpauth;
   SigninResult recoveryResult;
   String resetToken;
   boolean entryRead;
   String langReturn = START, forgotReturn = PASSWORD;
   String current; // the screen shown
   EnvProps.PasskeyCapabilities caps;
   boolean byPassword, offered;
   Ceremony ceremony;
   String passkeyReturn = START, otherReturn = TOTP;
   Runnable reauthAction;
   boolean stepUp;
   String stepUpFor;
   String hostReturn;
   List<PasskeyInfo> keys = List.of();
   String renaming;
   boolean hostDemand; // entered on behalf of a host's demand?
   String hostFocus; // the host component to return the focus to on Cancel
   IVSComponent hostVS; // the host's VS to return the focus to on Cancel
   String hostAction; // the host's action reference, run at the end of the flow

   // The screens on which a host's demand may be cancelled.
   private static final Set<String> CANCELLABLE = Set.of(START, CLASSIC, CHOOSE, PASSWORD, FORGOT, SENT, RESET,
         RESET_INVALID, CREATE, SERVICE, TOTP, OTHER, RECOVERY, PROTECT, SETUP, NEEDS);
   /**
    * The key is "container/property", and the value holds the ids of every rendering of that
    * button.
    */
   private final Map<String, List<Integer>> armed = new HashMap<>();
   private String inFlight;
   private List<Integer> inFlightIDs = List.of();
   private final Set<String> answered = new HashSet<>();
   /**
    * The value 0 means no autofill request is pending.
    */
   int autofill;
   // The swap containers whose selection is watched, to put the current screen back when they leave it.
   private final Set<UISwapContainer> watched = Collections.newSetFromMap(new IdentityHashMap<>());
   private boolean selecting;
   private long decidedAt;
   private boolean warned;
   private int reapplied;
   private static final long SELECT_WARNING_MS = 10 * 1000;
   private static final int REAPPLY_WARNING = 5;

   public SignInFlow(VirtualSpace vs, AppSessionGyro appGyro, Predicate<IClientSessionGyro> gate) {
      this.vs = vs;
      this.appGyro = appGyro;
      // Only the gate is checked for null. vs and appGyro are used without a check.
      this.gate = Objects.requireNonNull(gate, "gate");
   }

   /**
    * Shows the screen and puts the focus on the given component of it, or on the screen's default one.
    * Returns false when the screen has no such component or the focus could not be set.
    */
   public boolean show(IClientSessionGyro clientGyro, String screen, String focus, boolean history) {
      // A null focus picks the screen's default component. Screens without one fall back to
      // focusing the screen's group itself.
      String focusName = focus == null
            ? switch (screen) { case CHOOSE -> "useAnother"; case FAILED, KEYS, SENT, DEVICES -> "back";
               case ACCOUNT -> "security"; case REAUTH -> "password"; case VERIFY -> "checked";
               case RECOVERY, TOTP, SETUP -> "code"; case PASSKEY -> "go"; case PROTECT, OTHER -> "totp";
               case LANG -> "en"; case STAY -> "yes"; case CODES -> "saved"; case EMAIL, ADMIN_EMAIL -> "address";
               case NEEDS, SERVICE -> "retry"; case OFFER -> "create"; case SECURITY -> "change";
               case RESET_INVALID -> "again"; case RESET_DONE -> "signIn"; default -> null; }
            : focus;
      Object target = focusName == null ? vs.getGroupNull(screen)
            : component(screen + "/" + focusName);
      if (target == null) {
         ILog.SEVERE(getClass(), "SignIn has no screen component " + screen + (focusName == null ? "" : "/" + focusName));
         return false;
      }
      // Showing the same screen again keeps its armed requests. Only a change of screen cancels
      // them.
      if (!screen.equals(current)) {
         disarm(clientGyro);
      }
      visible("host/cancel", cancellable(screen));
      // On the first screen of the flow the shell is selected before the focus is set as well.
      boolean firstChoice = current == null;
      if (firstChoice) {
         select(clientGyro, screen, true);
      }
      IAppHistoryEntry entry = history && clientGyro != null ? clientGyro.addHistoryEntry() : null;
      String result = ((IVSComponent) target).requestFocus();
      if (result != null) {
         ILog.WARNING(getClass(), "SignIn could not show " + screen + ": " + result);
         return false;
      }
      // Forward info is set only once the focus has been taken.
      if (entry != null)
         entry.setForwardInfo((IVSComponent) target);
      current = screen;
      // This restarts the 10 s warning clock and the re-apply counter for the new screen.
      decidedAt = System.currentTimeMillis();
      warned = false;
      reapplied = 0;
      // With no shell panel holding the screen yet, selection is retried until one appears or the
      // screen changes.
      if (!select(clientGyro, screen, firstChoice) && clientGyro != null)
         selectLater(clientGyro, screen);
      return true;
   }

   /**
    * Makes every swap container of the client's panels that has the screen show it. Returns whether one
    * was found.
    */
   private boolean select(IClientSessionGyro clientGyro, String screen) { return select(clientGyro, screen, false); }

   private boolean select(IClientSessionGyro clientGyro, String screen, boolean retryOnNextSwap) {
      if (clientGyro == null) return false;
      boolean reachable = false;
      for (UIPanelBase panel : clientGyro.getVirtualizedPanels())
         for (UISwapContainer swap : panel.getAllProps(UISwapContainer.class)) {
            UIComp c = swap.getCompsCnr().getProp(screen, UIComp.class);
            if (c == null) continue;
            reachable = true;
            watch(clientGyro, swap);
            int index = c.getPropIndex();
            // An animated swap container is selected again on the first screen even when its index
            // already matches.
            if (swap.getSelectedIndex() == index && !(retryOnNextSwap && swap.isAnimated())) continue;
            // Marks the flow's own selection, so that onSwapSelection ignores it.
            selecting = true;
            try {
               String result = swap.setSelection(index, false);
               if (result != null) ILog.WARNING(SignInFlow.class, "SignIn could not select the screen " + screen + ": " + result);
            } finally {
               selecting = false;
            }
         }
      return reachable;
   }

   /** Listens once to the selection of a swap container, to put the current screen back when it leaves it. */
   private void watch(IClientSessionGyro clientGyro, UISwapContainer swap) {
      // The set holds containers by identity and sheds disposed ones, so each live container gets
      // exactly one listener.
      watched.removeIf(GProp::isDisposed);
      if (watched.add(swap))
         swap.getSelectionListenerHandler(true).addListener((IUISelectionListener) comp -> onSwapSelection(clientGyro, swap));
   }

   private void onSwapSelection(IClientSessionGyro clientGyro, UISwapContainer swap) {
      // The screen is read once. The posted job re-checks it against current, so a later change of
      // screen cancels the put-back.
      String screen = current;
      if (selecting || screen == null || swap.isDisposed()) return;
      UIComp c = swap.getCompsCnr().getProp(screen, UIComp.class);
      if (c == null || swap.getSelectedIndex() == c.getPropIndex()) return;
      // The == makes the warning log once, on the fifth put-back only.
      if (++reapplied == REAPPLY_WARNING)
         ILog.WARNING(getClass(), "SignIn put the view of its shell back to the screen " + screen + " " + reapplied + " times: the client keeps reporting another view");
      // The reselection is posted, not done inside the listener, and it is skipped if the screen,
      // the container or the application went away meanwhile.
      appGyro.post(() -> {
         if (!screen.equals(current) || swap.isDisposed() || appGyro.isDisposed()) return;
         select(clientGyro, screen);
      });
   }

   /** Retries the selection every 200 ms for as long as the screen is the current one and no shell has it. */
   private void selectLater(IClientSessionGyro clientGyro, String screen) {
      // This retries without limit while the screen stays current. Only the warning is limited,
      // logging once after SELECT_WARNING_MS.
      later(clientGyro, 200, () -> {
         if (!screen.equals(current)) return;
         if (select(clientGyro, screen)) return; // on the screen
         if (!warned && System.currentTimeMillis() - decidedAt >= SELECT_WARNING_MS) {
            warned = true;
            ILog.WARNING(getClass(), "SignIn has no shell panel to show the screen " + screen + " in, 10 s after it was decided: the client has not got the shell yet; still trying");
         }
         selectLater(clientGyro, screen);
      });
   }

   /** Runs the job on the application's gyro after the given delay, unless the application is disposed by then. */
   void later(IClientSessionGyro g, long ms, Runnable job) {
      try {
         // The timeout fires on the timer engine, so the job is posted back to the application's
         // gyro.
         g.getClientTimerEngine().registerTimeout(ms, "SignIn swap view", () -> {
            if (!appGyro.isDisposed()) appGyro.post(job);
         });
      } catch (IllegalStateException closed) {
         // no timer engine to take it: the job is dropped
      }
   }

   /** The field, or else the action, of this VS at the reference. */
   IVSComponent component(String reference) {
      VSField f = vs.getFieldNull(reference);
      return f != null ? (IVSComponent) f : vs.getActionNull(reference);
   }

   void set(String reference, String value) {
      VSField f = vs.getFieldNull(reference);
      if (f == null) { ILog.SEVERE(getClass(), "SignIn has no field " + reference); return; }
      try {
         // A null value clears the field to an empty string.
         f.set_String(value == null ? "" : value);
      } catch (ValueConversionException e) {
         ILog.SEVERE(getClass(), "SignIn could not set the field " + reference, e);
      }
   }

   String get(String reference) {
      VSField f = vs.getFieldNull(reference);
      String value = f == null ? null : f.get_String();
      // This never returns null: a missing field or a null value reads as "".
      return value == null ? "" : value;
   }

   void visible(String reference, boolean value) {
      IVSComponent c = component(reference);
      if (c != null) c.setVisible(value);
   }

   void enabled(String reference, boolean value) {
      IVSComponent c = component(reference);
      if (c != null) c.setEnabled(value);
   }

   /**
    * Sets the image on every image component of the given name in a container of the given name, and shows
    * it only when there is an image. Returns the number of components set.
    */
   int image(IClientSessionGyro clientGyro, String container, String property, IImageTarget value) {
      if (clientGyro == null) return 0;
      int n = 0;
      for (UIPanelBase panel : clientGyro.getVirtualizedPanels())
         for (UIImage c : panel.getAllProps(UIImage.class)) {
            UIContainer cnr = containerOf(c);
            if (property.equals(c.getPropName()) && cnr != null && container.equals(cnr.getPropName())) {
               c.setImage(value);
               // A null image hides the component.
               c.setVisible(value != null);
               n++;
            }
         }
      return n;
   }

   /** Hides the component and makes it read-only. */
   void hidden(String reference) {
      IVSComponent c = component(reference);
      if (c != null) { c.setVisible(false); c.setReadOnly(true); }
   }

   /**
    * Arms a passkey registration or assertion on every rendering of the screen's button. Returns the number
    * of requests armed, 0 when no button is rendered.
    */
   int arm(IClientSessionGyro g1, String container, String property, boolean registration, String options, EnvProps.IPasskeyCallback done) {
      // 10 tries are the first attempt plus 9 retries 200 ms apart, about 1.8 s in all.
      return arm(g1, container, property, registration, options, done, 10);
   }

   /** While no button is rendered yet, tries again 200 ms later, up to the given number of tries. */
   private int arm(IClientSessionGyro g1, String container, String property, boolean registration, String options, EnvProps.IPasskeyCallback done, int tries) {
      String key = container + "/" + property;
      EnvProps g = g1 == null ? null : g1.getEnvironment();
      if (g == null) return 0;
      // A new arming of the same button replaces the previous one. Its requests are cancelled and
      // any stale answered mark is cleared.
      cancel(g, armed.remove(key));
      answered.remove(key);
      List<Integer> ids = new ArrayList<>();
      for (UIButton b : buttons(g1, container, property)) {
         // The callback reads the request id, filled in once the request is armed.
         int[] slot = new int[1];
         EnvProps.IPasskeyCallback check = (json, error) -> answer(g1, key, slot[0], json, error, done,
               tries > 1 ? (() -> arm(g1, container, property, registration, options, done, tries - 1)) : (Runnable) null);
         try {
            slot[0] = registration ? g.armPasskeyRegistration(b, options, check) : g.armPasskeyAssertion(b, options, check);
         } catch (IllegalArgumentException ignored) {
            continue;
         }
         if (slot[0] != 0) ids.add(slot[0]);
      }
      if (!ids.isEmpty()) { armed.put(key, ids); renewArmed(g1, key, ids, registration); }
      else if (tries > 1 && g1 != null)
         later(g1, 200, () -> { if (container.equals(current) && !armed.containsKey(key)) arm(g1, container, property, registration, options, done, tries - 1); });
      return ids.size();
   }

   /**
    * Renews the passkey challenge of the armed requests before it expires: a quarter of its validity, at most
    * 30 s, before the end, and at the earliest after 1 s. Stops once the requests are answered or replaced.
    */
   private void renewArmed(IClientSessionGyro g1, String key, List<Integer> ids, boolean registration) {
      IUserAuthenticationUI ui = uiOf(g1);
      if (ui == null) return;
      long validity = ui.getPasskeyChallengeValidity(g1, false);
      // The challenge is renewed a quarter of its validity before it ends, but never more than 30
      // s before, and never sooner than 1 s. For 60000 ms the wait is 60000 - 15000 = 45000 ms,
      // for 200000 ms it is 200000 - 30000 = 170000 ms, and for 1000 ms it is max(1000, 750) =
      // 1000 ms.
      long wait = Math.max(1000, validity - Math.min(validity / 4, 30 * 1000));
      later(g1, wait, () -> {
         // This compares by identity. Re-arming the key stores a new list, which ends this renewal
         // chain. A NotFoundError shrinks the same list in place, so renewal goes on while any
         // request of it is left.
         if (armed.get(key) != ids) return; // answered or replaced
         if (ui.renewPasskeyChallenge(g1, registration)) renewArmed(g1, key, ids, registration);
      });
   }

   private static IUserAuthenticationUI uiOf(IClientSessionGyro g) {
      IAppSessionGyro app = g != null ? g.getAppSessionGyro() : null;
      return app != null ? app.getUserAuthenticationUI() : null;
   }

   /**
    * Handles the answer of an armed or taken request: the other requests of the same key are cancelled and
    * the callback gets the result once. Answers of requests no longer armed or taken are ignored.
    */
   private void answer(IClientSessionGyro g, String key, int id, String json, String error, EnvProps.IPasskeyCallback done, Runnable rearm) {
      List<Integer> ids = armed.get(key);
      // A parked request is still armed. A flying request has been taken by the button's press.
      // Any other id belongs to a replaced or cancelled arming.
      boolean parked = ids != null && ids.contains(id), flying = key.equals(inFlight) && inFlightIDs.contains(id);
      if (!parked && !flying) return;
      // A NotFoundError drops that request only; once none is left, the arming is tried again.
      if (parked && "NotFoundError".equals(error)) {
         ids.remove(Integer.valueOf(id));
         if (ids.isEmpty()) {
            armed.remove(key);
            if (rearm != null)
               later(g, 200, () -> { if (current != null && key.startsWith(current + "/") && !armed.containsKey(key)) rearm.run(); });
         }
         return;
      }
      // This works on a copy, because the parked list is the live value in armed.
      List<Integer> rest = new ArrayList<>(parked ? ids : inFlightIDs);
      rest.remove(Integer.valueOf(id));
      cancel(g.getEnvironment(), rest);
      // A parked answer leaves a mark for wasAnswered. A flying one clears the in-flight state.
      if (parked) { armed.remove(key); answered.add(key); } else drop();
      done.onPasskeyResult(json, error);
   }

   /** Takes the armed requests of the button out of the armed set and keeps them as the ones in flight. */
   boolean take(String container, String property) {
      // After this, answers to these ids are matched as flying, not parked.
      List<Integer> ids = armed.remove(container + "/" + property);
      if (ids == null) return false;
      inFlight = container + "/" + property; inFlightIDs = ids;
      return true;
   }

   /** Whether an armed request of the button has already been answered; clears the mark. */
   boolean wasAnswered(String container, String property) {
      // The mark is one-shot: a second call returns false.
      return answered.remove(container + "/" + property);
   }

   /** Forgets the requests in flight. */
   void drop() { inFlight = null; inFlightIDs = List.of(); }

   /** Cancels every armed request and the autofill request. */
   void disarm(IClientSessionGyro g) {
      EnvProps env = g == null ? null : g.getEnvironment();
      for (List<Integer> ids : armed.values()) cancel(env, ids);
      armed.clear();
      answered.clear();
      if (autofill != 0) {
         if (env != null) env.cancelPasskeyRequest(autofill);
         autofill = 0;
      }
   }

   private static void cancel(EnvProps environment, List<Integer> ids) {
      if (environment != null && ids != null) for (int id : ids) environment.cancelPasskeyRequest(id);
   }

   /** Every button of the given name in a container of the given name in the client's panels. */
   private static List<UIButton> buttons(IClientSessionGyro clientGyro, String container, String property) {
      List<UIButton> result = new ArrayList<>();
      for (UIPanelBase panel : clientGyro.getVirtualizedPanels())
         for (UIButton b : panel.getAllProps(UIButton.class)) {
            UIContainer cnr = containerOf(b);
            if (property.equals(b.getPropName()) && cnr != null && container.equals(cnr.getPropName())) result.add(b);
         }
      return result;
   }

   /** Decides where a SigninResult leads. */
   public static Next route(IUserAuthenticationInfo info) { return route(info.getSigninResult()); }

   public static Next route(SigninResult result) {
      // The order matters. A result that is both pending and must change its password leads to
      // enrolment first.
      if (result == SigninResult.SUCCESS_SECOND_FACTOR_REQUIRED) return Next.SECOND_FACTOR;
      if (result == SigninResult.SUCCESS_PASSKEY_REQUIRED) return Next.PASSKEY;
      if (result.isPending()) return Next.PASSKEY_ENROLMENT;
      if (result.mustChangePassword()) return Next.CHANGE_PASSWORD;
      return Next.APPLICATION;
   }

   /**
    * Decides the second step from the methods a user has on his account: the enrolment when it is required,
    * else the first passkey or TOTP method, else the recovery codes when some are left.
    */
   public static String secondStep(SignInMethods methods) {
      // null means no second step: nothing is pending, or no method and no recovery code is left.
      if (methods == null || !methods.pending()) return null;
      if (methods.enrolmentRequired()) return PROTECT;
      // The first passkey or TOTP method in list order wins. Other kinds are passed over.
      for (SignInMethods.Method m : methods.methods()) {
         if (m.kind().equals("passkey")) return PASSKEY;
         if (m.kind().equals("totp")) return TOTP;
      }
      return methods.recoveryCodesLeft() > 0 ? RECOVERY : null;
   }

   /**
    * Picks the second step from the server's list of next factors when one is held: the first of them that
    * the user has a method for. Without it, or when none fits, the step is decided from the methods alone.
    */
   public static String secondStep(SignInMethods methods, StrongAuthState state) {
      if (methods == null || !methods.pending()) return null;
      if (state == null || !state.held()) return secondStep(methods);
      // A required enrolment outranks the server's list of next factors.
      if (methods.enrolmentRequired()) return PROTECT;
      for (String step : state.next()) {
         // Steps the user has no method for are skipped. Steps that are neither passkey nor totp
         // never match here.
         if (methods.get(step) == null) continue;
         if ("passkey".equals(step)) return PASSKEY;
         if ("totp".equals(step)) return TOTP;
      }
      return secondStep(methods);
   }

   /**
    * Whether to propose a passkey: after a password sign-in, with a platform authenticator available, when
    * the user has no passkey yet and the proposal is not snoozed.
    */
   public static boolean offersPasskey(boolean byPassword, boolean platform, boolean available, boolean hasPasskey, boolean snoozed) {
      return byPassword && platform && available && !hasPasskey && !snoozed;
   }

   /** Whether to ask the e-mail address to be verified. */
   public static boolean asksToVerifyEmail(SignInMethods methods) {
      return methods != null && methods.emailVerificationRequired();
   }

   /**
    * Whether to ask the "stay signed in" question: not under iizi Run, where the server allows it, and before
    * the user has answered it.
    */
   public static boolean asksToStaySignedIn(boolean iiziRun, boolean serverAllows, Boolean answered) {
      // null means not yet answered. An answer of false also suppresses the question.
      return !iiziRun && serverAllows && answered == null;
   }

   void leave(IClientSessionGyro clientGyro) {
      disarm(clientGyro);
      current = null;
      appGyro.post(() -> { if (!appGyro.isDisposed()) appGyro.clearAppHistory(); });
   }

   /**
    * Hands the focus over to the application's start once the gate lets the client through. Stays on the
    * security screen when the start cannot be reached.
    */
   boolean handOver(IClientSessionGyro clientGyro) {
      // While the gate refuses, nothing changes and the flow stays armed on its screen.
      if (!gate.test(clientGyro)) return false;
      disarm(clientGyro);
      // The outcome reports whether a user was actually signed in when the flow ended.
      if (toStart(clientGyro)) { ended(clientGyro, signedIn() ? "signedIn" : "none"); return true; }
      show(clientGyro, SECURITY, null, false);
      return false;
   }

   /** Puts the focus on the initial VS component of the first module, when that module is not this flow's own. */
   private boolean toStart(IClientSessionGyro clientGyro) {
      ModuleProjectPropCnr[] modules = appGyro.getAppFactory().getModuleProjects();
      PropCnr own = vs.getRootParent();
      // The first module counts as this flow's own when it is the same container or has the same
      // name. With no modules there is no start.
      if (modules.length == 0 || modules[0] == own || modules[0].getPropName().equals(own.getPropName())) return false;
      VSComponent start = modules[0].getSettings().getModuleApp().getInitialVSComponent();
      IVSComponent target = start == null ? null : appGyro.getVirtualizedVSComponent((IVSComponent) start);
      if (target == null) return false;
      String err = target.requestFocus();
      if (err == null) return true;
      ILog.WARNING(getClass(), "SignIn could not hand over to the application's start " + start.getReferencePropName() + ": " + err);
      return false;
   }

   /** Enters the flow on behalf of a host: on its demand, or as the application's gate. */
   void hostEntered(boolean demand, String focus, IVSComponent vs, String action) {
      hostDemand = demand;
      // A return focus is kept only for a demand. As a gate there is nothing to return to.
      hostFocus = demand ? focus : null;
      hostVS = demand ? vs : null;
      // An empty action reference counts as none.
      hostAction = action != null && !action.isEmpty() ? action : null;
      set("host/mode", demand ? "demand" : "gate");
      set("host/returnFocus", hostFocus == null ? "" : hostFocus);
      set("entry/outcome", "");
   }

   /** Cancel is offered only on a host's demand, on the cancellable screens, and not on a setup entered from security. */
   boolean cancellable(String screen) {
      // A setup entered from the security screen belongs to the signed-in user's settings, not to
      // the demand, so it gets no Cancel.
      return hostDemand && screen != null && CANCELLABLE.contains(screen) && !(SETUP.equals(screen) && fromSecurity);
   }

   /** Leaves the flow before the demand is answered and returns the focus to the host, or else to the start. */
   void cancel(IClientSessionGyro clientGyro) {
      disarm(clientGyro);
      // The host's focus is copied before ended clears it, since the posted job runs after ended.
      String back = hostFocus;
      IVSComponent backVS = hostVS;
      appGyro.post(() -> {
         if (appGyro.isDisposed()) return;
         if (toHostFocus(clientGyro, back, backVS) || toStart(clientGyro)) return;
         ILog.WARNING(getClass(), "SignIn was cancelled and found neither the host's focus " + back + " nor the application's start: the screen stays");
      });
      // This runs synchronously, before the posted focus change.
      ended(clientGyro, "cancelled");
   }

   /** Returns the focus to the host's VS, or else to the host's component named by the reference. */
   private boolean toHostFocus(IClientSessionGyro clientGyro, String focus, IVSComponent focusVS) {
      if (clientGyro == null) return false;
      String err = null;
      if (focusVS != null && !focusVS.isDisposed()) {
         // The host's VS is tried first. Its error is kept and prefixed to the reference
         // fallback's message.
         IVSComponent hostRendering = appGyro.getVirtualizedVSComponent(focusVS);
         err = hostRendering == null ? "the VS has no rendering for this client" : hostRendering.requestFocus();
         if (err == null) { ILog.INFO(getClass(), "SignIn returned the focus to the host's VS " + focusVS.getReferencePropName()); return true; }
         err = "the VS focus " + focusVS.getReferencePropName() + ": " + err + "; ";
      }
      GProp<?> gp = focus == null ? null : clientGyro.getVirtualizedPropFromReference(focus);
      // A missing reference or a non-UIComp prop counts as a failure.
      String fail = gp instanceof UIComp c ? c.requestFocus() : "the component is not in the client's panels";
      if (fail == null) return true;
      ILog.WARNING(getClass(), "SignIn could not return the focus to the host's " + focus + ": " + (err == null ? "" : err) + fail);
      return false;
   }

   /** Ends the flow with the given outcome, clears the host's state and runs the host's action, if any. */
   private void ended(IClientSessionGyro clientGyro, String outcome) {
      current = null;
      // The action is taken and cleared before it runs, so a re-entry into ended cannot run it
      // twice.
      String action = hostAction;
      hostAction = null;
      hostDemand = false;
      hostFocus = null;
      hostVS = null;
      set("host/mode", "");
      set("host/returnFocus", "");
      visible("host/cancel", false);
      set("entry/outcome", outcome);
      // Clearing the history is posted so that it runs after the current event, and only if the
      // application still exists.
      appGyro.post(() -> { if (!appGyro.isDisposed()) appGyro.clearAppHistory(); });
      if (action == null) return;
      GProp<?> prop = appGyro.getRuntimePropFromReference(action, true);
      if (prop instanceof VSAction host) {
         String err = ((VSAction) appGyro.getVirtualizedVSComponent(host)).invokeExecute(clientGyro);
         if (err != null) ILog.WARNING(getClass(), "SignIn could not run the host's action " + action + " at the end of the flow (" + outcome + "): " + err);
      } else
         ILog.WARNING(getClass(), "SignIn has no host action to run at the end of the flow (" + outcome + "): the reference " + action + " names no VS action");
   }

   /** Whether the application has a defined, signed-in user. */
   private boolean signedIn() {
      AuthenticatedUser user = appGyro.getAuthenticatedUser();
      return user != null && !user.isUndefined() && user.getBasicUserInfo() != null;
   }

   /** The nearest container above the component, or null. */
   static UIContainer containerOf(UIComp c) {
      for (PropCnr p = c == null ? null : c.getParent(); p != null; p = p.getParent())
         if (p instanceof UIContainer cnr) return cnr;
      return null;
   }

}
