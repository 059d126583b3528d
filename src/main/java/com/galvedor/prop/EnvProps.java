package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.WebEngineStatus;
import com.galvedor.prop.ui.UIButton;
import com.galvedor.server.webengine.WebEngineAdvisor;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The environment of a program or client: the values the server sets, those the client tells, and
 * the client's language, pixel ratio and device ID.
 * <p>
 * Passkey (WebAuthn) ceremonies run in the client. The server asks by remote events of this
 * container, each with the parameter <code>id</code> of the request:
 * {@link #REQUEST_PASSKEY_CAPABILITIES}, {@link #ARM_PASSKEY} (parameters <code>button</code>, the
 * reference of the button whose press runs the ceremony, <code>registration</code> and
 * <code>options</code>, the JSON options of the ceremony), {@link #START_PASSKEY_AUTOFILL}
 * (parameter <code>options</code>) and {@link #CANCEL_PASSKEY}. The client answers by remote
 * events: {@link #PASSKEY_CAPABILITIES} (parameters <code>conditionalMediation</code> and
 * <code>platformAuthenticator</code>), {@link #PASSKEY_RESULT} (parameter <code>json</code>, the
 * credential, or <code>error</code>, the name of the error) and {@link #PASSKEY_AUTOFILL_OPTIONS}
 * (an autofill request needs new options).
 */
public class EnvProps extends PropCnr {

	static final Atom SERVER_ENV = Atom.get("server"); //$NON-NLS-1$
	static final Atom CLIENT_ENV = Atom.get("client"); //$NON-NLS-1$
	static final String LANGUAGE = "lang"; //$NON-NLS-1$
	static final String DPR = "dpr"; //$NON-NLS-1$
	static final String DEVICE_UUID = "deviceUUID"; //$NON-NLS-1$
	/** The offset of the client's time zone from UTC in minutes, which the client tells. */
	static final String TIME_ZONE_OFFSET = "time.zone.offset"; //$NON-NLS-1$

	/** Remote event to the client: report the passkey capabilities. */
	public static final int REQUEST_PASSKEY_CAPABILITIES = 1;
	/** Remote event to the client: run a passkey ceremony when the button is pressed. */
	public static final int ARM_PASSKEY = 2;
	/** Remote event to the client: offer the passkeys in the autofill of the page. */
	public static final int START_PASSKEY_AUTOFILL = 3;
	/** Remote event to the client: drop a passkey request. */
	public static final int CANCEL_PASSKEY = 4;
	/** Remote event of the client: the passkey capabilities. */
	public static final int PASSKEY_CAPABILITIES = 1;
	/** Remote event of the client: the answer of a passkey request. */
	public static final int PASSKEY_RESULT = 2;
	/** Remote event of the client: an autofill request needs new options. */
	public static final int PASSKEY_AUTOFILL_OPTIONS = 3;

	/**
	 * The passkey capabilities of the client.
	 *
	 * @param conditionalMediation whether passkeys can be offered in the autofill
	 * @param platformAuthenticator whether the device has its own authenticator
	 */
	public record PasskeyCapabilities(boolean conditionalMediation, boolean platformAuthenticator) {
	}

	/**
	 * Receives the answer of a passkey request.
	 */
	@FunctionalInterface
	public interface IPasskeyCallback {
		/**
		 * @param json the credential in JSON, null on an error
		 * @param error the name of the error, e.g. "NotAllowedError", null on success
		 */
		void onPasskeyResult(String json, String error);
	}

	private static final AtomicInteger passkeyRequestIDs = new AtomicInteger();
	/** The callbacks of the capability requests sent, by request ID. */
	private Map<Integer, Consumer<PasskeyCapabilities>> capabilityRequests = new ConcurrentHashMap<>();
	/** The callbacks of the passkey requests not yet answered or cancelled, by request ID. */
	private Map<Integer, IPasskeyCallback> passkeyRequests = new ConcurrentHashMap<>();
	/** The options of the autofill requests, by request ID. */
	private Map<Integer, Callable<String>> autofillOptions = new ConcurrentHashMap<>();

	private StringMapProp serverEnv;
	private StringMapProp clientEnv;
	private GeoProps geolocation;
	/** The status of the client's web engine, judged once. */
	private volatile WebEngineStatus webEngineStatus;

	public EnvProps() {
	}

	public EnvProps(Atom atom) {
		super(atom);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		serverEnv = maybeAddProp(new StringMapProp(SERVER_ENV));
		clientEnv = maybeAddProp(new StringMapProp(CLIENT_ENV));
		geolocation = maybeAddProp(new GeoProps(GeoProps.ATOM));
	}

	@Override
	protected void getPredefinedProps() {
		super.getPredefinedProps();
		serverEnv = getProp(SERVER_ENV, StringMapProp.class);
		clientEnv = getProp(CLIENT_ENV, StringMapProp.class);
		geolocation = getProp(GeoProps.ATOM, GeoProps.class);
	}

	/**
	 * @return the values set by the server
	 */
	public StringMapProp getServerEnv() {
		final StringMapProp env = serverEnv;
		return env != null && env.getParent() == this ? env : (serverEnv = getProp(SERVER_ENV, StringMapProp.class));
	}

	/**
	 * @return the values the client told, may be null
	 */
	public StringMapProp getClientEnv() {
		final StringMapProp env = clientEnv;
		return env != null && env.getParent() == this ? env : (clientEnv = getProp(CLIENT_ENV, StringMapProp.class));
	}

	/**
	 * @return the language code of the client, or null
	 */
	public String getLanguageCode() {
		final String lang = getString(LANGUAGE);
		return lang != null && !lang.isEmpty() ? lang : null;
	}

	/**
	 * @return the geolocation of the client device, or null
	 */
	public GeoProps getGeolocation() {
		final GeoProps geo = geolocation;
		return geo != null && geo.getParent() == this ? geo : (geolocation = getProp(GeoProps.ATOM, GeoProps.class));
	}

	/**
	 * @return the language of the client in the time zone it told (the server's when it told none),
	 *         or null when it told neither
	 */
	public LocaleInfo getLocale() {
		final StringMapProp env = getClientEnv();
		final String offset = env != null ? env.getValue(TIME_ZONE_OFFSET) : null;
		ZoneId zone = null;
		if(offset != null) {
			try {
				zone = ZoneOffset.ofTotalSeconds(Integer.parseInt(offset.trim()) * 60);
			}
			catch(final RuntimeException e) {
				// not a valid offset: the server's zone
			}
		}
		final String lang = getLanguageCode();
		return lang != null || zone != null ? LocaleInfo.getLocaleInfo(lang, zone) : null;
	}

	/**
	 * Sets the language of the client.
	 *
	 * @return the locale before
	 */
	public LocaleInfo setLocale(LocaleInfo locale) throws PropTypeException {
		final LocaleInfo old = getLocale();
		setString(LANGUAGE, locale.getLanguageCode());
		return old;
	}

	/**
	 * @return the device pixel ratio of the client, 1 if unknown
	 */
	public double getDPR() {
		final double dpr = getNumber(DPR, 1d);
		return dpr > 0 ? dpr : 1d;
	}

	/**
	 * @return the ID of the client device, or null
	 */
	public String getDeviceUUID() {
		return getDeviceUUID(false);
	}

	/**
	 * @param create whether an ID is made for a device without one
	 * @return the ID of the client device, or null
	 */
	public String getDeviceUUID(boolean create) {
		String uuid = getString(DEVICE_UUID);
		if((uuid == null || uuid.isEmpty()) && create) {
			uuid = UUID.randomUUID().toString();
			setString(DEVICE_UUID, uuid);
		}
		return uuid != null && !uuid.isEmpty() ? uuid : null;
	}

	/**
	 * @return the status of the web engine of the client, judged by its user agent when first asked;
	 *         null without a user agent
	 */
	public WebEngineStatus getWebEngineStatus() {
		WebEngineStatus status = webEngineStatus;
		if(status == null)
			webEngineStatus = status = WebEngineAdvisor.assess(this);
		return status;
	}

	/**
	 * Asks the client for its passkey capabilities.
	 *
	 * @param callback called once with the capabilities the client reports
	 * @return the ID of the request, 0 if it cannot be sent (no report arrives)
	 */
	public int requestPasskeyCapabilities(Consumer<PasskeyCapabilities> callback) {
		if(!isCommunicated())
			return 0;
		final int id = nextPasskeyRequestID();
		capabilityRequests.put(id, callback);
		triggerRemoteEvent(REQUEST_PASSKEY_CAPABILITIES, passkeyParameters(id));
		return id;
	}

	/**
	 * Arms a passkey registration on the button: the client runs it when the button is pressed.
	 *
	 * @param options the JSON options of the registration
	 * @return the ID of the request, 0 if it cannot be sent
	 * @throws IllegalArgumentException without a button, or if it is disposed
	 */
	public int armPasskeyRegistration(UIButton button, String options, IPasskeyCallback callback) {
		return armPasskey(button, true, options, callback);
	}

	/**
	 * Arms a passkey assertion on the button: the client runs it when the button is pressed.
	 *
	 * @param options the JSON options of the assertion
	 * @return the ID of the request, 0 if it cannot be sent
	 * @throws IllegalArgumentException without a button, or if it is disposed
	 */
	public int armPasskeyAssertion(UIButton button, String options, IPasskeyCallback callback) {
		return armPasskey(button, false, options, callback);
	}

	private int armPasskey(UIButton button, boolean registration, String options, IPasskeyCallback callback) {
		if(button == null || button.isDisposed())
			throw new IllegalArgumentException("No button to arm: " + button); //$NON-NLS-1$
		if(!isCommunicated())
			return 0;
		final int id = nextPasskeyRequestID();
		passkeyRequests.put(id, callback);
		final PropCnr parameters = passkeyParameters(id);
		parameters.setString("button", button.getReferencePropName()); //$NON-NLS-1$
		parameters.setBool("registration", registration); //$NON-NLS-1$
		parameters.setString("options", options); //$NON-NLS-1$
		triggerRemoteEvent(ARM_PASSKEY, parameters);
		return id;
	}

	/**
	 * Offers the passkeys of the client in the autofill of the page. Each time the client starts an
	 * autofill request it takes new options from the supplier.
	 *
	 * @param options supplies the JSON options of an assertion
	 * @param callback called once with the credential in JSON, or with the exception that ended the
	 *        autofill
	 * @return the ID of the request, 0 if it cannot be sent
	 * @throws Exception if the options cannot be had
	 */
	public int startPasskeyAutofill(Callable<String> options, BiConsumer<String, Exception> callback) throws Exception {
		if(!isCommunicated())
			return 0;
		final String first = options.call();
		final int id = nextPasskeyRequestID();
		autofillOptions.put(id, options);
		passkeyRequests.put(id, (json, error) -> callback.accept(json, error != null ? new Exception("The passkey autofill failed: " + error) : null)); //$NON-NLS-1$
		sendAutofill(id, first);
		return id;
	}

	private void sendAutofill(int id, String options) {
		final PropCnr parameters = passkeyParameters(id);
		parameters.setString("options", options); //$NON-NLS-1$
		triggerRemoteEvent(START_PASSKEY_AUTOFILL, parameters);
	}

	/**
	 * Drops an armed passkey request or an autofill: its callback is not called.
	 */
	public void cancelPasskeyRequest(int id) {
		autofillOptions.remove(id);
		if(passkeyRequests.remove(id) != null && isCommunicated())
			triggerRemoteEvent(CANCEL_PASSKEY, passkeyParameters(id));
	}

	private boolean isCommunicated() {
		return !isDisposed() && getTop() instanceof PropCnr cnr && cnr.communicatingPropMgr != null;
	}

	private static int nextPasskeyRequestID() {
		final int id = passkeyRequestIDs.incrementAndGet();
		return id != 0 ? id : passkeyRequestIDs.incrementAndGet();
	}

	private static PropCnr passkeyParameters(int id) {
		final PropCnr parameters = new PropCnr(Atom.SYSTEM);
		parameters.setInt("id", id); //$NON-NLS-1$
		return parameters;
	}

	@Override
	public void onRemoteEvent(RemoteEvent event) {
		if(event.getEventTarget() != this) {
			super.onRemoteEvent(event);
			return;
		}
		final PropCnr p = event.getParameters();
		final int id = p != null ? p.getInt("id", 0) : 0; //$NON-NLS-1$
		switch(event.getLocalID()) {
			case PASSKEY_CAPABILITIES -> {
				final Consumer<PasskeyCapabilities> callback = capabilityRequests.remove(id);
				if(callback != null)
					callback.accept(new PasskeyCapabilities(p.getBool("conditionalMediation"), p.getBool("platformAuthenticator"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			case PASSKEY_RESULT -> {
				final IPasskeyCallback callback = passkeyRequests.remove(id);
				autofillOptions.remove(id);
				if(callback != null)
					callback.onPasskeyResult(p.getString("json"), p.getString("error")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			case PASSKEY_AUTOFILL_OPTIONS -> {
				final Callable<String> options = autofillOptions.get(id);
				if(options == null)
					return;
				try {
					sendAutofill(id, options.call());
				}
				catch(final Exception e) {
					ILog.FINE(getClass(), "No new options for the passkey autofill " + id, e); //$NON-NLS-1$
					autofillOptions.remove(id);
					final IPasskeyCallback callback = passkeyRequests.remove(id);
					if(callback != null)
						callback.onPasskeyResult(null, e.toString());
				}
			}
			default -> super.onRemoteEvent(event);
		}
	}

	@Override
	public EnvProps clone() throws CloneNotSupportedException {
		final EnvProps copy = (EnvProps)super.clone();
		copy.webEngineStatus = null;
		copy.capabilityRequests = new ConcurrentHashMap<>();
		copy.passkeyRequests = new ConcurrentHashMap<>();
		copy.autofillOptions = new ConcurrentHashMap<>();
		return copy;
	}
}
