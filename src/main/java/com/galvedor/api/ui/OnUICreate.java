package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler of a class bound to a panel, called with a {@link UICreateEvent} when a client
 * session's copy of the panel is made.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUICreate {

	/**
	 * @return "", the panel itself: handlers of other names are not called
	 */
	String name();
}
