package com.galvedor.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Loads the files of applications: the property files of their module projects and application
 * jars, and the plug-ins they name.
 */
public interface IAppLoader {

	/**
	 * @return The property manager the loaded trees get.
	 */
	PropMgr getPropertyManager();

	/**
	 * Loads a property file.
	 *
	 * @return The tree of the file.
	 */
	PropCnr loadFile(File file) throws IOException, PropException;

	/**
	 * Loads a property file from a stream, e.g. an entry of an application jar.
	 *
	 * @param name The name of the file, for the messages.
	 * @return The tree of the file.
	 */
	PropCnr loadFile(String name, InputStream in) throws IOException, PropException;

	/**
	 * Loads the plug-ins of a list, if not loaded yet.
	 *
	 * @param pluginList The app IDs of the plug-ins, separated by commas; may be empty.
	 * @return The descriptors of the plug-ins of the list.
	 * @throws IOException if a plug-in cannot be loaded.
	 */
	List<IPluginDescriptor<?>> loadPlugins(String pluginList) throws IOException;
}
