package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler of a class bound to a virtual space, called with a {@link VSDestroyEvent} when a
 * session's copy of the space is disposed of: the handlers of the components first, the space's last.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSDestroy {

	/**
	 * @return the path of the component in the virtual space, "" for the space itself
	 */
	String name();
}
