package com.galvedor;

/**
 * A width and a height, in pixels.
 */
public final class Size {

	/** The width. */
	public final int width;

	/** The height. */
	public final int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
