package com.galvedor.prop;

import com.galvedor.text.KString;

/**
 * A container with text settings named by the constants of E, with their defaults.
 */
public interface IPropCnrKStringSettings<E extends IPropCnrKStringSettings.IKStringSetting> {

	/** A text setting: the name of its property and its default value. */
	interface IKStringSetting {
		String getPropName();

		KString getDefault();
	}

	<V> V getPropValue(String name, Class<V> c);

	boolean setPropValue(String name, Object value, Class<? extends GProp<?>> c);

	/**
	 * @return whether the value changed
	 */
	default boolean set(E setting, KString value) {
		return setPropValue(setting.getPropName(), value, KStringProp.class);
	}
}
