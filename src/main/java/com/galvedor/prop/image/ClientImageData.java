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

	/**
	 * A bitmap image.
	 *
	 * @param defaultResource the name of the resource of the image file
	 */
	public ClientImageData(String defaultResource, int width, int height) {
		this.defaultResource = defaultResource;
		this.width = width;
		this.height = height;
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
