package com.galvedor.server.app;

import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Looks up the properties that references name at run time: an application's own ones, or the
 * copies a session made of them.
 */
public interface IRuntimeReferenceLookup {

	/**
	 * @param reference A reference such as "Main:/vs/person/name".
	 * @param virtualized Whether the property may be the application's own one when the session has
	 *            no copy of it.
	 * @return The property, or null.
	 */
	GProp<?> getRuntimePropFromReference(String reference, boolean virtualized);

	/**
	 * @return The root of the name, a module project, or null.
	 */
	PropCnr getRootFromName(GProp<?> context, String rootName);

	/**
	 * @return The environment the references are resolved in.
	 */
	EnvProps getEnvironment();

	/**
	 * @return The application; an application is its own.
	 */
	default AppFactory getAppFactory() {
		return this instanceof AppFactory f ? f : null;
	}
}
