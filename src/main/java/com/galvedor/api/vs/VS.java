package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a class to a virtual space: each application session that makes its copy of the space gets
 * one instance of the class, made with its public constructor without arguments, whose handlers
 * ({@link OnVSCreate}, {@link OnVSAction}, {@link OnVSChange} ...) are called on the events of the
 * copy. The space names the class in its {@link com.galvedor.prop.vs.VirtualSpace#CLASS} property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VS {

	/**
	 * @return the reference of the virtual space, such as "App:/vs/name"
	 */
	String ref();

	/**
	 * @return true for a class that only works on the space for another one: it is not made
	 */
	boolean refOnly() default false;
}
