package com.galvedor.prop;

/**
 * A container with boolean settings named by the constants of E, with their defaults.
 */
public interface IPropCnrBooleanSettings<E extends IPropCnrBooleanSettings.IBooleanSetting> {

	/** A boolean setting: the name of its property and its default value. */
	interface IBooleanSetting {
		String getPropName();

		boolean getDefault();
	}

	boolean getBool(String name, boolean defaultValue);

	boolean setBool(String name, boolean value);

	/**
	 * @return the value of the setting, or its default
	 */
	default boolean get(E setting) {
		return getBool(setting.getPropName(), setting.getDefault());
	}

	/**
	 * @return whether the value changed
	 */
	default boolean set(E setting, boolean value) {
		return setBool(setting.getPropName(), value);
	}
}
