package com.galvedor.prop;

/**
 * A container with color (CSS text) settings named by the constants of E, with their defaults.
 */
public interface IPropCnrColorSettings<E extends IPropCnrColorSettings.IColorSetting> {

	/** A color (CSS text) setting: the name of its property and its default value. */
	interface IColorSetting {
		String getPropName();

		String getDefault();
	}

	String getString(String name, String defaultValue);

	boolean setString(String name, String value);
}
