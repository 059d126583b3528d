package com.galvedor.prop;

/**
 * A container with int settings named by the constants of E, with their defaults.
 */
public interface IPropCnrIntegerSettings<E extends IPropCnrIntegerSettings.IIntegerSetting> {

	/** A int setting: the name of its property and its default value. */
	interface IIntegerSetting {
		String getPropName();

		int getDefault();
	}

	int getInt(String name, int defaultValue);

	boolean setInt(String name, int value);

	/**
	 * @return whether the value changed
	 */
	default boolean set(E setting, int value) {
		return setInt(setting.getPropName(), value);
	}
}
