package com.galvedor;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;

/**
 * The strings a connection has sent with an ID, so that they are sent again as the ID only. The
 * cache keeps the most recently used strings; an evicted string's ID goes to the next new one, and
 * its definition replaces the old one at the peer.
 */
public class WriteCache {

	private final int size;
	private final int minLength;
	private final int maxLength;
	private final LinkedHashMap<String, Integer> ids;
	private int nextID = 1;
	private final ArrayDeque<Integer> freeIDs = new ArrayDeque<>();

	/**
	 * @param size the number of strings kept
	 * @param minLength the shortest string kept
	 * @param maxLength the longest string kept
	 */
	public WriteCache(int size, int minLength, int maxLength) {
		this.size = size;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.ids = new LinkedHashMap<>(Math.max(16, size), 0.75f, true);
	}

	/**
	 * @return whether strings of the length of the string are kept
	 */
	boolean accepts(String s) {
		return size > 0 && s.length() >= minLength && s.length() <= maxLength;
	}

	/**
	 * @return the ID of a string sent before, or null
	 */
	synchronized Integer get(String s) {
		return ids.get(s);
	}

	/**
	 * @return the ID given to a new string
	 */
	synchronized int put(String s) {
		final int id;
		if(ids.size() >= size) {
			// The eldest entry leaves when the new one comes in; its ID is reused.
			final String eldest = ids.keySet().iterator().next();
			id = ids.remove(eldest);
		}
		else
			id = freeIDs.isEmpty() ? nextID++ : freeIDs.pop();
		ids.put(s, id);
		return id;
	}

	/**
	 * Forgets a string whose definition was never sent.
	 */
	synchronized void remove(String s, int id) {
		final Integer held = ids.get(s);
		if(held != null && held == id) {
			ids.remove(s);
			freeIDs.push(id);
		}
	}
}
