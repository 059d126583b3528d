package com.galvedor.prop;

/**
 * An immutable color given by its literal: "#rgb", "#rrggbb" or "#rrggbbaa".
 */
public final class GColor {

	private final int rgb;
	private final int alpha;

	private GColor(int rgb, int alpha) {
		this.rgb = rgb;
		this.alpha = alpha;
	}

	/**
	 * @throws IllegalArgumentException if the text is not a color literal
	 */
	public static GColor valueOf(String text) {
		final String hex = text.startsWith("#") ? text.substring(1) : ""; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			switch(hex.length()) {
				case 3: {
					final int v = Integer.parseInt(hex, 16);
					return new GColor((v >> 8) * 0x110000 + (v >> 4 & 15) * 0x1100 + (v & 15) * 0x11, 255);
				}
				case 6:
					return new GColor(Integer.parseInt(hex, 16), 255);
				case 8:
					return new GColor(Integer.parseInt(hex.substring(0, 6), 16), Integer.parseInt(hex.substring(6), 16));
				default:
					break;
			}
		}
		catch(NumberFormatException e) {
			// not hexadecimal: refused below
		}
		throw new IllegalArgumentException("Not a color: \"" + text + '"'); //$NON-NLS-1$
	}

	/**
	 * @return the color as CSS writes it: "#rrggbb", or "rgba(r,g,b,a)" when it is not opaque
	 */
	public String getCSSValue() {
		if(alpha == 255)
			return String.format("#%06x", rgb); //$NON-NLS-1$
		return "rgba(" + (rgb >> 16) + ',' + (rgb >> 8 & 255) + ',' + (rgb & 255) + ',' + Math.round(alpha / 2.55) / 100.0 + ')'; //$NON-NLS-1$
	}
}
