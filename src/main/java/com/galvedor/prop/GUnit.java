package com.galvedor.prop;

import java.math.BigDecimal;

/**
 * An immutable length, as {@link UnitProp} holds it: a number with a unit type, or a CSS expression
 * taken as written. The CSS length units are "pure CSS"; the font based units are laid out by the
 * client and have no CSS equivalent.
 */
public final class GUnit {

	public static final int PX = 0;
	public static final int PERCENT = 1;
	public static final int EM = 2;
	public static final int REM = 3;
	public static final int VW = 4;
	public static final int VH = 5;
	/** Widths of an average character of the component's font. */
	public static final int CHARS = 6;
	/** Line heights of the component's font. */
	public static final int LINES = 7;
	/** A CSS expression such as calc(...), taken as written. */
	public static final int CSS = 127;

	private static final String[] SUFFIXES = { "px", "%", "em", "rem", "vw", "vh", "chars", "lines" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	private final double value;
	private final int type;
	private final String css;

	public GUnit(double value, int type) {
		if(type < 0 || type >= SUFFIXES.length)
			throw new IllegalArgumentException("Invalid unit type: " + type); //$NON-NLS-1$
		this.value = value;
		this.type = type;
		this.css = null;
	}

	private GUnit(String css) {
		this.value = 0;
		this.type = CSS;
		this.css = css;
	}

	public int getType() {
		return type;
	}

	public double getValue() {
		return value;
	}

	/**
	 * @return whether the length is written in a CSS length unit or as a CSS expression
	 */
	public boolean isPureCSS() {
		return type <= VH || type == CSS;
	}

	public boolean isZero() {
		return type != CSS && value == 0;
	}

	/**
	 * @return the length as text, e.g. "12px", "1.5em" or the CSS expression
	 */
	public String getString() {
		if(type == CSS)
			return css;
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() + SUFFIXES[type];
	}

	/**
	 * Reads the text {@link #getString()} gives. A plain 0 is 0px; text that is no number with a unit
	 * is a CSS expression.
	 *
	 * @throws IllegalArgumentException if the text is empty
	 */
	public static GUnit valueOf(String text) {
		final String s = text != null ? text.trim() : ""; //$NON-NLS-1$
		if(s.isEmpty())
			throw new IllegalArgumentException("Empty unit"); //$NON-NLS-1$
		if(s.equals("0")) //$NON-NLS-1$
			return new GUnit(0, PX);
		for(int t = SUFFIXES.length; --t >= 0;) {
			if(s.endsWith(SUFFIXES[t])) {
				try {
					return new GUnit(Double.parseDouble(s.substring(0, s.length() - SUFFIXES[t].length())), t);
				}
				catch(final NumberFormatException e) {
					break;
				}
			}
		}
		return new GUnit(s);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GUnit u && u.type == type && u.value == value && (css == null ? u.css == null : css.equals(u.css));
	}

	@Override
	public int hashCode() {
		return type == CSS ? css.hashCode() : Double.hashCode(value) * 31 + type;
	}

	@Override
	public String toString() {
		return getString();
	}
}
