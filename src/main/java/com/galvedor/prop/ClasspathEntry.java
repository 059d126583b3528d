package com.galvedor.prop;

/**
 * An entry of the class path of a module project, as its settings hold it: "TYPE:path", e.g.
 * "PROJECT_LIBRARY:lib/x.jar" or "PROJECT:Common".
 */
public final class ClasspathEntry {

	/**
	 * The kinds of class path entries.
	 */
	public enum Type {
		/** Another module project of the application, by name. */
		PROJECT,
		/** A jar of the project, relative to the project (or its classpath in an application jar). */
		PROJECT_LIBRARY,
		/** A jar outside the project, absolute or relative to the project's directory. */
		EXTERNAL_LIBRARY,
		/** A directory of classes of the project. */
		PROJECT_DIRECTORY,
		/** A directory of classes outside the project. */
		EXTERNAL_DIRECTORY
	}

	public final Type type;
	public final String path;

	public ClasspathEntry(Type type, String path) {
		this.type = type;
		this.path = path;
	}

	/**
	 * @param entry the entry as the settings hold it, "TYPE:path"
	 * @return the entry
	 * @throws IllegalArgumentException if the entry has no known type
	 */
	public static ClasspathEntry parse(String entry) {
		final int colon = entry.indexOf(':');
		try {
			if(colon > 0)
				return new ClasspathEntry(Type.valueOf(entry.substring(0, colon).trim()), entry.substring(colon + 1).trim());
		}
		catch(final IllegalArgumentException e) {
			// reported below
		}
		throw new IllegalArgumentException("Class path entry \"" + entry + "\" is not of the form TYPE:path with TYPE one of " + java.util.Arrays.toString(Type.values())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String toString() {
		return type + ":" + path; //$NON-NLS-1$
	}
}
