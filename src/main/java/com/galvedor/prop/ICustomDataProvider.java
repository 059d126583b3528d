package com.galvedor.prop;

/**
 * Holds data that the application attaches to an object by a key. The data is not a property: it
 * is neither stored nor sent.
 */
public interface ICustomDataProvider {

	/**
	 * Attaches data under a key; null removes it.
	 */
	void putCustomData(String key, Object data);

	/**
	 * @return the data under the key if it is of the class, else null
	 */
	<T> T getCustomData(String key, Class<T> c);
}
