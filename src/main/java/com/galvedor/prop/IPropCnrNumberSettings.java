package com.galvedor.prop;

/**
 * A container with number (double) settings named by the constants of E, with their defaults.
 */
public interface IPropCnrNumberSettings<E extends IPropCnrNumberSettings.INumberSetting> {

	/** A number setting: the name of its property and its default value. */
	interface INumberSetting {
		String getPropName();

		double getDefault();
	}

	double getNumber(String name, double defaultValue);

	boolean setNumber(String name, double value);

	/**
	 * @return whether the value changed
	 */
	default boolean set(E setting, double value) {
		return setNumber(setting.getPropName(), value);
	}
}
