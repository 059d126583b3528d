package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSTableRowSelectionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableRowSelection;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.user.mfa.SignInPolicies;
import com.galvedor.server.user.mfa.SignInSettingsRules;
import com.galvedor.server.user.mfa.StrongAuthGuards;
import com.galvedor.server.user.passkey.PasskeySettings;
import com.galvedor.text.KString;
import com.galvedor.text.LocaleString;
import com.galvedor.user.MFAProof;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.SignInPolicy;
import com.galvedor.user.StrongAuthPolicy;
import com.galvedor.user.StrongAuthSupport;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * The Sign-in page of the Server Administration desktop: the second step, the sign-in
 * strength, stay signed in, the accounts, the links, the password rules, the passkeys
 * of each environment, and an overview of the applications.
 * <p>
 * A change waits until Save; at Save every change goes through its own guard, which
 * can ask for a confirmation or a re-confirmation of the second step before it applies.
 */
@VS(ref="ServerAdmin:/vs/signInSettings")
public class SignInSettingsDesktop
implements IVSTableRowSelectionListener, PendingChanges.Page
{
	private static final String TEXTS="ServerAdmin:/text/texts-en",
								REAUTH_RETURN="ServerAdmin:/vs/signInSettings/signInSettings/reauthReturn",
								SIGNIN_ENTRY="SignIn:/vs/signin/entry/";
	/** The keys whose values in the module of an application are read as integers. */
	private static final Set<String> APP_INT_KEYS=Set.of("signIn.secondFactor",
														 "signIn.secondFactorAdministrators",
														 "signIn.trustDeviceDays",
														 "signIn.selfSignUp",
														 "signIn.emailVerificationDays");
	/** The values of the choices: the default of a flag, and the states of the email verification. */
	private static final String CHOICE_DEFAULT="default",VERIFY_NEVER="never",VERIFY_NOW="now",VERIFY_DAYS="days";
	/** A change that waits for a re-confirmation of the second step. */
	private record Pending(SignInSettingsRules.Setting setting,String envName,String oldValue,String newValue,
						   StrongAuthPolicy.Source strong)
	{
	}
	/**
	 * A changed setting, kept until the page is saved: with the name of the environment
	 * for a passkey setting, or with the strength source for a change of the sign-in strength.
	 */
	private record Waiting(SignInSettingsRules.Setting setting,String envName,String newValue,
						   StrongAuthPolicy.Source strong)
	{
	}

	private final ServerShell server;
	private IAppSessionGyro appGyro;
	private VirtualSpace vs;
	/** True while the fields are filled, so that the changes they raise are ignored. */
	private boolean refreshing;
	private VSField status;
	private VSField ssUsers,ssAdmins,ssDefaultHere;
	/** The checkboxes of the second-step methods, by method id. */
	private final Map<String, VSField> methodFields=new LinkedHashMap<>();
	private VSField ssMethodsDefault,ssTrustDays,ssTrustDefault;
	/**
	 * The fields of the sign-in strength. The box of the custom fields is shown only for
	 * a custom strength; the consequence line describes the strength, and the effective
	 * line the strength that applies to this application.
	 */
	private VSField srPreset,srCount,srFloor,srDevice,srWho,srConsequence,srEffective;
	private VSGroup srCustomBox;
	private final Map<String, VSField> srFactors=new LinkedHashMap<>(),srMandatory=new LinkedHashMap<>();
	/** A warning about other administrators who lack factors for the new strength, shown after it is applied. */
	private String srWarning;
	/**
	 * Set only by a choice of the preset; it keeps the custom fields open until another preset is
	 * chosen.
	 */
	private boolean srCustom;
	private VSField stEnabled,stEnabledDefault,stDays,stDaysDefault;
	private VSField acSelfSignUp,acSelfSignUpDefault,acVerification,acVerificationDays,acVerificationDefault;
	private final Map<SignInSettingsRules.Setting, VSField> fields=new EnumMap<>(SignInSettingsRules.Setting.class);
	private final Map<SignInSettingsRules.Setting, VSField> defaults=new EnumMap<>(SignInSettingsRules.Setting.class);
	/** The environments of the server for the passkeys, and the one whose settings are shown. */
	private VSTable environments;
	private VSField environment;
	/**
	 * Null when the server has no environment; the passkey fields are then disabled.
	 */
	private String envName;
	private VSTable applications;
	private VSField module;
	/** The setting that each field changes. */
	private final Map<IVSComponent, SignInSettingsRules.Setting> settingOf=new HashMap<>();
	/** The server-wide settings by their keys, for the lock-out check of a change before it is applied. */
	private final Map<String, SignInSettingsRules.Setting> serverByKey=new HashMap<>();
	/** The change that waits for a re-confirmation of the second step. */
	private Pending pending;
	/** The key under which a change of the sign-in strength waits, as one change. */
	private static final String STRONG_KEY="$signIn.strong.*";
	/** The changes that wait for Save, by their keys. */
	private final Map<String, Waiting> waiting=new LinkedHashMap<>();
	/** The keys of the refused changes; they block Save. */
	private final Set<String> refused=new LinkedHashSet<>();
	/** The registration of the page for Save. */
	private PendingChanges pendingChanges;
	/** The Save run in progress, or null. */
	private PendingChanges.SaveRun saveRun;
	/** The changes that remain to be guarded and applied in the current Save run. */
	private final List<Waiting> saveQueue=new ArrayList<>();

	public SignInSettingsDesktop()
	{
		server=ServerShell.getInstance();
		// Lets the lock-out check find a server-wide setting by its key.
		for (SignInSettingsRules.Setting s: SignInSettingsRules.SERVER_SETTINGS)
			serverByKey.put(s.key,s);
	}
	@OnVSCreate(name="signInSettings")
	public void onCreate(VSCreateEvent event) throws PropException
	{
		vs=event.getVirtualSpace();
		appGyro=event.getAppSessionGyro();
		status=vs.getField("signInSettings/status");
		ssUsers=bind(SignInSettingsRules.Setting.SECOND_FACTOR,"signInSettings/secondStep/users");
		ssAdmins=bind(SignInSettingsRules.Setting.SECOND_FACTOR_ADMINISTRATORS,"signInSettings/secondStep/administrators");
		ssDefaultHere=vs.getField("signInSettings/secondStep/defaultHere");
		// The order here is the order of the methods in the value built by valueOf.
		for (String[] m: new String[][]{
			{"passkey","methodPasskey"},
			{"totp","methodTotp"},
			{"sms","methodSms"},
			{"email","methodEmail"},
			{"recovery","methodRecovery"}})
		{
			VSField f=vs.getField("signInSettings/secondStep/"+m[1]);
			methodFields.put(m[0],f);
			settingOf.put(f,SignInSettingsRules.Setting.METHODS);
		}
		ssMethodsDefault=vs.getField("signInSettings/secondStep/methodsDefault");
		ssTrustDays=bind(SignInSettingsRules.Setting.TRUST_DEVICE_DAYS,"signInSettings/secondStep/trustDays");
		ssTrustDefault=output(SignInSettingsRules.Setting.TRUST_DEVICE_DAYS,"signInSettings/secondStep/trustDefault");
		srPreset=vs.getField("signInSettings/strong/preset");
		srCustomBox=vs.getGroup("signInSettings/strong/customBox");
		for (String f: StrongAuthTexts.FACTORS)
		{
			// A factor id gives its field names with a capital first letter: "passkey" gives
			// factorPasskey and mandatoryPasskey.
			String n=Character.toUpperCase(f.charAt(0))+f.substring(1);
			srFactors.put(f,vs.getField("signInSettings/strong/customBox/factor"+n));
			srMandatory.put(f,vs.getField("signInSettings/strong/customBox/mandatory"+n));
		}
		srCount=vs.getField("signInSettings/strong/customBox/count");
		srFloor=vs.getField("signInSettings/strong/customBox/floor");
		srDevice=vs.getField("signInSettings/strong/customBox/device");
		srWho=vs.getField("signInSettings/strong/customBox/who");
		srConsequence=vs.getField("signInSettings/strong/consequence");
		srEffective=vs.getField("signInSettings/strong/effective");
		vs.getField("signInSettings/strong/presetUnsupported").setEnabled(false);
		stEnabled=bind(SignInSettingsRules.Setting.STAY_SIGNED_IN,"signInSettings/staySignedIn/enabled");
		stEnabledDefault=output(SignInSettingsRules.Setting.STAY_SIGNED_IN,"signInSettings/staySignedIn/enabledDefault");
		stDays=bind(SignInSettingsRules.Setting.STAY_SIGNED_IN_DAYS,"signInSettings/staySignedIn/days");
		stDaysDefault=output(SignInSettingsRules.Setting.STAY_SIGNED_IN_DAYS,"signInSettings/staySignedIn/daysDefault");
		acSelfSignUp=bind(SignInSettingsRules.Setting.SELF_SIGN_UP,"signInSettings/accounts/selfSignUp");
		acSelfSignUpDefault=output(SignInSettingsRules.Setting.SELF_SIGN_UP,"signInSettings/accounts/selfSignUpDefault");
		acVerification=vs.getField("signInSettings/accounts/verification"); settingOf.put(acVerification,SignInSettingsRules.Setting.EMAIL_VERIFICATION_DAYS);
		acVerificationDays=vs.getField("signInSettings/accounts/verificationDays"); settingOf.put(acVerificationDays,SignInSettingsRules.Setting.EMAIL_VERIFICATION_DAYS);
		acVerificationDefault=output(SignInSettingsRules.Setting.EMAIL_VERIFICATION_DAYS,"signInSettings/accounts/verificationDefault");
		bind(SignInSettingsRules.Setting.PRIVACY_URL,"signInSettings/links/privacyURL");
		bind(SignInSettingsRules.Setting.TERMS_URL,"signInSettings/links/termsURL");
		bind(SignInSettingsRules.Setting.SUPPORT,"signInSettings/links/support");
		// The prefix and the rule make the name of the setting: ADMIN_ and MIN_LENGTH give
		// ADMIN_MIN_LENGTH.
		for (String[] g: new String[][]{{"admin","ADMIN_"},{"user","USER_"}})
		{
			String p="signInSettings/passwords/"+g[0]+"/";
			bind(SignInSettingsRules.Setting.valueOf(g[1]+"MIN_LENGTH"),p+"minLength");
			output(SignInSettingsRules.Setting.valueOf(g[1]+"MIN_LENGTH"),p+"minLengthDefault");
			bind(SignInSettingsRules.Setting.valueOf(g[1]+"HAS_DIGIT"),p+"hasDigit");
			bind(SignInSettingsRules.Setting.valueOf(g[1]+"HAS_SYMBOL"),p+"hasSymbol");
			bind(SignInSettingsRules.Setting.valueOf(g[1]+"HAS_UPPER_LOWER"),p+"hasUpperLower");
			bind(SignInSettingsRules.Setting.valueOf(g[1]+"ADVANCED"),p+"advanced");
			bind(SignInSettingsRules.Setting.valueOf(g[1]+"HISTORY"),p+"history");
			output(SignInSettingsRules.Setting.valueOf(g[1]+"HISTORY"),p+"historyDefault");
			bind(SignInSettingsRules.Setting.valueOf(g[1]+"NO_CHANGES"),p+"noChanges");
		}
		environments=vs.getTable("signInSettings/passkeys/environments");
		environment=vs.getField("signInSettings/passkeys/environment");
		bind(SignInSettingsRules.Setting.PASSKEYS,"signInSettings/passkeys/enabled");
		bind(SignInSettingsRules.Setting.RP_ID,"signInSettings/passkeys/rpId"); output(SignInSettingsRules.Setting.RP_ID,"signInSettings/passkeys/rpIdDefault");
		bind(SignInSettingsRules.Setting.RP_NAME,"signInSettings/passkeys/rpName"); output(SignInSettingsRules.Setting.RP_NAME,"signInSettings/passkeys/rpNameDefault");
		bind(SignInSettingsRules.Setting.ORIGINS,"signInSettings/passkeys/origins"); output(SignInSettingsRules.Setting.ORIGINS,"signInSettings/passkeys/originsDefault");
		bind(SignInSettingsRules.Setting.RELATED_ORIGINS,"signInSettings/passkeys/relatedOrigins");
		bind(SignInSettingsRules.Setting.REQUIRE_PASSKEY,"signInSettings/passkeys/requirePasskey");
		bind(SignInSettingsRules.Setting.IOS_APPS,"signInSettings/passkeys/iosApps");
		bind(SignInSettingsRules.Setting.ANDROID_APPS,"signInSettings/passkeys/androidApps");
		applications=vs.getTable("signInSettings/applications");
		module=vs.getField("signInSettings/operator/module");
		// SMS and email can not be chosen as methods.
		methodFields.get("sms").setEnabled(false);
		methodFields.get("email").setEnabled(false);
		environments.addListener(this);
		// The changes wait until Save; the page is registered under its name.
		pendingChanges=PendingChanges.of(appGyro);
		pendingChanges.register("signInSettings",this);
		refresh();
	}

	/** Binds a field to a setting, so that a change of it goes through its own guard. */
	private VSField bind(SignInSettingsRules.Setting setting,String ref) throws PropException
	{
		VSField f=vs.getField(ref); fields.put(setting,f); settingOf.put(f,setting);
		return f;
	}
	/** A field that only shows the default of a setting. */
	private VSField output(SignInSettingsRules.Setting setting,String ref) throws PropException
	{
		VSField f=vs.getField(ref); defaults.put(setting,f);
		return f;
	}
	/** Fills the page from the settings, with the changes that wait written over them. */
	private void refresh()
	{
		// While refreshing is set, onChange, onStrongChange and onRowSelection ignore the changes
		// raised by setting the fields.
		refreshing=true;
		try
		{
			// The page shows the stored settings with the waiting changes written over a copy of
			// them.
			ServerSettings ss=candidate();
			String word=text("siDefaultWordText");
			ssUsers.set_String(effective(ss,SignInSettingsRules.Setting.SECOND_FACTOR));
			ssAdmins.set_String(effective(ss,SignInSettingsRules.Setting.SECOND_FACTOR_ADMINISTRATORS));
			ssDefaultHere.set_String(text(SignInSettingsRules.isDevelopmentMode()
				? "siSsDefaultHereDevText" : "siSsDefaultHereBuiltText"));
			Set<String> methods=SignInPolicy.methodsOf(effective(ss,SignInSettingsRules.Setting.METHODS));
			for (Map.Entry<String, VSField> e: methodFields.entrySet())
				e.getValue().set_Boolean(methods.contains(e.getKey()));
			// The default list is shown only when no methods are set.
			ssMethodsDefault.set_String(current(ss,SignInSettingsRules.Setting.METHODS)==null
				? "("+word+": "+methodNames(SignInPolicy.DEFAULT_METHODS)+")" : "");
			integer(ss,SignInSettingsRules.Setting.TRUST_DEVICE_DAYS,ssTrustDays);
			ssTrustDefault.set_String(defaultText(word,SignInSettingsRules.defaultOf(SignInSettingsRules.Setting.TRUST_DEVICE_DAYS)));
			refreshStrong(ss);
			stEnabled.set_Boolean(Boolean.parseBoolean(effective(ss,SignInSettingsRules.Setting.STAY_SIGNED_IN)));
			stEnabledDefault.set_String(defaultText(word,flagText(SignInSettingsRules.defaultOf(SignInSettingsRules.Setting.STAY_SIGNED_IN))));
			integer(ss,SignInSettingsRules.Setting.STAY_SIGNED_IN_DAYS,stDays);
			stDaysDefault.set_String(defaultText(word,SignInSettingsRules.defaultOf(SignInSettingsRules.Setting.STAY_SIGNED_IN_DAYS)));
			acSelfSignUp.set_Boolean(Boolean.parseBoolean(effective(ss,SignInSettingsRules.Setting.SELF_SIGN_UP)));
			acSelfSignUpDefault.set_String(defaultText(word,flagText(SignInSettingsRules.defaultOf(SignInSettingsRules.Setting.SELF_SIGN_UP))));
			// -1 means never, 0 means at once, and a positive number means after that many days.
			// The days field is empty unless days are set.
			int days=Integer.parseInt(effective(ss,SignInSettingsRules.Setting.EMAIL_VERIFICATION_DAYS));
			acVerification.set_String(days<0 ? VERIFY_NEVER : days==0 ? VERIFY_NOW : VERIFY_DAYS);
			acVerificationDays.set_Integer(days>0 ? Integer.valueOf(days) : null);
			acVerificationDefault.set_String(defaultText(word,text("siAcNeverText")));
			for (SignInSettingsRules.Setting s: new SignInSettingsRules.Setting[]{
				SignInSettingsRules.Setting.PRIVACY_URL,SignInSettingsRules.Setting.TERMS_URL,
				SignInSettingsRules.Setting.SUPPORT})
				fields.get(s).set_String(orEmpty(current(ss,s)));
			for (SignInSettingsRules.Setting s: SignInSettingsRules.ADMIN_POLICY_SETTINGS)
				policy(ss,s,word);
			for (SignInSettingsRules.Setting s: SignInSettingsRules.USER_POLICY_SETTINGS)
				policy(ss,s,word);
			refreshEnvironments(ss);
			refreshPasskeys(ss,word);
			// A failure anywhere above is logged, and the fields after it stay as they were.
			refreshApplications(server.getServerSettings(),word); // the applications show the settings in effect, without the waiting changes
			module.set_String(ss.getSignInModuleID());
		}
		catch (Exception e)
		{
			ILog.SEVERE(getClass(),"The Sign-in page could not be filled from the settings",e);
		}
		finally
		{
			refreshing=false;
		}
	}

	/** Fills the sign-in strength from the settings; settings that can not be read show as no strength. */
	private void refreshStrong(ServerSettings ss) throws PropException
	{
		StrongAuthPolicy.Source source;
		try { source=SignInSettingsRules.strongSource(ss); }
		catch (IllegalArgumentException e)
		{
			source=StrongAuthPolicy.Source.NONE; say(text("siStatusRefusedText")+": "+e.getMessage());
		}
		fillStrong(source);
	}
	/** Fills the block of the sign-in strength from a source, without writing a setting. */
	private void fillStrong(StrongAuthPolicy.Source source) throws PropException
	{
		StrongAuthTexts.Fields f=StrongAuthTexts.fieldsOf(source);
		// Once custom is chosen the preset stays custom, even for a source that matches a named
		// preset.
		boolean custom=srCustom || f.isCustom();
		srPreset.set_String(custom ? "custom" : f.preset());
		for (String factor: StrongAuthTexts.FACTORS)
		{
			srFactors.get(factor).set_Boolean(f.factors().contains(factor));
			srMandatory.get(factor).set_Boolean(f.mandatory().contains(factor));
		}
		srCount.set_Integer(f.count()); srFloor.set_Integer(f.floor());
		srDevice.set_String(f.device()); srWho.set_String(f.who());
		enableStrongFields(custom);
		refreshStrongLines(source);
	}
	private void enableStrongFields(boolean custom)
	{
		// A factor that this version does not support is shown, but stays disabled.
		for (String factor: StrongAuthTexts.FACTORS)
		{
			boolean on=custom && StrongAuthSupport.isSupported(factor);
			srFactors.get(factor).setEnabled(on);
			srMandatory.get(factor).setEnabled(on);
		}
		srCount.setEnabled(custom); srFloor.setEnabled(custom);
		srDevice.setEnabled(custom); srWho.setEnabled(custom);
		srCustomBox.setVisible(custom);
	}
	/**
	 * The consequence of the strength, or the rules it breaks, and the strength that
	 * applies to this application.
	 */
	private void refreshStrongLines(StrongAuthPolicy.Source source) throws PropException
	{
		StrongAuthPolicy own=StrongAuthPolicy.unchecked(source);
		String rules=String.join("; ",own.check());
		// The consequence is described only for a strength that keeps its rules; otherwise the
		// broken rules are shown.
		srConsequence.set_String(rules.isEmpty() ? StrongAuthTexts.consequence(own,this::text) : rules);
		AppFactory app=server.getApplication(appGyro.getAppID());
		// When this application is not found on the server, the effective line is empty.
		if (app==null) { srEffective.set_String(""); return; }
		SignInPolicies.Strong strong=SignInPolicies.strongCandidate(app,SignInSettingsRules.strongValues(source),null);
		srEffective.set_String(StrongAuthTexts.effectiveLine(strong.policy(),own,strong.problem(),this::text));
	}
	/** The block of the sign-in strength as it is now. */
	private StrongAuthTexts.Fields strongFields() throws PropException
	{
		Set<String> factors=new LinkedHashSet<>(), mandatory=new LinkedHashSet<>();
		for (String factor: StrongAuthTexts.FACTORS)
		{
			// A checkbox with no value counts as off.
			if (Boolean.TRUE.equals(srFactors.get(factor).get_Boolean())) factors.add(factor);
			if (Boolean.TRUE.equals(srMandatory.get(factor).get_Boolean())) mandatory.add(factor);
		}
		return new StrongAuthTexts.Fields(srPreset.get_String(),factors,mandatory,
											srCount.get_Integer(),srFloor.get_Integer(),
											srDevice.get_String(),srWho.get_String());
	}
	/** Fills the field of an integer setting: an empty field means the default. */
	private static void integer(ServerSettings ss,SignInSettingsRules.Setting setting,VSField field) throws PropException
	{
		// A stored value that is not a number makes Integer.valueOf throw.
		String v=current(ss,setting); field.set_Integer(v!=null ? Integer.valueOf(v) : null);
	}
	/** Fills the field of a password rule by its kind. */
	private void policy(ServerSettings ss,SignInSettingsRules.Setting s,String word) throws PropException
	{
		VSField f=fields.get(s);
		switch (s.kind)
		{
			case INT:
				integer(ss,s,f);
				defaults.get(s).set_String(defaultText(word,SignInSettingsRules.defaultOf(s)));break;
			default:
				f.set_Boolean(Boolean.parseBoolean(effective(ss,s)));
		}
	}
	/**
	 * The environments of the server that are not disposed. The selected one stays while
	 * it exists; else the default environment, or the first one, is selected.
	 */
	private void refreshEnvironments(ServerSettings ss) throws PropException
	{
		ServerConfigEnvProps[] envs=ss.getAllProps(ServerConfigEnvProps.class);
		String def=ss.getDefaultServerConfigurationEnvironmentName();
		// The shown environment stays while it exists and is not disposed. Otherwise the default
		// one is used if it does, or else the first that is not disposed.
		if (!usable(ss,envName))
		{
			envName=usable(ss,def) ? def : null;
			for (int ii=0; envName==null && ii<envs.length; ii++)
				if (!envs[ii].isDisposed()) envName=envs[ii].getPropName();
		}
		environments.clear();
		int selected=-1;
		for (int ii=0; ii<envs.length; ii++)
			if (!envs[ii].isDisposed())
			{
				String name=envs[ii].getPropName();
				environments.addRow(new Value[]{ new Value(name) });
				// The selection is the row index among the environments that are not disposed, or
				// -1 when the name is not among them.
				if (name.equals(envName)) selected=environments.getRowCount()-1;
			}
		environments.setSelection(selected);
		environment.set_String(envName);
	}
	/** True when the named environment exists and is not disposed. */
	private static boolean usable(ServerSettings ss,String name)
	{
		ServerConfigEnvProps e=(name!=null ? ss.getServerConfigEnvironment(name) : null);
		return e!=null && !e.isDisposed();
	}
	/**
	 * The passkey settings of the selected environment, with the computed default under
	 * the fields that have one. Without an environment the fields are disabled.
	 */
	private void refreshPasskeys(ServerSettings ss,String word) throws PropException
	{
		ServerConfigEnvProps env=(envName!=null ? ss.getServerConfigEnvironment(envName) : null);
		// Without an environment the defaults are computed from no values.
		java.util.function.UnaryOperator<String> values=(env!=null)
			? env::getCustomAppValue
			: s -> null;
		java.util.function.UnaryOperator<String> none=s -> null;
		String external=ss.getExternalHostName();
		for (SignInSettingsRules.Setting s: SignInSettingsRules.ENVIRONMENT_SETTINGS)
		{
			String v=(env!=null) ? SignInSettingsRules.current(ss,env,s) : null;
			VSField f=fields.get(s);
			if (s.kind==SignInSettingsRules.Kind.FLAG) f.set_String(v==null ? CHOICE_DEFAULT : v);
			else f.set_String(orEmpty(v));
			f.setEnabled(env!=null);
			VSField d=defaults.get(s);
			if (d!=null)
			{
				String def=SignInSettingsRules.passkeyDefault(s,values,none,external,null);
				// An empty default shows nothing.
				d.set_String(def.isEmpty() ? "" : defaultText(word,def));
			}
		}
	}
	/** One row per application, sorted by id: the effective values, each with its source. */
	private void refreshApplications(ServerSettings ss,String word) throws PropException
	{
		applications.clear();
		List<AppFactory> apps=new ArrayList<>();
		for (AppFactory app: server.getApplications()) apps.add(app);
		// Sorted by id, ignoring case.
		apps.sort((a,b) -> a.getAppID().compareToIgnoreCase(b.getAppID()));
		for (AppFactory app: apps)
		{
			SignInSettingsRules.Effective users=SignInSettingsRules.effectiveOf(SignInSettingsRules.Setting.SECOND_FACTOR,ss,app);
			SignInSettingsRules.Effective admins=SignInSettingsRules.effectiveOf(SignInSettingsRules.Setting.SECOND_FACTOR_ADMINISTRATORS,ss,app);
			SignInSettingsRules.Effective methods=SignInSettingsRules.effectiveOf(SignInSettingsRules.Setting.METHODS,ss,app);
			SignInSettingsRules.Effective trust=SignInSettingsRules.effectiveOf(SignInSettingsRules.Setting.TRUST_DEVICE_DAYS,ss,app);
			SignInSettingsRules.Effective signUp=SignInSettingsRules.effectiveOf(SignInSettingsRules.Setting.SELF_SIGN_UP,ss,app);
			SignInSettingsRules.Effective verify=SignInSettingsRules.effectiveOf(SignInSettingsRules.Setting.EMAIL_VERIFICATION_DAYS,ss,app);
			SignInSettingsRules.Effective rpId=SignInSettingsRules.effectiveRpId(app);
			// A verification of -1 days shows as never, and an empty relying-party id shows as
			// "-".
			applications.addRow(new Value[]{
				new Value(app.getAppID()),
				new Value(sourced(choiceText(SignInSettingsRules.Setting.SECOND_FACTOR,users.value()),users.source())),
				new Value(sourced(choiceText(SignInSettingsRules.Setting.SECOND_FACTOR_ADMINISTRATORS,admins.value()),admins.source())),
				new Value(sourced(methodNames(SignInPolicy.methodsOf(methods.value())),methods.source())),
				new Value(sourced(trust.value(),trust.source())),
				new Value(sourced(flagText(signUp.value()),signUp.source())),
				new Value(sourced(verify.value().equals("-1") ? text("siAcNeverText") : verify.value(),verify.source())),
				new Value(sourced(rpId.value().isEmpty() ? "-" : rpId.value(),rpId.source()))});
		}
		applications.setSelection(-1);
	}

	@Override
	public void onRowSelection(VSTableRowSelection selection)
	{
		if (refreshing) return;
		if (selection.getTable()==environments)
		{
			int inx=environments.getSelectedIndex();
			if (inx<0 || inx>=environments.getRowCount()) return;
			String name=environments.getRow(inx).getValue(0).toString();
			if (name.equals(envName)) return;
			// The refusals of the passkey settings (their keys have an "@") belong to the
			// previous environment; a refusal of another setting stays.
			refused.removeIf(k -> k.indexOf('@')>=0);
			for (SignInSettingsRules.Setting s: SignInSettingsRules.ENVIRONMENT_SETTINGS)
				fields.get(s).setErrorMessage(null);
			// Save is told, because the refusals have changed. Passkey changes that wait for the
			// previous environment stay under their own keys and still apply at Save.
			changed();
			envName=name;
			// The passkey fields are refilled for the new environment with refreshing set, so
			// their values raise no changes.
			refreshing=true;
			try
			{
				ServerSettings ss=candidate();
				environment.set_String(envName);
				refreshPasskeys(ss,text("siDefaultWordText"));
			}
			catch (Exception e)
			{
				ILog.WARNING(getClass(),"The Sign-in page could not show the environment \""+name+"\": "+e.getMessage());
			}
			finally
			{
				refreshing=false;
			}
		}
	}
	@OnVSChanges({
		@OnVSChange(name="signInSettings/secondStep/users"),
		@OnVSChange(name="signInSettings/secondStep/administrators"),
		@OnVSChange(name="signInSettings/secondStep/methodPasskey"),
		@OnVSChange(name="signInSettings/secondStep/methodTotp"),
		@OnVSChange(name="signInSettings/secondStep/methodRecovery"),
		@OnVSChange(name="signInSettings/secondStep/methodSms"),
		@OnVSChange(name="signInSettings/secondStep/methodEmail"),
		@OnVSChange(name="signInSettings/secondStep/trustDays"),
		@OnVSChange(name="signInSettings/staySignedIn/enabled"),
		@OnVSChange(name="signInSettings/staySignedIn/days"),
		@OnVSChange(name="signInSettings/accounts/selfSignUp"),
		@OnVSChange(name="signInSettings/accounts/verification"),
		@OnVSChange(name="signInSettings/accounts/verificationDays"),
		@OnVSChange(name="signInSettings/links/privacyURL"),
		@OnVSChange(name="signInSettings/links/termsURL"),
		@OnVSChange(name="signInSettings/links/support"),
		@OnVSChange(name="signInSettings/passwords/admin/minLength"),
		@OnVSChange(name="signInSettings/passwords/admin/hasDigit"),
		@OnVSChange(name="signInSettings/passwords/admin/hasSymbol"),
		@OnVSChange(name="signInSettings/passwords/admin/hasUpperLower"),
		@OnVSChange(name="signInSettings/passwords/admin/advanced"),
		@OnVSChange(name="signInSettings/passwords/admin/history"),
		@OnVSChange(name="signInSettings/passwords/admin/noChanges"),
		@OnVSChange(name="signInSettings/passwords/user/minLength"),
		@OnVSChange(name="signInSettings/passwords/user/hasDigit"),
		@OnVSChange(name="signInSettings/passwords/user/hasSymbol"),
		@OnVSChange(name="signInSettings/passwords/user/hasUpperLower"),
		@OnVSChange(name="signInSettings/passwords/user/advanced"),
		@OnVSChange(name="signInSettings/passwords/user/history"),
		@OnVSChange(name="signInSettings/passwords/user/noChanges"),
		@OnVSChange(name="signInSettings/passkeys/enabled"),
		@OnVSChange(name="signInSettings/passkeys/rpId"),
		@OnVSChange(name="signInSettings/passkeys/rpName"),
		@OnVSChange(name="signInSettings/passkeys/origins"),
		@OnVSChange(name="signInSettings/passkeys/relatedOrigins"),
		@OnVSChange(name="signInSettings/passkeys/requirePasskey"),
		@OnVSChange(name="signInSettings/passkeys/iosApps"),
		@OnVSChange(name="signInSettings/passkeys/androidApps") })
	public void onChange(VSChangeEvent event)
	{
		if (refreshing) return;
		SignInSettingsRules.Setting setting=settingOf.get(event.getSource());
		// Only fields bound to a setting are handled.
		if (setting==null) return;
		try
		{
			change(event,setting);
		}
		catch (Exception e)
		{
			ILog.SEVERE(getClass(),"The Sign-in page could not apply a change of "+setting.fullKey(),e);
			say(text("siStatusRefusedText")+": "+setting.fullKey()+" - "+e.getMessage());
			// Any failure refills the page, which drops the change from the screen.
			revert();
		}
	}
	/**
	 * A change of the sign-in strength. Choosing the custom preset only opens the box of
	 * the custom fields; a preset that is not supported is refused.
	 */
	@OnVSChanges({
		@OnVSChange(name="signInSettings/strong/preset"),
		@OnVSChange(name="signInSettings/strong/customBox/factorPasskey"),
		@OnVSChange(name="signInSettings/strong/customBox/factorTotp"),
		@OnVSChange(name="signInSettings/strong/customBox/factorBiometric"),
		@OnVSChange(name="signInSettings/strong/customBox/mandatoryPasskey"),
		@OnVSChange(name="signInSettings/strong/customBox/mandatoryTotp"),
		@OnVSChange(name="signInSettings/strong/customBox/mandatoryBiometric"),
		@OnVSChange(name="signInSettings/strong/customBox/count"),
		@OnVSChange(name="signInSettings/strong/customBox/floor"),
		@OnVSChange(name="signInSettings/strong/customBox/device"),
		@OnVSChange(name="signInSettings/strong/customBox/who") })
	public void onStrongChange(VSChangeEvent event)
	{
		if (refreshing) return;
		try
		{
			StrongAuthTexts.Fields f=strongFields();
			if (event.getSource()==srPreset)
			{
				// Choosing the custom preset opens the custom fields and shows the lines for them.
				// Nothing waits until a custom field changes.
				srCustom=f.isCustom();
				if (srCustom)
				{
					refreshing=true;
					try { enableStrongFields(true); refreshStrongLines(f.toSource()); }
					finally { refreshing=false; }
					return;
				}
				StrongAuthPolicy.Preset p=StrongAuthTexts.presetOf(f.preset());
				if (p!=null && !p.isSupported())
				{
					say(text("siStatusRefusedText")+": "+text("strongPresetMaximumText")+" "+text("strongNotSupportedYetText"));
					revert();
					return;
				}
			}
			changeStrong(event,f);
		}
		catch (Exception e)
		{
			ILog.SEVERE(getClass(),"The Sign-in page could not apply a change of the sign-in strength",e);
			say(text("siStatusRefusedText")+": "+STRONG_KEY+" - "+e.getMessage());
			revert();
		}
	}
	private void changeStrong(VSChangeEvent event,StrongAuthTexts.Fields f) throws PropException
	{
		ServerSettings ss=server.getServerSettings();
		StrongAuthPolicy.Source before;
		// A strength that can not be read from the settings counts as no strength.
		try { before=SignInSettingsRules.strongSource(ss); } catch (IllegalArgumentException e) { before=StrongAuthPolicy.Source.NONE; }
		StrongAuthPolicy.Source after;
		try { after=f.toSource(); }
		catch (IllegalArgumentException e) { say(text("siStatusRefusedText")+": "+e.getMessage()); revert(); return; }
		// Sources are compared by the policies they build, so two sources with the same policy
		// count as the same strength.
		if (StrongAuthPolicy.unchecked(after).equals(StrongAuthPolicy.unchecked(before)))
		{
			// Back to the strength in effect: nothing waits any more.
			waiting.remove(STRONG_KEY);
			changed();
			refreshing=true;
			try
			{
				refreshStrongLines(after);
			}
			finally
			{
				refreshing=false;
			}
			return;
		}
		// All the strength fields wait as one change under STRONG_KEY, with no setting. A later
		// change replaces it.
		waiting.put(STRONG_KEY,new Waiting(null,null,null,after));
		refreshing=true;
		try { refreshStrongLines(after); }
		finally { refreshing=false; }
		say(text("siStatusWaitsText")+": "+STRONG_KEY+" = "+StrongAuthTexts.presetName(StrongAuthTexts.presetValue(after),this::text));
		changed();
	}

	/**
	 * The guard of a change of the sign-in strength at Save: a strength that breaks its
	 * rules, can not be met in a browser, would lock out this administrator, or is not
	 * consistent over the applications is refused; one that lowers the protection needs
	 * a recent second step.
	 */
	private boolean guardStrong(StrongAuthPolicy.Source after) throws PropException
	{
		ServerSettings ss=server.getServerSettings();
		StrongAuthPolicy.Source before;
		try { before=SignInSettingsRules.strongSource(ss); } catch (IllegalArgumentException e) { before=StrongAuthPolicy.Source.NONE; }
		if (StrongAuthPolicy.unchecked(after).equals(StrongAuthPolicy.unchecked(before))) return true;
		// Reset on each guard, so a warning from an earlier run is not shown again.
		srWarning=null;
		String why=String.join("; ",StrongAuthPolicy.unchecked(after).check());
		// The checks run in order and the first reason found refuses. The rules of the strength
		// come first, then whether a browser can meet it.
		if (why.isEmpty()) why=StrongAuthGuards.browserSatisfiable(null,after);
		if (why==null)
		{
			// The strength as it would apply to this application.
			AppFactory own=server.getApplication(appGyro.getAppID());
			if (own!=null)
			{
				SignInPolicies.Strong strong=SignInPolicies.strongCandidate(own,SignInSettingsRules.strongValues(after),null);
				if (strong.isFailed()) why=text("strongProblemOfAppText","app",own.getAppID(),"why",strong.problem());
				else
				{
					PasskeySettings passkeys=PasskeySettings.of(own);
					why=StrongAuthGuards.lockOut(strong.policy(),passkeys.enabled);
					if (why==null)
					{
						// Can this administrator meet the strength with the enrolled factors?
						// The other administrators who can not are only warned about.
						try
						{
							// Names are compared ignoring case. An administrator with no enrolled
							// factors is checked against an empty set.
							String me=who(); Set<String> mine=null;
							java.util.List<StrongAuthGuards.Enrolled> others=new java.util.ArrayList<>();
							// With passkeys off for this application, the enrolled factors are
							// read without a relying-party id.
							for (StrongAuthGuards.Enrolled e: StrongAuthGuards.enrolledAdministrators(passkeys.enabled ? passkeys.rpId : null))
								if (e.userName().equalsIgnoreCase(me)) mine=e.factors(); else others.add(e);
							why=StrongAuthGuards.cannotMeet(strong.policy(),mine!=null ? mine : Set.of());
							if (why==null) srWarning=StrongAuthGuards.othersLacking(strong.policy(),others);
						}
						catch (SQLException e)
						{
							ILog.WARNING(getClass(),"The enrolled factors of the administrators could not be read for the save guard: "+e.getMessage());
							// When the factors can not be read, the change is refused instead of
							// being applied unchecked.
							why=text("strongFactorsUnreadText","why",e.getMessage());
						}
					}
				}
			}
		}
		if (why==null)
		{
			// Every application is checked with the new strength values, and the first one that is
			// not consistent is named.
			List<String> inconsistent=StrongAuthGuards.inconsistentApplications(Arrays.asList(server.getApplications()),
																				SignInSettingsRules.strongValues(after),null,null);
			if (!inconsistent.isEmpty()) why=text("strongInconsistentText","app",inconsistent.get(0));
		}
		if (why!=null)
		{
			say(text("strongGuardTitleText")+": "+why);
			// The refusal is shown in a box whose answer continues the run. The strength is not
			// written.
			appGyro.messageBox((button) -> saveNext(),4,
								text("strongGuardTitleText"),why,
								new String[]{text("okText")});
			return false;
		}
		boolean lowers=SignInSettingsRules.strongLowers(before,after);
		// A lowering strength needs a recent second step. A refusal, or a pending re-confirmation,
		// stops here.
		if (lowers && !secondStepRecent(new Pending(null,null,null,null,after))) return false;
		applyStrong(after,lowers);
		return true;
	}
	/** Writes the sign-in strength and audits each of its settings that changed. */
	private void applyStrong(StrongAuthPolicy.Source after,boolean lowers) throws PropException
	{
		ServerSettings ss=server.getServerSettings();
		// writeStrong returns the values from before the write. Only the ones that now differ are
		// audited and counted.
		java.util.Map<SignInSettingsRules.Setting, String> before=SignInSettingsRules.writeStrong(ss,after);
		int changed=0;
		for (java.util.Map.Entry<SignInSettingsRules.Setting, String> e: before.entrySet())
		{
			String now=SignInSettingsRules.current(ss,null,e.getKey());
			if (!same(e.getValue(),now))
			{
				SignInSettingsRules.audit(e.getKey(),null,e.getValue(),now,who(),lowers);
				applied(e.getKey().fullKey());
				changed++;
			}
		}
		say(text("siStatusSavedText")+": "+STRONG_KEY+" = "+StrongAuthTexts.presetName(StrongAuthTexts.presetValue(after),this::text)+" ("+changed+")");
		revert();
		// The warning about the other administrators comes after the write, and only when this
		// administrator can meet the strength.
		if (srWarning!=null)
			appGyro.messageBox(null,3,
								text("strongSavedWarningTitleText"),srWarning,
								new String[]{text("okText")});
	}
	/**
	 * A change of one setting: it waits for Save, or it is refused with a message. A
	 * change back to the value in effect no longer waits.
	 */
	private void change(VSChangeEvent event,SignInSettingsRules.Setting setting) throws PropException
	{
		ServerSettings ss=server.getServerSettings();
		// A change of any passkey field checks all the passkey settings of the shown environment.
		// Without an environment the change is ignored.
		if (setting.isPasskey())
		{
			ServerConfigEnvProps env=(envName!=null ? ss.getServerConfigEnvironment(envName) : null);
			if (env!=null) changePasskeys(ss,env);
			return;
		}
		String key=keyOf(setting,null);
		String oldValue=current(ss,setting);
		String newValue=valueOf(setting);
		// A verification after days needs a number of days.
		if (setting==SignInSettingsRules.Setting.EMAIL_VERIFICATION_DAYS
				&& VERIFY_DAYS.equals(acVerification.get_String()) && newValue==null)
		{
			acVerificationDays.setErrorMessage(text("siVerificationDaysErrorText","max",Integer.valueOf(3650)));
			refuse(key);
			return;
		}
		if (same(oldValue,newValue))
		{
			clearMessages(setting);
			// The change returns to the value which is in effect - the wait is removed.
			waiting.remove(key); refused.remove(key); changed();
			return;
		}
		VSField field=fieldOf(setting);
		// The value is checked now and again at Save.
		String why=SignInSettingsRules.check(setting,newValue);
		if (why!=null)
		{
			field.setErrorMessage(why);
			say(text("siStatusRefusedText")+": "+setting.fullKey()+" - "+why);
			refuse(key);
			return;
		}
		field.setErrorMessage(null);
		refused.remove(key);
		waiting.put(key,new Waiting(setting,null,newValue,null));
		say(text("siStatusWaitsText")+": "+setting.fullKey()+" = "+(newValue==null ? "(default)" : newValue));
		changed();
	}
	/**
	 * A change of the passkey settings of an environment: they are checked together, and
	 * all of the changed ones wait, or all of them are refused.
	 */
	private void changePasskeys(ServerSettings ss,ServerConfigEnvProps env) throws PropException
	{
		Map<SignInSettingsRules.Setting, String> differ=new LinkedHashMap<>();
		List<String> said=new ArrayList<>();
		for (SignInSettingsRules.Setting s: SignInSettingsRules.ENVIRONMENT_SETTINGS)
		{
			String v=valueOf(s);
			String why=null;
			// Only settings that differ from the environment are checked. The error of every other
			// passkey field is cleared.
			if (!same(SignInSettingsRules.current(ss,env,s),v))
			{
				differ.put(s,v);
				why=SignInSettingsRules.check(s,v);
				if (why!=null) said.add(s.fullKey()+" - "+why);
			}
			fields.get(s).setErrorMessage(why);
		}
		// The combined problems are looked for only when each changed value passes on its own.
		// They are keyed by the key of the setting.
		if (said.isEmpty())
		{
			// The values of the environment with the changed ones over them.
			java.util.function.UnaryOperator<String> values=k -> {
				for (Map.Entry<SignInSettingsRules.Setting, String> e: differ.entrySet())
					if (e.getKey().key.equals(k)) return e.getValue();
				return env.getCustomAppValue(k);
			};
			Map<String, String> problems=SignInSettingsRules.passkeyProblems(values,s -> null,
																			  ss.getExternalHostName(),null);
			for (SignInSettingsRules.Setting s: SignInSettingsRules.ENVIRONMENT_SETTINGS)
				fields.get(s).setErrorMessage(problems.get(s.key));
			said.addAll(problems.values());
		}
		// Every passkey key of this environment is reset first, so a setting changed back to its
		// stored value no longer waits or blocks Save.
		for (SignInSettingsRules.Setting s: SignInSettingsRules.ENVIRONMENT_SETTINGS)
		{
			String key=keyOf(s,envName);
			waiting.remove(key);
			refused.remove(key);
			if (differ.containsKey(s))
			{
				// All the changed settings wait, or all of them are refused, together.
				if (said.isEmpty()) waiting.put(key,new Waiting(s,envName,differ.get(s),null));
				else refused.add(key);
			}
		}
		if (!said.isEmpty()) say(text("siStatusRefusedText")+": "+String.join("; ",said));
		else if (!differ.isEmpty()) say(text("siStatusWaitsText")+": "+envName+" - "+differ.size());
		changed();
	}

	/**
	 * The guard of a waiting change at Save: the change is checked, a change of the second
	 * step or of the passkeys of this application's environment must not lock out, and a
	 * change that lowers the protection needs a recent second step.
	 */
	private boolean guard(Waiting w) throws PropException
	{
		SignInSettingsRules.Setting setting=w.setting();
		String newValue=w.newValue();
		ServerSettings ss=server.getServerSettings();
		ServerConfigEnvProps env=(setting.isPasskey()
			? (w.envName()!=null ? ss.getServerConfigEnvironment(w.envName()) : null)
			: null);
		if (setting.isPasskey() && env==null) return true; // the environment which the change targeted is no more
		String oldValue=SignInSettingsRules.current(ss,env,setting);
		if (same(oldValue,newValue)) return true; // nothing to change
		String why=SignInSettingsRules.check(setting,newValue);
		if (why!=null)
		{
			say(text("siStatusRefusedText")+": "+setting.fullKey()+" - "+why);
			// A value that no longer passes its check is reported and skipped. Returning true lets
			// the run go on with the next change.
			return true;
		}
		// For a passkey setting, the values of its environment include this change and the passkey
		// changes of the same environment still queued, so the lock-out check sees them together.
		java.util.function.UnaryOperator<String> envValues=setting.isPasskey() ? queuedEnv(env,w) : env0();
		AppFactory own=server.getApplication(appGyro.getAppID());
		ServerConfigEnvProps ownEnv=(own!=null ? own.getServerConfigEnvProps() : null);
		// Compared by identity: the targeted environment must be the same object as the
		// environment of this application.
		boolean ownEnvironment=setting.isPasskey() && ownEnv!=null && env==ownEnv;
		if (setting==SignInSettingsRules.Setting.SECOND_FACTOR
					|| setting==SignInSettingsRules.Setting.SECOND_FACTOR_ADMINISTRATORS
					|| setting==SignInSettingsRules.Setting.METHODS
					|| ownEnvironment) // a passkey setting of the environment of this application
		{
			// The server-wide values as they would be after this change. Only the changed setting
			// takes its new value, and keys that are not server settings have none.
			java.util.function.UnaryOperator<String> serverValues=k -> {
				SignInSettingsRules.Setting s=serverByKey.get(k);
				if (s==null) return null;
				return (s==setting) ? newValue : current(ss,s);
			};
			// A change of another environment is checked against the stored values of this
			// application's environment.
			java.util.function.UnaryOperator<String> ownEnvValues=ownEnvironment ? envValues
				: (ownEnv!=null ? ownEnv::getCustomAppValue : s -> null);
			String lockOut=SignInSettingsRules.lockOut(serverValues,ownEnvValues,
														  appValues(own),ss.getExternalHostName(),
														  own!=null ? own.getAppID() : null);
			if (lockOut!=null)
			{
				say(text("siG1TitleText")+": "+lockOut);
				// The lock-out refuses the change. The answer to the box continues the run with
				// the next change.
				appGyro.messageBox((button) -> saveNext(),4,
									text("siG1TitleText"),lockOut,
									new String[]{text("okText")});
				return false;
			}
		}
		// Whether a change lowers the protection is judged against the second-step settings in
		// effect, not against queued changes.
		boolean lowers=SignInSettingsRules.lowersProtection(setting,oldValue,newValue,
															current(ss,SignInSettingsRules.Setting.SECOND_FACTOR),
															current(ss,SignInSettingsRules.Setting.SECOND_FACTOR_ADMINISTRATORS));
		// The pending change keeps the environment name only for a passkey setting, so the answer
		// to the re-confirmation can find it again.
		if (lowers && !secondStepRecent(new Pending(setting,setting.isPasskey() ? w.envName() : null,oldValue,newValue,null)))
			return false;
		return proceed(setting,env,oldValue,newValue,lowers);
	}
	/**
	 * A change that lowers the protection needs a second step verified by TOTP or a
	 * passkey, and a recent sign-in; without a recent sign-in a re-confirmation is asked
	 * for, and the change waits for it.
	 */
	private boolean secondStepRecent(Pending change)
	{
		// Without a Save run there is no client. The proof is then NONE, so a lowering change is
		// refused.
		IClientSessionGyro client=(saveRun!=null ? saveRun.getClient() : null);
		IUserAuthenticationUI auth=appGyro.getUserAuthenticationUI();
		MFAProof proof=(client!=null ? auth.getSecondFactorProof(client) : MFAProof.NONE);
		// Only a verified second step by TOTP or a passkey counts. Any other method is refused
		// even when verified.
		if (!proof.verified || (!"totp".equals(proof.method)
								&& !"passkey".equals(proof.method)))
		{
			say(text("siG2NeedsSecondStepText"));
			appGyro.messageBox((button) -> saveNext(),3,
								text("siG2TitleText"),text("siG2NeedsSecondStepText"),
								new String[]{text("okText")});
			return false;
		}
		if (!auth.isRecentlyAuthenticated(client))
		{
			// The change is kept in pending. onReauthReturn goes on with it when SignIn returns to
			// REAUTH_RETURN.
			pending=change; reauth(client);
			return false;
		}
		return true;
	}
	/** Applies a change, after a confirmation when it has a consequence. */
	private boolean proceed(SignInSettingsRules.Setting setting,ServerConfigEnvProps env,String oldValue,String newValue,boolean lowers) throws PropException
	{
		ServerSettings ss=server.getServerSettings();
		// A passkey setting without a value has the default computed for its environment.
		String oldEffective,newEffective;
		// A passkey value of null means the default computed for the environment. Both sides are
		// resolved so the consequence compares what takes effect. The defaults use the stored
		// values of the environment, not the queued ones.
		if (setting.isPasskey())
		{
			java.util.function.UnaryOperator<String> values=env::getCustomAppValue;
			String external=ss.getExternalHostName();
			oldEffective=(oldValue!=null) ? oldValue : SignInSettingsRules.passkeyDefault(setting,values,s -> null,external,null);
			newEffective=(newValue!=null) ? newValue : SignInSettingsRules.passkeyDefault(setting,values,s -> null,external,null);
		}
		else
		{
			oldEffective=SignInSettingsRules.effective(setting,oldValue);
			newEffective=SignInSettingsRules.effective(setting,newValue);
		}
		SignInSettingsRules.Consequence consequence=SignInSettingsRules.consequence(setting,oldEffective,newEffective);
		// With no consequence the change applies at once and the run goes on. Otherwise the run
		// waits for the box, whose answer applies or drops the change and then continues the run.
		if (consequence==null){ apply(setting,env,oldValue,newValue,lowers); return true; }
		String message=switch (consequence)
		{
			case RP_ID_CHANGED -> text("siG3RpIdText").replace("{0}",oldEffective);
			case TRUST_NONE -> text("siG3TrustNoneText");
			case STAY_SIGNED_IN_OFF -> text("siG3StayOffText");
		};
		SessionInfo sessionInfo=SessionInfo.getSessionInfo();
		appGyro.messageBox((button) -> {
				try
				{
					// Button 0 is OK, the first of the two buttons.
					if (button==0)
						apply(setting,env,oldValue,newValue,lowers);
					else
					{
						say(text("siStatusNotMadeText")+": "+setting.fullKey());
						revert();
					}
				}
				catch (Exception e)
				{
					ILog.SEVERE(getClass(),"The Sign-in page could not apply "+setting.fullKey()+" after the confirmation",e);
					revert();
				}
				saveNext();
			},
			IMessageBox.Icon.question_circle,
			KString.newPlainKString(text("siG3TitleText")),
			KString.newPlainKString(message),
			new KString[]{LocaleString.Action_OK.asKString(sessionInfo),LocaleString.Action_Cancel.asKString(sessionInfo)});
		// False: the handler of the box continues the run.
		return false;
	}
	/** Applies the change, audits it, and shows the status. */
	private void apply(SignInSettingsRules.Setting setting,ServerConfigEnvProps env,String oldValue,String newValue,boolean lowers)
	throws PropException
	{
		ServerSettings ss=server.getServerSettings();
		SignInSettingsRules.write(ss,env,setting,newValue);
		// After a change of an administrator or user password rule, the password policies of the
		// settings are dropped.
		if (setting.level==SignInSettingsRules.Level.ADMIN_POLICY
			|| setting.level==SignInSettingsRules.Level.USER_POLICY) ss.dropPasswordPolicies();
		SignInSettingsRules.audit(setting,setting.isPasskey() ? env.getPropName() : null,oldValue,newValue,who(),lowers);
		applied(keyOf(setting,setting.isPasskey() ? env.getPropName() : null));
		say(text("siStatusSavedText")+": "+setting.fullKey()+" = "+(newValue==null ? "(default)" : newValue));
		// The page is refilled from the settings, which now hold the change.
		revert();
	}

	/** SignIn's answer to the re-confirmation, which returns to this action. */
	@OnVSAction(name="signInSettings/reauthReturn")
	public void onReauthReturn(VSActionEvent event)
	{
		// The pending change is taken and cleared first, so a second return, or one after the
		// changes were discarded, does nothing.
		boolean done=true;
		Pending p=pending; pending=null;
		if (p==null) return;
		try
		{
			IClientSessionGyro client=event.getTriggerClientSessionGyro();
			if (client!=null && appGyro.getUserAuthenticationUI().isRecentlyAuthenticated(client))
			{
				// Only a lowering change asks for a re-confirmation, so lowers is true for both
				// kinds.
				if (p.strong()!=null)
					applyStrong(p.strong(),true);
				else
				{
					ServerSettings ss=server.getServerSettings();
					ServerConfigEnvProps env=(p.envName()!=null) ? ss.getServerConfigEnvironment(p.envName()) : null;
					// The environment was removed since the change was queued, so the change is
					// dropped.
					if (p.setting().isPasskey() && env==null)
						revert();
					else
						done=proceed(p.setting(),env,p.oldValue(),p.newValue(),true);
				}
			}
			else
			{
				say(text("siG2NotConfirmedText"));
				revert();
			}
			// proceed returns false when it asks for a confirmation. Its box then continues the
			// run, so the run is not continued here as well.
			if (done) saveNext();
		}
		catch (Exception e)
		{
			ILog.SEVERE(getClass(),"The Sign-in page could not apply "+(p.setting()!=null ? p.setting().fullKey() : STRONG_KEY)+" after the re-confirmation",e);
			revert();
			saveNext();
		}
	}
	/** Asks SignIn for a re-confirmation, which returns to our own action. */
	private void reauth(IClientSessionGyro client)
	{
		// The three props of SignIn are looked up in turn. Each one is looked up only if the one
		// before has the expected type.
		GProp forProp=appGyro.getRuntimePropFromReference(SIGNIN_ENTRY+"reauthFor",true);
		GProp returnProp=(forProp instanceof VSField)
			? appGyro.getRuntimePropFromReference(SIGNIN_ENTRY+"reauthReturn",true) : null;
		GProp actionProp=(returnProp instanceof VSField)
			? appGyro.getRuntimePropFromReference(SIGNIN_ENTRY+"reauth",true) : null;
		if (actionProp instanceof VSAction)
		{
			VSField reauthFor=(VSField)forProp;
			VSField reauthReturn=(VSField)returnProp;
			VSAction reauth=(VSAction)actionProp;
			try
			{
				appGyro.getVirtualizedVSComponent(reauthFor).set_String(text("siG2ConfirmForText"));
				appGyro.getVirtualizedVSComponent(reauthReturn).set_String(REAUTH_RETURN);
				appGyro.getVirtualizedVSComponent(reauth).invokeExecute(client);
				return;
			}
			catch (Exception e)
			{
				ILog.WARNING(getClass(),"SignIn's re-confirmation could not be asked: "+e.getMessage());
			}
		}
		else
			ILog.WARNING(getClass(),"SignIn's re-confirmation is not available: the entry/reauth action is not found");
		// When the re-confirmation can not be asked, the change is dropped and the run goes on
		// with the next change.
		pending=null;
		say(text("siG2NotConfirmedText"));
		revert();
		saveNext();
	}

	/** The value of the field of a setting, or null for the default. */
	private String valueOf(SignInSettingsRules.Setting setting) throws PropException
	{
		switch (setting)
		{
			case SECOND_FACTOR:return ssUsers.get_String();
			case SECOND_FACTOR_ADMINISTRATORS:return ssAdmins.get_String();
			case METHODS:
				List<String> names=new ArrayList<>();
				for (Map.Entry<String, VSField> e: methodFields.entrySet())
					if (Boolean.TRUE.equals(e.getValue().get_Boolean())) names.add(e.getKey());
				// With no method checked the value is null, which means the default methods.
				return names.isEmpty() ? null : String.join(", ",names);
			case EMAIL_VERIFICATION_DAYS:
				String choice=acVerification.get_String();
				// These values match the ones refresh reads: -1 for never, 0 for now, and days
				// only when positive.
				if (VERIFY_NEVER.equals(choice)) return String.valueOf(-1);
				if (VERIFY_NOW.equals(choice)) return "0";
				Integer days=acVerificationDays.get_Integer();
				return (days!=null && days>0) ? String.valueOf(days) : null;
			default:
				VSField f=fields.get(setting);
				switch (setting.kind)
				{
					case BOOL:Boolean b=f.get_Boolean();return (b!=null) ? String.valueOf(b) : null;
					case INT,CHOICE: // an empty input is the default
						Integer n=f.get_Integer();return (n!=null) ? String.valueOf(n) : null;
					case FLAG:
						// The default choice and an empty choice both mean no value.
						String s=f.get_String();return (s==null || s.isBlank() || CHOICE_DEFAULT.equals(s)) ? null : s;
					default:
						// Text is trimmed, and blank text means the default.
						String t=f.get_String();return (t==null || t.isBlank()) ? null : t.trim();
				}
		}
	}
	/** The field that shows the error of a setting. */
	private VSField fieldOf(SignInSettingsRules.Setting setting)
	{
		switch (setting)
		{
			case METHODS:
				// The methods share one error, shown on the TOTP checkbox.
				return methodFields.get("totp");
			case EMAIL_VERIFICATION_DAYS:
				return acVerificationDays;
			default:
				return fields.get(setting);
		}
	}
	private void clearMessages(SignInSettingsRules.Setting setting)
	{
		fieldOf(setting).setErrorMessage(null);
	}

	/** The settings of the module of an application, for the lock-out check. */
	private static java.util.function.UnaryOperator<String> appValues(AppFactory app)
	{
		ModuleProjectSettings module=(app!=null) ? app.getModuleSettings() : null;
		if (module==null) return s -> null;
		PropCnr moduleApp=module.getModuleApp();
		return k -> {
			// A custom value of the module comes first. Next comes a value of the module's app,
			// read as an int for APP_INT_KEYS (with -1 as the default passed to getInt) and as a
			// string otherwise. With neither, the value is null.
			String custom=module.getCustomAppValue(k);
			if (custom!=null) return custom;
			if (moduleApp!=null && moduleApp.getProp(k)!=null)
				return APP_INT_KEYS.contains(k) ? String.valueOf(moduleApp.getInt(k,-1)) : moduleApp.getString(k);
			return null;
		};
	}
	private static String current(ServerSettings ss,SignInSettingsRules.Setting setting)
	{
		return SignInSettingsRules.current(ss,null,setting);
	}
	private static String effective(ServerSettings ss,SignInSettingsRules.Setting setting)
	{
		return SignInSettingsRules.effective(setting,current(ss,setting));
	}
	private static boolean same(String a,String b)
	{
		// Two nulls are the same; a null and a value never are.
		return (a==null) ? (b==null) : a.equals(b);
	}
	private static String orEmpty(String s)
	{
		return (s==null) ? "" : s;
	}
	private static String defaultText(String word,String value)
	{
		return "("+word+": "+value+")";
	}
	private static String methodNames(Set<String> methods)
	{
		return String.join(", ",methods);
	}
	private static String flagText(String flag)
	{
		return Boolean.parseBoolean(flag) ? "on" : "off";
	}
	private String choiceText(SignInSettingsRules.Setting setting,String value)
	{
		// For administrators, "1" is required and any other value follows the users. For users,
		// "0" is off, "2" is required, and any other value is optional.
		if (setting==SignInSettingsRules.Setting.SECOND_FACTOR_ADMINISTRATORS)
			return text("1".equals(value) ? "siSsRequiredText" : "siSsAsUsersText");
		return switch (value)
		{
			case "0" -> text("siSsOffText");
			case "2" -> text("siSsRequiredText");
			default -> text("siSsOptionalText");
		};
	}
	/** A value followed by its source in brackets. */
	private static String sourced(String value,String source)
	{
		return value+" ("+source+")";
	}

	/** A text with its placeholders filled from name and value pairs. */
	private String text(String id,Object... pairs)
	{
		return AdminTexts.fill(text(id),pairs);
	}

	private String text(String id)
	{
		GProp<?> prop=appGyro.getRuntimePropFromReference(TEXTS,true);
		IClientSessionGyro client=AdminTexts.client(vs);
		if (prop instanceof TextTable tt)
		{
			KString ks=tt.getTextID(id,(client!=null) ? client.getLanguageCode() : null,null);
			// A text that is not plain is shown as its plain form.
			if (ks!=null) return ks.isPLAIN() ? ks.getRawString() : ks.getPLAINString(null);
		}
		// A text that can not be found shows as its id.
		return id;
	}
	private void say(String s)
	{
		try { status.set_String(s); }
		catch (Exception e)
		{
			ILog.WARNING(getClass(),"The Sign-in page's status could not be set: "+e.getMessage());
		}
	}
	/** Refills the page from the settings, posted to run later. */
	private void revert()
	{
		// Any refill drops field values that differ from the stored settings with the waiting
		// changes over them.
		appGyro.post(this::refresh);
	}
	private String who()
	{
		SessionUserIdentifier sui=appGyro.getSessionUserIdentifier();
		// This name is used in the audit, and in the factor check, when no user is known.
		return (sui!=null) ? sui.getUserID() : "an unknown user";
	}

	/** Opens SignIn's account page, after the changes that wait have been answered for. */
	@OnVSAction(name="menu/account")
	public void onAccount(VSActionEvent event)
	{
		IAppSessionGyro gyro=event.getAppSessionGyro();
		GProp prop=gyro.getRuntimePropFromReference(SIGNIN_ENTRY+"account",true);
		if (prop instanceof VSAction)
		{
			final VSAction account=(VSAction)prop;
			// The account action runs only after the waiting changes have been answered for.
			PendingChanges.of(gyro).leave(event,"saveLeaveAccountText",
													() -> gyro.getVirtualizedVSComponent(account)
																	.invokeExecute(event.getTriggerClientSessionGyro()));
		}
	}
	/** The key of a change: the full key of the setting, with "@" and the environment for a passkey setting. */
	private static String keyOf(SignInSettingsRules.Setting setting,String environment)
	{
		// The "@" marks a passkey key. onRowSelection relies on it, and STRONG_KEY has none.
		return environment!=null ? setting.fullKey()+"@"+environment : setting.fullKey();
	}
	/** A refused change no longer waits, and it blocks Save. */
	private void refuse(String key)
	{
		waiting.remove(key);
		refused.add(key);
		changed();
	}
	private void changed()
	{
		if (pendingChanges!=null) pendingChanges.update();
	}
	/** Marks a change as applied in the Save run. */
	private void applied(String key)
	{
		if (saveRun!=null) saveRun.applied(key);
	}
	/**
	 * The settings with the changes that wait written over a copy of them; the settings
	 * themselves when nothing waits or the copy fails.
	 */
	private ServerSettings candidate()
	{
		ServerSettings ss=server.getServerSettings();
		// When nothing waits, the stored settings themselves are returned, not a copy.
		if (waiting.isEmpty()) return ss;
		try
		{
			ServerSettings copy=ss.clone();
			for (Waiting w: waiting.values())
			{
				// A strength change has no setting, so it is handled before the setting is read.
				if (w.strong()!=null) { SignInSettingsRules.writeStrong(copy,w.strong()); continue; }
				ServerConfigEnvProps env=(w.envName()!=null ? copy.getServerConfigEnvironment(w.envName()) : null);
				if (w.setting().isPasskey() && env==null) continue; // a change in a deleted environment
				SignInSettingsRules.write(copy,env,w.setting(),w.newValue());
			}
			return copy;
		}
		catch (Exception e)
		{
			ILog.WARNING(getClass(),"The Sign-in page could not show the changes that wait over the settings: "+e.getMessage());
			// The page then shows the stored settings without the waiting changes.
			return ss;
		}
	}
	/** No values of an environment. */
	private static java.util.function.UnaryOperator<String> env0()
	{
		return s -> null;
	}
	/**
	 * The values of an environment with the change, and the queued passkey changes of the
	 * same environment, written over them.
	 */
	private java.util.function.UnaryOperator<String> queuedEnv(ServerConfigEnvProps env,Waiting w)
	{
		return k -> {
			// The change being guarded comes before the queued ones, and the queued ones come
			// before the stored value.
			if (w.setting().key.equals(k)) return w.newValue();
			for (Waiting q: saveQueue)
				if (q.setting()!=null && q.setting().isPasskey()
					&& w.envName().equals(q.envName())
					&& q.setting().key.equals(k))
					return q.newValue();
			return env.getCustomAppValue(k);
		};
	}
	/**
	 * Guards and applies the queued changes one after the other. A guard that waits for
	 * an answer stops here, and the answer continues with the next change.
	 */
	private void saveNext()
	{
		// Each guard that returns false has handed the run to an answer: a message box, a
		// confirmation or SignIn's re-confirmation. The handler of that answer calls this method
		// again. A change that throws is reported, and the run goes on with the next one.
		PendingChanges.SaveRun run=saveRun;
		// With no run in progress, for example after discardChanges, an answer that arrives late
		// only refills the page.
		if (run==null) { revert(); return; }
		while (!saveQueue.isEmpty())
		{
			// The change is taken off the head before its guard runs. A guard that stops the run
			// does not see it again when the run resumes, and queuedEnv sees only the changes
			// queued after it.
			Waiting w=saveQueue.remove(0);
			try
			{
				if (!(w.strong()!=null ? guardStrong(w.strong()) : guard(w)))
					return; // the answer continues the run
			}
			catch (Exception e)
			{
				String key=(w.setting()!=null) ? w.setting().fullKey() : STRONG_KEY;
				ILog.SEVERE(getClass(),"The Sign-in page could not apply a change of "+key+" at Save",e);
				say(text("siStatusRefusedText")+": "+key+" - "+e.getMessage());
			}
		}
		// Only when the queue is empty is the run cleared and the Save run moved on.
		saveRun=null;
		revert();
		run.next();
	}

	@Override
	public String getPageTitle()
	{
		return text("savePageSignInText");
	}
	@Override
	public List<PendingChanges.Change> getChanges()
	{
		List<PendingChanges.Change> changes=new ArrayList<>();
		for (Map.Entry<String, Waiting> e: waiting.entrySet())
		{
			Waiting w=e.getValue();
			// A strength change has no setting, so it is tested first.
			changes.add(new PendingChanges.Change(w.strong()!=null
														? text("strongHeadingText")
														: (w.envName()!=null ? w.setting().fullKey()+" ("+w.envName()+")" : w.setting().fullKey()),
													 e.getKey()));
		}
		return changes;
	}
	@Override
	public boolean hasRefusedValue()
	{
		return !refused.isEmpty();
	}
	@Override
	public void applyChanges(PendingChanges.SaveRun run)
	{
		// A re-confirmation asked for by an earlier run is forgotten, so its answer then does
		// nothing.
		pending=null;
		// Changes left in the queue by a run that stopped go first, then the changes that wait
		// now. Both sources are emptied into the queue.
		List<Waiting> all=new ArrayList<>(saveQueue);
		all.addAll(waiting.values());
		saveQueue.clear();
		saveQueue.addAll(all);
		waiting.clear();
		saveRun=run;
		saveNext();
	}
	@Override
	public void discardChanges()
	{
		waiting.clear();
		refused.clear();
		saveQueue.clear();
		saveRun=null;
		pending=null;
		// The errors of all the bound fields are cleared, the method checkboxes included.
		for (IVSComponent c: settingOf.keySet())
			if (c instanceof VSField) ((VSField)c).setErrorMessage(null);
		revert();
	}
	@OnVSAction(name="menu/save")
	public void onSaveAll(VSActionEvent event)
	{
		PendingChanges.of(event.getAppSessionGyro()).save(event);
	}
}
