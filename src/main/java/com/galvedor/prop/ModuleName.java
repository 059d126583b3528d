package com.galvedor.prop;

/**
 * The name of a module project: it names the project's root in references ("name:/path"), its
 * directory in an application jar and its class path.
 */
public final class ModuleName {

	/** The longest name allowed. */
	public static final int MAX_LENGTH = 64;

	private ModuleName() {
	}

	/**
	 * A name starts with a letter, followed by letters, digits, '_', '-' and '.'.
	 *
	 * @return null if the name is valid, else why it is not, e.g. "is empty"
	 */
	public static String validate(String name) {
		if(name == null || name.isEmpty())
			return "is empty"; //$NON-NLS-1$
		if(name.length() > MAX_LENGTH)
			return "is longer than " + MAX_LENGTH + " characters"; //$NON-NLS-1$ //$NON-NLS-2$
		if(!Character.isLetter(name.charAt(0)))
			return "does not start with a letter"; //$NON-NLS-1$
		for(int i = 1; i < name.length(); i++) {
			final char ch = name.charAt(i);
			if(!Character.isLetterOrDigit(ch) && ch != '_' && ch != '-' && ch != '.')
				return "contains the character '" + ch + "'"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}
}
