package com.galvedor.prop;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves the named colors of the applications: the base palette of the server's theme, which
 * the palettes of the applications override.
 */
public final class ColorResolver {

	private static volatile Map<String, String> basePalette = Collections.emptyMap();

	private ColorResolver() {
	}

	/**
	 * @return the base palette: the colors by name, e.g. "primary" to "#1565c0"
	 */
	public static Map<String, String> getBasePalette() {
		return basePalette;
	}

	/**
	 * Sets the base palette.
	 */
	static void setBasePalette(Map<String, String> palette) {
		basePalette = Collections.unmodifiableMap(new LinkedHashMap<>(palette));
	}
}
