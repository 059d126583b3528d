package com.galvedor.prop;

import com.galvedor.LocaleInfo;
import com.galvedor.gyro.WebEngineStatus;
import com.galvedor.server.webengine.WebEngineAdvisor;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.UUID;

/**
 * The environment of a program or client: the values the server sets, those the client tells, and
 * the client's language, pixel ratio and device ID.
 */
public class EnvProps extends PropCnr {

	static final Atom SERVER_ENV = Atom.get("server"); //$NON-NLS-1$
	static final Atom CLIENT_ENV = Atom.get("client"); //$NON-NLS-1$
	static final String LANGUAGE = "lang"; //$NON-NLS-1$
	static final String DPR = "dpr"; //$NON-NLS-1$
	static final String DEVICE_UUID = "deviceUUID"; //$NON-NLS-1$
	static final Atom GEOLOCATION = Atom.get("geolocation"); //$NON-NLS-1$
	/** The offset of the client's time zone from UTC in minutes, which the client tells. */
	static final String TIME_ZONE_OFFSET = "time.zone.offset"; //$NON-NLS-1$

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
		geolocation = maybeAddProp(new GeoProps(GEOLOCATION));
	}

	@Override
	protected void getPredefinedProps() {
		super.getPredefinedProps();
		serverEnv = getProp(SERVER_ENV, StringMapProp.class);
		clientEnv = getProp(CLIENT_ENV, StringMapProp.class);
		geolocation = getProp(GEOLOCATION, GeoProps.class);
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
		return geo != null && geo.getParent() == this ? geo : (geolocation = getProp(GEOLOCATION, GeoProps.class));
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

	@Override
	public EnvProps clone() throws CloneNotSupportedException {
		final EnvProps copy = (EnvProps)super.clone();
		copy.webEngineStatus = null;
		return copy;
	}
}
