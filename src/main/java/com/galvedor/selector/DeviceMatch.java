package com.galvedor.selector;

import com.galvedor.prop.EnvProps;
import com.galvedor.prop.StringMapProp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The device selectors ("dev-is..."): what kind of device a client is, told by its user agent.
 */
public final class DeviceMatch {

	private static final Pattern FEATURE_PHONE = Pattern.compile("KAIOS|Opera Mini|MIDP|J2ME|Series40|Nokia", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final Pattern TABLET = Pattern.compile("iPad|Tablet|PlayBook|Silk|Android(?!.*Mobile)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final Pattern SMARTPHONE = Pattern.compile("iPhone|iPod|Android.*Mobile|Windows Phone|BlackBerry|BB10|Mobile.*Firefox", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	private static final Pattern COMPUTER = Pattern.compile("Windows NT|Macintosh|CrOS|X11|Linux x86_64", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	/** The selectors, by name, in the order they are listed. */
	private static final Map<String, Predicate<String>> SELECTORS = new LinkedHashMap<>();

	static {
		SELECTORS.put("dev-isFeaturePhone", ua -> FEATURE_PHONE.matcher(ua).find()); //$NON-NLS-1$
		SELECTORS.put("dev-isSmartphone", ua -> !FEATURE_PHONE.matcher(ua).find() && SMARTPHONE.matcher(ua).find()); //$NON-NLS-1$
		SELECTORS.put("dev-isPhone", ua -> FEATURE_PHONE.matcher(ua).find() || SMARTPHONE.matcher(ua).find()); //$NON-NLS-1$
		SELECTORS.put("dev-isTablet", ua -> !SMARTPHONE.matcher(ua).find() && TABLET.matcher(ua).find()); //$NON-NLS-1$
		SELECTORS.put("dev-isMobile", ua -> FEATURE_PHONE.matcher(ua).find() || SMARTPHONE.matcher(ua).find() || TABLET.matcher(ua).find()); //$NON-NLS-1$
		SELECTORS.put("dev-isNotebook", ua -> !SELECTORS.get("dev-isMobile").test(ua) && COMPUTER.matcher(ua).find()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private DeviceMatch() {
	}

	/**
	 * @param environment the environment of the client
	 * @param selector the name of a selector, e.g. "dev-isPhone"
	 * @return whether the client's user agent matches the selector; false without a user agent
	 * @throws IllegalArgumentException for an unknown selector
	 */
	public static boolean match(EnvProps environment, String selector) {
		final Predicate<String> p = SELECTORS.get(selector);
		if(p == null)
			throw new IllegalArgumentException("Unknown device selector " + selector); //$NON-NLS-1$
		final StringMapProp client = environment.getClientEnv();
		final String userAgent = client != null ? client.getValue("userAgent") : null; //$NON-NLS-1$
		return userAgent != null && p.test(userAgent);
	}

	/**
	 * @return the names of the selectors the user agent matches, separated by spaces
	 */
	public static String getSelectorMatch(String userAgent) {
		final StringBuilder sb = new StringBuilder();
		for(final Map.Entry<String, Predicate<String>> e : SELECTORS.entrySet())
			if(e.getValue().test(userAgent))
				sb.append(sb.length() > 0 ? " " : "").append(e.getKey()); //$NON-NLS-1$ //$NON-NLS-2$
		return sb.toString();
	}
}
