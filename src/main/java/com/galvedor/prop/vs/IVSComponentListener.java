package com.galvedor.prop.vs;

import com.galvedor.event.GEvent;

/**
 * Told of the changes of a VS component it is bound to, such as a UI component showing a field.
 */
public interface IVSComponentListener {

	/**
	 * Called on each change in the component, on the thread that makes it.
	 *
	 * @param component the component that changed, or holds the property that changed
	 * @param event the change
	 */
	default void onVSComponentChanged(IVSComponent component, GEvent event) {
		// not told
	}
}
