package com.galvedor.prop;

/**
 * A container with fill (CSS text) settings named by the constants of E, with their defaults.
 */
public interface IPropCnrFillSettings<E extends IPropCnrFillSettings.IFillSetting> {

	/** A fill (CSS text) setting: the name of its property and its default value. */
	interface IFillSetting {
		String getPropName();

		String getDefault();
	}

	String getString(String name, String defaultValue);

	boolean setString(String name, String value);
}
