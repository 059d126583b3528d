package com.galvedor.prop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The palette of an application as CSS: the custom properties of the base palette, overridden by
 * the palettes of its module projects (the string properties of "style/palette"), sent to the
 * client in its properties ({@link #ATOM}).
 */
public final class AppPaletteCSS {

	/** The palette CSS in the client properties. */
	public static final Atom ATOM = Atom.get("$paletteCSS"); //$NON-NLS-1$

	private AppPaletteCSS() {
	}

	/**
	 * Sets the palette CSS of the application in the client properties.
	 *
	 * @param clientProps the client properties, nothing is set when null
	 * @param moduleProjects the module projects, whose palettes override the base one in order
	 * @param basePalette the base palette
	 * @return the CSS
	 */
	public static String push(ClientProps clientProps, List<? extends PropCnr> moduleProjects, Map<String, String> basePalette) {
		final LinkedHashMap<String, String> palette = new LinkedHashMap<>(basePalette);
		for(final PropCnr module : moduleProjects) {
			final GProp<?> p = module.getPropFromPath("style/palette"); //$NON-NLS-1$
			if(p instanceof PropCnr cnr)
				for(final StringProp color : cnr.getProps(StringProp.class))
					if(color.getString() != null)
						palette.put(color.getPropName(), color.getString().trim());
		}
		final StringBuilder css = new StringBuilder(":root{"); //$NON-NLS-1$
		for(final Map.Entry<String, String> e : palette.entrySet())
			css.append("--").append(e.getKey()).append(':').append(e.getValue()).append(';'); //$NON-NLS-1$
		final String text = css.append('}').toString();
		if(clientProps != null)
			clientProps.setString(ATOM, text);
		return text;
	}
}
