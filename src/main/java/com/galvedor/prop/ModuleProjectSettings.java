package com.galvedor.prop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The settings of a module project, read from its settings container (the module project file):
 * the app ID and description of the module, its application settings ({@link ModuleApp}), its class
 * path, the aliases it names other projects by, and its custom application values.
 */
public class ModuleProjectSettings {

	/** The container of the class path entries, each a string "TYPE:path". */
	public static final Atom CLASSPATH = Atom.get("classpath"); //$NON-NLS-1$
	/** The container of the aliases: each a string named by a project, its value the alias. */
	public static final Atom ALIASES = Atom.get("aliases"); //$NON-NLS-1$
	/** The custom application values (string map). */
	public static final Atom CUSTOM_APP = Atom.get("customApp"); //$NON-NLS-1$

	private final PropCnr settings;
	private final List<ClasspathEntry> classpathEntries;
	private final ArrayList<String[]> aliases = new ArrayList<>();

	/**
	 * @param settings the settings container
	 * @throws IllegalArgumentException if there is no container, or it holds an invalid class path entry
	 */
	public ModuleProjectSettings(PropCnr settings) {
		if(settings == null)
			throw new IllegalArgumentException("The module project has no settings"); //$NON-NLS-1$
		this.settings = settings;
		final ArrayList<ClasspathEntry> entries = new ArrayList<>();
		final PropCnr classpath = settings.getProp(CLASSPATH, PropCnr.class);
		if(classpath != null)
			for(final StringProp entry : classpath.getProps(StringProp.class))
				entries.add(ClasspathEntry.parse(entry.getString("")));
		this.classpathEntries = Collections.unmodifiableList(entries);
		final PropCnr aliasesCnr = settings.getProp(ALIASES, PropCnr.class);
		if(aliasesCnr != null)
			for(final StringProp alias : aliasesCnr.getProps(StringProp.class))
				aliases.add(new String[] { alias.getPropName(), alias.getString() });
	}

	/**
	 * @return the app ID the module serves, or null
	 */
	public String getAppID() {
		return settings.getString("appID"); //$NON-NLS-1$
	}

	public String getDescription() {
		return settings.getString("description"); //$NON-NLS-1$
	}

	/**
	 * @return the application settings of the module, or null
	 */
	public ModuleApp getModuleApp() {
		return settings.getProp(Atom.MODULE_APP, ModuleApp.class);
	}

	public List<ClasspathEntry> getClasspathEntries() {
		return classpathEntries;
	}

	/**
	 * @return whether the module names other projects by aliases
	 */
	public boolean useAliases() {
		return !aliases.isEmpty();
	}

	/**
	 * @return the aliases, each an array of the project name and its alias
	 */
	public ArrayList<String[]> getAliases() {
		return aliases;
	}

	/**
	 * @return the custom application values, or null when there are none
	 */
	public Map<String, String> getCustomAppMap() {
		final StringMapProp map = settings.getProp(CUSTOM_APP, StringMapProp.class);
		return map != null ? map.getPropValue() : null;
	}

	/**
	 * @return a custom application value, or null
	 */
	public String getCustomAppValue(String name) {
		final Map<String, String> map = getCustomAppMap();
		return map != null ? map.get(name) : null;
	}

	/**
	 * @return whether the module signs its users in through an external provider
	 */
	public boolean isExternalLoginUsed() {
		return settings.getBool("externalLogin", false); //$NON-NLS-1$
	}

	/**
	 * @return whether every session of the module needs a signed-in user
	 */
	public boolean isUserAuthenticationAlwaysRequired() {
		return settings.getBool("userAuthenticationRequired", false); //$NON-NLS-1$
	}
}
