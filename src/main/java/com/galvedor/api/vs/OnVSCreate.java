package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler of a class bound to a virtual space, called with a {@link VSCreateEvent} when a
 * session's copy of the space is made: the handlers of the space itself first, then those of its
 * components, parents before children.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSCreate {

	/**
	 * @return the path of the component in the virtual space, "" for the space itself
	 */
	String name();
}
