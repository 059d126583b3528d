package com.galvedor.prop;

/**
 * A container with choice settings: each constant of E is one choice of a setting, and setting it
 * replaces the other choices of the same setting.
 */
public interface IPropCnrChoiceSettings<E extends IPropCnrChoiceSettings.IChoiceSetting> {

	/** A choice: the name of the property of its setting, and its value. */
	interface IChoiceSetting {
		String getPropName();

		String getChoiceValue();
	}

	String getString(String name, String defaultValue);

	boolean setString(String name, String value);

	/**
	 * @return whether the choice is the one made for its setting
	 */
	default boolean get(E choice) {
		return choice.getChoiceValue().equals(getString(choice.getPropName(), null));
	}

	/**
	 * Makes the choice for its setting.
	 *
	 * @return whether the setting changed
	 */
	default boolean set(E choice) {
		return setString(choice.getPropName(), choice.getChoiceValue());
	}
}
