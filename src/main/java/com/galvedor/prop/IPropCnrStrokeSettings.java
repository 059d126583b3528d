package com.galvedor.prop;

/**
 * A container with stroke (CSS text) settings named by the constants of E, with their defaults.
 */
public interface IPropCnrStrokeSettings<E extends IPropCnrStrokeSettings.IStrokeSetting> {

	/** A stroke (CSS text) setting: the name of its property and its default value. */
	interface IStrokeSetting {
		String getPropName();

		String getDefault();
	}

	String getString(String name, String defaultValue);

	boolean setString(String name, String value);
}
