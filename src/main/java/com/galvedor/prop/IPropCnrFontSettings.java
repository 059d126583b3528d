package com.galvedor.prop;

/**
 * A container with font (CSS text) settings named by the constants of E, with their defaults.
 */
public interface IPropCnrFontSettings<E extends IPropCnrFontSettings.IFontSetting> {

	/** A font (CSS text) setting: the name of its property and its default value. */
	interface IFontSetting {
		String getPropName();

		String getDefault();
	}

	String getString(String name, String defaultValue);

	boolean setString(String name, String value);
}
