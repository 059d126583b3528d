package com.galvedor.prop.image;

/**
 * What the client shows an image with: the resource of a bitmap and its size in pixels.
 */
public class ClientImageData {

	/** The width in pixels. */
	public final int width;

	/** The height in pixels. */
	public final int height;

	private final String defaultResource;

	/** The SVG image, null for a bitmap. */
	private final SVGInfo svgInfo;

	/**
	 * A bitmap image.
	 *
	 * @param defaultResource the name of the resource of the image file
	 */
	public ClientImageData(String defaultResource, int width, int height) {
		this.defaultResource = defaultResource;
		this.width = width;
		this.height = height;
		this.svgInfo = null;
	}

	/**
	 * An SVG image.
	 */
	public ClientImageData(SVGInfo svgInfo) {
		this.defaultResource = null;
		this.width = (int)Math.round(svgInfo.getWidth());
		this.height = (int)Math.round(svgInfo.getHeight());
		this.svgInfo = svgInfo;
	}

	/**
	 * @return the SVG element of an SVG image at the size given, null for a bitmap
	 */
	public String getSVGString(double w, double h) {
		if(svgInfo == null)
			return null;
		final String svg = svgInfo.getSVGForHTML();
		final int end = svg.indexOf('>');
		if(end < 0)
			return svg;
		final String tag = svg.substring(0, end).replaceAll("\\s(width|height)\\s*=\\s*(\"[^\"]*\"|'[^']*')", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return tag + " width=\"" + (w == Math.rint(w) ? String.valueOf((long)w) : String.valueOf(w)) + "\" height=\"" + (h == Math.rint(h) ? String.valueOf((long)h) : String.valueOf(h)) + '"' + svg.substring(end); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return whether the image is a bitmap, such as a PNG or JPEG file
	 */
	public boolean isBitmap() {
		return defaultResource != null;
	}

	/**
	 * @return the name of the resource of the image file, null if none
	 */
	public String getDefaultResource() {
		return defaultResource;
	}
}
