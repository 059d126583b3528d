package com.galvedor.event;

/**
 * Listens to the events of a property and of the properties below it.
 */
@FunctionalInterface
public interface EventListener {

	void onEvent(GEvent event);
}
