package com.galvedor.prop;

/**
 * A store of secrets by key: the values of the secret-marked members of property trees, and the
 * other secrets of the process. A key is <code>&lt;context&gt;/&lt;name&gt;[/&lt;name&gt;...]</code>;
 * an entry is the element text of its value.
 *
 * @see SecretsStores
 */
public interface ISecretsStore {

	/**
	 * @return the entry of the key, or null without one
	 */
	String get(String id);

	/**
	 * @return whether the store holds the key
	 */
	boolean has(String id);

	/**
	 * Stores a string entry.
	 *
	 * @throws IllegalArgumentException if the key is not legal
	 * @throws IllegalStateException if the store cannot be written
	 */
	void put(String id, String secret);

	/**
	 * Stores the value of a property, of the kind of the property; a null value removes the key.
	 *
	 * @throws IllegalArgumentException if the key is not legal or the property is of no kind the
	 *             store keeps
	 * @throws IllegalStateException if the store cannot be written
	 */
	void putProp(String id, GProp<?> prop);

	/**
	 * Removes a key.
	 *
	 * @throws IllegalArgumentException if the key is not legal
	 * @throws IllegalStateException if the store cannot be written
	 */
	void remove(String id);

	/**
	 * @return whether the store cannot be written
	 */
	boolean isReadOnly();
}
