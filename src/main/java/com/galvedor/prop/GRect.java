package com.galvedor.prop;

/**
 * An immutable rectangle: the position of its top left corner, its width and its height.
 */
public final class GRect {

	private final int x;
	private final int y;
	private final int cx;
	private final int cy;

	public GRect(int x, int y, int cx, int cy) {
		this.x = x;
		this.y = y;
		this.cx = cx;
		this.cy = cy;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getCX() {
		return cx;
	}

	public int getCY() {
		return cy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GRect r && r.x == x && r.y == y && r.cx == cx && r.cy == cy;
	}

	@Override
	public int hashCode() {
		return ((x * 31 + y) * 31 + cx) * 31 + cy;
	}

	@Override
	public String toString() {
		return x + "," + y + "," + cx + "," + cy; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
