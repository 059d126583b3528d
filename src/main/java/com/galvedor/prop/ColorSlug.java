package com.galvedor.prop;

/**
 * The names of the CSS custom properties of the theme's colour roles, used in HTML texts as
 * <code>var(name,fallback)</code>.
 */
public final class ColorSlug {

	private ColorSlug() {
	}

	/**
	 * @param role the colour role, e.g. "ErrorText"
	 * @return the name of its custom property, e.g. "--color-error-text"
	 */
	public static String property(String role) {
		final StringBuilder sb = new StringBuilder("--color-"); //$NON-NLS-1$
		for(int i = 0; i < role.length(); i++) {
			final char c = role.charAt(i);
			if(Character.isUpperCase(c) && i > 0)
				sb.append('-');
			sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}
}
