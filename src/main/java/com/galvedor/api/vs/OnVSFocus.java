package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler of a class bound to a virtual space, called with a {@link VSFocusEvent} when the
 * component of the path gets or loses the focus of the application session.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSFocus {

	/**
	 * @return the path of the component in the virtual space, "" for the space itself
	 */
	String name();
}
