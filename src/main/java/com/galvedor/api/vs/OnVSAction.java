package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler of a class bound to a virtual space, called with a {@link VSActionEvent} when the
 * action of the path is invoked.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(OnVSActions.class)
public @interface OnVSAction {

	/**
	 * @return the path of the action in the virtual space
	 */
	String name();
}
