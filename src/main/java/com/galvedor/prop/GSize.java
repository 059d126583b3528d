package com.galvedor.prop;

/**
 * An immutable width and height, as {@link SizeProp} holds them.
 */
public final class GSize {

	private final int cx;
	private final int cy;

	public GSize(int cx, int cy) {
		this.cx = cx;
		this.cy = cy;
	}

	public int getCX() {
		return cx;
	}

	public int getCY() {
		return cy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GSize s && s.cx == cx && s.cy == cy;
	}

	@Override
	public int hashCode() {
		return cx * 31 + cy;
	}

	/**
	 * @return "cx,cy", the form {@link #valueOf(String)} reads
	 */
	@Override
	public String toString() {
		return cx + "," + cy; //$NON-NLS-1$
	}

	/**
	 * @throws IllegalArgumentException if the text is not of the form "cx,cy"
	 */
	public static GSize valueOf(String text) {
		final int comma = text.indexOf(',');
		if(comma < 0)
			throw new IllegalArgumentException("Not a size: \"" + text + '"'); //$NON-NLS-1$
		return new GSize(Integer.parseInt(text.substring(0, comma).trim()), Integer.parseInt(text.substring(comma + 1).trim()));
	}
}
