package com.galvedor.api.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a class to a panel: each client session that makes its copy of the panel gets one instance
 * of the class, made with its public constructor without arguments, whose handlers
 * ({@link OnUICreate}, {@link OnUIDestroy}, {@link OnUIBack}) are called on the events of the copy.
 * The panel names the class in its {@link com.galvedor.prop.ui.UIPanelBase#CLASS} property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UI {

	/**
	 * @return the reference of the panel, such as "App:/panel/name"
	 */
	String ref();
}
