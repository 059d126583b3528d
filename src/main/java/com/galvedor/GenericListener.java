package com.galvedor;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A thread-safe list of listeners of one type, each held once. The listeners are
 * called in the order they were added, over a copy, so that a listener may add or
 * remove listeners while it is called.
 *
 * @param <T> the listener type
 */
public class GenericListener<T> {

	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @param type the listener type
	 */
	public GenericListener(Class<? super T> type) {
	}

	/**
	 * @return false if the listener is null or was already added
	 */
	public boolean addListener(T listener) {
		return listener != null && listeners.addIfAbsent(listener);
	}

	/**
	 * @return false if the listener was not added
	 */
	public boolean removeListener(T listener) {
		return listeners.remove(listener);
	}

	public boolean hasListeners() {
		return ! listeners.isEmpty();
	}

	/**
	 * Calls the action for each listener.
	 */
	public void forEach(Consumer<? super T> action) {
		listeners.forEach(action);
	}

	public void clear() {
		listeners.clear();
	}
}
