package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A property holding a map of strings. In XML the map is written as lines of
 * <code>key=value</code>, with '\', '=' and line breaks escaped by '\'.
 */
public class StringMapProp extends GProp<Map<String, String>> {

	/** The system properties a program tells its peer about. */
	static final Set<String> SHARED_SYSTEM_PROPERTIES = Set.of("java.version", "java.vendor", "os.name", "os.arch", "os.version", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"user.language", "user.country", "file.encoding", "line.separator"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public StringMapProp() {
		super(null, new LinkedHashMap<>());
	}

	public StringMapProp(Atom atom) {
		super(atom, new LinkedHashMap<>());
	}

	/**
	 * @return the map held; it is not to be changed but through {@link #put}
	 */
	public Map<String, String> getHashMap() {
		return getPropValue();
	}

	/**
	 * @return the value of a key, or null
	 */
	public String getValue(String key) {
		synchronized(this) {
			return getPropValue().get(key);
		}
	}

	/**
	 * Sets the value of a key; a null value removes the key.
	 *
	 * @return whether the map changed
	 */
	public boolean put(String key, String value) throws PropException {
		checkModifiable();
		final Map<String, String> copy;
		synchronized(this) {
			final Map<String, String> map = getPropValue();
			if(value != null ? value.equals(map.get(key)) : !map.containsKey(key))
				return false;
			copy = new LinkedHashMap<>(map);
			if(value != null)
				copy.put(key, value);
			else
				copy.remove(key);
		}
		return changeValue(copy, true);
	}

	/**
	 * Removes all keys.
	 */
	public void clear() throws PropException {
		checkModifiable();
		changeValue(new LinkedHashMap<>(), true);
	}

	/**
	 * Adds the system properties that are told to the peer of a connection.
	 */
	public void addSystemProperties() throws PropException {
		for(final String key : SHARED_SYSTEM_PROPERTIES) {
			final String value = System.getProperty(key);
			if(value != null)
				put(key, value);
		}
	}

	/**
	 * Removes the keys that are not system properties told to the peer.
	 *
	 * @return the number of keys removed
	 */
	public int retainSharedSystemProperties() throws PropException {
		checkModifiable();
		final Map<String, String> copy;
		synchronized(this) {
			copy = new LinkedHashMap<>(getPropValue());
		}
		final int size = copy.size();
		copy.keySet().retainAll(SHARED_SYSTEM_PROPERTIES);
		final int removed = size - copy.size();
		if(removed > 0)
			changeValue(copy, true);
		return removed;
	}

	@Override
	protected Class<?> getPropValueClass() {
		return Map.class;
	}

	@Override
	protected Map<String, String> cloneValue(Map<String, String> v) {
		return v != null ? new LinkedHashMap<>(v) : null;
	}

	@Override
	public String toElementString(Map<String, String> v) {
		if(v == null)
			return null;
		final StringBuilder sb = new StringBuilder();
		for(final Map.Entry<String, String> e : v.entrySet())
			sb.append(escape(e.getKey())).append('=').append(escape(e.getValue())).append('\n');
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("=", "\\=").replace("\n", "\\n").replace("\r", "\\r"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	@Override
	public Map<String, String> fromElementString(String text) throws PropException {
		final LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for(final String line : text.split("\n")) { //$NON-NLS-1$
			if(line.isBlank())
				continue;
			final StringBuilder key = new StringBuilder();
			final StringBuilder value = new StringBuilder();
			StringBuilder part = key;
			for(int i = 0; i < line.length(); i++) {
				char ch = line.charAt(i);
				if(ch == '\\' && i + 1 < line.length()) {
					ch = line.charAt(++i);
					part.append(ch == 'n' ? '\n' : ch == 'r' ? '\r' : ch);
				}
				else if(ch == '=' && part == key)
					part = value;
				else
					part.append(ch);
			}
			if(part == key)
				throw new ValueConversionException(this, "Map entry without '=': \"" + line + '"'); //$NON-NLS-1$
			map.put(key.toString(), value.toString());
		}
		return map;
	}

	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
		@SuppressWarnings("unchecked")
		final Map<String, String> map = v != null ? (Map<String, String>)v : Map.of();
		trans.appendUnsigned(map.size());
		for(final Map.Entry<String, String> e : map.entrySet()) {
			trans.appendString(e.getKey());
			trans.appendString(e.getValue());
		}
	}

	@Override
	public boolean initializeValue(PropMgr mgr, ReadTransaction trans) {
		final int size = trans.readUnsigned();
		final HashMap<String, String> map = new LinkedHashMap<>();
		for(int i = 0; i < size; i++)
			map.put(trans.readString(), trans.readString());
		return changeValue(map, true);
	}

	@Override
	public StringMapProp clone() throws CloneNotSupportedException {
		return (StringMapProp)super.clone();
	}
}
