package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler of a class bound to a panel, called with a {@link UIBackEvent} when the user of
 * the client session asks to go back while the panel shows.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnUIBack {

	/**
	 * @return "", the panel itself: handlers of other names are not called
	 */
	String name();
}
