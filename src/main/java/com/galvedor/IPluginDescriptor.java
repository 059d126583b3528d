package com.galvedor;

import com.galvedor.prop.PropCnr;

import java.net.URL;
import java.util.Collection;

/**
 * Describes a module of application files, built in ({@link BaseModules}) or of a plug-in: the
 * directory of its files in a module project and the containers they load as, and, for a plug-in,
 * its property definitions and classes.
 *
 * @param <T> the class of the containers the module's files load as
 */
public interface IPluginDescriptor<T extends PropCnr> {

	/**
	 * @return the ID of the module on the server, e.g. the application sessions keep their copies
	 *         of its containers under it
	 */
	String getServerID();

	/**
	 * @return the name of the module's directory in a module project, which is also the name of its
	 *         container and the protocol of its references ("Main:/vs/...")
	 */
	String getModuleDirectory();

	/**
	 * @return the extension of the module's files and directories, such as ".x", or null when their
	 *         names are used as they are
	 */
	String getModuleFileExtension();

	/**
	 * @return the class of the containers of the module
	 */
	Class<T> getPropertyClass();

	/**
	 * @return the classes a file of the module may load as, or null when its files are kept as files
	 */
	Class<? extends PropCnr>[] getPropertyClasses();

	/**
	 * @return the property definitions of a plug-in, or null
	 */
	URL getPropertiesURL();

	/**
	 * @return the class loader of a plug-in's classes
	 */
	ClassLoader getClassLoader();

	/**
	 * @return the class path of a plug-in
	 */
	Collection<URL> getClasspathEntries();
}
