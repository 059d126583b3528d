package com.galvedor.prop.image;

/**
 * An image a component can show, such as an image definition of an application.
 */
public interface IImageTarget {

	/**
	 * @return the data the client shows the image with, may be null
	 */
	ClientImageData getClientImageData();

	/**
	 * @return the reference that names the image
	 */
	String getReferencePropName();

	/**
	 * @return whether the image can be shown
	 */
	boolean isImageTargetValid();
}
