package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler of a class bound to a virtual space, called with a {@link VSStateEvent} when a
 * state of the component of the path changes, or of a row of the table of the path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSState {

	/**
	 * @return the path of the component in the virtual space, "" for the space itself
	 */
	String name();
}
