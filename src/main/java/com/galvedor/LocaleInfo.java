package com.galvedor;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Locale;

/**
 * The locale of a session: its language and its time zone.
 */
public final class LocaleInfo {

	private final String languageCode;
	private final ZoneId zoneId;

	private LocaleInfo(String languageCode, ZoneId zoneId) {
		this.languageCode = languageCode;
		this.zoneId = zoneId;
	}

	/**
	 * @param languageCode A language code such as "en" or "pt-BR".
	 * @return The locale of the language, in the time zone of the server.
	 */
	public static LocaleInfo getLocaleInfo(String languageCode) {
		return new LocaleInfo(languageCode, ZoneId.systemDefault());
	}

	/**
	 * @param zoneId The time zone, null for the one of the server.
	 * @return The locale of the language in the time zone.
	 */
	public static LocaleInfo getLocaleInfo(String languageCode, ZoneId zoneId) {
		return new LocaleInfo(languageCode, zoneId != null ? zoneId : ZoneId.systemDefault());
	}

	/**
	 * @param utc Whether the time zone is UTC rather than the one of the server.
	 * @return The locale of the server.
	 */
	public static LocaleInfo getCurrent(boolean utc) {
		return new LocaleInfo(Locale.getDefault().toLanguageTag(), utc ? ZoneOffset.UTC : ZoneId.systemDefault());
	}

	/**
	 * @return The locale given, or the one of the server when null.
	 */
	public static LocaleInfo getNonNull(LocaleInfo locale, boolean utc) {
		return locale != null ? locale : getCurrent(utc);
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public ZoneId getZoneId() {
		return zoneId;
	}

	/**
	 * @return The offset of the time zone from UTC now.
	 */
	public ZoneOffset getZoneOffset() {
		return zoneId.getRules().getOffset(Instant.now());
	}

	@Override
	public String toString() {
		return languageCode + " " + zoneId; //$NON-NLS-1$
	}
}
