package com.galvedor.prop;

/**
 * A container with string settings named by the constants of E, with their defaults.
 */
public interface IPropCnrStringSettings<E extends IPropCnrStringSettings.IStringSetting> {

	/** A string setting: the name of its property and its default value. */
	interface IStringSetting {
		String getPropName();

		String getDefault();
	}

	String getString(String name, String defaultValue);

	boolean setString(String name, String value);

	/**
	 * @return the value of the setting, or its default
	 */
	default String get(E setting) {
		return getString(setting.getPropName(), setting.getDefault());
	}

	/**
	 * @return whether the value changed
	 */
	default boolean set(E setting, String value) {
		return setString(setting.getPropName(), value);
	}
}
