package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.text.KString;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The application settings of a module project ("moduleApp" in its settings): its name and
 * description, icons, languages and text table, the devices and UI modes it is available for, its
 * initial focus and the focus provider of its application sessions.
 */
public class ModuleApp extends PropCnr {

	/** The class name of the focus provider of the application sessions (appSessionFocusProvider). */
	public static final Atom APP_SESSION_FOCUS_PROVIDER = Atom.get("appSessionFocusProvider"); //$NON-NLS-1$
	/** The container of the languages of the application. */
	public static final Atom LANGUAGES = Atom.get("languages"); //$NON-NLS-1$

	/** A Google Analytics 4 measurement ID, e.g. "G-ABC123XYZ9". */
	private static final Pattern GA_MEASUREMENT_ID = Pattern.compile("G-[A-Z0-9]{4,16}"); //$NON-NLS-1$

	private volatile IAppSessionFocusProvider appSessionFocusProvider;

	public ModuleApp() {
	}

	public ModuleApp(Atom atom) {
		super(atom);
	}

	/**
	 * @return the name of the application, or null
	 */
	public String getName() {
		return getName(null);
	}

	/**
	 * @param languageCode the language, null for the default one
	 * @return the name of the application in the language, its text IDs resolved by the text table; or null
	 */
	public String getName(String languageCode) {
		final KStringProp name = getProp("name", KStringProp.class, false); //$NON-NLS-1$
		final KString k = name != null ? name.getKString() : null;
		if(k == null)
			return getString("name"); //$NON-NLS-1$
		final TextTable textTable = getTextTable();
		return textTable != null ? k.getPLAINString(textTable, languageCode) : k.getRawPLAINString();
	}

	/**
	 * @return the description of the application, or null
	 */
	public String getDescription() {
		return getString("description"); //$NON-NLS-1$
	}

	/**
	 * @return the secrets context of the application's secret settings, or null
	 */
	public String getSecretsContext() {
		return getString("secretsContext"); //$NON-NLS-1$
	}

	/**
	 * @return the VS component the application sessions start with (initialFocus), or null
	 */
	public VSComponent getInitialVSComponent() {
		final String reference = getString("initialFocus"); //$NON-NLS-1$
		final GProp<?> p = reference != null && !reference.isEmpty() ? getPropFromReference(reference) : null;
		return p instanceof VSComponent c ? c : null;
	}

	public boolean isAvailableForBrowsers() {
		return getBool("browsers", true); //$NON-NLS-1$
	}

	public boolean isAvailableForPhones() {
		return getBool("phones", true); //$NON-NLS-1$
	}

	public boolean isAvailableForTablets() {
		return getBool("tablets", true); //$NON-NLS-1$
	}

	/**
	 * @return the UI modes: 1 light only, 2 dark only, 0 or 3 both
	 */
	public int getUIModes() {
		return getInt("uiModes", 0); //$NON-NLS-1$
	}

	public IImageTarget getIconSVG() {
		return getImage("iconSVG"); //$NON-NLS-1$
	}

	public IImageTarget getIconSVGDark() {
		return getImage("iconSVGDark"); //$NON-NLS-1$
	}

	public IImageTarget getIconBitmap() {
		return getImage("iconBitmap"); //$NON-NLS-1$
	}

	public IImageTarget getIconBitmapDark() {
		return getImage("iconBitmapDark"); //$NON-NLS-1$
	}

	private IImageTarget getImage(String name) {
		final ImageReference ref = getProp(name, ImageReference.class, false);
		return ref != null ? ref.getTargetReference() : null;
	}

	/**
	 * @return the languages of the application, or null when it declares none
	 */
	public AppLanguages getConfiguredLanguages() {
		return getProp(LANGUAGES, AppLanguages.class, false);
	}

	/**
	 * @return the text table of the application (textTable), or null
	 */
	public TextTable getTextTable() {
		final TextTableReference ref = getProp("textTable", TextTableReference.class, false); //$NON-NLS-1$
		return ref != null ? ref.getTargetReference() : null;
	}

	/**
	 * @return the Google Analytics measurement ID, or null
	 */
	public String getGAMeasurementId() {
		return getString("gaMeasurementId"); //$NON-NLS-1$
	}

	/**
	 * @return whether Google Analytics runs in consent mode (gaConsent)
	 */
	public boolean getGAConsent() {
		return getBool("gaConsent", false); //$NON-NLS-1$
	}

	/**
	 * @return whether the text is a Google Analytics 4 measurement ID
	 */
	public static boolean isValidGAMeasurementId(String id) {
		return id != null && GA_MEASUREMENT_ID.matcher(id).matches();
	}

	/**
	 * A module without a device selector is chosen for every client; one with a selector, a regular
	 * expression, for the clients whose user agent it matches.
	 *
	 * @return whether the module is chosen for the client of the environment
	 */
	public boolean isSelectorSelected(EnvProps environment) {
		final String selector = getString("selector"); //$NON-NLS-1$
		if(selector == null || selector.isBlank())
			return true;
		final StringMapProp client = environment != null ? environment.getClientEnv() : null;
		final String userAgent = client != null ? client.getValue("userAgent") : null; //$NON-NLS-1$
		try {
			return userAgent != null && Pattern.compile(selector).matcher(userAgent).find();
		}
		catch(final PatternSyntaxException e) {
			ILog.WARNING(getClass(), "Invalid device selector of " + getFullPropName() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	/**
	 * Sends the custom CSS of the module (customCSS), if any, to the client to cache.
	 *
	 * @return whether a CSS was sent
	 */
	public boolean sendCustomCSS(IPropMgrInfoProvider infoProvider, ITransactionCreator creator, ITransactionCreator sender) {
		final String css = getString("customCSS"); //$NON-NLS-1$
		return css != null && !css.isEmpty() && infoProvider.cacheCustomCSS(css);
	}

	/**
	 * @return the focus provider of the application sessions, loaded from the application's classes; or null
	 */
	public IAppSessionFocusProvider getAppSessionFocusProvider() {
		return appSessionFocusProvider;
	}

	/**
	 * @return the class name of the focus provider when it is declared but not loaded, else null
	 */
	public Object getUnloadedAppSessionFocusProvider() {
		final String className = getString(APP_SESSION_FOCUS_PROVIDER);
		return appSessionFocusProvider == null && className != null && !className.isBlank() ? className : null;
	}

	/**
	 * Creates the focus provider from the class its {@link ClassReference} loaded.
	 */
	@Override
	protected void onPrepare(IAppOwner owner, List<Throwable> errors) {
		super.onPrepare(owner, errors);
		final ClassReference ref = getProp(APP_SESSION_FOCUS_PROVIDER, ClassReference.class, false);
		final Class<?> c = ref != null ? ref.getRuntimeClass() : null;
		if(c == null)
			return;
		if(!IAppSessionFocusProvider.class.isAssignableFrom(c)) {
			errors.add(new PropException(ref, "Class " + c.getName() + " of " + ref.getFullPropName() + " is not an " + IAppSessionFocusProvider.class.getName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		try {
			appSessionFocusProvider = (IAppSessionFocusProvider)c.getDeclaredConstructor().newInstance();
			ref.setRuntimeInstance(appSessionFocusProvider);
		}
		catch(ReflectiveOperationException | RuntimeException | LinkageError e) {
			errors.add(new PropException(ref, "Focus provider " + c.getName() + " of " + ref.getFullPropName() + " cannot be created: " + e, e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
